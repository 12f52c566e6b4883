// The stand-in's DataSet: a SELECT over the H2 database with its parameters. filter/select/groupBy/join/union/orderBy/
// top/limit/range/copy each wrap it in a new query; H2 evaluates every expression. The rows are read when first asked for.
package kd.bos.algo.impl;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;

public class SqlDataSet implements DataSet, Iterator<Row> {

    private final String sql;
    private final List<Object> params;
    private RowMeta meta;
    private Iterator<Row> rows;

    public SqlDataSet(String sql, Object... params) {
        this(sql, new ArrayList<>(Arrays.asList(params == null ? new Object[0] : params)));
    }

    private SqlDataSet(String sql, List<Object> params) {
        this.sql = sql;
        this.params = params;
    }

    public String getSql() {
        return sql;
    }

    @Override
    public RowMeta getRowMeta() {
        if (meta == null) {
            meta = DB.run("SELECT * FROM (" + sql + ") t WHERE 1 = 0", params.toArray(), ps -> {
                try (ResultSet rs = ps.executeQuery()) {
                    return meta(rs.getMetaData());
                }
            });
        }
        return meta;
    }

    private static RowMeta meta(ResultSetMetaData md) throws java.sql.SQLException {
        Field[] fields = new Field[md.getColumnCount()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(md.getColumnLabel(i + 1), DataType.of(md.getColumnType(i + 1)));
        }
        return new RowMeta(fields);
    }

    @Override
    public boolean hasNext() {
        if (rows == null) {
            List<Row> list = new ArrayList<>();
            DB.run(sql, params.toArray(), ps -> {
                try (ResultSet rs = ps.executeQuery()) {
                    meta = meta(rs.getMetaData());
                    while (rs.next()) {
                        Object[] values = new Object[meta.getFieldCount()];
                        for (int i = 0; i < values.length; i++) {
                            Object v = rs.getObject(i + 1);
                            values[i] = v instanceof Clob ? rs.getString(i + 1) : v;
                        }
                        list.add(new Row(meta, values));
                    }
                }
                return null;
            });
            rows = list.iterator();
        }
        return rows.hasNext();
    }

    @Override
    public Row next() {
        hasNext();
        return rows.next();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean isEmpty() {
        return !copy().hasNext();
    }

    @Override
    public void close() {
        rows = java.util.Collections.emptyIterator();
    }

    @Override
    public DataSet copy() {
        return new SqlDataSet(sql, new ArrayList<>(params));
    }

    /** The expression with the DataSet's field names quoted and the named parameters bound. */
    private String expr(String expr, Map<String, Object> named, List<Object> bound) {
        RowMeta rm = getRowMeta();
        return Expressions.rewrite(expr, id -> {
            if (named != null && named.containsKey(id)) {
                bound.add(named.get(id));
                return "?";
            }
            return rm.getFieldIndex(id, false) >= 0 ? Expressions.quote(rm.getField(id).getName()) : null;
        });
    }

    private SqlDataSet wrap(String select, String tail, List<Object> extra) {
        List<Object> all = new ArrayList<>(params);
        all.addAll(extra);
        return new SqlDataSet("SELECT " + select + " FROM (" + sql + ") t" + tail, all);
    }

    @Override
    public DataSet filter(String expr) {
        return filter(expr, null);
    }

    @Override
    public DataSet filter(String expr, Map<String, Object> params) {
        List<Object> bound = new ArrayList<>();
        return wrap("*", " WHERE " + expr(expr, params, bound), bound);
    }

    @Override
    public DataSet select(String fields) {
        return select(Expressions.split(fields).toArray(new String[0]));
    }

    @Override
    public DataSet select(String... fields) {
        List<Object> bound = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (String item : fields) {
            for (String one : Expressions.split(item)) {
                String[] a = Expressions.alias(one);
                String label = a[1] != null ? a[1] : getRowMeta().getFieldIndex(a[0], false) >= 0
                        ? getRowMeta().getField(a[0]).getName() : a[0];
                sb.append(sb.length() == 0 ? "" : ", ").append(expr(a[0], null, bound)).append(" AS ")
                        .append(Expressions.quote(label));
            }
        }
        return wrap(sb.toString(), "", bound);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        StringBuilder sb = new StringBuilder();
        for (String f : fields) {
            sb.append(sb.length() == 0 ? "" : ", ").append(expr(f, null, new ArrayList<>()));
        }
        return wrap("*", " ORDER BY " + sb, new ArrayList<>());
    }

    @Override
    public DataSet union(DataSet other) {
        SqlDataSet o = (SqlDataSet) other;
        List<Object> all = new ArrayList<>(params);
        all.addAll(o.params);
        return new SqlDataSet("SELECT * FROM (" + sql + ") a UNION ALL SELECT * FROM (" + o.sql + ") b", all);
    }

    @Override
    public DataSet top(int count) {
        return limit(0, count);
    }

    @Override
    public DataSet limit(int start, int count) {
        return wrap("*", " OFFSET " + start + " ROWS FETCH NEXT " + count + " ROWS ONLY", new ArrayList<>());
    }

    @Override
    public DataSet range(int from, int to) {
        return limit(from, to - from);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        List<String> keys = new ArrayList<>();
        List<String> aggregates = new ArrayList<>();
        for (String f : fields == null ? new String[0] : fields) {
            keys.add(expr(f, null, new ArrayList<>()));
        }
        return new GroupbyDataSet() {
            private GroupbyDataSet agg(String fn, String field, String alias) {
                aggregates.add(fn + "(" + (field == null ? "*" : expr(field, null, new ArrayList<>())) + ") AS "
                        + Expressions.quote(alias));
                return this;
            }

            public GroupbyDataSet sum(String field) {
                return agg("SUM", field, field);
            }

            public GroupbyDataSet sum(String field, String alias) {
                return agg("SUM", field, alias);
            }

            public GroupbyDataSet count(String alias) {
                return agg("COUNT", null, alias);
            }

            public GroupbyDataSet max(String field) {
                return agg("MAX", field, field);
            }

            public GroupbyDataSet min(String field) {
                return agg("MIN", field, field);
            }

            public DataSet finish() {
                List<String> cols = new ArrayList<>(keys);
                cols.addAll(aggregates);
                return wrap(String.join(", ", cols), keys.isEmpty() ? "" : " GROUP BY " + String.join(", ", keys),
                        new ArrayList<>());
            }
        };
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return join(other, "INNER");
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return join(other, "LEFT");
    }

    private JoinDataSet join(DataSet other, String kind) {
        SqlDataSet right = (SqlDataSet) other;
        List<String> on = new ArrayList<>();
        List<String> select = new ArrayList<>();
        return new JoinDataSet() {
            public JoinDataSet on(String leftField, String rightField) {
                on.add("a." + Expressions.quote(getRowMeta().getField(leftField).getName()) + " = b."
                        + Expressions.quote(right.getRowMeta().getField(rightField).getName()));
                return this;
            }

            public JoinDataSet select(String[] leftFields, String[] rightFields) {
                add("a", getRowMeta(), leftFields);
                add("b", right.getRowMeta(), rightFields);
                return this;
            }

            private void add(String side, RowMeta rm, String[] fields) {
                for (String f : fields == null ? new String[0] : fields) {
                    String[] a = Expressions.alias(f);
                    String name = rm.getField(a[0]).getName();
                    select.add(side + "." + Expressions.quote(name) + " AS " + Expressions.quote(a[1] == null ? name : a[1]));
                }
            }

            public DataSet finish() {
                List<Object> all = new ArrayList<>(params);
                all.addAll(right.params);
                return new SqlDataSet("SELECT " + (select.isEmpty() ? "*" : String.join(", ", select)) + " FROM (" + sql
                        + ") a " + kind + " JOIN (" + right.sql + ") b ON " + (on.isEmpty() ? "1 = 1" : String.join(" AND ", on)), all);
            }
        };
    }
}
