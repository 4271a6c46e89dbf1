/*
 * Logs each String at debug level and returns it unchanged, so as a String-to-String converter it
 * only traces the values being converted.
 */
package shz.spring.converter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.convert.converter.Converter;

public class LogConverter implements Converter<String, String> {
    private static final Logger log = LoggerFactory.getLogger(LogConverter.class);

    @Override
    public String convert(String source) {
        log.debug("request value: {}", source);
        return source;
    }
}
