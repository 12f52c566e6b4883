/*
 * Starts a resource check from a scheduled job: it finds the scheme whose number is in the job
 * params, with status "C" and enable "1", and loads it. ResourceCheckUtils.buildResultData turns
 * the scheme's key into a tag id, a set of check ids and a source map. createJob sends those as
 * params of a new realtime job running ExecResourceCheckTask, then writes that job's id back
 * against the check ids.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.task.batch;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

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
import kd.bos.schedule.api.StopTask;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

public class ExecResourceCheckJobTask extends AbstractTask implements StopTask {
	private Log log = LogFactory.getLog(ExecResourceCheckJobTask.class);
	private static final String ENTITY = "msplan_resourcecheck";
	public static final String APPPARAM = "mpscmm-msplan-formplugin";
	
	@Override
	public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
		DynamicObject obj = this.checkRunable(params);
		if (obj != null) {
			log.info(String.format("资源检查方案方案计划调度[%s]开始执行", obj.getString("number")));
			Object[] entryPrimaryKeyValues = new Object[] {obj.getPkValue()};
			// Both collections start empty; createJob sends whatever buildResultData leaves in
			// them, with the returned tag id.
			Set<Long> allResourceCheckIds = new HashSet<Long>(16);
			Map<Long,Set<Long>> srcMap = new HashMap<Long,Set<Long>>(16);
			Long tagId = ResourceCheckUtils.buildResultData(entryPrimaryKeyValues,allResourceCheckIds,srcMap);					
			createJob(tagId,allResourceCheckIds,srcMap);							
		}
	}

	/**
	 * 创建任务调度
	 * @param tagId 
	 * @param allResourceCheckIdSet 
	 * @param srcMap 
	 */
	public void createJob(Long tagId,Set<Long> allResourceCheckIdSet, Map<Long, Set<Long>> srcMap) {
		// Any failure in dispatch or in the job id update is logged, then rethrown as a
		// KDBizException with code "0" and the original message.
		try{
			String formNum = ENTITY;
			String appId = BizAppServiceHelp.getAppIdByFormNum(formNum);
			// The job's appId param is always this constant, while the JobInfo itself is
			// registered under "msplan".
			appId = "pdm";
			JobInfo jobInfo = new JobInfo();
			jobInfo.setRunByLang(Lang.get());
			jobInfo.setAppId("msplan");
			jobInfo.setJobType(JobType.REALTIME);
			jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
			jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
			jobInfo.setName("msplan-resourcecheck-task-job");
			String jobId = UUID.randomUUID().toString();
			jobInfo.setId(jobId);
			// The task class is named by a string, so renaming or moving ExecResourceCheckTask
			// breaks dispatch only at run time.
			jobInfo.setTaskClassname("kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecResourceCheckTask");
			Map<String, Object> params = new HashMap<String, Object>(16);
			params.put("appId",appId);
			params.put("formNum", formNum);
			params.put("pageId", tagId);
			params.put("tagid", tagId);
			params.put("srcmap", srcMap);
			// The ids travel as Set.toString text such as "[11, 12]", in HashSet order, so the
			// receiving task must parse that form.
			params.put("resourcecheckids", allResourceCheckIdSet.toString());	
			jobInfo.setParams(params);
			JobClient.dispatch(jobInfo);
			// Runs only after dispatch returns; if dispatch throws, no check record gets this job
			// id.
			ResourceCheckUtils.updateResourceCheckJobId(allResourceCheckIdSet, jobId);
		}catch (Exception e1) {
			log.warn("ExecResourceCheckJobTask.execcheck error",e1);
			throw new KDBizException(new ErrorCode("0",e1.getMessage()));		
		}
	}
	
	private DynamicObject checkRunable(Map<String, Object> params) {
		//判断是否存在
		QFilter qf1 = new QFilter("number", "=", params.get("number"));//编码为录入的编码
		QFilter qf2 = new QFilter("status", "=", "C");
		QFilter qf3 = new QFilter("enable", "=", "1");
		// A missing number, or a scheme not at status "C" with enable "1", stops the job with
		// NUMBER_NOT_EXIST and that number in the message.
		if (!QueryServiceHelper.exists(ENTITY, new QFilter[]{qf1,qf2,qf3})) {
			throw new KDException(new ErrorCode("NUMBER_NOT_EXIST",String.format(ResManager.loadKDString("编码为:“%s”的资源检查方案不存在或数据状态不为“审核”使用状态不为“可用”。", "ExecResourceCheckJobTask_6", "mpscmm-msplan-mservice", new Object[0]), params.get("number"))));
		}
		
		DynamicObject obj = QueryServiceHelper.queryOne(ENTITY, "id", new QFilter[]{qf1,qf2,qf3});
		// The query returns only the id, so the full scheme is loaded again by that id.
		obj = BusinessDataServiceHelper.loadSingle(obj.get("id"), ENTITY);
		return obj;
	}

	
}
