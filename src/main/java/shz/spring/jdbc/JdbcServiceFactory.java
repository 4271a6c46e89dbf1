/*
 * Supplies Spring with a proxy implementing repository interface S for entity type T. On each
 * proxy call, a method whose name and parameter types match one on DefaultJdbcRepository is
 * forwarded to a repository built once in the constructor. Any other method is treated as a custom
 * query: the executor builds SQL and arguments from the method, its parameter names and its @Query
 * annotation. The return type then decides the route: collection types go through selectList with
 * their element class, everything else through selectOne.
 */
package shz.spring.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.FactoryBean;

import shz.AccessibleHelp;
import shz.InterfaceProxy;
import shz.PRException;
import shz.ToList;
import shz.ToObject;
import shz.ToSet;
import shz.Validator;
import shz.jdbc.DefaultJdbcRepository;
import shz.jdbc.JdbcExecutor;
import shz.jdbc.JdbcRepository;
import shz.jdbc.annotation.query.Query;
import shz.spring.BeanContainer;
import shz.tuple.Tuple2;

/**
 * Service层工厂，和spring整合
 */
public class JdbcServiceFactory<T, S> implements FactoryBean<S> {
    private final Class<T> tCls;
    private final Class<S> sCls;
    private final JdbcExecutor executor;
    private final JdbcRepository<T> repository;

    public JdbcServiceFactory(Class<T> tCls, Class<S> sCls, JdbcExecutor executor) {
        this.tCls = tCls;
        this.sCls = sCls;
        this.executor = executor;
        // One repository per factory, shared by every call on the proxy.
        this.repository = new DefaultJdbcRepository<>(executor, tCls);
    }

    @Override
    public final S getObject() {
        // A new proxy is built on every getObject call; because isSingleton reports true, Spring
        // caches the first one.
        return InterfaceProxy.getProxy(sCls, p -> {
            // 反射获取DefaultJdbcRepository的对应方法，存在则直接使用
            Class<?>[] pTypes = p.getMethod().getParameterTypes();
            Method method = null;
            try {
                // Lookup failures are ignored on purpose, leaving method null so the call falls
                // through to the custom query path.
                method = AccessibleHelp.getMethod(DefaultJdbcRepository.class, p.getMethod().getName(), pTypes);
            } catch (Throwable ignored) {
            }
            if (method != null) {
                try {
                    // Reflection errors, including exceptions thrown inside the repository method,
                    // reach callers wrapped in PRException.
                    return method.invoke(repository, p.getArgs());
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw PRException.of(e);
                }
            }

            // 自定义方法，通过SQL参数解析
            method = p.getMethod();

            // 执行对应SQL
            Query query = method.getAnnotation(Query.class);
            Tuple2<String, Object[]> tuple2 = executor.getSqlParams(
                    method, BeanContainer::getParameterNames, p.getArgs(), query
            );

            Class<?> returnType = method.getReturnType();
            // The element class is taken from the first type argument, e.g. List<User> gives User.
            // Without type arguments the raw return type is passed to typeToClass instead.
            if (Collection.class.isAssignableFrom(returnType)) {
                Type genericReturnType = method.getGenericReturnType();
                if (genericReturnType instanceof ParameterizedType) {
                    Type[] actualTypeArguments = ((ParameterizedType) genericReturnType).getActualTypeArguments();
                    if (actualTypeArguments.length > 0) genericReturnType = actualTypeArguments[0];
                }
                Class<?> typeCls = AccessibleHelp.typeToClass(genericReturnType);
                List<?> list = selectList(typeCls, tuple2._1, tuple2._2, query);
                // With no element class, selectList has already returned raw row maps, so they are
                // returned unchanged.
                if (typeCls == null) return list;
                // Set return types get the rows copied into a set; every other collection type
                // receives the list itself.
                if (Set.class.isAssignableFrom(returnType))
                    return ToSet.explicitCollect(list.stream(), list.size());
                return list;
            } else {
                return selectOne(returnType, tuple2._1, tuple2._2, query);
            }
        });
    }

    /**
     * When the requested class is the entity type or a supertype of it, the executor maps the row
     * directly. Otherwise the row comes back as a map: an empty result gives null, a class
     * accepted by isCommon gets the map's first value converted, and any other class is filled
     * from the map's entries.
     */
    private <U> U selectOne(Class<U> cls, String sql, Object[] args, Query query) {
        if (cls.isAssignableFrom(tCls)) {
            return executor.selectOne(cls, query.nested(), query.unique(), query.merge(), sql, args);
        } else {
            Map<String, ?> map = executor.selectOne(null, query.nested(), query.unique(), query.merge(), sql, args);
            if (Validator.isEmpty(map)) return null;
            if (AccessibleHelp.isCommon(cls))
                return ToObject.parse(map.values().iterator().next(), cls);
            return ToObject.copyProperty(map, cls);
        }
    }

    @SuppressWarnings("unchecked")
    private <U> List<U> selectList(Class<U> cls, String sql, Object[] args, Query query) {
        if (cls == null || !cls.isAssignableFrom(tCls)) {
            List<Map<String, ?>> maps = executor.selectList(null, query.nested(), query.merge(), sql, args);
            if (Validator.isEmpty(maps)) return Collections.emptyList();
            if (cls == null) return (List<U>) maps;
            if (AccessibleHelp.isCommon(cls)) {
                return ToList.explicitCollect(maps.stream()
                        .map(map -> ToObject.parse(map.values().iterator().next(), cls)), maps.size());
            }
            return ToList.explicitCollect(maps.stream()
                    .map(map -> ToObject.copyProperty(map, cls)), maps.size());
        }
        return executor.selectList(cls, query.nested(), query.merge(), sql, args);
    }

    @Override
    public final Class<?> getObjectType() {
        return sCls;
    }

    @Override
    public final boolean isSingleton() {
        // Tells Spring to cache the proxy, so every injection point shares one instance.
        return true;
    }
}
