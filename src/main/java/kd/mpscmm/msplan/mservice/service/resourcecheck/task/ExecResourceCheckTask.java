/*
 * Runs a stoppable resource-check job from task parameters: the tag id, the check-scheme ids and a
 * map from each scheme to its source schemes. Single check points (range A) run first in ascending
 * priority, either queued into one distributed batch task or executed inline, and group check
 * points (range B) then run inline. After that, their pending result records are merged into
 * business-object check result records, one per business id, id tag, entity and source scheme,
 * which are saved in batches. Progress goes out through feedbackProgress, and isStop() is polled
 * between steps so a user stop can end the run early.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.task;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.StopTask;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTask;
import kd.mpscmm.msplan.mservice.service.resourcecheck.task.batch.BatchComputeTaskEvent;
import kd.mpscmm.msplan.resourcecheck.consts.ResourceCheckConsts;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;
import kd.mpscmm.msplan.resourcecheck.utils.SqlParamUtils;

/**
 * Implements StopTask, so isStop() reflects a user stop request, and execute's finally block then
 * stops the logged checks.
 */
public class ExecResourceCheckTask extends AbstractTask implements StopTask {

	private static final Log log = LogFactory.getLog(ExecResourceCheckTask.class);

	/**
	 * Resource project key passed to every ResManager.loadKDString call in this class.
	 */
	private static final String APPPARAM = "mpscmm-msplan-mservice";

	/**
	 * Progress span shared by all check points: getOneStepCount divides it and getCurrentStep caps
	 * at it, so per-item progress never passes 80.
	 */
	private static final BigDecimal ALLSTEP = new BigDecimal("80");
	
	/**
	 * Batch-task timeout: 2 * 60 * 60 * 1000 = 7,200,000 ms.
	 */
	private static final long BATCHCOMPUTE_TIMELONG = 2 * 60 * 60 *1000L;// 2小时
	
	/**
	 * When allBizResults reaches this many records, they are saved and the map is cleared.
	 */
	private static final int BATCH_SIZE = 1000;

	@Override
	public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
		String desc = ResManager.loadKDString("资源检查工具异步执行已经进入任务执行环节，开始执行任务。", "ExecResourceCheckTask_01", APPPARAM,
				new Object[] {});
		this.feedbackProgress(0, desc, null);
		try {
			// loopExecData returns false when it saw a stop request, and the 98% message is then
			// skipped.
			if (loopExecData(rc, params)) {
				this.feedbackProgress(98, ResManager.loadKDString("资源检查工具异步执行完毕，请等待页面加载。",
						"ExecResourceCheckTask_02", APPPARAM, new Object[] {}), null);
			}
		} catch (Exception e) {
			// Any failure, including the KDBizException thrown after a batch failure, is handled
			// here and not rethrown: the client gets an errorNotice, every scheme log is marked
			// failed with status C, and each id gets a detail row.
			log.warn("ExecResourceCheckTask.execute error", e);
			// The ids are parsed again from params because the set built inside loopExecData is
			// not visible here.
			Set<Long> resourceCheckIds = getResourceCheckIdSet(params);
			// 客户端提示
			wrapFeedBack(false, "errorNotice", ResManager.loadKDString("资源检查发生失败或终止操作:", "ExecResourceCheckTask_03", APPPARAM,
					new Object[] {}) + e.getMessage(), null);
			// 更新 资源检查执行状态
			ResourceCheckUtils.updateResourceCheckLogFaild(resourceCheckIds, "C",
					ResManager.loadKDString("资源检查发生失败或终止操作:", "ExecResourceCheckTask_03", APPPARAM,
					new Object[] {}) + e.getMessage());
			//增加日志
			for(Long id : resourceCheckIds) {
				ResourceCheckUtils.addSingleEntryRowToLog(id, null, "entrydetailmsg", ResManager.loadKDString("资源检查方案检查处理发生错误", "ExecResourceCheckTask_34", APPPARAM,
						new Object[] {}) + e.getMessage());
			}
			
		} finally {
			// Runs after success, failure or early return alike; only a stop request triggers
			// stopTask on the ids and the task's own stop().
			Set<Long> resourceCheckIds = getResourceCheckIdSet(params);
			if (isStop()) {
				// 来自于用户终止
				ResourceCheckUtils.stopTask(resourceCheckIds);
				stop();
			}
		}
	}

	/**
	 * A missing tagid gives 0L; any other value is parsed from its text, so non-numeric text
	 * throws NumberFormatException.
	 */
	private Long getTagId(Map<String, Object> params) {
		return params.get("tagid") == null ? 0L : Long.parseLong(params.get("tagid").toString());
	}
	
	
	/**
	 * Turns "srcmap" into scheme id -> set of source scheme ids. A fastjson JSONObject is read by
	 * string key; any other non-null value is treated as a HashMap whose keys and values are read
	 * through toString. A missing value gives an empty map.
	 */
	private Map<Long, Set<Long>> getSrcMap(Map<String, Object> params) {
		Object srcMapObj = params.get("srcmap");
		Map<Long,Set<Long>> newSrcMap = new HashMap<>(16);
		if(srcMapObj != null ) {
			if(srcMapObj instanceof JSONObject) {
				JSONObject srcJsonObject = (JSONObject) srcMapObj;
				for(String keyId : srcJsonObject.keySet()) {
					String values = srcJsonObject.getString(keyId);
					Set<Long> itemSet = SqlParamUtils.ParseStringToLongSet(values);
					Long keyItem = Long.parseLong(keyId);
					newSrcMap.put(keyItem, itemSet);
				}
				return newSrcMap;
			}
			Map<Object,Object> srcMap = (HashMap) srcMapObj;
			for(Map.Entry<Object, Object> mapEntrys : srcMap.entrySet()) {
				String ids = mapEntrys.getKey().toString();
				String values = mapEntrys.getValue().toString();
				Set<Long> itemSet = SqlParamUtils.ParseStringToLongSet(values);
				Long keyItem = Long.parseLong(ids);
				newSrcMap.put(keyItem, itemSet);
			}
		}
		return newSrcMap;
	}
	
	/**
	 * "resourcecheckids" is read as text and split into ids by SqlParamUtils.
	 */
	private Set<Long> getResourceCheckIdSet(Map<String, Object> params) {
		String ids = params.get("resourcecheckids") == null ? "" : params.get("resourcecheckids").toString();
		return SqlParamUtils.ParseStringToLongSet(ids);
	}

	/**
	 * Looks up one result record of the given result entity for this tag and scheme whose
	 * checkstatus is A, and returns only its id.
	 */
	private Long getResultDataId(Long tagId, String resultEntity, Long resourceCheckId) {
		QFilter qfilter = new QFilter("tagid", "=", tagId);
		qfilter.and(new QFilter("checkstatus", "=", "A"));
		qfilter.and(new QFilter("resourcecheck", "=", resourceCheckId));
		DynamicObject dy = QueryServiceHelper.queryOne(resultEntity, "id", qfilter.toArray());
		// 没有待检查的结果数据时返回 null，由调用方跳过
		return dy == null ? null : dy.getLong("id");
	}

	/**
	 * Divides 80 by the item count at 10 significant digits and truncates, with a floor of 1.
	 * Examples: 3 items -> 26.666... -> 26; 100 items -> 0.8 -> 0 -> 1; 0 or fewer items -> 80.
	 */
	public int getOneStepCount(int allSize) {
		if (allSize <= 0) {
			return ALLSTEP.intValue();
		}
		int oneStep = ALLSTEP.divide(new BigDecimal(allSize + ""), new MathContext(10)).intValue();
		return oneStep == 0 ? 1 : oneStep;
	}

	/**
	 * Multiplies the item sequence by the step and caps the result at 80. With step 26: item 2 ->
	 * 52, item 4 -> 104 -> 80.
	 */
	public int getCurrentStep(int currentSeq, int oneStepCount) {
		BigDecimal step = new BigDecimal(currentSeq + "").multiply(new BigDecimal(oneStepCount + ""));
		return step.compareTo(ALLSTEP) > 0 ? ALLSTEP.intValue() : step.intValue();
	}

	/**
	 * 循环执行数据
	 *  
	 * @param rc 请求上下文
	 * @param params 任务参数
	 * @return 是否执行完毕，用户终止时返回 false
	 */
	public boolean loopExecData(RequestContext rc, Map<String, Object> params) throws KDException {
		Long tagId = getTagId(params);
		Set<Long> resourceCheckIds = getResourceCheckIdSet(params);
		Map<Long, Set<Long>> srcMap = getSrcMap(params);
		// 从缓存加载资源检查方案
		Map<Object, DynamicObject> checkItemMap = BusinessDataServiceHelper.loadFromCache(resourceCheckIds.toArray(),
				"msplan_resourcecheck");
		
		String batchQueue = getBatchQueue();
		// Batch mode needs all three: the flag on in the parameter set, a non-empty queue name,
		// and more than one loaded scheme; with a single scheme the work always runs inline.
		boolean batchCompute = isBatchCompute() && !StringUtils.isEmpty(batchQueue) && checkItemMap.size() > 1;
		
		int size = 0;
		// 每个检查项点占用的进度步长
		int oneStepCount = getOneStepCount(checkItemMap.size());

		BatchTask task = null;
		if(batchCompute) {
			// The task is only configured here; events are added in the priority loop and the task
			// is started once all items have been collected.
			task = BatchTask.create(getTaskName());
			task.setQueueName(batchQueue);
			task.registBizClass(BatchComputeTaskEvent.class);
			task.setTimeOut(BATCHCOMPUTE_TIMELONG);
		}

		// ※※※校核范围类型， A：单个检查项点 B：组合检查项点 ※※※
		/*
		 * 单个检查项点检查循环方式 :
		 *  组合检查项点的子分录按 itempriority 分组，其余单个检查项点优先级为 0
		 *  按优先级顺序取单个检查项点
		 *     取检查结果表数据id，没有则跳过
		 *        分布式计算时加入批量任务，否则直接执行
		 */

		// 使用groupcheckentry 分类 排序
		Map<Integer, Set<Long>> sortMap = new HashMap<Integer, Set<Long>>(16);
		// 组合检查项点先按优先级归类其子项点
		Set<Long> resourceCheckSortIds = new HashSet<Long>();
		// First pass: every groupcheckentry row of a range-B scheme files its child item id under
		// that row's itempriority, and also records it in resourceCheckSortIds so the second pass
		// does not put it under priority 0 as well.
		for (Map.Entry<Object, DynamicObject> checkEntrys : checkItemMap.entrySet()) {
			DynamicObject resourceCheck = checkEntrys.getValue();
			if (resourceCheck.getString("checkrange").equals("B")) {
				DynamicObjectCollection groupCheckEntries = resourceCheck
						.getDynamicObjectCollection("groupcheckentry");
				if (groupCheckEntries != null) {
					for (DynamicObject groupCheckEntry : groupCheckEntries) {
						int i = groupCheckEntry.getInt("itempriority");
						Set<Long> itemSet = sortMap.get(i);
						if (itemSet == null) {
							// A new set is stored by the put below, so both branches leave the map
							// holding the set.
							itemSet = new HashSet<Long>(8);
						}
						itemSet.add(groupCheckEntry.getDynamicObject("resourcecheckitem").getLong("id"));
						resourceCheckSortIds.add(groupCheckEntry.getDynamicObject("resourcecheckitem").getLong("id"));
						sortMap.put(i, itemSet);
					}
				}
			}
		}
		// Second pass: range-A schemes that no group references share priority 0; if a group row
		// also uses 0, both land in the same set.
		for (Map.Entry<Object, DynamicObject> checkEntrys : checkItemMap.entrySet()) {
			DynamicObject resourceCheck = checkEntrys.getValue();
			// 单独检查和没有参与到组合检查的 整体给一个优先级 0
			if (resourceCheck.getString("checkrange").equals("A")
					&& !resourceCheckSortIds.contains(resourceCheck.getLong("id"))) {
				Set<Long> itemSet = sortMap.get(0);
				if (itemSet == null) {
					itemSet = new HashSet<Long>(8);
				}
				itemSet.add(resourceCheck.getLong("id"));
				sortMap.put(0, itemSet);
			}
		}
		
		// Maps each result entity number to the pending result ids of the single items run below.
		// Only these results feed the business-result phase, because the group loop adds nothing
		// here.
		Map<String, Set<Long>> resultTableIdMap = new HashMap<>(16);
		// A TreeMap sorts by ascending priority, so the ungrouped set (0) runs before groups with
		// positive priorities, and any negative priority would run earlier still.
		Map<Integer, Set<Long>> treeMap = new TreeMap<>(sortMap);
		for (Map.Entry<Integer, Set<Long>> entrys : treeMap.entrySet()) {
			// 循环处理方案内项点 先处理单个的，按顺序
			Set<Long> itemSet = entrys.getValue();
			for (Long itemId : itemSet) {
				if (isReturn(resourceCheckIds)) {
					return false;
				}
				// Each id from a group row must also be among the loaded scheme ids, since the
				// lookup goes only through checkItemMap.
				DynamicObject resourceCheck = checkItemMap.get(itemId);
				// Tags the cached scheme with this job's id before it is passed on.
				resourceCheck.set("joblogid", this.taskId);
				// Only range A runs in this loop; a range-B id placed in sortMap by a group row is
				// passed over here.
				if ("A".equals(resourceCheck.getString("checkrange"))) {
					// When no result entity is configured, msplan_checkresult is used.
					String resultEntity = resourceCheck.getDynamicObject("resultentitynumber") == null ? "msplan_checkresult"
							: (String) resourceCheck.getDynamicObject("resultentitynumber").getPkValue();
					Long resultTableDataId = getResultDataId(tagId, resultEntity, resourceCheck.getLong("id"));
					// An item with no pending result record (null or 0) is skipped before size is
					// incremented, so it takes no progress step.
					if (resultTableDataId != null && !resultTableDataId.equals(0L)) {
						Set<Long> tableIds = resultTableIdMap.get(resultEntity);
						if (tableIds == null) {
							tableIds = new HashSet<>(16);
						}
						tableIds.add(resultTableDataId);
						resultTableIdMap.put(resultEntity, tableIds);
					} else {
						continue;
					}
					// size counts the items handed on and continues into the group loop below, so
					// progress keeps rising across both loops.
					size++;
					Map<String, Object> queryParamMap = new HashMap<String, Object>(16);
					queryParamMap.put("execSize", size);
					queryParamMap.put("joblogid", this.taskId);
					queryParamMap.put("resultTableId", resultTableDataId);
					queryParamMap.put("resultTableEntityNumber", resultEntity);
					queryParamMap.put("useOrg", params.get("useOrg"));
					// Batch events carry only the scheme id. Inline runs also get the full scheme
					// object, report progress, and check for a stop right before executing.
					if (batchCompute) {
						queryParamMap.put("resourceCheckId", resourceCheck.getPkValue());
						if (task != null) {
							task.addEvent(queryParamMap);
						}
					}else {
						// Example: with 3 items the step is 26, so the second executed item
						// reports 52.
						int currentStep = getCurrentStep(size, oneStepCount);
						String currentDesc = String.format(
								ResManager.loadKDString("执行检查项点：%1$s。", "ExecResourceCheckTask_05", APPPARAM, new Object[] {}),
								resourceCheck.getString("number"));
						this.feedbackProgress(currentStep, currentDesc, null);
						queryParamMap.put("resourceCheckObj", resourceCheck);
						if (isStop()) {
							return false;
						}
						// The boolean result is not used here.
						execSingleData(queryParamMap);
					}
				}
			}
		}
		
		// Starts the queued events only after every item has been collected. Any failure is
		// logged, marks all logs as status C and keeps the stack-trace text for the exception
		// thrown below.
		if(batchCompute && task != null) {
			boolean successful = true;// 是否成功
			String errorMsg = "";// 错误信息
			try {
				int currentStep = 50;
				String currentDesc = ResManager.loadKDString("正在调用分布式执行资源检查任务。",
						"ExecResourceCheckTask_07", APPPARAM, new Object[] {});
				this.feedbackProgress(currentStep, currentDesc, null);
				
				task.startTask();
				
			} catch (Exception e) {
				successful = false;
				String s = ResManager.loadKDString("ExecResourceCheckTask_BatchTask分布式计算出错：",
						"ExecResourceCheckTask_12", APPPARAM, new Object[] {});
				log.error(s + e.getMessage(), e);
				ResourceCheckUtils.updateResourceCheckLogFaild(resourceCheckIds, "C", s + e.getMessage());
				errorMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
			} finally {
				// terminate runs on success and on failure alike.
				task.terminate();
			}
			// The exception is thrown only after the finally block, so the task is terminated
			// first.
			if (!successful) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("资源检查分布式运算失败，请查看日志%1$s。",
								"ExecResourceCheckTask_06", APPPARAM, new Object[] {}), errorMsg));
			}
			
			
		}
		
		/*
		 * 组合检查项点检查循环方式 : 
		 *   取校核范围类型 B 的检查项点
		 *    取检查结果表数据id，没有则跳过
		 *      执行组合检查项点数据
		 */
		for (Map.Entry<Object, DynamicObject> checkEntrys : checkItemMap.entrySet()) {
			// A stop is checked once for every loaded scheme, whatever its range.
			if (isReturn(resourceCheckIds)) {
				return false;
			}
			DynamicObject resourceCheck = checkEntrys.getValue();
			resourceCheck.set("joblogid", this.taskId);
			// Group schemes run in checkItemMap iteration order, not by priority. Unlike the
			// single loop, size and progress advance before the result lookup, so a group with no
			// pending record still takes a step.
			if ("B".equals(resourceCheck.getString("checkrange"))) {
				size++;
				int currentStep = getCurrentStep(size, oneStepCount);
				String currentDesc = String.format(
						ResManager.loadKDString("执行检查项点：%1$s。", "ExecResourceCheckTask_05", APPPARAM, new Object[] {}),
						resourceCheck.getString("number"));
				this.feedbackProgress(currentStep, currentDesc, null);

				String resultEntity = resourceCheck.getDynamicObject("resultentitynumber") == null ? "msplan_checkresult"
						: (String) resourceCheck.getDynamicObject("resultentitynumber").getPkValue();
				Long resultTableDataId = getResultDataId(tagId, resultEntity, resourceCheck.getLong("id"));
				if (resultTableDataId == null || resultTableDataId.equals(0L)) {
					continue;
				}

				Map<String, Object> queryParamMap = new HashMap<String, Object>(16);
				queryParamMap.put("execSize", size);
				queryParamMap.put("joblogid", this.taskId);
				queryParamMap.put("resultTableId", resultTableDataId);
				queryParamMap.put("resultTableEntityNumber", resultEntity);
				// 直接传资源检查过去
				queryParamMap.put("resourceCheckObj", resourceCheck);
				queryParamMap.put("useOrg", params.get("useOrg"));

				// Inline only, even in batch mode; the boolean result is ignored.
				execGroupCheckData(queryParamMap);
			}
		}
		
		
		/*
		 * 生成数据结果集    生成"业务对象检查数据结果表"结果数据
		 * 1、按照【依赖资源检查项点】维度，以【检查结果表】中覆盖的【业务数据集合】为数据基础，生成“业务对象检查数据结果表”的单据
		 * 2、如果【业务数据集合】中，在【依赖资源检查项点】中有【异常信息】，则在“业务对象检查数据结果表”的单据信息中进行汇总
		 * 3、如果【业务数据集合】中，在【依赖资源检查项点】中有【执行数据】信息，则在“业务对象检查数据结果表”的单据信息中进行追加
		 */
		
		this.feedbackProgress(90, ResManager.loadKDString("正在生成业务对象检查结果表数据。", "ExecResourceCheckTask_08", APPPARAM, new Object[] {}), null);
		String resultSelectProp = getResultProperties();
		String bizResultSelectProp = getBizResultProperties();
		// Key from getKeyString(bizId, idTag, entity, sourceId) -> business result record being
		// built; it is emptied each time saveBizResultData runs.
		Map<String, DynamicObject> allBizResults = new HashMap<>(64);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// Second-precision stamp for new bill numbers of the form B_<timestamp>_<seq>; seq counts
		// across the whole run.
		String timestamp = sdf.format(new Date());
		int seq = 0;
		
		// Both maps are keyed by "idSetTag_entity". The first holds the business field data,
		// queried once per key; the second holds the union of business ids from every result that
		// shares the key.
		Map<String, Map<Long,JSONObject>> cacheBizMap = new HashMap<String, Map<Long,JSONObject>>(64);
		Map<String, Set<Long>> cacheBizIdSetMap = new HashMap<String, Set<Long>>(64);
		List<DynamicObject> resultList = new ArrayList<DynamicObject>(64);
		// First pass: loads each entity's pending results in one query per entity, keeps those not
		// shown directly, and gathers their business ids.
		for (Map.Entry<String, Set<Long>> resultTables : resultTableIdMap.entrySet()) {
			String resultEntity = resultTables.getKey();
			Set<Long> resultTableIds = resultTables.getValue();
			DynamicObject[] results = BusinessDataServiceHelper.load(resultEntity, resultSelectProp, new QFilter[] {
					new QFilter("id", "in", resultTableIds) });
			for (DynamicObject result : results) {
				if (isReturn(resourceCheckIds)) {
					return false;
				}
				DynamicObject resourceCheck = result.getDynamicObject("resourcecheck");
				// Swaps the loaded reference for the full cached scheme, so fields such as
				// idsetfieldtag and mainentity are available.
				resourceCheck = checkItemMap.get(resourceCheck.getPkValue());
				//直接展示检查结果的不生成业务对象检查结果
				if(!chkIsDirShowResult(resourceCheck)) {
					resultList.add(result);
					String idSetTag = resourceCheck.getString("idsetfieldtag");
					String bizEntityNumber = (String) resourceCheck.getDynamicObject("mainentity").getPkValue();
					// 范围字段标识为 id 时取单据id，否则取分录id
					boolean isBillId = "id".equalsIgnoreCase(idSetTag);
					String bizKeys = idSetTag+"_"+bizEntityNumber ;
					Map<Long,JSONObject> bizDataMap = cacheBizMap.get(bizKeys);
					// Only the first result for a key supplies execdatas_tag for the id range and
					// the field-data query; later results with the same key only add their entry
					// ids below.
					if(bizDataMap == null) {
						String execDatas = result.getString("execdatas_tag");
						Set<Long> selectBizIdSet = ResourceCheckUtils.getDataRangeIdSet(
								execDatas,
								idSetTag, bizEntityNumber);
						// 通过检查对象范围字段标识 检查对象树实体标识
						bizDataMap = 
								ExecUtils.queryBizFieldData(selectBizIdSet
										, resourceCheck);
						cacheBizMap.put(bizKeys, bizDataMap);
						cacheBizIdSetMap.put(bizKeys, selectBizIdSet);
					}
					Set<Long> selectBizIdSet = cacheBizIdSetMap.get(bizKeys);
					DynamicObjectCollection resultEntryColl = result.getDynamicObjectCollection("entryentity");
					Set<Long> allBizIdSet = new HashSet<>(16);
					addToSet(allBizIdSet,selectBizIdSet);
					for(DynamicObject resultEntry : resultEntryColl) {
						Long bizBillEntryId =  resultEntry.getLong("bizbillentryid");
						Long bizBillId =  resultEntry.getLong("bizbillid");
						Long bizId = isBillId ? bizBillId : bizBillEntryId;
						if(bizId != null && !bizId.equals(0L)) {
							allBizIdSet.add(bizId);
						}
					}
					// The union replaces the cached set. Example: range {1,2} plus entry ids {2,3}
					// gives {1,2,3} for this key.
					cacheBizIdSetMap.put(bizKeys, allBizIdSet);
				}
			}
		}
		// Second pass over the kept results: builds or updates one record per business id and
		// source scheme.
		for (DynamicObject result : resultList) {
			if (isReturn(resourceCheckIds)) {
				return false;
			}
			DynamicObject resourceCheck = result.getDynamicObject("resourcecheck");
			resourceCheck = checkItemMap.get(resourceCheck.getPkValue());
			String idSetTag = resourceCheck.getString("idsetfieldtag");
			String bizEntityNumber = (String) resourceCheck.getDynamicObject("mainentity").getPkValue();
			boolean isBillId = "id".equalsIgnoreCase(idSetTag);
			String bizKeys = idSetTag+"_"+bizEntityNumber ;
			Map<Long,JSONObject> bizDataMap = cacheBizMap.get(bizKeys);
			Set<Long> allBizIdSet = cacheBizIdSetMap.get(bizKeys);
			DynamicObjectCollection resultEntryColl = result.getDynamicObjectCollection("entryentity");
			// 按业务id缓存异常分录：有异常分录时保留异常分录
			Map<Long,DynamicObject> errorEntryMap = new HashMap<>(resultEntryColl.size());
			for(DynamicObject resultEntry : resultEntryColl) {
				Long bizBillEntryId =  resultEntry.getLong("bizbillentryid");
				Long bizBillId =  resultEntry.getLong("bizbillid");
				Long bizId = isBillId ? bizBillId : bizBillEntryId;
				if(bizId != null && !bizId.equals(0L)) {
					errorEntryMap.merge(bizId, resultEntry, (kept, entry) -> "B".equals(kept.getString("datastatus")) ? kept : entry);
				}
			}
			// Every kept scheme needs a srcMap entry; each source id gets its own set of records,
			// keyed separately through srcResourceCheckId.
			Set<Long> srcIdSet = srcMap.get((Long)resourceCheck.getPkValue());
			for(Long srcResourceCheckId : srcIdSet) {
				DynamicObject srcResourceCheck = checkItemMap.get(srcResourceCheckId);
				// 初始化数据
				Map<Long,JSONObject> dataMap = new HashMap<>(8);
				// Group sources need display-field settings; without them the whole run aborts
				// with KDBizException. Single sources leave dataMap empty, so no extra fields are
				// copied.
				if ("B".equals(srcResourceCheck.getString("checkrange"))) {
					// 组合检查项点 查询结果表展示字段数据
					DynamicObjectCollection resultFieldColl = srcResourceCheck.getDynamicObjectCollection("resultfieldentry");
					if(resultFieldColl == null || resultFieldColl.size() == 0 ) {
						throw new KDBizException(String.format(ResManager.loadKDString(
								"资源检查组合方案[%1$s]没有配置结果表展示设置，请先维护结果表字段展示设置后在启动。", "ExecResourceCheckTask_22",
								APPPARAM, new Object[] {}), srcResourceCheck.getString("number")));
					}
					dataMap = ExecUtils.queryBizFieldData(allBizIdSet, srcResourceCheck);
				}
				
				if(!allBizIdSet.isEmpty()) {
					// 获取尚未加载业务对象检查结果的业务Ids
					Set<Long> notIds = getNotExistsBizResult(allBizResults,allBizIdSet,
							bizEntityNumber,idSetTag,srcResourceCheckId);
					// 批量加载业务对象检查结果
					getBizResultTableData(allBizResults,notIds,resourceCheck,bizResultSelectProp,resourceCheckIds,srcResourceCheckId);
					for(Long bizId : allBizIdSet) {
						String keyStr = getKeyString(bizId,idSetTag,bizEntityNumber,srcResourceCheckId);
						// After the load step, every id in allBizIdSet has a record under its key,
						// so this lookup finds one.
						DynamicObject bizResult = allBizResults.get(keyStr);
						// Every record touched, loaded or new, is restamped with the current tag.
						bizResult.set("tagid", tagId);
						// 如果没有 则赋值
						if(StringUtils.isEmpty(bizResult.getString("billno"))) {
							seq = seq + 1;
							bizResult.set("billno", "B_"+timestamp+"_"+seq);
						}
						// A null error row makes the entry fall back to the queried field data.
						buildBizResultEntry(bizResult,errorEntryMap.get(bizId),result,bizDataMap);
						if(!dataMap.isEmpty()) {
							JSONObject dataObject = dataMap.get(bizId);
							if(dataObject != null) {
								Set<String> fieldNumberSet = dataObject.keySet();
								for(String fieldNumber : fieldNumberSet) {
									String status = bizResult.getString("checkresult");
									// While the head result is A, bizexceinfo is cleared instead
									// of copied; every other display field is copied as-is.
									if("A".equals(status) && "bizexceinfo".equals(fieldNumber)) {
										bizResult.set(fieldNumber, "");
										continue;
									}
									bizResult.set(fieldNumber, dataObject.get(fieldNumber));
								}
							}
						}
					}
					// Flushing empties the map, so a later source or result reloads these records
					// from the database instead of reusing them in memory.
					if(allBizResults.size() >= BATCH_SIZE ) {
						if (isReturn(resourceCheckIds)) {
							return false;
						}
						saveBizResultData(allBizResults);
					}
				}
			}
		}
		// Saves whatever remains below the batch threshold.
		if(allBizResults.size() > 0 ) {
			if (isReturn(resourceCheckIds)) {
				return false;
			}
			saveBizResultData(allBizResults);
		}
		// 更新 资源检查执行状态
		if (resourceCheckIds != null && resourceCheckIds.size() > 0) {
			if (isReturn(resourceCheckIds)) {
				return false;
			}
			ResourceCheckUtils.updateResourceCheckLogSuccess(resourceCheckIds,
					"B");
			for(Long id : resourceCheckIds) {
				DynamicObject checkItem = checkItemMap.get(id);
				ResourceCheckUtils.addSingleEntryRowToLog(id, "100", "entrydetailmsg", String.format(ResManager.loadKDString("结束检查：完成%s流程。", "ExecResourceCheckTask_33", APPPARAM, new Object[] {}),checkItem.getString("name")));
			}
		}
		// 客户端提示
		wrapFeedBack(true, "successNotice", ResManager.loadKDString("执行完毕", "ExecResourceCheckTask_04",
				APPPARAM, new Object[] {}), 3000);
		return true;
	}
	
	/**
	 * A true isdirshowresult keeps the result out of the business result records.
	 */
	private boolean chkIsDirShowResult(DynamicObject resourceCheckObj) {
		return resourceCheckObj.getBoolean("isdirshowresult");
	}

	/**
	 * Recomputes each record's head status and remark, splits records into new ones (pk null or 0)
	 * and existing ones, saves the new list first, then clears the map, which callers rely on.
	 */
	private void saveBizResultData(Map<String, DynamicObject> allBizResults) {
		List<DynamicObject> dataListA = new ArrayList<>(16);
		List<DynamicObject> dataListB = new ArrayList<>(16);
		for(Map.Entry<String, DynamicObject> entrys : allBizResults.entrySet()) {
			DynamicObject data = entrys.getValue();
			resetBizResultHeadStatus(data);
			if(data.getPkValue() == null || data.getPkValue().equals(0L)) {
				dataListA.add(data);
			}else {
				dataListB.add(data);
			}
		}
		saveListData(dataListA);
		saveListData(dataListB);
		allBizResults.clear();
	}
	
	/**
	 * A null or empty list makes no save call.
	 */
	private void saveListData(List<DynamicObject> dataList) {
		if(dataList != null && !dataList.isEmpty()) {
			SaveServiceHelper.save(dataList.toArray(new DynamicObject[dataList.size()]), OperateOption.create());
		}
	}
	
	
	/**
	 * Finds or adds the entry for the result's scheme and fills it. The entry result is A by
	 * default; B when the error row's datastatus is B (the head then also becomes B); "" when
	 * there is no error row but field data exists; C when the result record's checkstatus is D,
	 * which overrides the rest.
	 */
	private void buildBizResultEntry(DynamicObject bizResult, DynamicObject errorResultEntry,
			DynamicObject result,Map<Long,JSONObject> bizDataMap) {
		DynamicObjectCollection coll = bizResult.getDynamicObjectCollection("entryentity");
		DynamicObject entry = getBizResultEntry(coll, result.getDynamicObject("resourcecheck"));
		// bizbillid holds whichever id idsetfieldtag selected, so this is the same id the field
		// data is keyed by.
		Long bizId = bizResult.getLong("bizbillid");
		// seq is the current row count: a newly added row gets its 1-based position, and a reused
		// row gets the count at this moment.
		entry.set("seq", coll.size());
		entry.set("entryresourcecheck", result.getDynamicObject("resourcecheck"));
		entry.set("entryresultbillid", result.getPkValue());
		entry.set("entryresultbillno", result.getString("billno"));
		entry.set("entrycheckresult", "A");
		if(errorResultEntry != null) {
			if("B".equals(errorResultEntry.getString("datastatus"))) {
				entry.set("entrycheckresult", "B");
				bizResult.set("checkresult", "B");
			}
			// From the error row, org and material are turned into ids through getLongId; the
			// fallback branch copies the raw JSON values.
			bizResult.set("bizbillno", errorResultEntry.get("bizbillno"));
			bizResult.set("bizorg", ResourceCheckUtils.getLongId(errorResultEntry,"bizorg"));
			bizResult.set("bizmaterial", ResourceCheckUtils.getLongId(errorResultEntry,"bizmaterial"));
		}else {
			JSONObject bizDataJsonObject = bizDataMap.get(bizId);
			if(bizDataJsonObject != null) {
				bizResult.set("bizbillno", bizDataJsonObject.get("bizbillno"));
				bizResult.set("bizorg", bizDataJsonObject.get("bizorg"));
				bizResult.set("bizmaterial", bizDataJsonObject.get("bizmaterial"));
				entry.set("entrycheckresult","");
			}
		}
		if("D".equals(result.getString("checkstatus"))) {
			entry.set("entrycheckresult", "C");
			bizResult.set("checkresult", "C");
		}
	}
	
	/**
	 * Matches rows by scheme primary key and appends a new row when none matches; loaded rows
	 * without a scheme were already removed in getBizResultTableData.
	 */
	private DynamicObject getBizResultEntry(DynamicObjectCollection coll, DynamicObject resourceCheck) {
		for(DynamicObject entry : coll) {
			if(entry.getDynamicObject("entryresourcecheck").getPkValue().equals(resourceCheck.getPkValue())) {
				return entry;
			}
		}
		return coll.addNew();
	}
	
	/**
	 * Returns ids that have no record under the (id, tag, entity, source) key.
	 */
	private Set<Long> getNotExistsBizResult(Map<String, DynamicObject> allBizResults,Set<Long> allBizIdSet,
			String entityNumber,String idSetTag,Long srcResourceId) {
		Set<Long> ids = new HashSet<>(16);
		for(Long id : allBizIdSet) {
			String keyStr = getKeyString(id,idSetTag,entityNumber,srcResourceId);
			if(!allBizResults.containsKey(keyStr)) {
				ids.add(id);
			}
		}
		return ids;
	}
	
	/**
	 * Creates a msplan_bizbillcheckresult record with defaults: billstatus A, checkresult A, tagid
	 * 0 (the caller overwrites it), empty bill number and no org or material. It is stored under
	 * the same key formula used for lookups.
	 */
	private void addBizResultTableData(Map<String, DynamicObject> allBizResults,Long bizId,
			DynamicObject resourceCheck,Long srcResourceCheckId) {
		DynamicObject mainEntity = resourceCheck.getDynamicObject("mainentity");
		DynamicObject bizResult = BusinessDataServiceHelper.newDynamicObject("msplan_bizbillcheckresult");
		bizResult.set("createtime", new Date());
		bizResult.set("creator", RequestContext.get().getCurrUserId());
		bizResult.set("billstatus", "A");
		bizResult.set("bizentity", mainEntity);
		bizResult.set("bizbillid", bizId);
		bizResult.set("bizidtag", resourceCheck.getString("idsetfieldtag"));
		bizResult.set("tagid", 0L);
		bizResult.set("checkresult", "A");
		bizResult.set("bizbillno", "");
		bizResult.set("bizorg", null);
		bizResult.set("bizmaterial", null);
		bizResult.set("srcresourcecheck", srcResourceCheckId);
		allBizResults.put(getKeyString(bizId, resourceCheck.getString("idsetfieldtag"), (String) mainEntity.getPkValue(),
				srcResourceCheckId), bizResult);
	}
	
	private String genRemark(DynamicObject bizResult) {
		String checkResult = bizResult.getString("checkresult");
		return getBizResultStr(checkResult);
	}

	/**
	 * A -> pass text, B -> fail text, anything else including null -> check-error text.
	 */
	private String getBizResultStr(String checkResult) {
		if("A".equals(checkResult)) {
			return ResManager.loadKDString("通过", "ExecResourceCheckTask_09",
					APPPARAM, new Object[] {});
		}else if("B".equals(checkResult)){
			return ResManager.loadKDString("不通过", "ExecResourceCheckTask_10",
					APPPARAM, new Object[] {});
		}else {
			return ResManager.loadKDString("检查异常", "ExecResourceCheckTask_11",
					APPPARAM, new Object[] {});
		}
	}
	
	/**
	 * Head result from the entries: start at A, any B sets B, and the first C sets C and ends the
	 * scan. Examples: A,B -> B; B,C,B -> C; no entries -> A.
	 */
	private void resetBizResultHeadStatus(DynamicObject bizResult) {
		DynamicObjectCollection coll = bizResult.getDynamicObjectCollection("entryentity");
		bizResult.set("checkresult", "A");
		for(DynamicObject entry : coll) {
			if("B".equals(entry.getString("entrycheckresult"))) {
				bizResult.set("checkresult", "B");
			}else if("C".equals(entry.getString("entrycheckresult"))) {
				bizResult.set("checkresult", "C");
				break;
			}
		}
		bizResult.set("checkremark", genRemark(bizResult));
	}
	
	// 批量加载数据
	private void getBizResultTableData(Map<String, DynamicObject> allBizResults,Set<Long> bizIdSet,
			DynamicObject resourceCheck,String selectProperties,Set<Long> resourceCheckIds,Long srcResourceCheckId) {
		// Loads stored records for these ids that match entity, id tag and source scheme, drops
		// entry rows whose scheme is missing or outside this run, refreshes createtime and
		// creator, then creates records for ids still missing.
		if(bizIdSet != null && !bizIdSet.isEmpty()) {
			String idSetTag = resourceCheck.getString("idsetfieldtag");
			String bizEntityNumber = (String) resourceCheck.getDynamicObject("mainentity").getPkValue();
			QFilter qfilter = new QFilter("bizbillid", "in", bizIdSet);
			qfilter.and(new QFilter("bizentity", "=", bizEntityNumber));
			qfilter.and(new QFilter("bizidtag", "=", idSetTag));
			qfilter.and(new QFilter("srcresourcecheck", "=", srcResourceCheckId));
			DynamicObject[] bizResults = 
					BusinessDataServiceHelper.load(
							"msplan_bizbillcheckresult", selectProperties,
								new QFilter[] { qfilter });
			for(DynamicObject bizResult : bizResults) {
				DynamicObjectCollection coll = bizResult.getDynamicObjectCollection("entryentity");
				// Rows to drop are collected first and removed after the loop, so the collection
				// is not changed while it is iterated.
				DynamicObjectCollection removeColl = new DynamicObjectCollection();
				for(DynamicObject entry : coll) {
					DynamicObject entryResourceCheck = entry.getDynamicObject("entryresourcecheck");
					if(entryResourceCheck != null && resourceCheckIds.contains(entryResourceCheck.getLong("id"))) {
						continue;
					}else {
						removeColl.add(entry);
					}
				}
				if(!removeColl.isEmpty()) {
					for(DynamicObject entry : removeColl) {
						coll.remove(entry);
					}
				}
				bizResult.set("createtime", new Date());
				bizResult.set("creator", RequestContext.get().getCurrUserId());
				String keyStr = getKeyString(bizResult.getLong("bizbillid"),idSetTag,bizEntityNumber,srcResourceCheckId);
				allBizResults.put(keyStr, bizResult);
			}
			for(Long bizId : bizIdSet) {
				String keyStr = getKeyString(bizId,idSetTag,bizEntityNumber,srcResourceCheckId);
				DynamicObject dy = allBizResults.get(keyStr);
				if(dy == null) {
					addBizResultTableData(allBizResults,bizId,resourceCheck,srcResourceCheckId);
				}
			}
		}
	}
	
	/**
	 * Example: bizId 1001, tag "id", entity E and source 7 -> "1001_id_E_7"; a null part appears
	 * as "null".
	 */
	private String getKeyString(Long bizId,String idSetTag,String entityNumber,Long srcResourceId) {
		StringBuilder sb = new StringBuilder();
		sb.append(bizId).append("_")
			.append(idSetTag).append("_")
			.append(entityNumber).append("_")
			.append(srcResourceId);
		return sb.toString();
	}
	
	// 是否强制返回，用户终止
	private boolean isReturn(Set<Long> resourceCheckIds) {
		if (isStop()) {
			return true;
		}
		return false;
	}
	
	/**
	 * A null or empty source set leaves the target unchanged.
	 */
	private void  addToSet(Set<Long> setA,Set<Long> setB) {
		if(setB != null && !setB.isEmpty()) {
			setA.addAll(setB);
		}
	}
	
	
	/**
	 * Fields loaded for check result records: head data plus the entry fields used for business
	 * ids, error status, bill number, org and material.
	 */
	private String getResultProperties() {
		StringBuilder sb = new StringBuilder();
		sb.append("id");
		sb.append(",").append("billno");
		sb.append(",").append("checkstatus");
		sb.append(",").append("execdatas_tag");
		sb.append(",").append("resourcecheck");
		sb.append(",").append("tagid");
		sb.append(",").append("entryentity").append(".").append("bizbillentryid");
		sb.append(",").append("entryentity").append(".").append("bizbillid");
		sb.append(",").append("entryentity").append(".").append("bizbillno");
		sb.append(",").append("entryentity").append(".").append("bizmaterial");
		sb.append(",").append("entryentity").append(".").append("bizorg");
		sb.append(",").append("entryentity").append(".").append("datastatus");
		return sb.toString();
	}
	
	/**
	 * Fields loaded for stored business result records, including the entry fields that
	 * getBizResultEntry, buildBizResultEntry and resetBizResultHeadStatus read and write.
	 */
	private String getBizResultProperties() {
		StringBuilder sb = new StringBuilder();
		sb.append("id");
		sb.append(",").append("billno");
		sb.append(",").append("billstatus");
		sb.append(",").append("bizentity");
		sb.append(",").append("bizbillid");
		sb.append(",").append("bizbillno");
		sb.append(",").append("bizidtag");
		sb.append(",").append("bizorg");
		sb.append(",").append("bizmaterial");
		sb.append(",").append("checkresult");
		sb.append(",").append("checkremark");
		sb.append(",").append("createtime");
		sb.append(",").append("creator");
		sb.append(",").append("modifytime");
		sb.append(",").append("modifier");
		sb.append(",").append("tagid");
		sb.append(",").append("bizotherinfo");
		sb.append(",").append("bizexceinfo");
		sb.append(",").append("reserve1");
		sb.append(",").append("reserve2");
		sb.append(",").append("reserve3");
		sb.append(",").append("reserve4");
		sb.append(",").append("reserve5");
		sb.append(",").append("reserve6");
		sb.append(",").append("reserve7");
		sb.append(",").append("reserve8");
		sb.append(",").append("reserve9");
		sb.append(",").append("reserve10");
		sb.append(",").append("entryentity").append(".").append("entryresourcecheck");
		sb.append(",").append("entryentity").append(".").append("entrycheckresult");
		sb.append(",").append("entryentity").append(".").append("entryresultbillid");
		sb.append(",").append("entryentity").append(".").append("entryresultbillno");
		sb.append(",").append("entryentity").append(".").append("seq");
		sb.append(",").append("entryentity.modifierfield");
		sb.append(",").append("entryentity.modifydatefield");
		sb.append(",").append("auditor");
		sb.append(",").append("auditdate");
		return sb.toString();
	}

	/**
	 * 执行单个资源检查项点数据
	 * @param queryParamMap 参数
	 * @return 执行结果
	 */
	private boolean execSingleData(Map<String, Object> queryParamMap) {
		// Delegates to the shared ExecDataService instance; loopExecData ignores the returned
		// flag.
		return ExecDataService.getInstance().execSingleData(queryParamMap);
	}

	/**
	 * 执行组合检查项点数据
	 * @param queryParamMap 参数
	 * @return 执行结果
	 */
	private boolean execGroupCheckData(Map<String, Object> queryParamMap) {
		// Same delegation for group check points; its result is also ignored.
		return ExecDataService.getInstance().execGroupCheckData(queryParamMap);
	}

	private String getTaskName() {
		// Name given to the BatchTask created in batch mode.
		return "msplan_ExecResourceCheck";
	}

	/**
	 * 给客户端回传结果
	 *
	 * @param success
	 * @param msgType
	 * @param msg
	 * @param showTime 消息提示时间，ms，为空时不回传
	 */
	private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime) {
		// Sent through feedbackCustomdata; showTime is added only when non-null, so the error
		// notice from execute carries none.
		HashMap<String, Object> result = new HashMap<>();
		result.put("success", success);
		result.put("msgType", msgType);
		result.put("msg", msg);
		if (null != showTime) {
			result.put("showTime", showTime);
		}
		this.feedbackCustomdata(result);
	}
	
	private boolean isBatchCompute() {
		DynamicObject dy = getParamSetConfig();
		return dy.getBoolean("isbatchcompute");
	}
	
	private String getBatchQueue() {
		DynamicObject dy = getParamSetConfig();
		return dy.getString("execqueue");
	}
	
	private DynamicObject getParamSetConfig() {
		// Both flag and queue are read from the single parameter-set record with id
		// ResourceCheckConsts.KEY_PARAMDEFID, loaded from cache with three fields on each call.
		return BusinessDataServiceHelper.loadSingleFromCache(ResourceCheckConsts.KEY_PARAMDEFID, "msplan_rc_paramset",
				"id,isbatchcompute,execqueue");
	}
}
