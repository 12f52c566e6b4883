// Stand-in for the platform's query filter: a condition (property, operator, value) with the conditions joined to it by
// and/or, each kept whole. The ORM turns it into SQL; toString() gives an expression that DataSet.filter accepts.
package kd.bos.orm.query;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.impl.Expressions;
import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final Object[] expressionParams;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp == null ? "=" : cp.trim().toLowerCase(), value, null);
    }

    private QFilter(String property, String cp, Object value, Object[] expressionParams) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.expressionParams = expressionParams;
    }

    /** A condition written as an expression, with ? parameters. */
    public static QFilter of(String expression, Object... params) {
        return new QFilter(expression, null, null, params);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("AND", other));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("OR", other));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The conditions joined to this one; with true, also those joined to them, at every depth. */
    public List<QFilterNest> getNests(boolean all) {
        List<QFilterNest> list = new ArrayList<>();
        for (QFilterNest nest : nests) {
            list.add(nest);
            if (all) {
                list.addAll(nest.getFilter().getNests(true));
            }
        }
        return list;
    }

    /**
     * Renders the filter: column maps a property (or an identifier of an expression) to its SQL text, params receives
     * the values; with params null the values are written as literals.
     */
    public String toSql(Function<String, String> column, List<Object> params) {
        StringBuilder sb = new StringBuilder("(").append(condition(column, params)).append(')');
        for (QFilterNest nest : nests) {
            sb.append(' ').append(nest.op).append(' ').append(nest.filter.toSql(column, params));
        }
        return nests.isEmpty() ? sb.toString() : "(" + sb + ")";
    }

    private String condition(Function<String, String> column, List<Object> params) {
        if (cp == null) {
            String sql = Expressions.rewrite(property, column);
            if (params == null) {
                for (Object p : expressionParams) {
                    sql = sql.replaceFirst("\\?", java.util.regex.Matcher.quoteReplacement(literal(p)));
                }
            } else {
                params.addAll(Arrays.asList(expressionParams));
            }
            return sql;
        }
        String col = column.apply(property);
        if (cp.equals("in") || cp.equals("not in")) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
            if (values.isEmpty()) {
                return cp.equals("in") ? "1 = 0" : "1 = 1";
            }
            StringBuilder sb = new StringBuilder(col).append(' ').append(cp.toUpperCase()).append(" (");
            int i = 0;
            for (Object v : values) {
                sb.append(i++ == 0 ? "" : ",").append(param(v, params));
            }
            return sb.append(')').toString();
        }
        if (cp.equals("is null") || cp.equals("is not null")) {
            return col + " " + cp.toUpperCase();
        }
        if (value == null && (cp.equals("=") || cp.equals("!=") || cp.equals("<>"))) {
            return col + (cp.equals("=") ? " IS NULL" : " IS NOT NULL");
        }
        return col + " " + cp.toUpperCase() + " " + param(value, params);
    }

    private static String param(Object v, List<Object> params) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (params == null) {
            return literal(v);
        }
        params.add(v);
        return "?";
    }

    private static String literal(Object v) {
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        if (v instanceof Date) {
            return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((Date) v) + "'";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    @Override
    public String toString() {
        return toSql(Expressions::quote, null);
    }

    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
