// Stand-in for the maker's core library.
package shz.jdbc;

public class DefaultJdbcRepository<T> implements JdbcRepository<T> {
    private final JdbcExecutor executor;
    private final Class<T> cls;

    public DefaultJdbcRepository(JdbcExecutor executor, Class<T> cls) {
        this.executor = executor;
        this.cls = cls;
    }

    @Override
    public int insert(T entity) {
        return executor.insert(entity);
    }

    @Override
    public T selectById(Object id) {
        return executor.selectById(cls, id);
    }
}
