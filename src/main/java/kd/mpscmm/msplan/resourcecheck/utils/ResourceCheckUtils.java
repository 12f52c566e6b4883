/*
 * Prepares and closes resource check runs. buildResultData expands group plans into their check
 * items, then writes one pending result per plan with the run's tag id and scope, plus one running
 * log per plan. updateRunningLog later moves those running logs to a final status, and
 * addSingleEntryRowToLog appends progress rows to a plan's newest log. The other helpers read the
 * check scope and passed ids from result data and format ids and error text.
 */
package kd.mpscmm.msplan.resourcecheck.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 资源检查方案的执行准备、检查结果范围与运行日志（msplan_rc_log：每次执行每个方案一条，状态 A 执行中、B 完成、C 失败、D 终止）。
 */
public class ResourceCheckUtils {

    private static final String ENTITY = "msplan_resourcecheck";

    private static final String LOG_ENTITY = "msplan_rc_log";

    private static final String DEFAULT_RESULT_ENTITY = "msplan_checkresult";

    /**
     * 全局范围建立检查结果数据。
     */
    public static Long buildResultData(Object[] resourceCheckPks, Set<Long> allResourceCheckIds, Map<Long, Set<Long>> srcMap) {
        Set<Long> resourceCheckIds = new HashSet<>(16);
        // Each pk must be a Long; any other type throws ClassCastException.
        for (Object pk : resourceCheckPks) {
            resourceCheckIds.add((Long) pk);
        }
        // An empty bizIds set leaves the results without a scope, which means global.
        return buildResultData(Collections.emptySet(), resourceCheckIds, allResourceCheckIds, srcMap);
    }

    /**
     * 建立检查开始前的数据：组合方案展开为其检查项点，全部方案id放入 allResourceCheckIds，单个检查项点id对应启动它的方案id放入
     * srcMap；每个方案一条待检查的结果数据（检查范围为业务id，空为全局）和一条执行中的运行日志。
     *
     * @return 本次检查的标识 tagId
     */
    public static Long buildResultData(Set<Long> bizIds, Set<Long> resourceCheckIds, Set<Long> allResourceCheckIds,
            Map<Long, Set<Long>> srcMap) {
        // One tag id ties together all results and logs of this run.
        Long tagId = ID.genLongId();
        for (DynamicObject resourceCheck : BusinessDataServiceHelper.loadFromCache(resourceCheckIds.toArray(), ENTITY).values()) {
            Long id = resourceCheck.getLong("id");
            allResourceCheckIds.add(id);
            // Range B marks a group plan: its items join the id set and each item maps back to the
            // plan that started it, while a plain plan maps to itself. Group plan 10 with items 11
            // and 12 gives srcMap 11→{10}, 12→{10} and ids {10, 11, 12}.
            if ("B".equals(resourceCheck.getString("checkrange"))) {
                for (DynamicObject groupCheckEntry : resourceCheck.getDynamicObjectCollection("groupcheckentry")) {
                    Long itemId = groupCheckEntry.getDynamicObject("resourcecheckitem").getLong("id");
                    allResourceCheckIds.add(itemId);
                    srcMap.computeIfAbsent(itemId, k -> new HashSet<>(8)).add(id);
                }
            } else {
                srcMap.computeIfAbsent(id, k -> new HashSet<>(8)).add(id);
            }
        }
        Date now = new Date();
        // A non-empty scope is stored in the set's toString form, such as [1, 2].
        String execDatas = bizIds == null || bizIds.isEmpty() ? "" : bizIds.toString();
        List<DynamicObject> logs = new ArrayList<>(allResourceCheckIds.size());
        // Loads again over all ids, so a group plan and each of its items each get a result and a
        // log. The set may also hold ids the caller put in.
        for (DynamicObject resourceCheck : BusinessDataServiceHelper.loadFromCache(allResourceCheckIds.toArray(), ENTITY).values()) {
            DynamicObject resultEntity = resourceCheck.getDynamicObject("resultentitynumber");
            DynamicObject result = BusinessDataServiceHelper.newDynamicObject(
                    resultEntity == null ? DEFAULT_RESULT_ENTITY : (String) resultEntity.getPkValue());
            // The bill number is the plan number, an underscore and the tag id, for example
            // RC001_123.
            result.set("billno", resourceCheck.getString("number") + "_" + tagId);
            result.set("tagid", tagId);
            result.set("resourcecheck", resourceCheck);
            result.set("checkstatus", "A");
            result.set("execdatas_tag", execDatas);
            result.set("createtime", now);
            // Each result is saved on its own; the logs are collected and saved in one call after
            // the loop.
            SaveServiceHelper.save(new DynamicObject[]{result});
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
            log.set("resourcecheck", resourceCheck);
            log.set("tagid", tagId);
            log.set("execstatus", "A");
            log.set("starttime", now);
            logs.add(log);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        return tagId;
    }

    /**
     * 记录方案的后台任务id。
     */
    public static void updateResourceCheckJobId(Set<Long> resourceCheckIds, String jobId) {
        // jobId is the first parameter and the ids fill the IN placeholders in set order; for 3
        // ids the list is (?,?,?).
        List<Object> params = new ArrayList<>(resourceCheckIds.size() + 1);
        params.add(jobId);
        params.addAll(resourceCheckIds);
        // Writes directly to the table on the scm route rather than through an entity save.
        DB.execute(DBRoute.of("scm"), "UPDATE t_msplan_checkresource SET fjoblogid = ? WHERE fid IN ("
                + String.join(",", Collections.nCopies(resourceCheckIds.size(), "?")) + ")", params.toArray());
    }

    /**
     * 检查范围：execdatas_tag 中的业务单据id，范围字段不是 id 时取这些单据上该字段的值；空为全局。
     */
    public static Set<Long> getDataRangeIdSet(String execDatas, String idSetTag, String mainEntity) {
        // An empty parsed set means a global scope and is returned as it is.
        Set<Long> ids = SqlParamUtils.ParseStringToLongSet(execDatas);
        // When the scope field is empty or id, the parsed bill ids are already the scope.
        if (ids.isEmpty() || StringUtils.isEmpty(idSetTag) || "id".equalsIgnoreCase(idSetTag)) {
            return ids;
        }
        Set<Long> tagIds = new HashSet<>(ids.size());
        // Otherwise the scope field's value is read from each bill; zero values are dropped, so
        // bills without that field set add nothing.
        for (DynamicObject row : QueryServiceHelper.query(mainEntity, idSetTag, new QFilter[]{new QFilter("id", "in", ids)})) {
            if (row.getLong(idSetTag) != 0L) {
                tagIds.add(row.getLong(idSetTag));
            }
        }
        return tagIds;
    }

    /**
     * 结果数据中已检查通过的业务id；结果数据尚无检查明细时返回 null（不限制）。
     */
    public static Set<Long> getQueryResultitemSuccessIdSet(DynamicObject resultTableData) {
        DynamicObjectCollection entries = resultTableData == null ? null : resultTableData.getDynamicObjectCollection("entryentity");
        if (entries == null || entries.isEmpty()) {
            // Returns null rather than an empty set, so callers can tell no limit apart from no
            // passed rows.
            return null;
        }
        String idSetTag = resultTableData.getDynamicObject("resourcecheck").getString("idsetfieldtag");
        // The scope field decides which id is collected: the bill id when it is empty or id, the
        // entry id otherwise.
        String idField = StringUtils.isEmpty(idSetTag) || "id".equalsIgnoreCase(idSetTag) ? "bizbillid" : "bizbillentryid";
        Set<Long> ids = new HashSet<>(entries.size());
        for (DynamicObject entry : entries) {
            // Only rows with datastatus A count as passed.
            if ("A".equals(entry.getString("datastatus"))) {
                ids.add(entry.getLong(idField));
            }
        }
        return ids;
    }

    public static void updateResourceCheckLogSuccess(Set<Long> resourceCheckIds, String status) {
        updateRunningLog(resourceCheckIds, status, null);
    }

    public static void updateResourceCheckLogFaild(Set<Long> resourceCheckIds, String status, String errorMsg) {
        updateRunningLog(resourceCheckIds, status, errorMsg);
    }

    /**
     * 用户终止：执行中的日志置为终止。
     */
    public static void stopTask(Set<Long> resourceCheckIds) {
        // D marks a log as stopped.
        updateRunningLog(resourceCheckIds, "D", null);
    }

    private static void updateRunningLog(Set<Long> resourceCheckIds, String status, String errorMsg) {
        // Null or empty ids change nothing.
        if (resourceCheckIds == null || resourceCheckIds.isEmpty()) {
            return;
        }
        DynamicObject[] logs = BusinessDataServiceHelper.load(LOG_ENTITY, "id,execstatus,endtime,errormsg", new QFilter[]{
                new QFilter("resourcecheck", "in", resourceCheckIds), new QFilter("execstatus", "=", "A")});
        for (DynamicObject log : logs) {
            log.set("execstatus", status);
            log.set("endtime", new Date());
            if (errorMsg != null) {
                // The message goes through SqlParamUtils.getSimpleSql before it is stored; a null
                // message keeps the stored one.
                log.set("errormsg", SqlParamUtils.getSimpleSql(errorMsg));
            }
        }
        SaveServiceHelper.save(logs);
    }

    /**
     * 在方案最近一次运行日志上增加一行明细（progress 为进度 "10".."100"，可为空）；方案id为空时不记录。
     */
    public static void addSingleEntryRowToLog(Long resourceCheckId, String progress, String entryField, String msg) {
        if (resourceCheckId == null) {
            return;
        }
        DynamicObject[] logs = BusinessDataServiceHelper.load(LOG_ENTITY, "id,entryentity",
                new QFilter[]{new QFilter("resourcecheck", "=", resourceCheckId)}, "id desc", 1);
        // A plan without any log writes nothing.
        if (logs.length == 0) {
            return;
        }
        DynamicObject row = logs[0].getDynamicObjectCollection("entryentity").addNew();
        row.set("progress", progress);
        row.set(entryField, SqlParamUtils.getSimpleSql(msg));
        row.set("entrytime", new Date());
        SaveServiceHelper.save(logs);
    }

    /**
     * 字段的id：基础资料取其主键，空为 0。
     */
    public static Long getLongId(DynamicObject obj, String field) {
        Object value = obj.get(field);
        if (value instanceof DynamicObject) {
            // A basedata value is replaced by its primary key.
            value = ((DynamicObject) value).getPkValue();
        }
        // Null gives 0; a value whose text is not a whole number throws NumberFormatException.
        return value == null ? 0L : Long.valueOf(value.toString());
    }

    /**
     * 操作失败的信息，成功时为空串。
     */
    public static String getErrorMsg(OperationResult result) {
        // A null result counts as success.
        return result == null || result.isSuccess() ? "" : result.getMessage();
    }

    /**
     * 异常的简要信息：最内层原因的类名与信息。
     */
    public static String getSimpleExceptionString(Exception ex) {
        Throwable cause = ex;
        // Follows causes to the innermost one; the self-reference check stops at a cause that
        // points to itself. A RuntimeException wrapping an IOException with message x gives
        // IOException: x.
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause.getClass().getSimpleName() + ": " + cause.getMessage();
    }
}
