// Stand-in for the maker's core library.
package shz.jdbc;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Function;

import shz.jdbc.annotation.query.Query;
import shz.tuple.Tuple2;

public interface JdbcExecutor {
    Tuple2<String, Object[]> getSqlParams(Method method, Function<Method, String[]> parameterNames, Object[] args, Query query);

    <T> T selectOne(Class<T> cls, boolean nested, boolean unique, boolean merge, String sql, Object... args);

    <T> List<T> selectList(Class<T> cls, boolean nested, boolean merge, String sql, Object... args);

    int insert(Object entity);

    <T> T selectById(Class<T> cls, Object id);
}
