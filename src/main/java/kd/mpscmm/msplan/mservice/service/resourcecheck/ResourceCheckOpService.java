/*
 * Starts resource check schemes stored in entity msplan_resourcecheck as realtime background jobs.
 * Both start paths load the scheme by number, requiring status "C" and enable "1". They then
 * gather business ids and call ResourceCheckUtils.buildResultData, which returns a tag id and
 * fills the set of scheme ids and the source map. Finally they dispatch a job carrying those
 * values. start derives the ids from parameter maps, while startForIds takes them directly.
 * Results are maps with "msg", "logid" and "result"; on success "logid" holds the tag id, not the
 * job's log id.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.mservice.resourcecheck.IResourceCheckOpService;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckParaUtils;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/**
 * @description 资源检查方案相关的操作服务
 */
public class ResourceCheckOpService implements IResourceCheckOpService {
	private Log log = LogFactory.getLog(ResourceCheckOpService.class);
	/**
	 * Used both as the query target in checkRunable and as the job's "formNum" parameter.
	 */
	private static final String ENTITY="msplan_resourcecheck";

    /**
     * @see IResourceCheckOpService#start(String, List)
     */
    @Override
    public Map<String, Object> start(String resourceCheckNumber, List<Map<String, String>> params) throws KDException {
        // Without an organisation argument, useOrg is 0.
        return startInternal(resourceCheckNumber, params, 0L);
    }

    /**
     * @see IResourceCheckOpService#start(String, List, long)
     */
    @Override
    public Map<String, Object> start(String resourceCheckNumber, List<Map<String, String>> params, long useOrg) throws KDException {
        return startInternal(resourceCheckNumber, params, useOrg);
    }

    /**
     * When params is null, bizIdSet stays empty and nothing is saved to the scheme, yet result
     * data and a job are still created.
     */
    private Map<String, Object> startInternal(String resourceCheckNumber, List<Map<String, String>> params, long useOrg) throws KDException {
        log.info(String.format("资源检查方案方案计划调度[%s]开始执行", resourceCheckNumber));
        //检查是否可以执行
        DynamicObject obj=checkRunable(resourceCheckNumber);
        if(obj==null){
            return buildErrrorResult(String.format(ResManager.loadKDString("编码为:“%s”的资源检查方案不存在或数据状态不为“审核”使用状态不为“可用”。", "ResourceCheckOpService_2", "mpscmm-msplan-mservice"), resourceCheckNumber),"");
        }
        Set<Long> bizIdSet = new HashSet<>(16);
        if (params != null) {
            // Only a non-empty list in which every map has "pluginpara" equal to "1" takes the
            // main-entity branch; an empty list goes to the other branch.
            boolean allPluginParams = !params.isEmpty() && params.stream().allMatch(d -> "1".equals(d.get("pluginpara")));
            if (allPluginParams) {
                DynamicObject mainEntityObj = obj.getDynamicObject("mainentity");
                // The main entity's primary key is cast to String and used as the entity to query;
                // when it is missing, bizIdSet stays empty without an error.
                String mainEntity = mainEntityObj == null ? null : (String) mainEntityObj.getPkValue();
                if (mainEntity != null && !mainEntity.isEmpty()) {
                    // Queries every row of the main entity with no filter and collects the ids.
                    bizIdSet = QueryServiceHelper.query(mainEntity, "id", null)
                            .stream()
                            .map(d -> d.getLong("id"))
                            .collect(Collectors.toSet());
                }
            } else {
                bizIdSet = ResourceCheckParaUtils.getBizIds(params);
                // When no business ids are found, an error map is returned before the params are
                // saved.
                if (bizIdSet == null || bizIdSet.isEmpty()) {
                    return buildErrrorResult(String.format(ResManager.loadKDString("设置的参数找不到数据，请重新输入参数。", "ResourceCheckOpService_3", "mpscmm-msplan-mservice")), "");
                }
            }
            // Parameters are written to the scheme only after the id lookup has passed.
            ResourceCheckParaUtils.saveParamsToResourceCheck(obj, params);
        }

        //调用资源检查方案方案实现
        Object[] entryPrimaryKeyValues = {obj.getPkValue()};
        Set<Long> allResourceCheckIds = new HashSet<>(16);
        Map<Long, Set<Long>> srcMap = new HashMap<>(16);
        // A set holding the single scheme id; the cast requires the primary key to be a Long.
        Set<Long> resourceCheckIdSet = Arrays.stream(entryPrimaryKeyValues).mapToLong(key -> (Long) key).boxed().collect(Collectors.toSet());
        //建立开始前的数据结果
        Long tagId = ResourceCheckUtils.buildResultData(bizIdSet, resourceCheckIdSet, allResourceCheckIds, srcMap);
        // A failure here surfaces as a KDBizException rather than as an error map.
        createJob(tagId, allResourceCheckIds, srcMap, useOrg);
        return buildResult(ResManager.loadKDString("执行成功。", "ResourceCheckOpService_5", "mpscmm-msplan-mservice"), true, tagId.toString());
    }

	/**
	 * 外部方法调用
	 */
	@Override
	public Map<String, Object> startForIds(String resourceCheckNumber,Set<Long> ids) {
        // The overload without an organisation passes useOrg 0.
        return startForIds(resourceCheckNumber, ids, 0L);
	}

	@Override
	public Map<String, Object> startForIds(String resourceCheckNumber, Set<Long> ids, long useOrg) {
        log.info(String.format("资源检查方案方案计划调度[%s]开始执行", resourceCheckNumber));
        //检查是否可以执行
        DynamicObject obj=checkRunable(resourceCheckNumber);
        if(obj==null){
            return buildErrrorResult(String.format(ResManager.loadKDString("编码为:“%s”的资源检查方案不存在或数据状态不为“审核”使用状态不为“可用”。", "ResourceCheckOpService_2", "mpscmm-msplan-mservice"), resourceCheckNumber),"");
        }
        // A null or empty id set returns an error map and creates no job.
        if(ids==null||ids.isEmpty()){
            return buildErrrorResult(String.format(ResManager.loadKDString("设置的参数找不到数据，请重新输入参数。", "ResourceCheckOpService_3", "mpscmm-msplan-mservice")), "");
        }
        //调用资源检查方案方案实现
        Object[] entryPrimaryKeyValues = {obj.getPkValue()};
        Set<Long> allResourceCheckIds = new HashSet<>(16);
        Map<Long, Set<Long>> srcMap = new HashMap<>(16);
        Set<Long> resourceCheckIdSet = Arrays.stream(entryPrimaryKeyValues).mapToLong(key -> (Long) key).boxed().collect(Collectors.toSet());
        //建立开始前的数据结果
        Long tagId = ResourceCheckUtils.buildResultData(ids, resourceCheckIdSet, allResourceCheckIds, srcMap);
        createJob(tagId, allResourceCheckIds, srcMap, useOrg);
        return buildResult(ResManager.loadKDString("执行成功。", "ResourceCheckOpService_5", "mpscmm-msplan-mservice"), true, tagId.toString());
    }

    /**
     * 创建后台任务
     *
     * @param tagId                      资源检查任务ID
     * @param allResourceCheckIdSet      资源检查方案ID
     */
    @Override
    public String createJob(Long tagId, Set<Long> allResourceCheckIdSet, Map<Long, Set<Long>> srcMap) {
        return createJob(tagId, allResourceCheckIdSet, srcMap, 0L);
    }

    /**
     * 创建后台任务
     *
     * @param tagId                      资源检查任务ID
     * @param allResourceCheckIdSet      资源检查方案ID
     */
    @Override
    public String createJob(Long tagId, Set<Long> allResourceCheckIdSet, Map<Long, Set<Long>> srcMap, long useOrg) {
        // Builds a realtime job for ExecResourceCheckTask using the current language, user and org
        // from RequestContext, with a random UUID as the job id. The tag id is passed as both
        // "pageId" and "tagid". The method returns the log id from dispatch, while the schemes
        // store the UUID. Any exception is wrapped in a KDBizException with error code "0".
        try {
            //表单编码及应用编码
            String formNum = ResourceCheckOpService.ENTITY;
            String appId = "msplan";

            //写入JobInfo类并dispatch
            JobInfo jobInfo = new JobInfo();
            jobInfo.setRunByLang(Lang.get());
            jobInfo.setAppId("msplan");
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
            jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
            jobInfo.setName("msplan-resourcecheck-task-job");
            String jobId = UUID.randomUUID().toString();
            jobInfo.setId(jobId);

            // 参数Map
            jobInfo.setTaskClassname("kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecResourceCheckTask");
            Map<String, Object> params = new HashMap<>(16);
            params.put("appId", appId);
            params.put("formNum", formNum);
            params.put("pageId", tagId);
            params.put("tagid", tagId);
            params.put("srcmap", srcMap);
            // Passed as the set's string form, for example "[101, 102]", not as a collection.
            params.put("resourcecheckids", allResourceCheckIdSet.toString());
            params.put("useOrg", useOrg);
            jobInfo.setParams(params);
            String logid = JobClient.dispatch(jobInfo);
            //更新资源检查方案任务id为jobId
            ResourceCheckUtils.updateResourceCheckJobId(allResourceCheckIdSet,jobId);
            return logid;
        } catch (Exception e1) {
            log.warn("ExecResourceCheckJobTask.execcheck error",e1);
            throw new KDBizException(new ErrorCode("0",e1.getMessage()));
        }

    }

    /**
     * 检查运行条件是否满足
     */
    private DynamicObject checkRunable(String number){
        // Returns null when no scheme matches the number, the audited status "C" and enable "1".
        // Otherwise it reads the id of a match and loads the full object, so fields such as
        // "mainentity" are available.
        DynamicObject obj;
        QFilter qf1 = new QFilter("number","=",number);
        QFilter qf2 = new QFilter("status","=","C");
        QFilter qf3 = new QFilter("enable","=","1");
        if(!QueryServiceHelper.exists(ENTITY,new QFilter[]{qf1,qf2,qf3})){
            return null;
        }
        obj= QueryServiceHelper.queryOne(ENTITY,"id",new QFilter[]{qf1,qf2,qf3});
        obj=BusinessDataServiceHelper.loadSingle(obj.get("id"), ENTITY);
        return obj;
    }

    /**
     * 构造返回的结果
     * @param msg  提示消息文本
     * @param resultValue  执行的结果值，成功或者失败
     * @param logid 日志id
     * @return 返回的map
     */
    @Override
    public Map<String, Object> buildResult(String msg,boolean resultValue,String logid){
        // Keys are "msg", "logid" and "result"; start callers read "logid" as the tag id.
        Map<String,Object> resultMap = new HashMap<>(16);
        resultMap.put("msg", msg);
        resultMap.put("logid", logid);
        resultMap.put("result", resultValue);
        return resultMap;
    }

    /**
     * 构造错误的结果
     * @param errorMsg 提示消息文本
     * @param logid 日志id
     */
    @Override
    public Map<String, Object> buildErrrorResult(String errorMsg, String logid){
        // The same map as buildResult, with "result" false.
        return buildResult(errorMsg, Boolean.FALSE, logid);
    }
}
