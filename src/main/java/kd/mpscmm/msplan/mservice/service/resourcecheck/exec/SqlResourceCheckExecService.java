/*
 * Runs a resource threshold check whose data comes from a stored SQL text on a selected database
 * route. exec can first probe the SQL under a timeout, then collects in-range main-entity IDs and
 * runs the SQL. The SQL yields either failing IDs from its first column or display rows, with
 * columns listed as private masked. In-range IDs not returned by the SQL are written as A results
 * and returned IDs as B results. When direct display is on, the column and row lists go back in
 * the result map. validData rejects SQL whose select list names a private column, then tries to
 * fetch one row.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.exec;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.sql.formplugin.Column;
import kd.bos.base.sql.formplugin.DataBaseSystemTableInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.exception.ParserException;
import kd.bos.ksql.parser.SqlStmtParser;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.bos.xdb.QueryTimeout;
import kd.mpscmm.msplan.mservice.service.resourcecheck.SqlParamHelper;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

public class SqlResourceCheckExecService extends AbstractResourceCheckExecService {
    private static final Log log = LogFactory.getLog(SqlResourceCheckExecService.class);

    /**
     * Mask placed in displayed rows in place of any value from a column found in the
     * private-column map.
     */
    private static final String SQL_SECRET = "******";

    /**
     * 获取资源阈值检查SQL，执行并返回数据结果集。
     **/
    @Override
    public Map<String, Object> exec(DynamicObject resourceCheckObj, DynamicObject resultTableDataObj) throws KDException {
        StringBuilder errorMsg = new StringBuilder();
        Map<String, Object> resultMap = super.exec(resourceCheckObj, resultTableDataObj);
        //1.准备相关变量
        String dbRoutes = resourceCheckObj.getString("sqlexecdb");
        String txtSql = resourceCheckObj.getString("txtsql_tag");
        // The stored text goes through SqlParamHelper first, and every later step, including error
        // messages, uses the formatted SQL.
        String formatSql = SqlParamHelper.formatParamSql(txtSql);
        Set<Object> queryIdSet = new HashSet<>(64);
        int limitCount = getErrorLimitCount();//错误数量上限

        DBRoute dbRoute = new DBRoute(dbRoutes);

        //4.试探执行SQL，检查是否符合规范（查询超时时间 > 0 ）
        int queryTimeOut = getTimeOut(resourceCheckObj);
        // getTimeOut clamps negatives to 0, so the probe runs only for a positive configured
        // timeout. Any failure, including a timeout, returns an error result before the main
        // entity is queried.
        if (queryTimeOut > 0){
            try {
                tryExecSql(dbRoute, formatSql, queryTimeOut);
            } catch (Exception ex){
                return buildErrrorResult(ResourceCheckUtils.getSimpleExceptionString(ex));
            }
        }

        //5.主要实体ＩＤ，获取所有记录ＩＤ
        QFilter mainFilter = mergeIdRangeSetData(null);

        //6.合并结果集，获取有效的数结果集
        Set<Long> resultItemSuccessIdSet = ResourceCheckUtils.getQueryResultitemSuccessIdSet(resultTableDataObj);
        if (resultItemSuccessIdSet != null) {
            mainFilter = mergeIdRangeSetData(mainFilter, resultItemSuccessIdSet);
        }

        //7.查询有效的记录ＩＤ
        DataSet queryDataSetAll = buildDataSet(resourceCheckObj, mainFilter);
        Set<Object> querySuccessIdSet = new HashSet<>(16);
        String idtag = getIdSetTag();
        for (Row arow : queryDataSetAll) {
            querySuccessIdSet.add(arow.getLong(idtag));
        }
        closeDataSet(queryDataSetAll);

        //7.查出的结果是否直接展示
        boolean isDirShowResult = chkIsDirShowResult(resourceCheckObj);
        List<Column> columnList = new ArrayList<>(16);
        //8.开始执行查询SQL并且返回结果
        try {
            // execSqlWithResult fills columnList and queryIdSet through its arguments. In
            // direct-display mode queryIdSet stays empty, so every queried main ID later becomes
            // an A result.
            List<List<Object>> dataList = execSqlWithResult(dbRoute, formatSql, queryTimeOut, limitCount, columnList, queryIdSet, isDirShowResult, resultItemSuccessIdSet);

            // Without a result table object, nothing is written, but display data is still
            // returned.
            if (resultTableDataObj != null) {
                querySuccessIdSet.removeAll(queryIdSet);
                //11.添加A结果到结果表
                addToResultTable(querySuccessIdSet,null, dataList, isDirShowResult,"A");

                //12.添加B结果到结果表
                addToResultTable(queryIdSet,null, dataList, isDirShowResult,"B");
            }

            if (isDirShowResult) {
                resultMap.put("columnList", columnList);
                resultMap.put("dataList", dataList);
            }

            return resultMap;
        } catch (Exception ex) {
            String ext = ExceptionUtils.getExceptionStackTraceMessage(ex);
            errorMsg.append(String.format(ResManager.loadKDString("SQL执行时发生错误“%1$sSQL”语句如下：%2$s。",
                    "SqlResourceCheckExecService_01", "mpscmm-msplan-mservice", new Object[0]), ext, formatSql));
            return buildErrrorResult(errorMsg.toString());
        }
    }

    /**
     * 获取校验范围Id，限于使用组织
     */
    @Override
    public Set<Long> getDataRangeIdSet() {
        Set<Long> idSet = super.getDataRangeIdSet();
        applyOrgFilter(idSet);
        return idSet;
    }

    //查询主实体ID
    private DataSet buildDataSet(DynamicObject resourceCheckObj, QFilter mainFilter) {

        String mainEntityNumber = getMainEntityNumber();
        String mainSelectFields = getIdSetTag();

        return QueryServiceHelper.queryDataSet(ConfigResourceCheckExecService.class.getName() + "_a", mainEntityNumber, mainSelectFields,
                new QFilter[]{mainFilter}, "");
    }

    /**
     * 校验资源阈值检查对象数据是否有效。
     **/
    @Override
    public Map<String, Object> validData(DynamicObject resourceCheckObj) throws KDException {
        StringBuilder errorMsg = new StringBuilder();
        Map<String, Object> resultMap = super.validData(resourceCheckObj);
        //1.准备相关变量
        String dbRoute = resourceCheckObj.getString("sqlexecdb");
        String txtSql = resourceCheckObj.getString("txtsql_tag");
        //格式化SQL
        String formatSql = SqlParamHelper.formatParamSql(txtSql);

        // The private-field check runs before the trial query, so SQL naming a private column is
        // rejected without touching the database.
        String validField = chkHasPrivateField(formatSql);
        if (!StringUtils.isEmpty(validField)) {
            errorMsg.append(String.format(ResManager.loadKDString("当前SQL语句存在隐私字段“%1$s”，不允许查询。",
                    "SqlResourceCheckExecService_03", "mpscmm-msplan-mservice", new Object[0]), validField));
            return buildErrrorResult(errorMsg.toString());
        }

        //试查一条数据，校验SQL能否执行
        try(DataSet ds = DB.queryDataSet(SqlResourceCheckExecService.class.getName() + "_checkSqlData", new DBRoute(dbRoute), formatSql).limit(0,1)) {
        } catch (Exception ex) {
            String ext = ExceptionUtils.getExceptionStackTraceMessage(ex);
            errorMsg.append(String.format(ResManager.loadKDString("SQL执行时发生错误“%1$sSQL”语句如下：%2$s。",
                    "SqlResourceCheckExecService_01", "mpscmm-msplan-mservice", new Object[0]), ext, formatSql));
            return buildErrrorResult(errorMsg.toString());
        }
        return resultMap;
    }

    //2.取参数中的超时时间
    private int getTimeOut(DynamicObject resourceCheckObj) {
        // Negative timeouts become 0. In exec, 0 skips the probe, and execSqlWithResult then falls
        // back to its default.
        int timeOut = resourceCheckObj.getInt("sqltimeout");
        //如果超时小于0，则直接改为0
        if (timeOut < 0) {
            timeOut = 0;
        }
        return timeOut;
    }

    //3.取参数中是否直接显示结果集
    private boolean chkIsDirShowResult(DynamicObject resourceCheckObj) {
        return  resourceCheckObj.getBoolean("isdirshowresult");
    }

    //4.获取追踪的线程
    private String getExecThreadname(){
        // A short UUID makes each call's read-context name distinct, for example
        // mmc-ResourceCheck_Sql_ followed by eight-ish random characters.
        return String.format("mmc-ResourceCheck_Sql_%s", Uuid8.generateShortUuid());
    }

    //5.格式化后试探性执行SQL，出错时抛出异常
    private void tryExecSql(DBRoute dbRoute, String sql, int timeOut) {
        String threadName = getExecThreadname();
        // Both resources are closed in reverse order when the try ends, so the timeout and thread
        // read context apply only to this probe.
        try(QueryTimeout q = DB.timeout(timeOut);
            ThreadReadWriteContext ctx = DB.beginThreadRead(threadName)) {

            //试探性执行
            DB.query(dbRoute, sql, (rs) -> {
                // Only the first row is requested. This checks that the SQL executes without
                // reading the full result.
                return Boolean.valueOf(rs.next());
            });

        } catch (KDException e){
            log.error(e);

            // The timeout error code maps to a message reporting the timeout in seconds; every
            // other KDException is rethrown with its code and message.
            if (e.getErrorCode() != null && e.getErrorCode().toString().equals("bos.sQLRWTimeOut")) {
                throw new KDBizException(String.format(ResManager.loadKDString("SQL查询超时%s秒，取消当前操作。",
                        "SqlResourceCheckExecService_02", "mpscmm-msplan-mservice", new Object[0]), timeOut));
            }

            throw new KDBizException("ErrorCode:" + e.getErrorCode() + "\n" + e.getMessage());
        }
    }


    //6.执行SQL，返回结果
    private List<List<Object>> execSqlWithResult(DBRoute dbRoute, String sql, int timeOut, int limitCount, List<Column> columnList, Set<Object> queryIdSet, boolean isDirShowResult, Set<Long> resultItemSuccessIdSet) throws Exception {

        String threadName = getExecThreadname();

        // ID range merge: an empty range takes the earlier successes, otherwise it keeps only
        // their overlap. For example, range {1,2,3} with successes {2,4} gives {2}, and an empty
        // range with {2,4} gives {2,4}. If the result is still empty, no range filtering is done.
        Set<Long> idSet = getDataRangeIdSet();
        if (resultItemSuccessIdSet != null) {
            if (idSet.isEmpty()) {
                idSet.addAll(resultItemSuccessIdSet);
            } else {
                idSet.retainAll(resultItemSuccessIdSet);
            }
        }
        boolean hasRangeData = !idSet.isEmpty();//判断是否是有效范围数据时使用
        if (timeOut <= 0){
            // A non-positive timeout falls back to 36000 seconds for the main run.
            timeOut = 36000;//默认超时时间
        }

        try (QueryTimeout q = DB.timeout(timeOut);
             ThreadReadWriteContext ctx = DB.beginThreadRead(threadName)) {
            return DB.query(dbRoute, sql, new ResultSetHandler<List<List<Object>>>() {
                @Override
                public List<List<Object>> handle(ResultSet rs) throws Exception {
                    List<List<Object>> data = new ArrayList();
                    ResultSetMetaData meta = rs.getMetaData();
                    //列数
                    int columnNumber = meta.getColumnCount();
                    //装填列
                    for (int i = 1; i <= columnNumber; i++) {
                        Column column = new Column();
                        column.setName(meta.getColumnName(i));
                        column.setcType(meta.getColumnType(i));
                        columnList.add(column);
                    }

                    int i = 0; //计数，校验数据上限使用
                    Map<String, String> tableColumnMap = new HashMap<>(16);
                    if (isDirShowResult) {
                        // The private-column map is loaded only for display mode; ID-only mode
                        // never reads column values beyond the first.
                        tableColumnMap = DataBaseSystemTableInfo.getTableColumnMap();
                    }

                    // Each row is handled in one of two modes. In ID mode only in-range IDs count
                    // toward the limit, so with limitCount 3 the fourth in-range row stops the
                    // loop after three IDs are kept. A SQL NULL ID reads as 0 under JDBC getLong.
                    // In display mode there is no range filter and every row counts.
                    while (rs.next()) {
                        if (!isDirShowResult) {
                            //第一步、如果不直接显示的话，只收集第一列的ID
                            Long id = rs.getLong(1);
                            //是否在有效的范围
                            if (hasRangeData && !idSet.contains(id)) continue;

                            //超出数量不记录
                            i++;
                            if (i > limitCount) break;
                            queryIdSet.add(id);

                        } else {

                            //第二步：如果要直接显示数据
                            List<Object> row = new ArrayList<>(64);
                            i++;
                            //超过错误数量时，就直接退出
                            int index = i;
                            if (i > limitCount) break;
                            // The row's 1-based index is added twice ahead of the column values.
                            row.add(index);
                            row.add(index);

                            for (int n = 1; n <= columnNumber; n++) {
                                //隐私字段不显示原值
                                String lowerColumnName = meta.getColumnName(n).toLowerCase(Locale.ENGLISH);
                                // Column names are lower-cased with the English locale before
                                // lookup, so masking does not depend on case in the SQL.
                                if (tableColumnMap.containsKey(lowerColumnName)){
                                    row.add(SQL_SECRET);
                                    continue;
                                }
                                // Nulls display as empty strings; other values use their toString
                                // form.
                                if (rs.getObject(n) == null) {
                                    row.add("");
                                } else {
                                    row.add(rs.getObject(n).toString());

                                }

                            }
                            data.add(row);
                        }
                    }
                    return data;
                }
            });
        } catch (KDException e) {
            throw new KDBizException("ErrorCode:" + e.getErrorCode() + "\n" + e.getMessage());
        }
    }

    //7.校验sql是否存在隐私字段
    private String chkHasPrivateField(String sql) {
        Map<String, String> tableColumnMap = DataBaseSystemTableInfo.getTableColumnMap();
        // With no private-column map there is nothing to check, and the SQL passes.
        if (tableColumnMap == null || tableColumnMap.isEmpty()){
            return "";
        }

        try {
            SqlStmtParser parseImpl = new SqlStmtParser(sql);
            // Only a SELECT is inspected. A statement that does not parse, or is not a SELECT,
            // falls into the catches below and also passes with "".
            SqlSelect selectStmt = (SqlSelect) parseImpl.select();

            for (Object item : selectStmt.selectList) {
                SqlSelectItem sqlItem = (SqlSelectItem) item;
                // A plain select item is checked by its original text. A binary expression checks
                // only its direct left and right operands, and the first match found is returned
                // as the offending name.
                if (!(sqlItem.expr instanceof SqlBinaryOpExpr)) {
                    if (isExists(tableColumnMap, sqlItem.expr.getOrgValue())) {
                        return sqlItem.expr.getOrgValue();
                    }
                    continue;
                }
                SqlBinaryOpExpr sqlExpr = (SqlBinaryOpExpr) sqlItem.expr;
                //检验左节点
                if (sqlExpr.left != null && isExists(tableColumnMap, sqlExpr.left.getOrgValue())) {

                    return sqlExpr.left.getOrgValue();
                }

                //检验右节点
                if (sqlExpr.right != null && isExists(tableColumnMap, sqlExpr.right.getOrgValue())) {

                    return sqlExpr.right.getOrgValue();
                }
            }
            return "";
        } catch (ParserException e) {
            log.info(e.getMessage());
            return "";
        } catch (Exception e) {
            log.info(e.getMessage());
            return "";
        }

    }

    private boolean isExists(Map<String, String> tableColumnMap, String field) {
        if (field != null && !"".equals(field)) {
            // True when the non-empty field name, lower-cased, is a key of the private-column map;
            // null or empty names never match.
            if (tableColumnMap.containsKey(field.toLowerCase())) {
                return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;
    }

}
