/*
 * Parses text into a LocalDateTime, accepting a date-only form or a date-and-time form.
 */
package shz.spring.converter;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.springframework.core.convert.converter.Converter;
import org.springframework.util.StringUtils;

import shz.TimeHelp;

public class StringToLocalDateTimeConverter implements Converter<String, LocalDateTime> {
    @Override
    public LocalDateTime convert(String source) {
        // Null, empty and whitespace-only text give null rather than a parse error.
        if (!StringUtils.hasText(source)) return null;
        // Length alone picks the pattern. Exactly 10 characters are parsed with DATE_PATTERN at
        // the start of that day, and any other length goes to DATE_TIME_PATTERN. Text that does
        // not fit the chosen pattern throws DateTimeParseException.
        if (source.length() == 10) return LocalDate.parse(source, TimeHelp.DATE_PATTERN).atStartOfDay();
        return LocalDateTime.parse(source, TimeHelp.DATE_TIME_PATTERN);
    }
}
