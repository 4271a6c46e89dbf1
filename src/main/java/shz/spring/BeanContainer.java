/*
 * Keeps the application context in a static field so that static helpers can look up beans, read
 * method parameter names and register bean definitions from code that is not injected. initialize
 * has to run before the lookup and registration methods, because they call methods on context and
 * a null field throws NullPointerException. registerBeanDefinitionChildes scans the
 * auto-configuration base packages for interfaces assignable to a parent type. For each interface
 * it finds, it registers one bean of a given implementation class, with constructor arguments
 * computed from that interface.
 */
package shz.spring;

import java.beans.Introspector;
import java.lang.reflect.Method;
import java.util.function.Function;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.boot.autoconfigure.AutoConfigurationPackages;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.util.ClassUtils;

public class BeanContainer implements ApplicationContextInitializer<ConfigurableApplicationContext> {
    private static final DefaultParameterNameDiscoverer PARAMETER_NAME_DISCOVERER = new DefaultParameterNameDiscoverer();
    private static ConfigurableApplicationContext context;

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        // Spring calls initializers before it refreshes the context, so once this class is
        // registered as one, the field is set before any bean is created. The field is static, so
        // when several contexts start in one JVM (for example, test classes with different
        // properties), the one initialized last wins.
        context = applicationContext;
    }

    public static ApplicationContext getContext() {
        return context;
    }

    public static <T> T get(Class<T> cls) {
        // getIfAvailable returns null when no bean of the type exists instead of throwing. It
        // still throws when several candidates match and none is primary.
        return context.getBeanProvider(cls).getIfAvailable();
    }

    public static <T> T get(Class<? extends T> cls, Supplier<? extends T> supplier) {
        T bean = get(cls);
        // The supplier runs only when no bean was found, so get(X.class, X::new) builds a new
        // instance on every call while X is not a bean.
        return bean == null ? supplier.get() : bean;
    }

    public static String[] getParameterNames(Method method) {
        // Returns null when the names cannot be discovered, for example when the class was
        // compiled without parameter or debug metadata.
        return PARAMETER_NAME_DISCOVERER.getParameterNames(method);
    }

    //为应用包下parent的子接口注册beanClass的bean
    public static void registerBeanDefinitionChildes(Class<?> parent, Class<?> beanClass, Function<Class<?>, Object[]> args) {
        // The default isCandidateComponent accepts only concrete, independent classes and would
        // drop every interface. Overriding it, with default filters turned off, makes interfaces
        // the only candidates.
        ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(false, context.getEnvironment()) {
            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                return beanDefinition.getMetadata().isInterface();
            }
        };
        provider.addIncludeFilter(new AssignableTypeFilter(parent));
        // A bean factory that is not a BeanDefinitionRegistry fails here with ClassCastException.
        BeanDefinitionRegistry registry = (BeanDefinitionRegistry) context.getBeanFactory();
        // AutoConfigurationPackages.get throws IllegalStateException when no auto-configuration
        // packages were registered, so this method needs an application using
        // @EnableAutoConfiguration, for example through @SpringBootApplication.
        for (String basePackage : AutoConfigurationPackages.get(context.getBeanFactory()))
            for (BeanDefinition candidate : provider.findCandidateComponents(basePackage)) {
                Class<?> c = ClassUtils.resolveClassName(candidate.getBeanClassName(), context.getClassLoader());
                BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(beanClass);
                // args is called once per interface, with the resolved Class, and its array is
                // passed in order as constructor arguments. For example, returning new Object[]{c}
                // passes the interface itself as the only argument.
                for (Object arg : args.apply(c)) builder.addConstructorArgValue(arg);
                // The bean name is the simple name with its first letter lowered, so
                // PersonRepository becomes personRepository, while URLRepository stays unchanged
                // because its first two letters are capitals. Two interfaces with the same simple
                // name collide, and the registry then overrides or throws according to its
                // overriding setting.
                registry.registerBeanDefinition(Introspector.decapitalize(c.getSimpleName()), builder.getBeanDefinition());
            }
    }
}
