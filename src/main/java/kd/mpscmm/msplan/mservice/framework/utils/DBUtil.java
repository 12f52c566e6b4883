/*
 * Thin static wrappers over the platform DB class: each method forwards its arguments unchanged
 * and returns DB's result, covering plain and SqlBuilder statements, batch execution and DataSet
 * queries.
 */
package kd.mpscmm.msplan.mservice.framework.utils;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

public class DBUtil {

    public static boolean execute(DBRoute dbRoute, String sql, Object... params) {
        return DB.execute(dbRoute, sql, params);
    }

    public static boolean execute(DBRoute dbRoute, SqlBuilder sb) {
        return DB.execute(dbRoute, sb);
    }

    /**
     * Each array in paramsList is one set of parameters for the same SQL statement; the returned
     * counts come straight from DB.executeBatch.
     */
    public static int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList) {
        return DB.executeBatch(dbRoute, sql, paramsList);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql) {
        return DB.queryDataSet(algoKey, dbRoute, sql);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params) {
        return DB.queryDataSet(algoKey, dbRoute, sql, params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, SqlBuilder sb) {
        return DB.queryDataSet(algoKey, dbRoute, sb);
    }
}
