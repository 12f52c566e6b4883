// Stand-in for the platform's transactions: requiresNew opens a real H2 transaction bound to this thread until its handle closes.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TX {

    private static final ThreadLocal<Deque<Connection[]>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew() {
        return requiresNew(null);
    }

    public static TXHandle requiresNew(String name) {
        Connection conn = DB.openConnection();
        try {
            conn.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return open(conn);
    }

    /** The work inside runs outside any transaction of this thread. */
    public static TXHandle notSupported() {
        return open(null);
    }

    public static TXHandle notSupported(String name) {
        return notSupported();
    }

    /** The connection of the innermost open transaction of this thread, or null. */
    public static Connection current() {
        Connection[] top = SCOPES.get().peek();
        return top == null ? null : top[0];
    }

    private static TXHandle open(Connection conn) {
        Connection[] scope = {conn};
        SCOPES.get().push(scope);
        return new TXHandle() {
            private boolean rollback;

            @Override
            public void markRollback() {
                rollback = true;
            }

            @Override
            public void close() {
                SCOPES.get().remove(scope);
                if (conn == null) {
                    return;
                }
                try {
                    if (rollback) {
                        conn.rollback();
                    } else {
                        conn.commit();
                    }
                    conn.close();
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }
}
