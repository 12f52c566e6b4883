// Stand-in for the platform's SQL builder: text with its ? parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Text and ? parameters grow together in call order; appendIn with no values writes IN (NULL),
 * matching no row.
 */
public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(Object text, Object... args) {
        sql.append(text);
        params.addAll(Arrays.asList(args));
        return this;
    }

    public SqlBuilder appendIn(String column, Object[] values) {
        return appendIn(column, Arrays.asList(values));
    }

    public SqlBuilder appendIn(String column, Collection<?> values) {
        sql.append(' ').append(column).append(" IN (");
        int i = 0;
        for (Object v : values) {
            sql.append(i++ == 0 ? "?" : ",?");
            params.add(v);
        }
        if (i == 0) {
            sql.append("NULL");
        }
        sql.append(')');
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
