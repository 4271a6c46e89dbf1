// Stand-in for the maker's core library.
package shz.jdbc;

public interface JdbcRepository<T> {
    int insert(T entity);

    T selectById(Object id);
}
