// Stand-in for the platform's database access: every route runs on one in-memory H2 database, with ? parameters;
// only the platform-dialect forms the module's SQL uses are rewritten for H2 (KSQL_USERTABLES and KSQL_INDEXES are
// views); the tables of each db/schema.sql on the class path are created on start.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.jdbcx.JdbcConnectionPool;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.SqlDataSet;

import kd.bos.db.tx.TX;

/**
 * Each statement runs on this thread's open TX connection when there is one, else on a pooled
 * connection closed afterwards, after dialect rewrites its text and bind turns dates into
 * timestamps and enums into their names.
 */
public class DB {

    private static final JdbcConnectionPool POOL = JdbcConnectionPool.create(
            "jdbc:h2:mem:msplan;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;LOCK_TIMEOUT=20000", "sa", "");

    /**
     * The table named comes from the quoted name: IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES
     * WHERE KSQL_TABNAME = 't_a') CREATE TABLE T_A (fid BIGINT) becomes CREATE TABLE IF NOT EXISTS
     * t_a (fid BIGINT).
     */
    private static final Pattern IF_EXISTS = Pattern.compile(
            "(?is)^\\s*IF\\s+(NOT\\s+)?EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+KSQL_USERTABLES\\s+WHERE\\s+KSQL_TABNAME\\s*=\\s*'([^']+)'\\s*\\)\\s*(CREATE|DROP)\\s+TABLE\\s+\\S+?(\\s*\\(.*|\\s*)$");
    /**
     * SELECT TOP 5 fid FROM t_a ORDER BY fid becomes SELECT fid FROM t_a ORDER BY fid FETCH FIRST
     * 5 ROWS ONLY.
     */
    private static final Pattern TOP = Pattern.compile("(?is)^(\\s*SELECT\\s+)TOP\\s+(\\d+)\\s+(.*)$");

    static {
        POOL.setMaxConnections(64);
        try (Connection c = POOL.getConnection(); Statement st = c.createStatement()) {
            st.execute("CREATE VIEW IF NOT EXISTS KSQL_USERTABLES AS SELECT LOWER(TABLE_NAME) KSQL_TABNAME"
                    + " FROM information_schema.tables WHERE table_schema = 'public' AND TABLE_TYPE = 'BASE TABLE'");
            st.execute("CREATE VIEW IF NOT EXISTS KSQL_INDEXES AS SELECT i.index_name indexname, i.table_name tablename,"
                    + " 'CREATE ' || CASE WHEN i.index_type_name = 'INDEX' THEN '' ELSE 'UNIQUE ' END || 'INDEX '"
                    + " || i.index_name || ' ON ' || i.table_name || ' ('"
                    + " || LISTAGG(c.column_name, ',') WITHIN GROUP (ORDER BY c.ordinal_position) || ')' indexdef"
                    + " FROM information_schema.indexes i JOIN information_schema.index_columns c"
                    + " ON c.index_schema = i.index_schema AND c.index_name = i.index_name WHERE i.table_schema = 'public'"
                    + " GROUP BY i.index_name, i.table_name, i.index_type_name");
            // the tables a module ships in its db/schema.sql, as the platform creates them on deployment
            for (java.net.URL url : java.util.Collections.list(DB.class.getClassLoader().getResources("db/schema.sql"))) {
                try (java.io.InputStream in = url.openStream()) {
                    // Only a semicolon at a line's end or at the file's end splits statements, and
                    // a piece holding only -- comments is skipped.
                    for (String sql : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).split(";\\s*(\\n|$)")) {
                        if (!sql.replaceAll("(?m)^\\s*--.*$", "").isBlank()) {
                            st.execute(sql);
                        }
                    }
                }
            }
        } catch (SQLException | java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(sql, params, ps -> {
            ps.execute();
            return Boolean.TRUE;
        });
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(sql, new Object[0], ps -> {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        });
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSQL(), sql.getParams(), handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, params, ps -> {
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    /** The query is checked by the database when the DataSet is made (its columns are read), as the platform runs it then. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        SqlDataSet ds = new SqlDataSet(dialect(sql), params);
        ds.getRowMeta();
        return ds;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    private static final ThreadLocal<Integer> TIMEOUT = new ThreadLocal<>();

    /** While the scope is open, this thread's statements time out after the seconds given. */
    public static kd.bos.xdb.QueryTimeout timeout(int seconds) {
        TIMEOUT.set(seconds);
        return new kd.bos.xdb.QueryTimeout(TIMEOUT::remove);
    }

    public static kd.bos.db.splittingread.ThreadReadWriteContext beginThreadRead(String name) {
        return new kd.bos.db.splittingread.ThreadReadWriteContext();
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return query(route, "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = ?",
                new Object[]{tableName.toLowerCase()}, ResultSet::next);
    }

    public static long[] genLongIds(String tableName, int count) {
        return kd.bos.id.ID.genLongIds(count);
    }

    /** A connection of its own, not bound to any transaction. */
    public static Connection openConnection() {
        try {
            return POOL.getConnection();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a statement on this thread's transaction when one is open, else on a connection of its own. */
    public static <T> T run(String sql, Object[] params, StatementWork<T> work) {
        Connection tx = TX.current();
        Connection conn = tx != null ? tx : openConnection();
        try (PreparedStatement ps = conn.prepareStatement(dialect(sql))) {
            if (TIMEOUT.get() != null) {
                ps.setQueryTimeout(TIMEOUT.get());
            }
            bind(ps, params);
            return work.apply(ps);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        } finally {
            if (tx == null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    // the pool drops it
                }
            }
        }
    }

    /** Rewrites the platform-dialect forms the module uses into H2's. */
    public static String dialect(String sql) {
        Matcher m = IF_EXISTS.matcher(sql);
        if (m.matches()) {
            String table = m.group(2);
            String rest = m.group(4) == null ? "" : m.group(4);
            return "CREATE".equalsIgnoreCase(m.group(3))
                    ? "CREATE TABLE IF NOT EXISTS " + table + rest
                    : "DROP TABLE IF EXISTS " + table;
        }
        m = TOP.matcher(sql);
        if (m.matches()) {
            return m.group(1) + m.group(3) + " FETCH FIRST " + m.group(2) + " ROWS ONLY";
        }
        return sql;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            // A java.util.Date is bound as a Timestamp, so its time of day is kept.
            if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) {
                v = new java.sql.Timestamp(((java.util.Date) v).getTime());
            } else if (v instanceof Enum) {
                v = ((Enum<?>) v).name();
            }
            ps.setObject(i + 1, v);
        }
    }

    public interface StatementWork<T> {
        T apply(PreparedStatement ps) throws Exception;
    }
}
