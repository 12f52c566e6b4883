/*
 * Runs a resource check and records its outcome on a result-table record. It runs either one
 * check, through an executor chosen by check type, or a group check, by summing the stored results
 * of its child checks. Both entry points load the check definition and the result record from a
 * parameter map and first save the record with status B. They then fill in status C or D, cost in
 * seconds, a trace/instance remark, the error text and the error count. Finally they save the
 * record through a save operation that skips warnings and validation, and write a last-check
 * summary back to the check row with raw SQL. Group execution finds child results by the shared
 * tag id, so child records saved under that tag are expected to exist beforehand.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.task;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.TaskHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.resourcecheck.IResourceCheckExecService;
import kd.mpscmm.msplan.mservice.service.resourcecheck.exec.AbstractResourceCheckExecService;
import kd.mpscmm.msplan.mservice.service.resourcecheck.exec.ConfigResourceCheckExecService;
import kd.mpscmm.msplan.mservice.service.resourcecheck.exec.JavaResourceCheckExecService;
import kd.mpscmm.msplan.mservice.service.resourcecheck.exec.SqlResourceCheckExecService;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;
import kd.mpscmm.msplan.resourcecheck.utils.SqlParamUtils;

/**
 * @description: 资源校验任务调度-执行校验数据
 */
public class ExecDataService {
    private static final Log log = LogFactory.getLog(ExecDataService.class);
    /**
     * Lazily created shared instance returned by getInstance; every other field is static final,
     * so the instance carries no per-call state.
     */
    private static ExecDataService impl;

    /**
     * Route used only for the direct update of the check row in updateLastUpdateInfo.
     */
    private static final DBRoute scmDBRoute = new DBRoute("scm");
    /**
     * Parameter order: current user id, current time, result message, error count, result record
     * id, check record id.
     */
    private static final String UPDATELASTSQL = " update t_msplan_checkresource set flastchecker = ?,flastchecktime = ?,flastcheckresult = ?,flasterrorcount=?,flastcheckresultid = ? where fid = ? ";

    /**
     * Application key passed to ResManager for every localized message in this class.
     */
    private static final String APPPARAM = "mpscmm-msplan-mservice";

    private static final BigDecimal MILLIS_PER_SECOND = new BigDecimal("1000");

    /**
     * Creates the instance on the first call and returns the same object afterwards.
     */
    public static ExecDataService getInstance(){
        if (ExecDataService.impl == null) {
            ExecDataService.impl  = new ExecDataService();
        }
        return ExecDataService.impl ;
    }

    /**
     * Runs a single check and always returns true. Failures are reported through status D and
     * errormsg rather than the return value, except for save failures, which throw.
     */
    public boolean execSingleData(Map<String, Object> paramMap) {
        DynamicObject resourceCheck = getResourceCheckObjectByMap(paramMap);
        DynamicObject resultTableData = getResultTableObjectByMap(paramMap);
        // Timing starts before the status-B save, so the recorded cost includes that save.
        long startTime = System.currentTimeMillis();
        // Persists the executing status before the check runs, so the record shows progress even
        // if the run hangs.
        setResultTableExecing(resultTableData);
        String errorMsg = "";
        boolean isDirShowResult = chkIsDirShowResult(resourceCheck);
        try {
            IResourceCheckExecService service = getService(resourceCheck);
            // Must come before exec so that the executor sees the requested org.
            applyUseOrg(service, resourceCheck, paramMap);
            // Only a map whose result key is Boolean false counts as a failure; a null map or a
            // missing result key leaves errorMsg empty.
            Map<String, Object> execResultMap = service.exec(resourceCheck, resultTableData);
            if (isError(execResultMap)) {
                errorMsg = getErrorMsg(execResultMap);
            }
        } catch (Exception ex) {
            log.error(ex);
            errorMsg = String.format(ResManager.loadKDString("执行发生错误：%1$s。", "ExecDataService_01", APPPARAM, new Object[0]), ExceptionUtils.getExceptionStackTraceMessage(ex));
        }
        // C is the default; any non-empty error text turns it into D.
        resultTableData.set("checkstatus", "C");
        if (!StringUtils.isEmpty(errorMsg)) {
            resultTableData.set("checkstatus", "D");
        }
        resultTableData.set("cost", getCost(startTime));
        resultTableData.set("remark", buildRemarkStr());
        // errormsg stores the text after SqlParamUtils.getSimpleSql, while errormsg_tag keeps it
        // unchanged; group execution copies the child's errormsg_tag.
        resultTableData.set("errormsg", SqlParamUtils.getSimpleSql(errorMsg));
        resultTableData.set("errormsg_tag", errorMsg);
        //如果没有直接展示结果的配置，那么需要将错误数据重置
        if (!isDirShowResult) {
            // Counts only detail rows whose datastatus is B. For example, three entries with two
            // marked B give errorcount 2.
            DynamicObjectCollection entries = resultTableData.getDynamicObjectCollection("entryentity");
            int size = 0;
            if(entries!=null) {
                for (DynamicObject entry : entries) {
                    if ("B".equals(entry.getString("datastatus"))) {
                        size++;
                    }
                }
            }
            resultTableData.set("errorcount", size);
        }
        String jobLogId =resourceCheck.getString("joblogid");
        // If the scheduled job was stopped, the method returns without the final save, so the
        // stored record keeps status B.
        if(jobLogId!=null && TaskHelper.isStop(jobLogId)){
            return true;
        }
        // Save errors raise KDBizException outside the try block, so they propagate to the caller
        // and updateLastUpdateInfo is skipped.
        saveOperateOption(resultTableData);
        updateLastUpdateInfo(resultTableData, resourceCheck);
        return true;
    }
    private boolean chkIsDirShowResult(DynamicObject resourceCheckObj){
        return resourceCheckObj.getBoolean("isdirshowresult");
    }
    private BigDecimal getCost(Long startTime) {
        // Converts elapsed milliseconds to seconds. Dividing by 1000 leaves at most three
        // decimals, so setScale(4) only pads: 2345 ms becomes 2.3450.
        return new BigDecimal((System.currentTimeMillis() - startTime) + "").divide(ExecDataService.MILLIS_PER_SECOND, new MathContext(10)).setScale(4);
    }

    private String buildRemarkStr() {
        StringBuilder sb = new StringBuilder();
        // Records the request trace id and the running instance id so the run can be matched to
        // logs.
        sb.append("traceid:").append(RequestContext.get().getTraceId()).append(",instanceName:").append(Instance.getInstanceId());
        return sb.toString();
    }
    /**
     * Exactly the three child fields that group aggregation reads: status, error count and raw
     * error text.
     */
    private String getResultTableFieldSelectProp(){
        StringBuilder sb = new StringBuilder();
        sb.append("checkstatus");
        sb.append(",");
        sb.append("errorcount");
        sb.append(",");
        sb.append("errormsg_tag");
        return sb.toString();
    }
    private DynamicObject queryResultTableObj(Long tagId,String resultEntity,Long resourceCheckId){
        QFilter qfilter = new QFilter("tagid", "=", tagId);
        qfilter.and(new QFilter("resourcecheck", "=", resourceCheckId));
        // Matches the child result by both tag and child check id; a missing row yields null,
        // which the caller reports.
        return QueryServiceHelper.queryOne(resultEntity,getResultTableFieldSelectProp(), new QFilter[]{qfilter});
    }
    /**
     * Aggregates a group check from its children's saved results instead of running them, and
     * always returns true.
     */
    public boolean execGroupCheckData(Map<String, Object> paramMap) {
        DynamicObject resourceCheck =  getResourceCheckObjectByMap(paramMap);
        DynamicObject resultTableData = getResultTableObjectByMap(paramMap);
        // The group's tag id links this record to the child result records of the same run.
        Long tagId = resultTableData.getLong("tagid");
        long startTime = System.currentTimeMillis();
        setResultTableExecing(resultTableData);
        boolean hasException =false;
        StringBuilder errorMsg = new StringBuilder();
        int sumErrorCount = 0;
        try {
            DynamicObjectCollection groupCheckColl = resourceCheck.getDynamicObjectCollection("groupcheckentry");
            int seq = 0;
            // seq starts at 1 and numbers the summary rows in the order of the group entries.
            for(DynamicObject groupCheckEntry : groupCheckColl){
                seq += 1;
                DynamicObject childResourceCheck = groupCheckEntry.getDynamicObject("resourcecheckitem");
                DynamicObject childResultEntity = childResourceCheck.getDynamicObject("resultentitynumber");
                // Falls back to the msplan_checkresult entity when the child has no result entity
                // configured.
                DynamicObject childResultTableData = queryResultTableObj(tagId,childResultEntity == null ? "msplan_checkresult" : (String)childResultEntity.getPkValue(),childResourceCheck.getLong("id"));
                int errorCount = 0;
                String msg = "";
                // A missing child record marks the group as failed and contributes an error count
                // of 0.
                if(childResultTableData==null){
                    msg = ResManager.loadKDString("未找到子项执行记录。", "ExecDataService_02", APPPARAM, new Object[0]);
                    hasException =true;
                }else{
                    String checkStatus = childResultTableData.getString("checkstatus");
                    // A D child marks the group as failed and appends its raw error text. Any
                    // other status, including B, is reported as success and its errorcount is
                    // added.
                    if("D".equals(checkStatus)){
                        msg = ResManager.loadKDString("子项执行发生错误。", "ExecDataService_06", APPPARAM, new Object[0]);
                        //获取错误消息
                        hasException=true;
                        errorMsg.append(childResultTableData.getString("errormsg_tag"));
                    }else{
                        msg = ResManager.loadKDString("执行成功。", "ExecDataService_03", APPPARAM, new Object[0]);
                        errorCount = childResultTableData.getInt("errorcount");
                    }
                }
                // For example, children with counts 2, 0 and 5 give sumErrorCount 7.
                sumErrorCount +=errorCount;
                DynamicObjectCollection sumEntryColl = resultTableData.getDynamicObjectCollection("sumentry");
                // Adds one summary row per child, carrying its count and message, even for
                // children that failed or were missing.
                DynamicObject addSumEntry = sumEntryColl.addNew();
                addSumEntry.set("seq",seq);
                addSumEntry.set("detialitem",childResourceCheck);
                addSumEntry.set("detialitemerrcount",errorCount);
                addSumEntry.set("detialitemremark",SqlParamUtils.getSimpleSql(msg));
            }
            // C is reached only if the loop completes; hasException still changes it to D below.
            resultTableData.set("checkstatus", "C");
        } catch (Exception ex) {
            log.error(ex);
            hasException =true;
            errorMsg.append(String.format(ResManager.loadKDString("执行发生错误：%1$s。", "ExecDataService_01", APPPARAM, new Object[0]), ExceptionUtils.getExceptionStackTraceMessage(ex)));
        }
        if(hasException){
            resultTableData.set("checkstatus", "D");
        }
        resultTableData.set("cost", getCost(startTime));
        resultTableData.set("remark", buildRemarkStr());
        resultTableData.set("errormsg", SqlParamUtils.getSimpleSql(errorMsg.toString()));
        resultTableData.set("errormsg_tag", errorMsg.toString());
        // errorcount holds the sum of the children, whatever the status.
        resultTableData.set("errorcount",sumErrorCount);
        // Unlike single execution, there is no job-stop check, so the group record is always
        // saved.
        saveOperateOption(resultTableData);
        updateLastUpdateInfo(resultTableData, resourceCheck);
        return true;
    }

    private IResourceCheckExecService getService(DynamicObject resourceCheck) {
        IResourceCheckExecService service;
        // Check type A selects the configuration executor and B the SQL executor; any other value,
        // including null, selects the Java executor.
        if ("A".equals(resourceCheck.getString("checktype")))
            service = new ConfigResourceCheckExecService();
        else if ("B".equals(resourceCheck.getString("checktype")))
            service = new SqlResourceCheckExecService();
        else
            service = new JavaResourceCheckExecService();
        return service;
    }

    /**
     * 将参数中的 useOrg 解析后注入到支持的执行服务实例
     */
    private void applyUseOrg(IResourceCheckExecService service, DynamicObject resourceCheck,
                             Map<String, Object> paramMap) {
        // Only executors derived from AbstractResourceCheckExecService accept an org; for others
        // the parameter is ignored.
        if (!(service instanceof AbstractResourceCheckExecService)) {
            return;
        }
        Object useOrgObj = paramMap.get("useOrg");
        if (useOrgObj == null) {
            return;
        }
        try {
            // Any value whose string form parses as a long is accepted. Parse failures are only
            // logged, and the run continues without an org.
            long useOrg = Long.parseLong(useOrgObj.toString());
            ((AbstractResourceCheckExecService) service).setUseOrg(useOrg);
        } catch (NumberFormatException ignore) {
            log.warn("useOrg parse error: " + useOrgObj);
        }
    }

    private void setResultTableExecing(DynamicObject resultData) {
        resultData.set("checkstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{resultData});
    }

    private void updateLastUpdateInfo(DynamicObject resultTableData, DynamicObject resourceCheck) {
        Tuple<String,Integer> tuple = getExecResultMsg(resultTableData);
        // -1 marks a failed run, so a failed run leaves the check row's previous last-check values
        // untouched.
        if (Integer.valueOf(-1).equals(tuple.item2))
            return;
        Object[] objs = new Object[]{RequestContext.get().getCurrUserId(), new Date(), tuple.item1,tuple.item2, resultTableData.getPkValue(), resourceCheck.getPkValue()};
        DB.execute(scmDBRoute, ExecDataService.UPDATELASTSQL, objs);
    }
    private Tuple<String,Integer> getExecResultMsg(DynamicObject resultTableData){
        // Returns a pair of a localized summary and an error count, where -1 signals status D.
        if ("D".equals(resultTableData.getString("checkstatus"))) {
            return new Tuple(ResManager.loadKDString("执行发生异常。", "ExecDataService_04", APPPARAM, new Object[0]),-1);
        }
        int size = resultTableData.getInt("errorcount");
        // When errorcount is 0, the summary-row counts are added. For example, rows with 1 and 3
        // give 4 and the formatted abnormal-data message.
        if(size==0) {
            DynamicObjectCollection coll = resultTableData.getDynamicObjectCollection("sumentry");
            for(DynamicObject entry : coll){
                size +=entry.getInt("detialitemerrcount");
            }
        }
        if (size == 0) {
            return new Tuple(ResManager.loadKDString("执行成功。", "ExecDataService_03", APPPARAM, new Object[0]),0);
        }
        return new Tuple(String.format(ResManager.loadKDString("异常数据：%1$s条。", "ExecDataService_05", APPPARAM, new Object[0]), size),size);
    }

    private boolean saveOperateOption(DynamicObject resultTableData) {
        OperateOption operateOption = OperateOption.create();
        // Skips warnings, interaction, validation and permission checks so that the background
        // save is not blocked by form-level rules.
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        operateOption.setVariableValue("strictvalidation", String.valueOf(true));
        operateOption.setVariableValue("ignoreValidation", String.valueOf(true));
        operateOption.setVariableValue("ishasright", String.valueOf(true));
        OperationResult operationResult = SaveServiceHelper.saveOperate(resultTableData.getDataEntityType().getName(), new DynamicObject[]{resultTableData}, operateOption);
        // Any error text from the operation result is turned into a KDBizException.
        String errorMsg = ResourceCheckUtils.getErrorMsg(operationResult);
        if (!StringUtils.isEmpty(errorMsg))
            throw new KDBizException(new ErrorCode("saveOperateOption error", errorMsg), new Object[0]);
        return true;
    }

    private boolean isError(Map<String, Object> execResultMap) {
        // Casts the result value to Boolean; a non-Boolean value throws ClassCastException, which
        // execSingleData's catch reports.
        return (execResultMap != null && execResultMap.get("result") != null && !(Boolean)execResultMap.get("result"));
    }

    private String getErrorMsg(Map<String, Object> execResultMap) {
        // Returns an empty string for a null map or a missing msg, so a failure without a message
        // leaves the status at C.
        return (execResultMap == null) ? "" : ((execResultMap.get("msg") == null) ? "" : (String)execResultMap.get("msg"));
    }

    private DynamicObject getResultTableObject(Long id, String resultEntity) {
        // Loads the result record fresh; it is then modified and saved twice.
        return BusinessDataServiceHelper.loadSingle(id, resultEntity);
    }

    private DynamicObject getResourceCheckObject(Long id) {
        // Loads from cache; joblogid is set only on the returned object, not on the stored record.
        return BusinessDataServiceHelper.loadSingleFromCache(id, "msplan_resourcecheck");
    }

    private DynamicObject getResourceCheckObjectByMap(Map<String, Object> paramMap){
        // A caller-supplied check object is used as is, and joblogid is then not copied from the
        // map.
        Object obj = paramMap.get("resourceCheckObj");
        if(obj!=null){
            return (DynamicObject)obj;
        }
        // A missing resourceCheckId key causes a NullPointerException, and a non-numeric value
        // causes a NumberFormatException.
        Long id = Long.parseLong(paramMap.get("resourceCheckId").toString());
        DynamicObject resourceCheck = getResourceCheckObject(id);
        resourceCheck.set("joblogid",paramMap.get("joblogid"));
        return resourceCheck;
    }
    private DynamicObject getResultTableObjectByMap(Map<String, Object> paramMap){
        // resultTableId and resultTableEntityNumber are both required; a missing key fails with a
        // NullPointerException.
        Long id = Long.parseLong(paramMap.get("resultTableId").toString());
        String resultEntityNumber = paramMap.get("resultTableEntityNumber").toString();
        return getResultTableObject(id, resultEntityNumber);
    }
}
