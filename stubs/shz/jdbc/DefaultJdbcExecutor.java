// Stand-in for the maker's core library, on Spring's JdbcTemplate; nested and merge are ignored.
package shz.jdbc;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterUtils;
import org.springframework.jdbc.core.namedparam.ParsedSql;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.util.ReflectionUtils;

import shz.IdProducer;
import shz.PRException;
import shz.ToObject;
import shz.jdbc.annotation.query.Query;
import shz.tuple.Tuple2;

public class DefaultJdbcExecutor implements JdbcExecutor {
    private final JdbcTemplate template;
    private IdProducer<?, ?> idProducer;

    public DefaultJdbcExecutor(DataSource dataSource) {
        template = new JdbcTemplate(dataSource);
    }

    public void setIdProducer(IdProducer<?, ?> idProducer) {
        this.idProducer = idProducer;
    }

    @Override
    public Tuple2<String, Object[]> getSqlParams(Method method, Function<Method, String[]> parameterNames, Object[] args, Query query) {
        MapSqlParameterSource source = new MapSqlParameterSource();
        String[] names = parameterNames.apply(method);
        for (int i = 0; i < names.length; i++) source.addValue(names[i], args[i]);
        ParsedSql sql = NamedParameterUtils.parseSqlStatement(query.value());
        return new Tuple2<>(NamedParameterUtils.substituteNamedParameters(sql, source),
                NamedParameterUtils.buildValueArray(sql, source, null));
    }

    @Override
    public <T> T selectOne(Class<T> cls, boolean nested, boolean unique, boolean merge, String sql, Object... args) {
        List<T> list = selectList(cls, nested, merge, sql, args);
        if (unique && list.size() > 1) throw PRException.of(new IncorrectResultSizeDataAccessException(1, list.size()));
        return list.isEmpty() ? null : list.get(0);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> List<T> selectList(Class<T> cls, boolean nested, boolean merge, String sql, Object... args) {
        return template.queryForList(sql, args).stream().map(row -> {
            Map<String, Object> map = new LinkedHashMap<>();
            row.forEach((k, v) -> map.put(JdbcUtils.convertUnderscoreNameToPropertyName(k), v));
            return cls == null ? (T) map : ToObject.copyProperty(map, cls);
        }).collect(Collectors.toList());
    }

    @Override
    public int insert(Object entity) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        ReflectionUtils.doWithFields(entity.getClass(), f -> {
            ReflectionUtils.makeAccessible(f);
            if (f.getName().equals("id") && f.get(entity) == null) f.set(entity, ToObject.parse(idProducer.next(), f.getType()));
            columns.add(snakeCase(f.getName()));
            values.add(f.get(entity));
        }, f -> !Modifier.isStatic(f.getModifiers()));
        return template.update("insert into " + snakeCase(entity.getClass().getSimpleName()) + " (" + String.join(", ", columns)
                + ") values (" + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
    }

    @Override
    public <T> T selectById(Class<T> cls, Object id) {
        return selectOne(cls, false, false, false, "select * from " + snakeCase(cls.getSimpleName()) + " where id = ?", id);
    }

    private static String snakeCase(String name) {
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }
}
