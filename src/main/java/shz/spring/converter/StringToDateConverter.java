/*
 * Parses text into a LocalDateTime with the same rules as StringToLocalDateTimeConverter, then
 * reads it in the JVM default zone to make a Date. Blank text gives null.
 */
package shz.spring.converter;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.springframework.core.convert.converter.Converter;

public class StringToDateConverter implements Converter<String, Date> {
    private final StringToLocalDateTimeConverter converter = new StringToLocalDateTimeConverter();

    @Override
    public Date convert(String source) {
        LocalDateTime time = converter.convert(source);
        return time == null ? null : Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }
}
