/*
 * Normalises check-plan SQL text before it is run.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck;

/**
 * 资源检查SQL的参数处理。
 */
public class SqlParamHelper {

    /**
     * 格式化检查方案的SQL：去掉首尾空白和结尾的分号，SQL 按所写执行。
     */
    public static String formatParamSql(String sql) {
        // Null gives an empty string; " select 1;; " becomes "select 1".
        return sql == null ? "" : sql.trim().replaceAll(";+$", "");
    }
}
