/*
 * Registers Spring Boot beans for request conversion, JSON date handling, method validation, id
 * generation, JDBC access and annotation-driven tracing, each guarded by @Conditional checks. Most
 * beans are on unless their property is set to something other than "true"; the reusable request
 * filter needs an explicit "true", and the id producer and trace advisor have no property switch.
 * Running before the Jackson and validation auto-configurations lets their missing-bean checks see
 * the beans defined here, and running after the DataSource auto-configuration lets the JDBC
 * executor find a DataSource. After construction, init registers a JdbcServiceFactory for each
 * JdbcRepository subinterface, reusing the executor bean, and the trace advisor wraps annotated
 * methods with the trace advice.
 */
package shz.spring;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ser.std.DateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.servlet.DispatcherType;
import javax.sql.DataSource;

import org.aopalliance.aop.Advice;
import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.aop.Advisor;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.validation.ValidationAutoConfiguration;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.validation.beanvalidation.MethodValidationPostProcessor;

import shz.AccessibleHelp;
import shz.IdProducer;
import shz.PRException;
import shz.SFIdProducer;
import shz.TimeHelp;
import shz.jdbc.DefaultJdbcExecutor;
import shz.jdbc.JdbcExecutor;
import shz.jdbc.JdbcRepository;
import shz.spring.converter.LogConverter;
import shz.spring.converter.StringToDateConverter;
import shz.spring.converter.StringToLocalDateConverter;
import shz.spring.converter.StringToLocalDateTimeConverter;
import shz.spring.filter.ReusableRequestFilter;
import shz.spring.jdbc.JdbcServiceFactory;
import shz.spring.trace.AbstractReadType;
import shz.spring.trace.OperationType;
import shz.spring.trace.Trace;
import shz.spring.trace.TraceAnnotationHandler;

/**
 * Spring自动配置
 */
@Configuration(proxyBeanMethods = false)
@AutoConfigureBefore({JacksonAutoConfiguration.class, ValidationAutoConfiguration.class})
@AutoConfigureAfter(DataSourceAutoConfiguration.class)
class SpringAutoConfiguration {
    //启用jdbc.repository.enabled时，为JdbcRepository的子接口注册JdbcServiceFactory
    @PostConstruct
    void init() {
        // The environment comes from the context held by BeanContainer, so the repository flag can
        // be read here before any repository beans are defined.
        ApplicationContext context = BeanContainer.getContext();
        Environment environment = context.getEnvironment();

        JdbcExecutor jdbcExecutor = BeanContainer.get(JdbcExecutor.class);
        // Boolean.parseBoolean gives false for a missing property or any text other than "true"
        // (any case), so repositories stay off by default. Each subinterface gets the constructor
        // arguments (entity class from its type parameter T, the interface itself, the executor),
        // in the order JdbcServiceFactory's constructor expects.
        if (jdbcExecutor != null && Boolean.parseBoolean(environment.getProperty("jdbc.repository.enabled")))
            BeanContainer.registerBeanDefinitionChildes(JdbcRepository.class, JdbcServiceFactory.class, c -> new Object[]{
                    AccessibleHelp.getParameterizedType(c, JdbcRepository.class, "T"),
                    c, jdbcExecutor,
            });
    }

    // Each converter bean steps aside when the application already defines one of the same type.
    @Bean
    @ConditionalOnProperty(name = "spring.auto.converter.log", havingValue = "true", matchIfMissing = true)
    @ConditionalOnMissingBean(LogConverter.class)
    LogConverter logConverter() {
        return new LogConverter();
    }

    @Bean
    @ConditionalOnProperty(name = "spring.auto.converter.string-date", havingValue = "true", matchIfMissing = true)
    @ConditionalOnMissingBean(StringToDateConverter.class)
    public StringToDateConverter stringToDateConverter() {
        return new StringToDateConverter();
    }

    @Bean
    @ConditionalOnProperty(name = "spring.auto.converter.string-local-date", havingValue = "true", matchIfMissing = true)
    @ConditionalOnMissingBean(StringToLocalDateConverter.class)
    public StringToLocalDateConverter stringToLocalDateConverter() {
        return new StringToLocalDateConverter();
    }

    @Bean
    @ConditionalOnProperty(name = "spring.auto.converter.string-local-date-time", havingValue = "true", matchIfMissing = true)
    @ConditionalOnMissingBean(StringToLocalDateTimeConverter.class)
    public StringToLocalDateTimeConverter stringToLocalDateTimeConverter() {
        return new StringToLocalDateTimeConverter();
    }


    // Created only when all three converter beans exist, so JSON input is parsed by the same
    // converters as request parameters; any other Jackson2ObjectMapperBuilderCustomizer already
    // defined replaces it.
    @Bean
    @ConditionalOnProperty(name = "spring.auto.converter.json-mapper", havingValue = "true", matchIfMissing = true)
    @ConditionalOnBean({StringToDateConverter.class, StringToLocalDateConverter.class, StringToLocalDateTimeConverter.class})
    @ConditionalOnMissingBean(Jackson2ObjectMapperBuilderCustomizer.class)
    Jackson2ObjectMapperBuilderCustomizer jackson2ObjectMapperBuilderCustomizer(StringToDateConverter stringToDateConverter,
                                                                                StringToLocalDateConverter stringToLocalDateConverter,
                                                                                StringToLocalDateTimeConverter stringToLocalDateTimeConverter) {
        // Deserializers hand the current token's raw text to the converters, while serializers
        // write fixed patterns. For example, with Boolean.FALSE (no timestamps) a Date for noon on
        // the first day of a year is written as "yyyy-01-01 12:00:00" rather than epoch
        // milliseconds.
        return builder -> builder
                .deserializerByType(Date.class, new JsonDeserializer<Date>() {
                    @Override
                    public Date deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                        return stringToDateConverter.convert(p.getText());
                    }
                })
                .deserializerByType(LocalDate.class, new JsonDeserializer<LocalDate>() {
                    @Override
                    public LocalDate deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                        return stringToLocalDateConverter.convert(p.getText());
                    }
                })
                .deserializerByType(LocalDateTime.class, new JsonDeserializer<LocalDateTime>() {
                    @Override
                    public LocalDateTime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                        return stringToLocalDateTimeConverter.convert(p.getText());
                    }
                })
                .serializerByType(Date.class, new DateSerializer(Boolean.FALSE, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")))
                .serializerByType(LocalDate.class, new LocalDateSerializer(TimeHelp.DATE_PATTERN))
                .serializerByType(LocalDateTime.class, new LocalDateTimeSerializer(TimeHelp.DATE_TIME_PATTERN))
                ;
    }

    // The bean is keyed by name, so an application bean named reusableRequestFilter suppresses
    // this one.
    @Bean("reusableRequestFilter")
    @ConditionalOnProperty(name = "spring.auto.filter.reusable", havingValue = "true")
    @ConditionalOnMissingBean(name = "reusableRequestFilter")
    FilterRegistrationBean<ReusableRequestFilter> reusableRequestFilter() {
        FilterRegistrationBean<ReusableRequestFilter> frb = new FilterRegistrationBean<>();
        frb.setAsyncSupported(true);
        // Only REQUEST dispatches pass through the filter, not FORWARD, INCLUDE or ERROR, even
        // though it matches every path and allows async.
        frb.setDispatcherTypes(DispatcherType.REQUEST);
        frb.setEnabled(true);
        frb.setFilter(new ReusableRequestFilter());
        frb.setName("reusableRequestFilter");
        // A low order places this filter ahead of filters with higher order values, so later
        // filters and handlers see the wrapped request.
        frb.setOrder(1);
        frb.addUrlPatterns("/*");
        return frb;
    }

    @Bean
    @ConditionalOnProperty(name = "spring.auto.validated", havingValue = "true", matchIfMissing = true)
    @ConditionalOnMissingBean(MethodValidationPostProcessor.class)
    MethodValidationPostProcessor methodValidationPostProcessor() {
        // Turns on method-level validation for beans marked with @Validated; on by default.
        return new MethodValidationPostProcessor();
    }

    // A static bean method can be invoked without first creating this configuration instance. Both
    // ids fall back to 1 when their properties are absent.
    @Bean
    @ConditionalOnMissingBean(IdProducer.class)
    static IdProducer<?, ?> idProducer(@Value("${id-config.worker-id:1}") long workerId,
                                @Value("${id-config.datacenter-id:1}") long datacenterId) {
        return new SFIdProducer(new SFIdProducer.IdInfo(workerId, datacenterId));
    }

    // Built only when both a DataSource and an IdProducer bean exist; the executor receives the id
    // producer so it can use it when it needs generated ids.
    @Bean
    @ConditionalOnProperty(name = "jdbc.executor.enabled", havingValue = "true", matchIfMissing = true)
    @ConditionalOnBean({DataSource.class, IdProducer.class})
    @ConditionalOnMissingBean(JdbcExecutor.class)
    static JdbcExecutor jdbcExecutor(DataSource dataSource, IdProducer<?, ?> idProducer) {
        DefaultJdbcExecutor exec = new DefaultJdbcExecutor(dataSource);
        exec.setIdProducer(idProducer);
        return exec;
    }

    @Bean("traceAdvice")
    @ConditionalOnProperty(name = "trace.enabled", havingValue = "true", matchIfMissing = true)
    @ConditionalOnBean(TraceAnnotationHandler.class)
    <A extends Annotation> Advice traceAdvice(TraceAnnotationHandler<A> traceHandler) {
        // Every advised call goes through this interceptor. The handler turns the method's
        // annotation into a Trace naming the OperationType class to use.
        return (MethodInterceptor) invocation -> {
            A annotation = invocation.getMethod().getAnnotation(traceHandler.annotationType());
            Trace<?, ?> trace = traceHandler.trace(annotation);

            Class<? extends OperationType> type = trace.type();
            // A container bean of the trace's type is preferred, with a reflectively built
            // instance as fallback. If both yield null, requireNonNull throws before the target
            // method runs.
            OperationType operationType = BeanContainer.get(type, () -> AccessibleHelp.newObject(type));
            Objects.requireNonNull(operationType);
            // Handler state set here is cleared in the finally block by remove, so it is released
            // even when the target or the recording throws.
            traceHandler.setType(operationType);

            if (operationType instanceof AbstractReadType) {
                Object[] args = invocation.getArguments();
                // Read operations record their input: a single argument is stored alone, anything
                // else as the whole array. For example, find(id) stores id and find(a, b) stores
                // [a, b].
                if (args != null && args.length == 1) operationType.setIn(args[0]);
                else operationType.setIn(args);
            }

            Object proceed = null;
            PRException cause = null;
            try {
                // Any Throwable is wrapped and held rather than thrown, so recording still happens
                // first; on failure proceed stays null and that null becomes the recorded output.
                proceed = invocation.proceed();
            } catch (Throwable t) {
                cause = PRException.of(t);
            } finally {
                if (operationType instanceof AbstractReadType) operationType.setOut(proceed);
                // A failure while recording is only logged through the operation type, so tracing
                // never changes the method's outcome.
                try {
                    operationType.record(trace, cause);
                } catch (Throwable t) {
                    operationType.log(t);
                }
                traceHandler.remove();
            }
            // The wrapped target exception is rethrown only after recording and cleanup have
            // finished.
            if(cause != null) throw cause;
            return proceed;
        };
    }

    // Depends on the bean named traceAdvice, so setting trace.enabled to false also drops the
    // advisor.
    @Bean("traceAdvisor")
    @ConditionalOnBean(name = "traceAdvice")
    Advisor traceAdvisor(TraceAnnotationHandler<?> traceHandler, @Qualifier("traceAdvice") Advice traceAdvice) {
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        // The pointcut matches methods carrying the handler's annotation type; an annotation type
        // a.b.Op gives the expression "@annotation(a.b.Op)".
        pointcut.setExpression("@annotation(" + traceHandler.annotationType().getTypeName() + ")");
        return new DefaultPointcutAdvisor(pointcut, traceAdvice);
    }
}
