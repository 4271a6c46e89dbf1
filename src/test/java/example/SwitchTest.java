/*
 * Starts a context with spring.auto.converter.string-date set to false. It checks that this
 * removes both the String-to-Date converter bean and the bean named
 * jackson2ObjectMapperBuilderCustomizer.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

import shz.spring.converter.StringToDateConverter;

/**
 * Its own property set makes Spring's test context cache build a separate context for this class.
 */
@SpringBootTest(properties = "spring.auto.converter.string-date=false")
class SwitchTest {
    @Autowired
    ApplicationContext context;

    @Test
    void switchedOffConverterDropsCustomizer() {
        assertNull(context.getBeanProvider(StringToDateConverter.class).getIfAvailable());
        assertFalse(context.containsBean("jackson2ObjectMapperBuilderCustomizer"));
    }
}
