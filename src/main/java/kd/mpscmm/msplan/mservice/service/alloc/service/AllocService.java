/*
 * Checks, queries and computes quota allocations for keyed input rows, trying an allocation
 * scheme's configuration entries in order. For each entry, rows holding every non-date match key
 * are grouped by material or org, source records are fetched per batch of group values, and each
 * row keeps the entries of the highest source header id, bucketed by priority. allocCal passes
 * each result to an algorithm plugin created by class name and stores the reported quantities per
 * match-key string on the record. Rows with results leave the pending set, the rest go to the next
 * entry, and leftovers get a message.
 */
package kd.mpscmm.msplan.mservice.service.alloc.service;

import java.math.BigDecimal;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msplan.mservice.service.alloc.algorithm.AbstractAllocStrategy;
import kd.mpscmm.msplan.mservice.service.alloc.algorithm.AllocStrategyExecutor;
import kd.mpscmm.msplan.mservice.service.alloc.helper.AllocFieldMapHelper;
import kd.mpscmm.msplan.mservice.service.alloc.helper.AllocSchemeHelper;
import kd.mpscmm.msplan.mservice.service.alloc.pojo.AllocCalInParam;
import kd.mpscmm.msplan.mservice.service.alloc.pojo.AllocRecordDetailInfo;
import kd.mpscmm.msplan.mservice.service.alloc.pojo.AllocRecordInfo;
import kd.mpscmm.msplan.mservice.service.alloc.pojo.AllocSchemeConfigInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * 配额分配服务类
 */
public class AllocService {
	private static final Log log = LogFactory.getLog(AllocService.class);
	/**
	 * Compared with the enable field of calculation rules and algorithms, both inside query
	 * filters and, in allocCal, against the field's string form.
	 */
	private static final String ENABLE_VALUE = "1";
	/**
	 * Compared with the status field of calculation rules and algorithms; a rule or algorithm with
	 * any other status is treated like one not found.
	 */
	private static final String AUDIT_VALUE = "C";

	/**
	 * 分配数据预校验 1、方案基础校验（非空、存在）； 2、配置项非空校验；
	 */
	public static AllocRecordInfo checkParam(AllocCalInParam queryInfo, String checkType) {
		// Checks stop at the first failure and return at once, so a failing result carries one
		// message; the order is row count, scheme id, scheme lookup, entry presence, then each
		// entry.
		AllocRecordInfo allocCheckRecord = new AllocRecordInfo();
		// Inputs of 500000 rows or more are rejected before any lookup; exactly 500000 already
		// fails because the test is >=.
		if (queryInfo != null && queryInfo.getDataInfos() != null && queryInfo.getDataInfos().size() >= 500000) {
			allocCheckRecord.setSuccess(false);
			allocCheckRecord.setDetail(ResManager.loadKDString("入参数据量超过50w，请分批查询/计算配额。", "AllocService_19",
					"mpscmm-msplan-mservice", new Object[0]));
			return allocCheckRecord;
		}
		if (queryInfo instanceof AllocCalInParam) {
			// 1、方案基础校验（非空、存在）；
			if (queryInfo.getAllocSchemeID() == null) {
				allocCheckRecord.setSuccess(false);
				allocCheckRecord.setDetail(ResManager.loadKDString("参数“分配应用方案ID”为必填项，不能为空。", "AllocService_0",
						"mpscmm-msplan-mservice", new Object[0]));
				return allocCheckRecord;
			}
			// A null result from AllocSchemeHelper.queryScheme ends the check, with the scheme id
			// in the message.
			DynamicObject schemeDO = AllocSchemeHelper.queryScheme(queryInfo.getAllocSchemeID());
			if (schemeDO == null) {
				allocCheckRecord.setSuccess(false);
				allocCheckRecord
						.setDetail(String.format(ResManager.loadKDString("传入参数中分配应用方案“%s”未查找或不可用。", "AllocService_1",
								"mpscmm-msplan-mservice", new Object[0]), queryInfo.getAllocSchemeID().toString()));
				return allocCheckRecord;
			}
			// 2、配置项非空校验
			DynamicObjectCollection querySchemeEntryColl = schemeDO.getDynamicObjectCollection("calsettingentity");
			if (querySchemeEntryColl.size() == 0) {
				allocCheckRecord.setSuccess(false);
				allocCheckRecord
						.setDetail(String.format(ResManager.loadKDString("传入参数中分配应用方案“%s”中没有分配计算设置。", "AllocService_2",
								"mpscmm-msplan-mservice", new Object[0]), queryInfo.getAllocSchemeID().toString()));
				return allocCheckRecord;
			}
			// All problems of one row are collected into errorsb, but the loop returns after the
			// first row with any problem, so later rows are not checked; e.g. problems in rows 2
			// and 4 report only row 2.
			for (int i = 0; i < querySchemeEntryColl.size(); i++) {
				String allocSource = querySchemeEntryColl.get(i).getString("quotasource");// 分配来源
				DynamicObject allocMapping = querySchemeEntryColl.get(i)
						.getDynamicObject("quotamapping");// 分配来源映射
				String matchKey = querySchemeEntryColl.get(i).getString("matchcondition");// 分配匹配条件
				DynamicObject allocCalRule = querySchemeEntryColl.get(i)
						.getDynamicObject("quotacalrule");// 分配计算规则
				String resultKey = querySchemeEntryColl.get(i).getString("quotacalresult");// 输出结果
				int priority = querySchemeEntryColl.get(i).getInt("priority");// 优先级

				StringBuilder errorsb = new StringBuilder();
				if (allocSource == null || allocSource.equals("")) {
					errorsb.append(ResManager.loadKDString("分配来源为空。", "AllocService_9", "mpscmm-msplan-mservice",
							new Object[0]));
				}
				if (allocMapping == null) {
					errorsb.append(ResManager.loadKDString("分配来源映射为空。", "AllocService_10", "mpscmm-msplan-mservice",
							new Object[0]));
				} else {
					// The mapping's primary key is cast to Long before the lookup; a null from
					// AllocFieldMapHelper.getFieldMapObjById adds the not-found message.
					DynamicObject fieldMapDO = AllocFieldMapHelper.getFieldMapObjById((Long) allocMapping.getPkValue());
					if (fieldMapDO == null) {
						errorsb.append(ResManager.loadKDString("分配来源映射未找到或未启用。", "AllocService_11",
								"mpscmm-msplan-mservice", new Object[0]));
					}
				}
				if (matchKey == null || matchKey.equals("")) {
					errorsb.append(ResManager.loadKDString("分配匹配条件为空。", "AllocService_12", "mpscmm-msplan-mservice",
							new Object[0]));
				}
				if (allocCalRule == null) {
					errorsb.append(ResManager.loadKDString("分配计算规则为空。", "AllocService_13", "mpscmm-msplan-mservice",
							new Object[0]));
				} else {
					// The rule must match id, enable value and status value together, so a
					// disabled rule or one with another status is reported the same way as a
					// missing one.
					QFilter idFltr = new QFilter("id", "=", allocCalRule.getPkValue());
					QFilter enableFltr = new QFilter("enable", "=", ENABLE_VALUE);
					QFilter auditFltr = new QFilter("status", "=", AUDIT_VALUE);
					DynamicObject calRuleDO = BusinessDataServiceHelper.loadSingleFromCache("msplan_alloccalrule",
							new QFilter[] { idFltr.and(enableFltr).and(auditFltr) });
					if (calRuleDO == null) {
						errorsb.append(ResManager.loadKDString("分配计算规则未找到或未启用。", "AllocService_14",
								"mpscmm-msplan-mservice", new Object[0]));
					} else if (checkType.equals("cal")) {
						DynamicObject algorithm = calRuleDO.getDynamicObject("algorithm");
						if (algorithm == null) {
							errorsb.append(ResManager.loadKDString("分配计算规则中分配算法为空。", "AllocService_15",
									"mpscmm-msplan-mservice", new Object[0]));
						} else {
							// The algorithm is held to the same enable and status filters as the
							// rule, reusing enableFltr and auditFltr.
							QFilter algorithmidFltr = new QFilter("id", "=", algorithm.getPkValue());
							DynamicObject algorithmDO = BusinessDataServiceHelper.loadSingleFromCache(
									"msplan_allocalgorithm", new QFilter[] { algorithmidFltr.and(enableFltr).and(auditFltr) });
							if (algorithmDO == null) {
								errorsb.append(ResManager.loadKDString("分配计算规则中分配算法未找到或未启用。", "AllocService_16",
										"mpscmm-msplan-mservice", new Object[0]));
							}
						}
					}
				}
				// Only null fails here; an empty result key passes, unlike the source and match
				// condition checks above, which also reject empty strings.
				if (resultKey == null) {
					errorsb.append(ResManager.loadKDString("输出结果为空。", "AllocService_17", "mpscmm-msplan-mservice",
							new Object[0]));
				}
				// getInt yields 0 for an unset priority, so 0 is read as missing; any other value,
				// negative ones included, passes.
				if (priority == 0) {
					errorsb.append(ResManager.loadKDString("优先级为空。", "AllocService_18", "mpscmm-msplan-mservice",
							new Object[0]));
				}
				// The reported row number is one-based: a problem in the element at index 2 is
				// reported as row 3, together with the scheme number and the joined messages.
				if (errorsb != null && !errorsb.toString().equals("")) {
					allocCheckRecord.setSuccess(false);
					allocCheckRecord
							.setDetail(String.format(
									ResManager.loadKDString("传入参数中分配应用方案“%1$s”，第%2$s行中“%3$s”。",
											"AllocService_3", "mpscmm-msplan-mservice", new Object[0]),
									schemeDO.getString("number"), String.valueOf(i + 1), errorsb.toString()));
					return allocCheckRecord;
				}
			}
			// Success is set only after every configuration row has passed.
			allocCheckRecord.setSuccess(true);
			return allocCheckRecord;
		}
		return allocCheckRecord;
	}

	/**
	 * 配额数据查询 1、查询分配方案； 2、按各分配配置查询分配来源数据并填充；
	 * 3、返回分配数据详情；
	 */
	public static AllocRecordInfo allocQuery(AllocCalInParam queryInfo) {
		// Begin and end times bracket the whole call, including the user lookup, and are recorded
		// whether or not the scheme is found.
		AllocRecordInfo allocRecord = new AllocRecordInfo();
		allocRecord.setExecuteBeginTime(LocalDateTime.now());
		log.info("Alloc,queryStartTime：{}",LocalDateTime.now());
		long queryStartTime = System.currentTimeMillis();

		Map<String, Map<String, Object>> data = queryInfo.getDataInfos();
		// The full input is serialized to the log only for 100 rows or fewer, which keeps large
		// calls out of the log.
		if (data.size() <= 100)
			log.info("Alloc,AllocService.allocQuery()入参:{}", SerializationUtils.toJsonString(queryInfo));
		allocRecord.setAllocSchemeID(queryInfo.getAllocSchemeID());
		// The scheme is looked up again even if checkParam ran before; when it is missing, no rows
		// are processed and no details are attached.
		DynamicObject schemeDO = AllocSchemeHelper.queryScheme(queryInfo.getAllocSchemeID());
		if (schemeDO == null) {
			allocRecord.setSuccess(false);
			allocRecord.setDetail(ResManager.loadKDString("方案“%s”未查找到分配方案，或分配方案不可用。", "AllocService_4",
					"mpscmm-msplan-mservice", new Object[] { queryInfo.getAllocSchemeID().toString() }));
			log.info(allocRecord.getDetail());
		} else {
			// allocQueryExecutor clears and refills the map object returned by
			// queryInfo.getDataInfos() while it works through the configurations.
			List<AllocRecordDetailInfo> recordDetails = allocQueryExecutor(queryInfo);
			allocRecord.setAllocRecordDetails(recordDetails);
			allocRecord.setSuccess(true);
			if (recordDetails.size() <= 100)
				log.info("Alloc,AllocService.allocQuery()出参:{}", allocRecord);
		}

		// The executor id comes from the current user loaded from cache; when that lookup returns
		// null the id is left unset.
		DynamicObject currentUserDO = BusinessDataServiceHelper
				.loadSingleFromCache(UserServiceHelper.getCurrentUserId(), "bos_user");
		if (currentUserDO != null) {
			allocRecord.setExecutorID((Long) currentUserDO.getPkValue());
		}
		allocRecord.setExecuteEndTime(LocalDateTime.now());
		log.info("Alloc,queryEndTime：{}",LocalDateTime.now());
		long queryEndTime = System.currentTimeMillis();
		// Elapsed time uses currentTimeMillis, separate from the LocalDateTime stamps stored on
		// the record.
		log.info("Alloc,query use time：{} ms", queryEndTime - queryStartTime);
		return allocRecord;

	}

	/**
	 * Runs the query-only pass. For each configuration it collects source results per pending row
	 * without calling any algorithm, and it returns one detail per queried row plus one per row
	 * that was never matched.
	 */
	private static List<AllocRecordDetailInfo> allocQueryExecutor(AllocCalInParam queryInfo) {
		List<AllocRecordDetailInfo> recordDetailInfoList = new ArrayList<>(16);
		List<AllocSchemeConfigInfo> schemeCfgInfos = AllocSchemeHelper.querySchemeEntry(queryInfo.getAllocSchemeID());
		// unAllocRawData is this configuration's working copy of the pending rows; allocedRawData
		// accumulates rows that got results under any configuration and is never cleared.
		Map<String, Map<String, Object>> unAllocRawData = new HashMap<>(16);
		Map<String, Map<String, Object>> allocedRawData = new HashMap<>(16);
		// reAllocedRawData starts as the map object from getDataInfos() and serves as the pending
		// set; it is cleared and refilled after each configuration, so that object ends up holding
		// only rows that are still unallocated.
		Map<String, Map<String, Object>> reAllocedRawData = queryInfo.getDataInfos();

		for (AllocSchemeConfigInfo cfgInfo : schemeCfgInfos) {
			// Index of the first detail added for this configuration, so the sorting after the
			// loops looks only at this configuration's details.
			int cfgDetailStart = recordDetailInfoList.size();
			// 分配配置先循环，每个分配配置下，初始数据重置为未分配数据
			for (Map.Entry<String, Map<String, Object>> rawData : reAllocedRawData.entrySet()) {
				unAllocRawData.put(rawData.getKey(), rawData.getValue());
			}
			Set<String> matchKey = cfgInfo.getAllocMatchKey();
			// A material match key makes material the group field, otherwise org; with neither the
			// result is empty and rows are queried one by one.
			String grpField = getGrpField(matchKey);

			if (grpField != null && !grpField.equals("")) {
				// 过滤出满足分配条件的数据行，并分组
				String allocGrpFld = cfgInfo.getAllocTgtFieldMap().get(grpField);
				Map<String, Map<String, Object>> unGrpRawData = new HashMap<>(16);
				// A row qualifies only if every match key except the two date keys has a non-null
				// value; the date keys are applied later as a date window in
				// filterAllocPrelimData. Values are read from getDataInfos(), which still holds
				// every pending row at this point.
				for (Map.Entry<String, Map<String, Object>> data : unAllocRawData.entrySet()) {
					boolean match = true;
					for (String mkey : matchKey) {
						// 生效日期在后续批量查询处理
						if (!mkey.equalsIgnoreCase("validdate") && !mkey.equalsIgnoreCase("invaliddate")) {
							if (null == queryInfo.getDataInfos().get(data.getKey()).get(mkey)) {
								match = false;
							}
						}
					}
					if (match) {
						unGrpRawData.put(data.getKey(), data.getValue());
					}
				}
				// 按分组存放不同批次分配数据
				if (unGrpRawData == null || unGrpRawData.size() == 0) {
					continue;
				}
				// One list per distinct group value, each list holding that value's rows as
				// single-entry maps.
				List<List<Map<String, Map<String, Object>>>> rawDataGrp = rawDataProcessGroup(unGrpRawData, grpField);
				// 分批次查询
				Set<Long> fldIds = new HashSet<>(16);
				List<List<Map<String, Map<String, Object>>>> reprocessForPrelimAlloc = new ArrayList<>(16);
				// Counts distinct group values per source query: up to 1000 materials share one
				// query, while org groups are queried one org at a time. E.g. 2500 materials give
				// batches of 1000 and 1000, and the last 500 are handled after the loop.
				int batchSizeNum = 1000;// 控制数据批量查询的每批次的分组数目
				if(grpField.equals("org")){
					batchSizeNum = 1;
				}
				for (int i = 0; i < rawDataGrp.size(); i++) {

					List<Map<String, Map<String, Object>>> fldLst = rawDataGrp.get(i);
					// 取该分组第一行的分组字段值
					for (Map.Entry<String, Map<String, Object>> rowdata : fldLst.get(0).entrySet()) {
						Map<String, Object> rowEntry = rowdata.getValue();
						for (Map.Entry<String, Object> data : rowEntry.entrySet()) {
							if (grpField.equals(data.getKey())) {
								fldIds.add((Long) data.getValue());
								// The group's rows are queued together with its id, keeping fldIds
								// and reprocessForPrelimAlloc in step for the batch query.
								reprocessForPrelimAlloc.add(rawDataGrp.get(i));
								break;
							}
						}
					}
					// Group values are distinct, so fldIds grows by one per group and reaches the
					// batch size exactly; both collections are emptied after each batch.
					if (fldIds.size() == batchSizeNum) { // 每批查询后均要清空
						recordDetailInfoList.addAll(queryAllocData(cfgInfo, allocGrpFld, fldIds,
								reprocessForPrelimAlloc, "query"));
						fldIds.clear();
						reprocessForPrelimAlloc.clear();
					}
				}
				// 处理fldIds中剩余数据
				if (fldIds.size() > 0) {
					// Flushes the last partial batch, which is the only batch when there are fewer
					// than 1000 material groups.
					recordDetailInfoList.addAll(
							queryAllocData(cfgInfo, allocGrpFld, fldIds, reprocessForPrelimAlloc, "query"));
				}
			} else {
				// 不需要分组时逐行查询
				for (Map.Entry<String, Map<String, Object>> data : unAllocRawData.entrySet()) {
					// Without a group field every qualifying row gets its own query; grpField is
					// empty and fldIds is null, so queryAllocData reads the source directly for
					// that row.
					boolean match = true;
					for (String mkey : matchKey) {
						// 生效日期在后续批量查询处理
						if (!mkey.equalsIgnoreCase("validdate") && !mkey.equalsIgnoreCase("invaliddate")) {
							if (null == queryInfo.getDataInfos().get(data.getKey()).get(mkey)) {
								match = false;
							}
						}
					}
					if (match) {
						Map<String, Map<String, Object>> dataMap = new HashMap<>(1);
						dataMap.put(data.getKey(), data.getValue());
						List<Map<String, Map<String, Object>>> dataMapLst = new ArrayList<>(1);
						dataMapLst.add(dataMap);
						List<List<Map<String, Map<String, Object>>>> rawAlloc = new ArrayList<>(1);
						rawAlloc.add(dataMapLst);
						List<AllocRecordDetailInfo> queryAllocData = queryAllocData(cfgInfo, grpField, null,
								rawAlloc, "query");
						if (queryAllocData != null)
							recordDetailInfoList.addAll(queryAllocData);
					}
				}
			}
			// 一个分配配置查询完后，即刻清空未分配数据，将其中已匹配部分数据清空
			reAllocedRawData.clear();
			// The pending set is rebuilt: rows whose detail has no priority buckets stay pending,
			// and rows with buckets move to allocedRawData.
			for (AllocRecordDetailInfo detailInfo : recordDetailInfoList.subList(cfgDetailStart, recordDetailInfoList.size())) {
				if (detailInfo.getAllocQueryResultInfos() == null || detailInfo.getAllocQueryResultInfos().size() == 0) {
					reAllocedRawData.put(detailInfo.getDataKey(), unAllocRawData.get(detailInfo.getDataKey()));
				} else {
					allocedRawData.put(detailInfo.getDataKey(), unAllocRawData.get(detailInfo.getDataKey()));
				}
			}
			// 根据已分配数据对其他未分配数据进行过滤并放入未分配数据组
			for (Map.Entry<String, Map<String, Object>> undata : unAllocRawData.entrySet()) {
				// Rows that were copied in but produced no detail, such as rows lacking a match
				// key value, also stay pending unless an earlier configuration allocated them.
				if (!allocedRawData.containsKey(undata.getKey())) {
					reAllocedRawData.put(undata.getKey(), undata.getValue());
				}
			}
			unAllocRawData.clear();
		}
		// 未找到分配信息的条目同样要返回并标记说明
		for (String undataKey : queryInfo.getDataInfos().keySet()) {
			// Each key from getDataInfos() that is not in allocedRawData gets a detail holding
			// only its key and a message.
			if (!allocedRawData.containsKey(undataKey)) {
				AllocRecordDetailInfo unAllocedDetailInfo = new AllocRecordDetailInfo();
				unAllocedDetailInfo.setDataKey(undataKey);
				unAllocedDetailInfo.setRecordDetail(ResManager.loadKDString("分配来源中未查询到分配信息。", "AllocService_5",
						"mpscmm-msplan-mservice", new Object[0]));
				recordDetailInfoList.add(unAllocedDetailInfo);
			}
		}
		return recordDetailInfoList;
	}

	/**
	 * 配额分配计算 1、方案基础校验，按各分配配置查询分配来源数据； 2、调用分配算法插件计算分配结果；
	 * 3、返回分配数据详情，包括分配结果信息；
	 */
	public static AllocRecordInfo allocCal(AllocCalInParam queryInfo) {
		// calDetailInfoList gathers calculation details across all configurations;
		// qryDetailInfoList is a reusable buffer for one batch of query results and is cleared
		// around each use.
		AllocRecordInfo allocCalRecord = new AllocRecordInfo();
		List<AllocRecordDetailInfo> calDetailInfoList = new ArrayList<>(16);
		List<AllocRecordDetailInfo> qryDetailInfoList = new ArrayList<>(16);
		allocCalRecord.setExecuteBeginTime(LocalDateTime.now());
		log.info("Alloc,calStartTime：{}",LocalDateTime.now());
		long calStartTime = System.currentTimeMillis();

		Map<String, Map<String, Object>> infos = queryInfo.getDataInfos();
		if (infos.size() <= 100)
			log.info("Alloc, AllocService.allocCal()入参:{}", queryInfo);

		allocCalRecord.setAllocSchemeID(queryInfo.getAllocSchemeID());
		// As in allocQuery, a missing scheme ends with success false and no details; timing and
		// executor id are still recorded below.
		DynamicObject schemeDO = AllocSchemeHelper.queryScheme(queryInfo.getAllocSchemeID());
		if (schemeDO == null) {
			allocCalRecord.setSuccess(false);
			allocCalRecord.setDetail(ResManager.loadKDString("方案“%s”未找到分配方案，或分配方案不可用。", "AllocService_6",
					"mpscmm-msplan-mservice", new Object[] { queryInfo.getAllocSchemeID().toString() }));
			log.info("Alloc," + allocCalRecord.getDetail());
		} else {
			List<AllocSchemeConfigInfo> schemeCfgInfos = AllocSchemeHelper
					.querySchemeEntry(queryInfo.getAllocSchemeID());
			// Linked maps keep rows in the order they were copied in, so rows are calculated, and
			// their quantities accumulated, in that order.
			Map<String, Map<String, Object>> unAllocRawData = new LinkedHashMap<>(16);
			Map<String, Map<String, Object>> allocedRawData = new LinkedHashMap<>(16);
			// reAllocedRawData is the map object from getDataInfos() and is cleared and refilled
			// after each configuration, as in allocQueryExecutor.
			Map<String, Map<String, Object>> reAllocedRawData = queryInfo.getDataInfos();

			for (AllocSchemeConfigInfo cfgInfo : schemeCfgInfos) {
				if (reAllocedRawData == null || reAllocedRawData.size() == 0) {// 分配结束
					// Once no row is pending, the remaining configurations are not visited.
					break;
				}
				// Start index of this configuration's details within calDetailInfoList.
				int cfgDetailStart = calDetailInfoList.size();
				// 分配配置先循环，每个分配配置下，初始数据重置为未分配数据
				for (Map.Entry<String, Map<String, Object>> rawData : reAllocedRawData.entrySet()) {
					unAllocRawData.put(rawData.getKey(), rawData.getValue());
				}
				Set<String> matchKey = cfgInfo.getAllocMatchKey();
				Long allocCalRuleID = cfgInfo.getAllocCalRuleID();
				// A configuration without match keys or without a calculation rule is skipped
				// before the bookkeeping, leaving the pending set as it was.
				if (matchKey == null || allocCalRuleID == null) {
					continue;
				}
				QFilter ruleIdFltr = new QFilter("id", "=", allocCalRuleID);
				// The rule is loaded by id alone, and enable and status are checked in code below.
				// If either check fails, algorithmDO stays null and classname stays empty, so
				// calculateAlloc marks each row as having no plugin.
				DynamicObject allocCalRuleDO = BusinessDataServiceHelper.loadSingleFromCache("msplan_alloccalrule",
						"id,number,enable,status,resultadjust,algorithm", new QFilter[] { ruleIdFltr });

				DynamicObject algorithmDO = null;
				if (allocCalRuleDO != null && allocCalRuleDO.get("enable").toString().equals(ENABLE_VALUE)
						&& allocCalRuleDO.get("status").toString().equals(AUDIT_VALUE)) {
					QFilter algorithmIdFltr = new QFilter("id", "=",
							allocCalRuleDO.getDynamicObject("algorithm").getPkValue());
					algorithmDO = BusinessDataServiceHelper.loadSingleFromCache("msplan_allocalgorithm",
							"id,number,enable,status,plugin", new QFilter[] { algorithmIdFltr });
				}
				String classname = "";
				if (algorithmDO != null) {
					// plugin holds the class name that is later passed to
					// TypesContainer.createInstance.
					classname = algorithmDO.getString("plugin");
				}
				// 1、resultAdjust是否存在
				Boolean isResultAdjust = false;
				// When the rule asks for result adjustment, each batch also queries source list
				// data by its group values and hands it to the algorithm.
				if (allocCalRuleDO != null) {
					isResultAdjust = allocCalRuleDO.getBoolean("resultadjust");
				}
				// 2、过滤出满足分配条件的数据行，并分组
				String grpField = getGrpField(matchKey);

				if (grpField != null && !grpField.equals("")) {

					// A configuration whose target map is null, or that maps no path for the group
					// key, is skipped entirely.
					String allocGrpFld = ((cfgInfo.getAllocTgtFieldMap()!=null)?cfgInfo.getAllocTgtFieldMap().get(grpField):"");
					if (allocGrpFld == null || allocGrpFld.equals("")) {
						continue;
					}
					Map<String, Map<String, Object>> unGrpRawData = new LinkedHashMap<>(16);

					// Same qualifying test as in allocQueryExecutor: every non-date match key must
					// have a value.
					for (Map.Entry<String, Map<String, Object>> data : unAllocRawData.entrySet()) {
						boolean match = true;
						for (String mkey : matchKey) {
							// 生效日期在后续批量查询处理
							if (!mkey.equalsIgnoreCase("validdate") && !mkey.equalsIgnoreCase("invaliddate")) {
								if (null == queryInfo.getDataInfos().get(data.getKey()).get(mkey)) {
									match = false;
								}
							}
						}
						if (match) {
							unGrpRawData.put(data.getKey(), data.getValue());
						}
					}
					// 3、按分组存放不同批次分配数据
					if (unGrpRawData == null || unGrpRawData.size() == 0) {
						continue;
					}

					List<List<Map<String, Map<String, Object>>>> rawDataGrp = rawDataProcessGroup(unGrpRawData, grpField);

					// 分批次查询待分配数据
					Set<Long> fldIds = new HashSet<>(16);
					List<List<Map<String, Map<String, Object>>>> reprocessForPrelimAlloc = new ArrayList<>(16);
					// Same batch sizing as the query pass: up to 1000 materials per source query,
					// one org per query.
					int batchSizeNum = 1000;// 控制数据批量查询的每批次的分组数目
					if(grpField.equals("org")){
						batchSizeNum = 1;
					}
					// 4、循环分批次计算
					for (int i = 0; i < rawDataGrp.size(); i++) {

						List<Map<String, Map<String, Object>>> fldLst = rawDataGrp.get(i);
						// Groups come from qualifying rows whose group value is non-null, so each
						// group holds at least one row; an empty one would stop the batching loop.
						if(fldLst.size() == 0) {
							break;
						}
						// 取该分组第一行的分组字段值
						for (Map.Entry<String, Map<String, Object>> rowdata : fldLst.get(0).entrySet()) {
							Map<String, Object> rowEntry = rowdata.getValue();
							for (Map.Entry<String, Object> data : rowEntry.entrySet()) {
								if (grpField.equals(data.getKey())) {
									fldIds.add((Long) data.getValue());
									reprocessForPrelimAlloc.add(rawDataGrp.get(i));
									break;
								}
							}
						}
						// 批量查询并计算
						if (fldIds.size() == batchSizeNum) {
							// A full batch is queried, optionally paired with source list data,
							// and calculated at once; processCalBatch appends to calDetailInfoList
							// and updates the record's per-key quantities.
							qryDetailInfoList.clear();
							qryDetailInfoList.addAll(queryAllocData(cfgInfo, allocGrpFld, fldIds,
									reprocessForPrelimAlloc, "cal"));
							DataSet srcListPrelim = null;
							if (isResultAdjust) {
								srcListPrelim = querySourceListPrelim(grpField, fldIds);
							}
							
							processCalBatch(qryDetailInfoList, unAllocRawData, cfgInfo, matchKey, classname, isResultAdjust, srcListPrelim, allocCalRecord, calDetailInfoList);
							qryDetailInfoList.clear();
							fldIds.clear();
							reprocessForPrelimAlloc.clear();
							// The source list DataSet is closed only after the whole batch is
							// calculated, because every row in the batch reads it.
							if (srcListPrelim != null) {
								// 释放DataSet
								srcListPrelim.close();
							}
						}
					}

					// 5、处理fldIds中剩余数据
					if (fldIds.size() > 0) {
						// The final partial batch goes through the same steps as a full one.
						qryDetailInfoList
								.addAll(queryAllocData(cfgInfo, allocGrpFld, fldIds, reprocessForPrelimAlloc, "cal"));
						DataSet srcListPrelim = null;
						if (isResultAdjust) {
							srcListPrelim = querySourceListPrelim(grpField, fldIds);
						}
						processCalBatch(qryDetailInfoList, unAllocRawData, cfgInfo, matchKey, classname, isResultAdjust, srcListPrelim, allocCalRecord, calDetailInfoList);
						qryDetailInfoList.clear();
						fldIds.clear();
						reprocessForPrelimAlloc.clear();
						if (srcListPrelim != null) {
							// 释放DataSet
							srcListPrelim.close();
						}
					}
				} else {
					// 不需要分组的分配匹配条件，逐行查询计算
					for (Map.Entry<String, Map<String, Object>> data : unAllocRawData.entrySet()) {
						// Without a group field each qualifying row is queried and calculated
						// alone, with no source list data, using the same steps as
						// processCalBatch.
						boolean match = true;
						for (String mkey : matchKey) {
							// 生效日期在后续批量查询处理
							if (!mkey.equalsIgnoreCase("validdate") && !mkey.equalsIgnoreCase("invaliddate")) {
								if (null == queryInfo.getDataInfos().get(data.getKey()).get(mkey)) {
									match = false;
								}
							}
						}
						if (match) {
							Map<String, Map<String, Object>> dataMap = new HashMap<>(1);
							dataMap.put(data.getKey(), data.getValue());
							List<Map<String, Map<String, Object>>> dataMapLst = new ArrayList<>(1);
							dataMapLst.add(dataMap);
							List<List<Map<String, Map<String, Object>>>> rawAlloc = new ArrayList<>(1);
							rawAlloc.add(dataMapLst);
							List<AllocRecordDetailInfo> queryAllocData = queryAllocData(cfgInfo, grpField, null,
									rawAlloc, "cal");
							// A row whose query yields nothing adds no detail, so it stays pending
							// for the next configuration.
							if (queryAllocData == null || queryAllocData.size() == 0) {
								continue;
							}
							qryDetailInfoList.addAll(queryAllocData);

							for (AllocRecordDetailInfo qryDetailInfo : qryDetailInfoList) {
								Map<Integer, List<Map<String, Object>>> allocDefMap = qryDetailInfo
										.getAllocQueryResultInfos();

								if (allocDefMap == null || allocDefMap.size() == 0) {
									continue;
								}
								// 获取当前配额对应的匹配key值，及currBatchMatch
								String currBatchMatchKey = getCurrBatchMatchKey(allocDefMap, matchKey);
								// 转为计算明细，调用策略计算算法
								String dataKey = qryDetailInfo.getDataKey();
								Map<String, Object> dataValue = unAllocRawData.get(dataKey);
								AllocRecordDetailInfo calDetailInfo = calDetailInfoInit(cfgInfo, qryDetailInfo,
										dataValue);
								if (calDetailInfo == null) {
									continue;
								}
								// 此处注入算法前，提取当前currBatchMatch的已分配数量（同批次多条多需传算法）
								Map<String, Map<String, BigDecimal>> currBatchAllocQty = allocCalRecord
										.getCurrBatchAllocQty();
								if (currBatchAllocQty != null && currBatchMatchKey != null
										&& !currBatchMatchKey.equals("")) {
									// Quantities already recorded for this match-key string are
									// handed to the algorithm, so a later row with the same key
									// sees what earlier rows were given.
									calDetailInfo.setCurrentBatchAllocQty(currBatchAllocQty.get(currBatchMatchKey));
								}
								calDetailInfo = calculateAlloc(calDetailInfo, classname, isResultAdjust, null);
								// A detail with no calculation result is dropped rather than
								// added; its row is then neither allocated nor re-listed, and it
								// stays pending.
								if (calDetailInfo.getAllocCalculateResultInfos() == null) {
									continue;
								}
								// 处理currBatchAllocQty
								Map<String, BigDecimal> currAllocedMap = calDetailInfo.getCurrentBatchAllocQty();
								if (currAllocedMap != null && currBatchMatchKey != null
										&& !currBatchMatchKey.equals("")) {
									processCurrBatchAllocQty(allocCalRecord, currBatchMatchKey, currAllocedMap);
								}
								calDetailInfoList.add(calDetailInfo);
							}
							// The buffer holds one row's details at a time here, so it is cleared
							// after each row.
							qryDetailInfoList.clear();
						}
					}
				}

				// 一个分配配置查询计算完后，即刻清空未分配数据，
				// 计算无结果的数据继续放入待分配数据，有结果的放入已分配数据
				reAllocedRawData.clear();
				// calDetailInfoList accumulates across configurations; only this configuration's
				// details are looked at. Rows with results move to allocedRawData, and rows without
				// results stay pending for the next configuration.
				for (AllocRecordDetailInfo detailInfo : calDetailInfoList.subList(cfgDetailStart, calDetailInfoList.size())) {
					if (detailInfo.getAllocCalculateResultInfos() == null
							|| detailInfo.getAllocCalculateResultInfos().size() == 0) {
						reAllocedRawData.put(detailInfo.getDataKey(), unAllocRawData.get(detailInfo.getDataKey()));
					} else {
						allocedRawData.put(detailInfo.getDataKey(), unAllocRawData.get(detailInfo.getDataKey()));
					}
				}
				// 根据已分配数据对其他未分配数据进行过滤并放入未分配数据组
				for (Map.Entry<String, Map<String, Object>> undata : unAllocRawData.entrySet()) {
					// Rows that never reached a detail, such as those missing a match key value or
					// dropped for lacking a calculation result, stay pending unless an earlier
					// configuration allocated them.
					if (!allocedRawData.containsKey(undata.getKey())) {
						reAllocedRawData.put(undata.getKey(), undata.getValue());
					}
				}
				unAllocRawData.clear();
			}
			// 未找到分配信息的条目同样要返回并标记说明
			for (String undataKey : queryInfo.getDataInfos().keySet()) {
				// Leftover rows are marked with dataSuccess false and a message.
				if (!allocedRawData.containsKey(undataKey)) {
					AllocRecordDetailInfo unAllocedDetailInfo = new AllocRecordDetailInfo();
					unAllocedDetailInfo.setDataKey(undataKey);
					unAllocedDetailInfo.setDataSuccess(false);
					unAllocedDetailInfo.setRecordDetail(ResManager.loadKDString("分配条件不符合或者分配来源中未查询到分配信息。", "AllocService_7",
							"mpscmm-msplan-mservice", new Object[0]));
					calDetailInfoList.add(unAllocedDetailInfo);
				}
			}

			allocCalRecord.setAllocRecordDetails(calDetailInfoList);
			// The call counts as successful when at least one row got a calculation result under
			// some configuration, even if other rows were left unallocated.
			if (allocedRawData.size() == 0) {
				allocCalRecord.setSuccess(false);
			} else {
				allocCalRecord.setSuccess(true);
			}
		}
		if (calDetailInfoList.size() <= 100)
			log.info("Alloc,AllocService.allocCal()出参:{}", allocCalRecord);
		DynamicObject currentUserDO = BusinessDataServiceHelper
				.loadSingleFromCache(UserServiceHelper.getCurrentUserId(), "bos_user");
		if (currentUserDO != null) {
			allocCalRecord.setExecutorID((Long) currentUserDO.getPkValue());
		}
		allocCalRecord.setExecuteEndTime(LocalDateTime.now());
		log.info("Alloc,calEndTime：{} ", LocalDateTime.now());
		long calEndTime = System.currentTimeMillis();
		log.info("Alloc,cal use time：{} ms ", calEndTime - calStartTime);
		return allocCalRecord;

	}

	/**
	 * Calculates one batch of query details. Rows without priority buckets, or whose calculation
	 * detail cannot be built, are skipped. Every other row runs the plugin with the batch's source
	 * list data, and rows with a result are appended to calDetailInfoList after their quantities
	 * are merged into the record.
	 */
	private static void processCalBatch(List<AllocRecordDetailInfo> qryDetailInfoList,
			Map<String, Map<String, Object>> unAllocRawData, AllocSchemeConfigInfo cfgInfo, Set<String> matchKey,
			String classname, Boolean isResultAdjust, DataSet srcListPrelim, AllocRecordInfo allocCalRecord,
			List<AllocRecordDetailInfo> calDetailInfoList) {
		for (AllocRecordDetailInfo qryDetailInfo : qryDetailInfoList) {
			Map<Integer, List<Map<String, Object>>> allocDefMap = qryDetailInfo.getAllocQueryResultInfos();
			if (allocDefMap == null || allocDefMap.size() == 0) {
				continue;
			}
			// 获取当前配额对应的匹配key值，及currBatchMatch
			String currBatchMatchKey = getCurrBatchMatchKey(allocDefMap, matchKey);
			// 转为计算明细，调用策略计算算法
			String dataKey = qryDetailInfo.getDataKey();
			// The match-key string computed just above comes from the first entry of the lowest
			// priority bucket, so rows drawing on the same source combination share quantities.
			Map<String, Object> dataValue = unAllocRawData.get(dataKey);
			// A null here means the input row is absent from unAllocRawData or its base unit could
			// not be resolved; the row then stays pending.
			AllocRecordDetailInfo calDetailInfo = calDetailInfoInit(cfgInfo, qryDetailInfo, dataValue);
			if (calDetailInfo == null) {
				continue;
			}
			// 此处注入算法前，提取当前currBatchMatch的已分配数量（同批次多条多需传算法）
			Map<String, Map<String, BigDecimal>> currBatchAllocQty = allocCalRecord.getCurrBatchAllocQty();
			if (currBatchAllocQty != null && currBatchMatchKey != null && !currBatchMatchKey.equals("")) {
				// Sets null when no quantities have been recorded yet for this key.
				calDetailInfo.setCurrentBatchAllocQty(currBatchAllocQty.get(currBatchMatchKey));
			}
			// calculateAlloc may return a different detail object produced by the algorithm, so
			// the variable is reassigned.
			calDetailInfo = calculateAlloc(calDetailInfo, classname, isResultAdjust, srcListPrelim);
			if (calDetailInfo.getAllocCalculateResultInfos() == null) {
				continue;
			}
			// 处理currBatchAllocQty
			Map<String, BigDecimal> currAllocedMap = calDetailInfo.getCurrentBatchAllocQty();
			if (currAllocedMap != null && currBatchMatchKey != null && !currBatchMatchKey.equals("")) {
				// Quantities reported by the algorithm are written back under the same match-key
				// string for the rows that follow.
				processCurrBatchAllocQty(allocCalRecord, currBatchMatchKey, currAllocedMap);
			}
			calDetailInfoList.add(calDetailInfo);
		}
		
	}

	/**
	 * Merges the algorithm's reported quantities into the record's map under one match-key string,
	 * creating the outer or inner map on first use. Entries are replaced, not summed: with {A=5}
	 * stored and {A=8, B=2} reported, the stored map becomes {A=8, B=2}.
	 */
	private static void processCurrBatchAllocQty(AllocRecordInfo allocCalRecord, String currBatchMatchKey,
			Map<String, BigDecimal> currAllocedMap) {
		for (Map.Entry<String, BigDecimal> allocQty : currAllocedMap.entrySet()) {
			if (allocCalRecord.getCurrBatchAllocQty() != null
					&& allocCalRecord.getCurrBatchAllocQty().get(currBatchMatchKey) != null) {
				allocCalRecord.getCurrBatchAllocQty().get(currBatchMatchKey).put(allocQty.getKey(),
						allocQty.getValue());
			} else if (allocCalRecord.getCurrBatchAllocQty() != null
					&& allocCalRecord.getCurrBatchAllocQty().get(currBatchMatchKey) == null) {
				Map<String, BigDecimal> rsltQtyMap = new HashMap<>(16);
				rsltQtyMap.put(allocQty.getKey(), allocQty.getValue());
				allocCalRecord.getCurrBatchAllocQty().put(currBatchMatchKey, rsltQtyMap);
			} else if (allocCalRecord.getCurrBatchAllocQty() == null) {
				// 首次记录已分配数量
				Map<String, BigDecimal> rsltQtyMap = new HashMap<>(16);
				rsltQtyMap.put(allocQty.getKey(), allocQty.getValue());
				Map<String, Map<String, BigDecimal>> rsltMap = new HashMap<>(16);
				rsltMap.put(currBatchMatchKey, rsltQtyMap);
				// Once this map is set, the remaining entries of the same call take the first
				// branch.
				allocCalRecord.setCurrBatchAllocQty(rsltMap);
			}
		}
	}

	/**
	 * Builds the calculation detail for one row from the configuration, the row's query result and
	 * its input values; returns null when any argument is null or the base unit cannot be found.
	 */
	private static AllocRecordDetailInfo calDetailInfoInit(AllocSchemeConfigInfo cfgInfo,
			AllocRecordDetailInfo qryDetailInfo, Map<String, Object> dataValue) {
		if (cfgInfo == null || qryDetailInfo == null || dataValue == null) {
			return null;
		}
		AllocRecordDetailInfo calDetailInfo = new AllocRecordDetailInfo();
		calDetailInfo.setAllocSource(cfgInfo.getAllocSource());
		calDetailInfo.setAllocMappingID(cfgInfo.getAllocMappingID());
		calDetailInfo.setMatchKey(cfgInfo.getAllocMatchKey());
		calDetailInfo.setAllocResultKey(cfgInfo.getAllocResultKey());
		calDetailInfo.setAllocCalRuleID(cfgInfo.getAllocCalRuleID());
		calDetailInfo.setAllocTgtFieldMap(cfgInfo.getAllocTgtFieldMap());

		calDetailInfo.setAllocQueryResultInfos(qryDetailInfo.getAllocQueryResultInfos());
		String dataKey = qryDetailInfo.getDataKey();
		calDetailInfo.setDataKey(dataKey);
		// baseQty is cast to BigDecimal, so the input must carry it in that type.
		calDetailInfo.setUnprocessBaseQty((BigDecimal) dataValue.get("baseQty"));
		Long baseUnitID = (Long) dataValue.get("baseUnit");
		// Without a baseUnit value, the unit is taken from the baseunit of the material record
		// looked up by the row's material value in bd_material; if no material is found, the whole
		// row is unusable.
		if (AllocFieldMapHelper.isNull(baseUnitID)) {
			DynamicObject materialObj = BusinessDataServiceHelper.loadSingleFromCache("bd_material", "id,baseunit",
					new QFilter[] { new QFilter("id", "=", dataValue.get("material")) });
			if (AllocFieldMapHelper.isNull(materialObj)) {
				return null;
			}
			calDetailInfo.setBaseUnitID((Long) materialObj.getDynamicObject("baseunit").getPkValue());
		} else {
			calDetailInfo.setBaseUnitID((Long) (dataValue.get("baseUnit")));
		}
		// 计划生效日期
		Date bizdate = new Date();
		if (dataValue.get("validdate") != null) {
			bizdate = parseDate((String) dataValue.get("validdate"));
		}
		calDetailInfo.setAllocDate(bizdate);
		// The whole input row is passed as match values, so the algorithm sees every field, not
		// only the match keys.
		calDetailInfo.setMatchValues(dataValue);
		@SuppressWarnings("unchecked")
		Map<String, BigDecimal> supplierBaseQty = (Map<String, BigDecimal>) dataValue.get("supplierBaseQty");
		calDetailInfo.setSupplierBaseQty(supplierBaseQty);
		return calDetailInfo;
	}

	/**
	 * Runs the plugin for one detail. An empty class name, or a class that does not extend
	 * AbstractAllocStrategy, marks the detail failed with a message. Any exception is logged with
	 * the detail's context, and the detail in hand is returned.
	 */
	private static AllocRecordDetailInfo calculateAlloc(AllocRecordDetailInfo calDetailInfo, String classname,
			Boolean isResultAdjust, DataSet srcListPrelim) {

		AllocStrategyExecutor allocStrategyExecutor = new AllocStrategyExecutor();
		allocStrategyExecutor.setCalRecordDetailInfo(calDetailInfo);
		allocStrategyExecutor.setIsResultAdjust(isResultAdjust);
		// srcListPrelim may be null, as in the row-by-row path.
		allocStrategyExecutor.setSourcelistDS(srcListPrelim);
		Object allocStrategy = null;

		try {
			if (classname == null || classname.equals("")) {
				calDetailInfo.setDataSuccess(false);
				calDetailInfo.setRecordDetail(ResManager.loadKDString("未找到算法插件。", "AllocService_8",
						"mpscmm-msplan-mservice", new Object[0]));
			} else {
				// The class is instantiated by name through the platform's TypesContainer; a
				// failure to create it ends in the catch below.
				allocStrategy = TypesContainer.createInstance(classname);
				if (allocStrategy instanceof AbstractAllocStrategy) {
					allocStrategyExecutor
							.setAllocStrategy((AbstractAllocStrategy) (allocStrategy));
					// The executor returns the detail to use from here on, which is then marked
					// successful.
					calDetailInfo = allocStrategyExecutor.executeAlgorithm();
					calDetailInfo.setDataSuccess(true);
				} else {// 插件找不到或者classname打错
					calDetailInfo.setDataSuccess(false);
					calDetailInfo.setRecordDetail(ResManager.loadKDString("未找到算法插件。", "AllocService_8",
							"mpscmm-msplan-mservice", new Object[0]));
				}
			}
		} catch (Exception ee) {
			log.error("Alloc,AllocService.calculateAlloc()" + " 的 待分配数据：{}" + " 分配来源：{}" + " 分配映射ID：{}" + " 分配匹配条件key：{}"
					+ " 分配结果key：{}" + " 分配计算规则：{}" + " 报错：", calDetailInfo.getDataKey(), calDetailInfo.getAllocSource(),
					calDetailInfo.getAllocMappingID(), calDetailInfo.getMatchKey(), calDetailInfo.getAllocResultKey(),
					calDetailInfo.getAllocCalRuleID(), ee);
		}
		return calDetailInfo;
	}

	/**
	 * 结果调整时按分组字段查询货源清单数据
	 */
	private static DataSet querySourceListPrelim(String grpField, Set<Long> fldIds) {
		// Builds a DataSet over pm_sourcelist with a fixed column list, narrowed to the batch's
		// group values; the caller closes it.
		List<String> selectlistFields = new ArrayList<>();
		Collections.addAll(selectlistFields, "id", "entryentity.id", "org", "supplier", "enable", "status",
				"entryentity.material", "entryentity.material.masterid.id");
		Collections.addAll(selectlistFields, "entryentity.purchaseunit", "entryentity.expirydate",
				"entryentity.maxbillqty", "entryentity.minbillqty");
		Collections.addAll(selectlistFields, "entryentity.packingbaseqty", "entryentity.effectdate",
				"entryentity.maxbillbaseqty", "entryentity.minbillbaseqty");
		Collections.addAll(selectlistFields, "entryentity.frozenstatus", "entryentity.leadday");
		String selectFields = selectlistFields.stream().collect(Collectors.joining(","));

		// 1=1 is a neutral starting filter, so the group condition can be combined onto it or left
		// off.
		QFilter qfLst = QFilter.of("1=1");
		if (grpField != null && !grpField.equals("") && fldIds.size() > 0) {
			// 物料按物料主数据id过滤
			if (grpField.equals("material")) {
				// Material ids are matched against the master id of the source list entry
				// material, while org ids are matched on the field named org itself.
				grpField = "entryentity.material.masterid.id";
			}
			qfLst.and(new QFilter(grpField, "in", fldIds));
		}
		return QueryServiceHelper.queryDataSet("sourceListQuery", "pm_sourcelist", selectFields,
				new QFilter[] { qfLst }, null);
	}

	/**
	 * Picks material over org when both are match keys; returns an empty string, never null, when
	 * neither is present or matchKey is null.
	 */
	private static String getGrpField(Set<String> matchKey) {
		String grpFld = "";
		if (matchKey != null) {
			if (matchKey.contains("material")) {
				grpFld = "material";
			} else if (matchKey.contains("org")) {
				grpFld = "org";
			}
		}
		return grpFld;
	}

	/**
	 * Splits rows into one list per distinct group value, wrapping each row in its own
	 * single-entry map. E.g. r1{material=10}, r2{material=20}, r3{material=10} give [[r1, r3],
	 * [r2]]. Group order follows the set's iteration, and within a group rows keep rawData's
	 * order. Returns null on empty input or an empty group field.
	 */
	private static List<List<Map<String, Map<String, Object>>>> rawDataProcessGroup(
			Map<String, Map<String, Object>> rawData, String grpFld) {
		if (rawData == null || rawData.size() == 0 || grpFld == null || grpFld.equals("")) {
			return null;
		}
		List<List<Map<String, Map<String, Object>>>> rawDataGrp = new ArrayList<>(16);
		// Rows lacking the group key contribute no value and so fall into no group.
		Set<Object> grpFldSet = rawData.values().stream().filter(row -> row.containsKey(grpFld)).map(row -> row.get(grpFld))
				.collect(Collectors.toSet());
		// Every row is rescanned for each group value, so the work grows with groups times rows
		// times fields per row.
		for (Object fld : grpFldSet) {
			List<Map<String, Map<String, Object>>> grpFldList=new ArrayList<>(16);
			for (Map.Entry<String, Map<String, Object>> raw : rawData.entrySet()) {
				Map<String,Object> rawEntry = raw.getValue();
				for (Map.Entry<String, Object> entry : rawEntry.entrySet()) {
					if (grpFld.equals(entry.getKey()) && fld.equals(entry.getValue())) {
						Map<String, Map<String, Object>> rawMap = new LinkedHashMap<>(16);
						rawMap.put(raw.getKey(), raw.getValue());
						grpFldList.add(rawMap);
					}
				}
			}
			rawDataGrp.add(grpFldList);
		}
		return rawDataGrp;
	}

	/**
	 * 
	 * @param cfgInfo 分配配置信息
	 * @param grpField 分组分配字段
	 * @param fldIds 待分配数据分组字段的id集合
	 * @param reprocessForPrelimAlloc 待分配数据分组后的map集合
	 * @param processType 区分是查询还是计算
	 */
	private static List<AllocRecordDetailInfo> queryAllocData(AllocSchemeConfigInfo cfgInfo, String grpField,
			Set<Long> fldIds, List<List<Map<String, Map<String, Object>>>> reprocessForPrelimAlloc, String processType) {
		// With a group field and ids, one source query covers the whole batch and each row is then
		// filtered from it; otherwise each row is read straight from the source.
		List<AllocRecordDetailInfo> allocRecordDetailInfoLst = new ArrayList<>(16);
		if (grpField != null && !grpField.equals("") && fldIds.size() > 0) {
			DataSet prelimAllocData = queryAllocDataPrelim(cfgInfo, grpField, fldIds);

			allocRecordDetailInfoLst = filterAllocPrelimData(cfgInfo, reprocessForPrelimAlloc, prelimAllocData,
					processType);
			// 释放DataSet
			prelimAllocData.close();
		} else {// 可能存在不需要分组的分配匹配条件
			allocRecordDetailInfoLst = filterAllocPrelimData(cfgInfo, reprocessForPrelimAlloc, null, processType);
		}
		return allocRecordDetailInfoLst;
	}

	/**
	 * Takes the text before the first dot of the first mapped path that has one as the entry
	 * entity name, e.g. a path billentry.qty gives billentry; without any dotted path it falls
	 * back to entryentity. If several entry names appear, the map's iteration order decides.
	 */
	private static String resolveEntryEntityName(Map<String, String> tgtFldMap) {
		for (String fieldPath : tgtFldMap.values()) {
			if (fieldPath != null && fieldPath.contains(".")) {
				return fieldPath.substring(0, fieldPath.indexOf('.'));
			}
		}
		return "entryentity";
	}

	/**
	 * Fetches source rows for a whole batch: all mapped paths plus header and entry ids, filtered
	 * by category or scene type, the scheme's source range and the group values, and ordered by
	 * the mapped priority field. Dates and the other match keys are applied per row in
	 * filterAllocPrelimData.
	 */
	private static DataSet queryAllocDataPrelim(AllocSchemeConfigInfo cfgInfo, String grpField, Set<Long> fldIds) {
		String srcEntity = cfgInfo.getAllocSource();
		Map<String, String> tgtFldMap = cfgInfo.getAllocTgtFieldMap();
        Long allocCategoryID = cfgInfo.getAllocCategoryID();

		// Columns are the source paths from the target map joined by commas; header and entry ids
		// are added so rows can later be narrowed by id and sorted by entry.
		String selectCols = StringUtils.join(tgtFldMap.values(), ',');// 字段用逗号拼接
		String entryEntityName = resolveEntryEntityName(tgtFldMap);
		if (selectCols != null && !selectCols.equals("")) {
			selectCols += ",id" + "," + entryEntityName + ".id";
		}
		QFilter qfLst = QFilter.of("1=1");
		// Category takes precedence: scene type is used only when no quotacategory path is mapped,
		// and neither applies when the category id is null or 0.
		if (!AllocFieldMapHelper.isNull(tgtFldMap.get("quotacategory"))
				&& !AllocFieldMapHelper.isNull(allocCategoryID) && allocCategoryID != 0) {// 分配来源中配额扩展属性参与分配匹配
			qfLst.and(new QFilter(tgtFldMap.get("quotacategory"), "=", allocCategoryID));
		} else if (!AllocFieldMapHelper.isNull(tgtFldMap.get("scenetype"))
				&& !AllocFieldMapHelper.isNull(allocCategoryID) && allocCategoryID != 0) {// 分配明细中场景类型
			qfLst.and(new QFilter(tgtFldMap.get("scenetype"), "=", allocCategoryID));
		}
		// The configuration's source range string is turned into a filter on the source entity; a
		// null builder adds nothing.
		FilterBuilder fb = AllocSchemeHelper.convertStringToQFilter(cfgInfo.getSrcRange(), srcEntity);
		if (fb != null) {
			qfLst.and(fb.getQFilter());
		}
		if (grpField != null && !grpField.equals("") && fldIds.size() > 0) {
			qfLst.and(new QFilter(grpField, "in", fldIds));
		}
		return QueryServiceHelper.queryDataSet("allocQuery", srcEntity, selectCols, new QFilter[] { qfLst },
				tgtFldMap.get("priority"));
	}

	/**
	 * Builds one query detail per grouped row. Each row's filter holds category or scene type and
	 * an equality per non-date match key. It runs against a copy of the batch DataSet when one is
	 * given, otherwise straight against the source together with the source range. Only entries of
	 * the highest matching header id are kept, grouped by priority value in entry id order.
	 */
	private static List<AllocRecordDetailInfo> filterAllocPrelimData(AllocSchemeConfigInfo cfgInfo,
			List<List<Map<String, Map<String, Object>>>> reprocessForPrelimAlloc, DataSet prelimAllocData,
			String processType) {
		List<AllocRecordDetailInfo> allocRecordDetailInfoLst = new ArrayList<>(16);
		String srcEntity = cfgInfo.getAllocSource();
		Map<String, String> tgtFldMap = cfgInfo.getAllocTgtFieldMap();
        Long allocCategoryID = cfgInfo.getAllocCategoryID();

		// Computed here exactly as in queryAllocDataPrelim, so direct queries select the same
		// columns.
		String selectCols = StringUtils.join(tgtFldMap.values(), ',');
		String entryEntityName = resolveEntryEntityName(tgtFldMap);
		if (selectCols != null && !selectCols.equals("")) {
			selectCols += ",id" + "," + entryEntityName + ".id";
		}

		Set<String> matchKeys = cfgInfo.getAllocMatchKey();
		FilterBuilder fb = AllocSchemeHelper.convertStringToQFilter(cfgInfo.getSrcRange(), srcEntity);
		// 外层循环是每一个分组(物料or组织)，内层循环分组中的一条具体的数据(包含待分配key和value)
		for (int i = 0; i < reprocessForPrelimAlloc.size(); i++) {
			List<Map<String, Map<String, Object>>> mapLst = reprocessForPrelimAlloc.get(i);
			for (int j = 0; j < mapLst.size(); j++) {
				Map<String, Map<String, Object>> rowdatas = mapLst.get(j);
				for (Map.Entry<String, Map<String, Object>> rowdata : rowdatas.entrySet()) {
					Map<String, Object> allocRawData = rowdata.getValue();
					QFilter qfLst = QFilter.of("1=1");
					// 分配配额扩展属性参与分配匹配
					if (!AllocFieldMapHelper.isNull(tgtFldMap.get("quotacategory"))
							&& !AllocFieldMapHelper.isNull(allocCategoryID) && allocCategoryID != 0) {
						qfLst.and(new QFilter(tgtFldMap.get("quotacategory"), "=", allocCategoryID));
					} else if (!AllocFieldMapHelper.isNull(tgtFldMap.get("scenetype"))// 分配明细中的场景类型
							&& !AllocFieldMapHelper.isNull(allocCategoryID) && allocCategoryID != 0) {
						qfLst.and(new QFilter(tgtFldMap.get("scenetype"), "=", allocCategoryID));
					}
					for (String mKey : matchKeys) {
						if (!mKey.equalsIgnoreCase("validdate") && !mKey.equalsIgnoreCase("invaliddate")) {
							// Each non-date match key compares the mapped source path with the
							// row's value for that key.
							QFilter qf = new QFilter(tgtFldMap.get(mKey), "=", allocRawData.get(mKey));
							qfLst.and(qf);
						}
					}

					// 生效日期增加分配日期与生效日期（效期）的关系处理，规则：1、分配日期＞=生效日期；2、分配日期＜=失效日期；
					QFilter effectDateQF = null;
					QFilter expiryDateQF = null;
					// The allocation date is the row's validdate parsed by parseDate, or now when
					// absent; a source entry applies when its valid date is on or before that date
					// and its invalid date on or after it.
					Date dateCont = new Date();
					if (allocRawData.get("validdate") != null) {
						dateCont = parseDate((String) allocRawData.get("validdate"));
					}
					effectDateQF = new QFilter(tgtFldMap.get("validdate"), "<=", dateCont);
					expiryDateQF = new QFilter(tgtFldMap.get("invaliddate"), ">=", dateCont);
					// 无预查询数据时直接查询分配来源，否则在预查询数据上过滤
					DataSet allocDOs = null;
					if (prelimAllocData == null) {
						if (fb != null)// 分单匹配范围叠加
							qfLst.and(fb.getQFilter());
						// 计算，或匹配条件含生效日期时，按分配日期过滤
						if (!"query".equals(processType) || matchKeys.contains("validdate")) {
							if (effectDateQF != null) {
								qfLst.and(effectDateQF);
							}
							if (expiryDateQF != null) {
								qfLst.and(expiryDateQF);
							}
						}
						// A plain query whose match keys lack validdate therefore returns source
						// entries regardless of their dates.
						allocDOs = QueryServiceHelper.queryDataSet("allocQuery", srcEntity, selectCols,
								new QFilter[] { qfLst }, tgtFldMap.get("priority"));
					} else {
						// Each row filters its own copy, leaving prelimAllocData available for the
						// remaining rows of the batch. The filter uses the string form of qfLst,
						// while the dates are bound through the variable var.
						allocDOs = prelimAllocData.copy().filter(qfLst.toString());

						if (effectDateQF != null && expiryDateQF != null) {
							if (!"query".equals(processType) || matchKeys.contains("validdate")) {
								Map<String, Object> dateMap = new HashMap<>(1);
								dateMap.put("var", dateCont);
								allocDOs = allocDOs.filter(tgtFldMap.get("validdate") + "<=var", dateMap);
								allocDOs = allocDOs.filter(tgtFldMap.get("invaliddate") + ">=var", dateMap);
							}
						}
					}
					// 取id最大的分配来源单据
					Long allocId = 0L;
					// 此条待分配数据未查到分配来源数据，跳过本次加工，进入下一条
					if (allocDOs == null) {
						continue;
					}
					// A copy is used to find the id, so allocDOs can still be filtered by that id
					// afterwards.
					DataSet allocIDDS = allocDOs.copy();
					if (allocIDDS == null) {
						continue;
					}
					allocIDDS = allocIDDS.select("id").orderBy(
							new String[] { "id desc" });

					// Ids are read in descending order and the first non-null, non-zero one is
					// taken; e.g. header ids 9, 9, 7 select 9. With none, allocId stays 0.
					for (Row idrow : allocIDDS) {
						allocId = idrow.getLong("id");
						if (allocId != null && allocId != 0) {
							break;
						}
					}
					Map<String, Object> idMap = new HashMap<>(1);
					idMap.put("idvar", allocId);
					// Keeps every matching entry of the chosen header and drops entries of other
					// headers.
					DataSet allocDefDOs = allocDOs.filter("id=idvar", idMap);// 过滤出同一主表id所有满足match的分配来源

					// 按分录id排序
					String[] orderbyStrs = new String[1];
					orderbyStrs[0] = entryEntityName + ".id";
					DataSet allocDefOrdered = allocDefDOs
							.orderBy(orderbyStrs);

					// A detail is added even when no source entry matched; its bucket map is then
					// empty, which the callers in this class treat as not allocated.
					AllocRecordDetailInfo recordDetailInfo = new AllocRecordDetailInfo();
					recordDetailInfo.setDataKey(rowdata.getKey());// 设置待分配业务主键
					recordDetailInfo.setAllocSource(cfgInfo.getAllocSource());
					recordDetailInfo.setAllocMappingID(cfgInfo.getAllocMappingID());
					recordDetailInfo.setMatchKey(cfgInfo.getAllocMatchKey());
					Map<Integer, List<Map<String, Object>>> defMap = new HashMap<>(16);
					for (Row row : allocDefOrdered) {
						// Entries are bucketed by their priority value; entries with the same
						// value share a list in entry id order.
						Integer rank = row.getInteger(tgtFldMap.get("priority"));
						Map<String, Object> allocInfo = new HashMap<>(16);
						for (Map.Entry<String, String> tgt : tgtFldMap.entrySet()) {

							// Date fields are read with getDate, and all other mapped fields as
							// plain objects under their logical key.
							if (tgt.getKey().equalsIgnoreCase("validdate")
									|| tgt.getKey().equalsIgnoreCase("invaliddate")) {
								allocInfo.put(tgt.getKey(), row.getDate(tgt.getValue()));
							} else {
								allocInfo.put(tgt.getKey(), row.get(tgt.getValue()));
							}
						}
						// Header and entry ids are stored under allocId and allocentryid next to
						// the mapped fields.
						allocInfo.put("allocId", row.get("id"));// 存放单据id和分录id
						allocInfo.put("allocentryid",row.get(entryEntityName + ".id"));
						if (defMap.get(rank) == null) {
							List<Map<String, Object>> defList = new ArrayList<>(16);
							defList.add(allocInfo);
							defMap.put(rank, defList);
						} else {
							defMap.get(rank).add(allocInfo);
						}
					}
					// 释放DataSet
					allocIDDS.close();
					allocDOs.close();
					allocDefDOs.close();
					allocDefOrdered.close();
					recordDetailInfo.setAllocQueryResultInfos(defMap);
					recordDetailInfo.setAllocCalRuleID(cfgInfo.getAllocCalRuleID());
					recordDetailInfo.setDataSuccess(true);
					allocRecordDetailInfoLst.add(recordDetailInfo);
				}
			}
		}
		return allocRecordDetailInfoLst;
	}

	/**
	 * Builds the match-key string from the first entry of the lowest priority bucket between 1 and
	 * 998, joining that entry's values of the non-date match keys with $$ in the set's iteration
	 * order. E.g. keys material and supplier with values 10 and 20 give 10$$20 or 20$$10,
	 * depending on set order.
	 */
	private static String getCurrBatchMatchKey(Map<Integer, List<Map<String, Object>>> allocDefMap,
			Set<String> matchKey) {
		List<Map<String, Object>> allocDefLst = new ArrayList<>(16);
		String currBatchMatchKey = "";
		// Buckets at priority 0 or 999 and above are never chosen; if no bucket is found in range,
		// allocDefLst ends as null and the result is empty.
		for (int m = 1; m < 999; m++) {
			// 提取第一个有值的优先级map
			allocDefLst = allocDefMap.get(m);
			if (allocDefLst != null) {
				break;
			}
		}
		if (allocDefLst != null) {
			StringBuilder currBatchMatchKeysb = new StringBuilder();
			for (String mkey : matchKey) {
				if (!mkey.equalsIgnoreCase("validdate") && !mkey.equalsIgnoreCase("invaliddate")) {
					if ("".equals(currBatchMatchKeysb.toString())) {
						// A null value is appended as the text null, as StringBuilder does for any
						// null object.
						currBatchMatchKeysb.append(allocDefLst.get(0).get(mkey));
					} else {
						currBatchMatchKeysb.append("$$").append(allocDefLst.get(0).get(mkey));
					}
				}
			}
			currBatchMatchKey = currBatchMatchKeysb.toString();
		}
		return currBatchMatchKey;
	}

	/**
	 * 支持yyyy-MM-dd HH:mm:ss、yyyy-MM-dd等常见格式，支持接口数据的多种日期格式
	 */
	private final static String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd",
			"yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMddHHmmss", "yyyyMMdd" };

	/**
	 * Turns an input date string into a Date, falling back to the current time for blank or
	 * unreadable input.
	 */
	private static Date parseDate(String dateStr) {
		if (StringUtils.isBlank(dateStr)) {
			return new Date();
		}

		// Patterns are tried in order, each date-time form before its date-only prefix. The first
		// one that accepts a leading part of the string wins, and any text after it is ignored. A
		// string of digits is read only by the pattern of its own length, or else as milliseconds.
		for (String pattern : DATE_PATTERNS) {
			// Digit-only strings skip patterns of a different length, so 14 digits are read only
			// with yyyyMMddHHmmss and 8 digits only with yyyyMMdd. Ten digits match the length of
			// the two separated date-only patterns, which need separators and so fail, leaving the
			// millisecond reading.
			if (StringUtils.isNumeric(dateStr) && dateStr.length() != pattern.length()) {
				continue;
			}
			try {
				// A new SimpleDateFormat is made per attempt, so no formatter instance is shared
				// across calls; parsing is lenient by default, so out-of-range fields roll over
				// instead of failing.
				return new java.text.SimpleDateFormat(pattern).parse(dateStr);
			} catch (ParseException ignored) {
			}
		}

		// 按毫秒时间戳解析
		try {
			// Digit strings too long for a long, and any other text that no pattern accepted, end
			// in the log line and the current time.
			return new Date(Long.parseLong(dateStr));
		} catch (NumberFormatException e) {
			log.error("Unsupported date format: {}", dateStr);
			return new Date();
		}
	}
}
