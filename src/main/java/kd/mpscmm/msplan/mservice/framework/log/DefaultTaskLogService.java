/*
 * Records task runs and their per-message entries in a log entity named at construction, and reads
 * them back. A run row is created through the entity metadata and the save helper. Entry rows are
 * inserted, and both kinds of row are updated, with SQL built from the metadata's table and column
 * aliases. Lookups by task id or message id resolve to a row id through one-row queries and return
 * 0 when nothing matches, which the update methods treat as a no-op. Manual termination writes a
 * marker into the cache of the run's region rather than into the log rows.
 */
package kd.mpscmm.msplan.mservice.framework.log;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.business.framework.cache.CacheService;
import kd.mpscmm.msplan.business.framework.context.TaskContext;
import kd.mpscmm.msplan.business.framework.enums.MessageStatus;
import kd.mpscmm.msplan.business.framework.enums.TaskRunStatus;
import kd.mpscmm.msplan.business.framework.exception.TaskLogException;
import kd.mpscmm.msplan.business.framework.log.TaskLogService;
import kd.mpscmm.msplan.business.framework.task.TaskMessage;
import kd.mpscmm.msplan.mservice.framework.factory.CacheServiceFactory;
import kd.mpscmm.msplan.mservice.framework.utils.DBUtil;

public class DefaultTaskLogService implements TaskLogService {

    /**
     * Loaded on first use by getMainEntityType and reused afterwards; a null result is not kept,
     * so the lookup is repeated on the next call.
     */
    private MainEntityType entityType = null;
    private final String logEntity;

    public DefaultTaskLogService(String logEntity) {
        this.logEntity = logEntity;
    }

    MainEntityType getMainEntityType() {
        if (entityType == null) {
            entityType = MetadataServiceHelper.getDataEntityType(logEntity);
        }
        return entityType;
    }

    /**
     * Maps a property name to its column alias; an unknown property yields an empty string, which
     * updateLogFieldValues uses to skip that key.
     */
    private String getDbField(EntityType entityType, String fieldName) {
        DynamicProperty property = entityType.getProperty(fieldName);
        return property == null ? "" : property.getAlias();
    }

    @Override
    public long createTaskLog(TaskContext taskContext) throws TaskLogException {
        try {
            MainEntityType entityType = getMainEntityType();
            // Returns 0 without saving when the metadata or the context is missing, so callers can
            // treat 0 as no log.
            long logId = 0L;
            if (entityType == null || taskContext == null) {
                return logId;
            }
            DynamicObject taskLog = (DynamicObject)entityType.createInstance();
            // The id is generated here rather than by the save, so it can be returned and later
            // used as the parent key of entry rows.
            logId = ID.genLongId();
            taskLog.set("id", logId);
            taskLog.set("taskid", taskContext.getTaskId());
            taskLog.set("taskname", taskContext.getTaskName());
            taskLog.set("bizclass", taskContext.getTaskMessageHandlerClassName());
            taskLog.set("operator", RequestContext.get().getCurrUserId());
            taskLog.set("status", TaskRunStatus.RUNNING.name());
            taskLog.set("starttime", new Date());
            taskLog.set("region", taskContext.getRegion());
            taskLog.set("appid", taskContext.getAppId());
            taskLog.set("traceid", taskContext.getTraceId());
            SaveServiceHelper.save(new DynamicObject[] {taskLog});
            return logId;
        } catch (Exception e) {
            // Any failure, including one from the save, is wrapped in TaskLogException.
            throw new TaskLogException(e);
        }
    }

    @Override
    public void updateTaskLog(long logId, Map<String, Object> params) throws TaskLogException {
        try {
            // A null params map throws inside the try and surfaces as TaskLogException; a logId of
            // 0 from a failed lookup ends here without a write.
            if (logId <= 0 || params.isEmpty()) {
                return;
            }
            MainEntityType entityType = getMainEntityType();
            if (entityType == null) {
                return;
            }
            updateLogFieldValues(logId, params, entityType);
        } catch (Exception e) {
            throw new TaskLogException(e);
        }
    }

    /**
     * Builds one UPDATE from the params whose keys are properties of the entity. For params
     * {status=DONE, foo=1} on an entity with a status property but no foo, it yields "update
     * <table alias> set <status column> = ? where <primary key column> = ?" with values [DONE,
     * id]. The substring cuts the trailing comma, and the id is appended last to match the final
     * placeholder.
     */
    private void updateLogFieldValues(long id, Map<String, Object> params, EntityType entityType) {
        StringBuilder setSb = new StringBuilder();
        List<Object> values = new ArrayList<>(params.size());
        // Only keys that map to a property of the entity are written; column names come from metadata
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String dbField = getDbField(entityType, entry.getKey());
            if (StringUtils.isNotBlank(dbField)) {
                setSb.append(dbField);
                setSb.append(" = ?,");
                values.add(entry.getValue());
            }
        }
        // When no key matched a property, no statement is run.
        if (setSb.length() <= 0 || values.isEmpty()) {
            return;
        }
        values.add(id);
        String updateSql = "update %s set %s where %s = ?";
        updateSql = String.format(updateSql, entityType.getAlias(), setSb.substring(0, setSb.length() - 1),
            entityType.getPrimaryKey().getAlias());
        // Runs on the database route of the given entity type, so entry updates use the entry
        // table's route.
        DBUtil.execute(DBRoute.of(entityType.getDBRouteKey()), updateSql, values.toArray());
    }

    public void updateTaskLog(String taskId, Map<String, Object> params) throws TaskLogException {
        // An unknown task id resolves to 0, and the update becomes a no-op.
        updateTaskLog(getLogId(taskId), params);
    }

    private long getLogId(String taskId) throws TaskLogException {
        try {
            long logId = 0L;
            QFilter qFilter = new QFilter("taskid", "=", taskId);
            try (DataSet dataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), logEntity, "id",
                    new QFilter[] {qFilter}, null, 1)) {
                if (dataSet.hasNext()) {
                    logId = dataSet.next().getLong(0);
                }
            }
            return logId;
        } catch (Exception e) {
            throw new TaskLogException(e);
        }
    }

    @Override
    public long createTaskEntryLog(long logId, TaskMessage taskMessage, int sequence) throws TaskLogException {
        try {
            MainEntityType entityType = getMainEntityType();
            long entryId = 0L;
            if (logId <= 0 || entityType == null || taskMessage == null) {
                return entryId;
            }
            StringBuilder fieldSb = new StringBuilder();
            // The entry entity is found under the fixed key entryentity; its rows link to the run
            // through the parent's primary-key column.
            EntityType entryEntityType = entityType.getAllEntities().get("entryentity");
            fieldSb.append(entityType.getPrimaryKey().getAlias()).append(",");
            fieldSb.append(entryEntityType.getPrimaryKey().getAlias()).append(",");
            fieldSb.append("fseq").append(",");
            fieldSb.append(getDbField(entryEntityType, "entrymessageid")).append(",");
            fieldSb.append(getDbField(entryEntityType, "entrymsgbody_tag")).append(",");
            fieldSb.append(getDbField(entryEntityType, "entrystatus"));
            // The six columns are, in order, the parent id, the entry id, fseq, the message id,
            // the message serialized as JSON and the status, matching the six values bound below.
            String sql = "INSERT INTO %s (%s) VALUES (?,?,?,?,?,?)";
            sql = String.format(sql, entryEntityType.getAlias(), fieldSb.toString());
            entryId = ID.genLongId();
            DBUtil.execute(DBRoute.of(entryEntityType.getDBRouteKey()), sql, logId, entryId, sequence,
                taskMessage.getMessageId(), JSON.toJSONString(taskMessage), MessageStatus.PENDING.name());
            return entryId;
        } catch (Exception e) {
            throw new TaskLogException(e);
        }
    }

    public long createTaskEntryLog(String taskId, TaskMessage taskMessage, int sequence) throws TaskLogException {
        // An unknown task id gives a logId of 0, so no entry is inserted and 0 is returned.
        return createTaskEntryLog(getLogId(taskId), taskMessage, sequence);
    }

    public void updateTaskEntryLog(long logEntryId, Map<String, Object> entryParams) throws TaskLogException {
        try {
            if (logEntryId <= 0 || entryParams.isEmpty()) {
                return;
            }
            MainEntityType entityType = getMainEntityType();
            if (entityType == null) {
                return;
            }
            // Entry updates reuse updateLogFieldValues with the entry entity, so keys are matched
            // against entry properties and the WHERE clause uses the entry primary key.
            EntityType entryEntityType = entityType.getAllEntities().get("entryentity");
            updateLogFieldValues(logEntryId, entryParams, entryEntityType);
        } catch (Exception e) {
            throw new TaskLogException(e);
        }
    }

    @Override
    public void updateTaskEntryLog(long logId, String messageId, Map<String, Object> entryParams)
        throws TaskLogException {
        // No matching entry gives 0, which ends updateTaskEntryLog without a write.
        updateTaskEntryLog(getLogEntryId(logId, messageId), entryParams);
    }

    public void updateTaskEntryLog(String taskId, String messageId, Map<String, Object> entryParams)
        throws TaskLogException {
        updateTaskEntryLog(getLogEntryId(taskId, messageId), entryParams);
    }

    @Override
    public TaskRunStatus getTaskRunStatus(String taskId) {
        QFilter qFilter = new QFilter("taskid", "=", taskId);
        String status = "";
        try (DataSet dataSet =
            QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), logEntity, "status", new QFilter[] {qFilter},
                null, 1)) {
            if (dataSet.hasNext()) {
                status = dataSet.next().getString(0);
            }
        }
        // No row or a blank status reads as CLEAR; a stored value that is not a TaskRunStatus name
        // makes valueOf throw IllegalArgumentException, which is not wrapped here.
        return StringUtils.isBlank(status) ? TaskRunStatus.CLEAR : TaskRunStatus.valueOf(status);
    }

    public long getLogEntryId(String taskId, String messageId) throws TaskLogException {
        QFilter qFilter = new QFilter("taskid", "=", taskId);
        // Combines the run's task id with the entry's message id, so the match is the entry for
        // that message under a run of that task.
        qFilter.and("entryentity.entrymessageid", "=", messageId);
        return getLogEntryId(qFilter);
    }

    @Override
    public long getLogEntryId(Long logId, String messageId) throws TaskLogException {
        QFilter qFilter = new QFilter("id", "=", logId);
        qFilter.and("entryentity.entrymessageid", "=", messageId);
        return getLogEntryId(qFilter);
    }

    private long getLogEntryId(QFilter qFilter) throws TaskLogException {
        try {
            long logEntryId = 0L;
            try (DataSet dataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), logEntity, "entryentity.id",
                    new QFilter[] {qFilter}, null, 1)) {
                if (dataSet.hasNext()) {
                    logEntryId = dataSet.next().getLong(0);
                }
            }
            return logEntryId;
        } catch (Exception e) {
            throw new TaskLogException(e);
        }
    }

    public void manuTerminatedTask(String taskId) throws TaskLogException {
        // An unknown task id resolves to 0, and the lookup by that id then finds no row to act on.
        manuTerminatedTask(getLogId(taskId));
    }

    /**
     * Reads the run's task id and region; if no row matches, nothing is written.
     */
    public void manuTerminatedTask(long logId) throws TaskLogException {
        QFilter qFilter = new QFilter("id", "=", logId);
        try (DataSet dataSet =
            QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), logEntity, "taskid,region",
                new QFilter[] {qFilter}, null, 1)) {
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                String taskId = row.getString("taskid");
                String region = row.getString("region");
                // A cache service is opened for the run's stored region and closed after the
                // single put.
                try (CacheService cacheService = CacheServiceFactory.getCacheService(region)) {
                    cacheService.put(makeStateKey(taskId), "manu_terminated");
                }
            }
        }
    }

    /**
     * Prefix plus task id: a task id t1 gives msplan_distribute_task_state_t1.
     */
    private String makeStateKey(String taskId) {
        return "msplan_distribute_task_state_" + taskId;
    }
}
