/*
 * Parses text with the LocalDateTime converter and keeps only the date, so any time part is
 * dropped. Blank text gives null.
 */
package shz.spring.converter;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.springframework.core.convert.converter.Converter;

public class StringToLocalDateConverter implements Converter<String, LocalDate> {
    private final StringToLocalDateTimeConverter converter = new StringToLocalDateTimeConverter();

    @Override
    public LocalDate convert(String source) {
        LocalDateTime time = converter.convert(source);
        return time == null ? null : time.toLocalDate();
    }
}
