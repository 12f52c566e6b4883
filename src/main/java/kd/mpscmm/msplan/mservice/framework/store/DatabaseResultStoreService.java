/*
 * Persists the state of distributed tasks in three database tables on one configured route:
 * per-message results, markers for processed messages, and a marker for a completed task. Each
 * method builds parameterized SQL against a fixed table name and runs it through DBUtil on
 * DBRoute.of(route). Success is logged at debug level, and any exception is logged and rethrown as
 * ResultException with the cause attached. Rows are keyed by ftask_id and fmessage_id, and every
 * insert generates a fresh long fid. Reads return null, false, zero or an empty collection when
 * nothing matches, and clear removes a task's rows from all three tables in one new transaction.
 */
package kd.mpscmm.msplan.mservice.framework.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msplan.business.framework.enums.ResultStoreServiceType;
import kd.mpscmm.msplan.business.framework.exception.ResultException;
import kd.mpscmm.msplan.business.framework.store.ResultStoreService;
import kd.mpscmm.msplan.mservice.framework.utils.DBUtil;
import kd.mpscmm.msplan.mservice.framework.utils.TXUtil;

/**
 * 基于数据库的结果存储服务实现
 * 将计算结果存储到数据库中，支持分布式场景
 */
public class DatabaseResultStoreService implements ResultStoreService {

    /**
     * 日志记录器
     */
    private static final Log logger = LogFactory.getLog(DatabaseResultStoreService.class);

    /**
     * 数据库路由
     */
    private final String route;

    /**
     * Table names are constants concatenated into every SQL string, so only the bound values vary
     * between calls.
     */
    private static final String RESULTS_TABLE = "t_msplan_task_results";

    private static final String PROCESSED_MESSAGES_TABLE = "t_msplan_processedmessage";

    private static final String TASK_COMPLETED_TABLE = "t_msplan_completed_tasks";

    /**
     * 构造存储实例
     * 
     * @param route 数据源路由
     */
    public DatabaseResultStoreService(String route) {
        // Only the route name is kept; each operation resolves it with DBRoute.of at call time.
        this.route = route;
    }

    /**
     * Inserts a new row with a generated fid. It does not check for an existing row, so storing
     * the same taskId and messageId twice leaves two rows.
     */
    @Override
    public void storeResult(String taskId, String messageId, String resultJson) throws ResultException {
        try {
            String sql = "INSERT INTO " + RESULTS_TABLE + " (fid, ftask_id, fmessage_id, fresult_tag) VALUES (?, ?, ?, ?) ";
            DBUtil.execute(DBRoute.of(route), sql, ID.genLongId(), taskId, messageId, resultJson);
            logger.debug("DistributeTask-storeResult-success: taskId={}, messageId={}", taskId, messageId);
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-storeResult-fail: taskId=%s, messageId=%s", taskId, messageId), e);
            // Every failure, whether building the route or executing the SQL, surfaces to callers
            // as ResultException.
            throw new ResultException("Database store result failed", e);
        }
    }

    @Override
    public String getResult(String taskId, String messageId) throws ResultException {
        try {
            String sql = "SELECT fresult_tag FROM " + RESULTS_TABLE + " WHERE ftask_id = ? AND fmessage_id = ?";
            // try-with-resources closes the DataSet on both the return paths and the exception
            // path.
            try (DataSet dataSet = DBUtil.queryDataSet(this.getClass().getSimpleName(), DBRoute.of(route), sql, new Object[] { taskId, messageId })) {
                // Only the first matching row is read. If duplicate rows exist for the pair, the
                // value returned is whichever row the query yields first.
                if (dataSet.hasNext()) {
                    Row rs = dataSet.next();
                    return rs.getString("fresult_tag");
                }
                // A null return means no stored row, as opposed to a stored result whose text is
                // empty.
                return null;
            }
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-getResult-fail: taskId=%s, messageId=%s", taskId, messageId), e);
            throw new ResultException("Database get result failed", e);
        }
    }

    /**
     * Collects every stored result of the task into a map from messageId to result text. If the
     * task has no rows, the map is empty rather than null.
     */
    public Map<String, String> getAllResults(String taskId) throws ResultException {
        Map<String, String> results = new HashMap<>();
        try {
            String sql = "SELECT fmessage_id, fresult_tag FROM " + RESULTS_TABLE + " WHERE ftask_id = ?";
            try (DataSet dataSet = DBUtil.queryDataSet(this.getClass().getSimpleName(), DBRoute.of(route), sql, new Object[] { taskId })) {
                while (dataSet.hasNext()) {
                    Row rs = dataSet.next();
                    String messageId = rs.getString("fmessage_id");
                    String resultJson = rs.getString("fresult_tag");
                    // Rows with the same messageId overwrite one another in the map, so only the
                    // last one read survives.
                    results.put(messageId, resultJson);
                }
            }
            return results;
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-getAllResults-fail: taskId=%s", taskId), e);
            throw new ResultException("Database get all results failed", e);
        }
    }

    /**
     * Deletes every row for the pair. Deleting a pair that has no rows is not an error.
     */
    public void removeResult(String taskId, String messageId) throws ResultException {
        try {
            String sql = "DELETE FROM " + RESULTS_TABLE + " WHERE ftask_id = ? AND fmessage_id = ?";
            DBUtil.execute(DBRoute.of(route), sql, taskId, messageId);
            logger.debug("DistributeTask-removeResult-success: taskId={}, messageId={}", taskId, messageId);
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-removeResult-fail: taskId=%s, messageId=%s", taskId, messageId), e);
            throw new ResultException("Database remove result failed", e);
        }
    }

    /**
     * Records a processed marker by inserting a row. Repeated calls add more rows for the same
     * pair.
     */
    @Override
    public void markMessageProcessed(String taskId, String messageId) throws ResultException {
        try {
            String sql = "INSERT INTO " + PROCESSED_MESSAGES_TABLE + " (fid, ftask_id, fmessage_id) VALUES (?, ?, ?) ";
            DBUtil.execute(DBRoute.of(route), sql, ID.genLongId(), taskId, messageId);
            logger.debug("DistributeTask-markMessageProcessed-success: taskId={}, messageId={}", taskId, messageId);
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-markMessageProcessed-fail: taskId=%s, messageId=%s", taskId, messageId), e);
            throw new ResultException("Database mark message processed failed", e);
        }
    }

    /**
     * Reads COUNT(*) and compares it with zero, so one marker or several all give true.
     */
    public boolean isMessageProcessed(String taskId, String messageId) throws ResultException {
        try {
            String sql = "SELECT COUNT(*) FROM " + PROCESSED_MESSAGES_TABLE + " WHERE ftask_id = ? AND fmessage_id = ?";
            try (DataSet dataSet = DBUtil.queryDataSet(this.getClass().getSimpleName(), DBRoute.of(route), sql, new Object[] { taskId, messageId })) {
                if (dataSet.hasNext()) {
                    Row rs = dataSet.next();
                    return rs.getInteger(0) > 0;
                }
            }
            // COUNT(*) normally returns one row; this fallback covers an empty DataSet.
            return false;
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-isMessageProcessed-fail: taskId=%s, messageId=%s", taskId, messageId), e);
            throw new ResultException("Database check message processed failed", e);
        }
    }

    @Override
    public Set<String> getProcessedMessages(String taskId) throws ResultException {
        // A Set removes duplicate markers. With two markers for m1 and one for m2, this returns
        // {m1, m2}.
        Set<String> processedmessages = new HashSet<String>();
        try {
            String sql = "SELECT fmessage_id FROM " + PROCESSED_MESSAGES_TABLE + " WHERE ftask_id = ?";
            try (DataSet dataSet = DBUtil.queryDataSet(this.getClass().getSimpleName(), DBRoute.of(route), sql, new Object[] { taskId })) {
                while (dataSet.hasNext()) {
                    Row rs = dataSet.next();
                    processedmessages.add(rs.getString("fmessage_id"));
                }
            }
            return processedmessages;
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-getProcessedMessages-fail: taskId=%s", taskId), e);
            throw new ResultException("Database get processed messages failed", e);
        }
    }

    /**
     * Counts marker rows, not distinct messages. With two markers for m1 and one for m2, this
     * returns 3, while getProcessedMessages returns a set of size 2.
     */
    public int getProcessedMessageCount(String taskId) throws ResultException {
        try {
            String sql = "SELECT COUNT(*) FROM " + PROCESSED_MESSAGES_TABLE + " WHERE ftask_id = ?";
            try (DataSet dataSet = DBUtil.queryDataSet(this.getClass().getSimpleName(), DBRoute.of(route), sql, new Object[] { taskId })) {
                if (dataSet.hasNext()) {
                    Row rs = dataSet.next();
                    return rs.getInteger(0);
                }
            }
            return 0;
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-getProcessedMessageCount-fail: taskId=%s", taskId), e);
            throw new ResultException("Database get processed message count failed", e);
        }
    }

    /**
     * A null or empty set returns before any database work is done.
     */
    @Override
    public void removeProcessedMessages(String taskId, Set<String> messageIds) throws ResultException {
        if (messageIds == null || messageIds.isEmpty()) {
            return;
        }
        try {
            String sql = "DELETE FROM " + PROCESSED_MESSAGES_TABLE + " WHERE ftask_id = ? AND fmessage_id = ? ";
            // Builds one parameter array per message so that a single batch runs the same DELETE
            // for each message.
            List<Object[]> params = new ArrayList<>(messageIds.size());
            for (String messageId : messageIds) {
                params.add(new Object[] { taskId, messageId });
            }
            // The batch runs under whatever transaction the caller has; unlike clear, this method
            // opens none of its own.
            DBUtil.executeBatch(DBRoute.of(route), sql, params);
            logger.debug("DistributeTask-removeProcessedMessages-success: taskId={}, messageIds={}", taskId, messageIds);
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-removeProcessedMessages-fail: taskId=%s", taskId), e);
            throw new ResultException("Database remove result failed", e);
        }
    }

    /**
     * Inserts a completion marker for the task. isTaskCompleted treats any number of such rows as
     * completed.
     */
    @Override
    public void markTaskCompleted(String taskId) throws ResultException {
        try {
            String sql = "INSERT INTO " + TASK_COMPLETED_TABLE + " (fid, ftask_id) VALUES (?, ?) ";
            DBUtil.execute(DBRoute.of(route), sql, ID.genLongId(), taskId);
            logger.debug("DistributeTask-markTaskCompleted-success: taskId={}", taskId);
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-markTaskCompleted-fail: taskId=%s", taskId), e);
            throw new ResultException("Database mark task completed failed", e);
        }
    }

    /**
     * Returns true when at least one completion row exists for the task, and false when none exist
     * or the DataSet is empty.
     */
    public boolean isTaskCompleted(String taskId) throws ResultException {
        try {
            String sql = "SELECT COUNT(*) FROM " + TASK_COMPLETED_TABLE + " WHERE ftask_id = ?";
            try (DataSet dataSet = DBUtil.queryDataSet(this.getClass().getSimpleName(), DBRoute.of(route), sql, new Object[] { taskId })) {
                if (dataSet.hasNext()) {
                    Row rs = dataSet.next();
                    return rs.getInteger(0) > 0;
                }
            }
            return false;
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-isTaskCompleted-fail: taskId=%s", taskId), e);
            throw new ResultException("Database check task completed failed", e);
        }
    }


    /**
     * 批量存储结果
     * 
     * @param taskId 任务ID
     * @param results 结果映射 (messageId -> resultJson)
     * @throws ResultException 存储失败时抛出
     */
    public void batchStoreResults(String taskId, Map<String, String> results) throws ResultException {
        // A null or empty map makes no call to the ID generator or the database.
        if (results == null || results.isEmpty()) {
            return;
        }
        try {
            String sql = "INSERT INTO " + RESULTS_TABLE + " (fid, ftask_id, fmessage_id, fresult_tag) VALUES (?, ?, ?, ?) ";
            List<Object[]> params = new ArrayList<>(results.size());
            // All fids are requested at once, one per entry. With three entries, genLongIds(3)
            // gives three ids, and i runs 0, 1, 2 as the entries are visited.
            long[] ids = ID.genLongIds(results.size());
            int i = 0;
            for (Map.Entry<String, String> entry : results.entrySet()) {
                // Each row is built as {fid, taskId, messageId, resultJson}, matching the column
                // order in the INSERT.
                params.add(new Object[] { ids[i++], taskId, entry.getKey(), entry.getValue() });
            }
            DBUtil.executeBatch(DBRoute.of(route), sql, params);
            logger.debug("DistributeTask-batchStoreResults-success: taskId={}, size={}", taskId, results.size());
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-batchStoreResults-fail: taskId=%s", taskId), e);
            throw new ResultException("Database batch store results failed", e);
        }
    }

    /**
     * 批量标记消息已处理
     * 
     * @param taskId 任务ID
     * @param messageIds 消息ID集合
     * @throws ResultException 标记失败时抛出
     */
    public void batchMarkMessagesProcessed(String taskId, Set<String> messageIds) throws ResultException {
        if (messageIds == null || messageIds.isEmpty()) {
            return;
        }
        try {
            String sql = "INSERT INTO " + PROCESSED_MESSAGES_TABLE + " (fid, ftask_id, fmessage_id) VALUES (?, ?, ?) ";
            List<Object[]> params = new ArrayList<>(messageIds.size());
            // As in batchStoreResults, one id is fetched per message up front and consumed in
            // iteration order by ids[i++].
            long[] ids = ID.genLongIds(messageIds.size());
            int i = 0;
            for (String messageId : messageIds) {
                params.add(new Object[] { ids[i++], taskId, messageId });
            }
            DBUtil.executeBatch(DBRoute.of(route), sql, params);
            logger.debug("DistributeTask-batchMarkMessagesProcessed-success: taskId={}, size={}", taskId, messageIds.size());
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-batchMarkMessagesProcessed-fail: taskId=%s", taskId), e);
            throw new ResultException("Database batch mark messages processed failed", e);
        }
    }

    /**
     * The lock-like key passed to requiresNew combines "result_clear" with the taskId, and the
     * handle is closed by try-with-resources.
     */
    @Override
    public void clear(String taskId) throws ResultException {
        // requiresNew starts a separate transaction, so the three deletes commit or roll back
        // together, independent of any transaction the caller has open.
        try (TXHandle handle = TXUtil.requiresNew("result_clear" + ":" + taskId)) {
            try {
                /* 清除结果表 */
                String sql = "DELETE FROM " + RESULTS_TABLE + " WHERE ftask_id = ?";
                // The deletes run in order: results, then processed markers, then the completion
                // marker. Each one matches on ftask_id only.
                DBUtil.execute(DBRoute.of(route), sql, taskId);
                /* 清除已处理消息表 */
                sql = "DELETE FROM " + PROCESSED_MESSAGES_TABLE + " WHERE ftask_id = ?";
                DBUtil.execute(DBRoute.of(route), sql, taskId);

                /* 清除任务完成标记表 */
                sql = "DELETE FROM " + TASK_COMPLETED_TABLE + " WHERE ftask_id = ?";
                DBUtil.execute(DBRoute.of(route), sql, taskId);

                logger.info("DistributeTask-clear-success: taskId={}", taskId);

            } catch (Exception e) {
                // Marking rollback before rethrowing ensures that closing the handle undoes any
                // deletes that already ran. For example, if the third delete fails, the rows
                // removed by the first two are restored.
                handle.markRollback();
                logger.error(String.format("DistributeTask-clear-fail: taskId=%s", taskId), e);
                throw new ResultException("Database clear task data failed", e);
            }
        }
    }

    /**
     * Identifies this implementation as the database-backed store type.
     */
    public ResultStoreServiceType getType() {
        return ResultStoreServiceType.DATABASE;
    }
}
