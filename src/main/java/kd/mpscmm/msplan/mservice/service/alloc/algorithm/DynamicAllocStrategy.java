/*
 * Allocates a demand line's unprocessed base quantity to result keys, in an order set by their
 * past allocation. Past quantities per key from AllocAlgorithmHelper are combined with quantities
 * already handed out, taken from either the line's supplier totals or its current batch totals.
 * getHistoryRate then turns these into a sorted list of keys with priorities. Walking that list,
 * each key's matching definition row receives what is still unallocated, optionally changed by the
 * source list, until nothing remains. Matched rows are grouped by priority into the line's
 * calculation results, and each allocation is also added to the line's current batch totals.
 */
package kd.mpscmm.msplan.mservice.service.alloc.algorithm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msplan.mservice.service.alloc.helper.AllocAlgorithmHelper;
import kd.mpscmm.msplan.mservice.service.alloc.pojo.AllocRateDTO;
import kd.mpscmm.msplan.mservice.service.alloc.pojo.AllocRecordDetailInfo;

/**
*
* 动态调整分配策略算法实现类
*/
public class DynamicAllocStrategy extends AbstractAllocStrategy {
	private static final Log log = LogFactory.getLog(DynamicAllocStrategy.class);

	/**
	 * 分配算法实现
	 *
	 * @param calRecordDetailInfo 待计算的分配单分录信息
	 * @return 分配计算后的分配单分录信息
	 */
	@Override
	public AllocRecordDetailInfo algorithm(AllocRecordDetailInfo calRecordDetailInfo,
			Boolean isResultAdjust, DataSet sourcelistDS) {

		// Quantity still to hand out; each recorded allocation with a non-null adjusted quantity
		// is subtracted from it.
		BigDecimal baseRemainQty = calRecordDetailInfo.getUnprocessBaseQty();
		// 本次分配的合计量
		BigDecimal sumbasequotaQty = BigDecimal.ZERO;
		Long calRuleID = calRecordDetailInfo.getAllocCalRuleID();
		Map<String, String> allocFldMap = calRecordDetailInfo.getAllocTgtFieldMap();
		Map<Integer, List<Map<String, Object>>> allocDefMap =
				calRecordDetailInfo.getAllocQueryResultInfos();
		// 按优先级存放的分配计算结果
		Map<Integer, List<Map<String, Object>>> allocCalResultInfos = new HashMap<>(16);
		if (allocDefMap != null) {
			log.info("Alloc,defMap，即AllocQueryResultInfos：" + allocDefMap.toString());
			// Keyed by result-key strings; the values are quantities already allocated per key.
			Map<String, BigDecimal> allSupplierQtyMap =
					AllocAlgorithmHelper.getHistoryBillBaseQty(calRuleID, calRecordDetailInfo);
			log.info("Alloc,historyData：{}", allSupplierQtyMap);

			// 合并本批次其他需求计算中的分录的累计已分配量
			Map<String, BigDecimal> supplierBaseQty = calRecordDetailInfo.getSupplierBaseQty();
			// 有供应商累计分配量时优先使用，否则使用本批次累计分配量
			if (supplierBaseQty != null && supplierBaseQty.size() > 0) {
				// Supplier totals take precedence: when that map has entries, the current batch
				// totals are not merged, so the two are never added together.
				allSupplierQtyMap = mergeCurrentAllotQty(allSupplierQtyMap, supplierBaseQty);
			} else {
				Map<String, BigDecimal> currentBatchSupplierQty =
						calRecordDetailInfo.getCurrentBatchAllocQty();
				if (currentBatchSupplierQty != null) {
					allSupplierQtyMap =
							mergeCurrentAllotQty(allSupplierQtyMap, currentBatchSupplierQty);
					log.info("Alloc,currentBatchQty：{}", currentBatchSupplierQty);
				}
			}

			// 根据历史分配量计算各分配结果的剩余比例并排序
			List<AllocRateDTO> sortRateDTO =
					AllocAlgorithmHelper.getHistoryRate(allSupplierQtyMap, allocDefMap, calRecordDetailInfo.getAllocResultKey());
			StringBuilder qrStr = new StringBuilder();
			for (AllocRateDTO qrdto : sortRateDTO) {
				qrStr.append(qrdto.getPriority()).append(" : ").append(qrdto.getRsltKey())
						.append(" : ").append(qrdto.getSurplusRate()).append(" ; ");
			}
			log.info("Alloc,datakey={},DynamicAllocStrategy，sortRateDTO：priority : rsltKey : surplusRate = {}",
					calRecordDetailInfo.getDataKey(), qrStr.toString());

			if (sortRateDTO.size() > 0) {
				for (int i = 0; i < sortRateDTO.size(); i++) {
					// 剩余量已分配完则退出
					if (baseRemainQty.compareTo(BigDecimal.ZERO) <= 0) {
						// Once the remainder reaches zero, the remaining sorted keys are neither
						// allocated nor recorded.
						break;
					}
					String rsltKey = sortRateDTO.get(i).getRsltKey();
					int priority = sortRateDTO.get(i).getPriority();
					// The DTO's priority selects which definition list is searched for its key.
					List<Map<String, Object>> allocDefLst = allocDefMap.get(priority);
					// 遍历本优先级的定义分配量
					for (int j = 0; j < allocDefLst.size(); j++) {
						// Builds the row's key by joining the values of the result-key fields with
						// $$, skipping validdate and invaliddate. For example, supplier 1001 and
						// org 2002 give 1001$$2002. A row matches only when this string equals the
						// DTO's rsltKey, so both must be built from the same fields in the same
						// order.
						StringBuilder defsb = new StringBuilder();
						Set<String> allocRsltKey = calRecordDetailInfo.getAllocResultKey();
						for (String keyStr : allocRsltKey) {
							if ("validdate".equalsIgnoreCase(keyStr)
									|| "invaliddate".equalsIgnoreCase(keyStr)) {
							} else {
								if ("".equals(defsb.toString())) {
									defsb.append(allocDefLst.get(j).get(keyStr));
								} else {
									defsb.append("$$").append(allocDefLst.get(j).get(keyStr));
								}
							}
						}
						String defStr = defsb.toString();
						// 遍历到可以匹配的定义分配量
						if (rsltKey != null && defStr != null && defStr.equals(rsltKey)) {
							// The definition row itself is updated and kept as the result, so the
							// query result maps gain the calculated fields.
							Map<String, Object> allocCalResultMap = allocDefLst.get(j);

							// 当前剩余量作为分配量
							allocCalResultMap.put("quotaedBaseQty", baseRemainQty);
							// 本需求与供应商对应的分配量
							BigDecimal srcAdjustBaseQty = new BigDecimal(0);
							
							BigDecimal maxBaseQty = new BigDecimal(0);
							BigDecimal minBaseQty = new BigDecimal(0);
							BigDecimal packageBatchQty = new BigDecimal(0);
							BigDecimal leadDay = new BigDecimal(0);
							// With adjustment on, the source list entry for the row's supplier,
							// org and material may change the quantity and supplies the max, min,
							// package quantity and lead day. Otherwise the whole remainder is
							// taken and those values stay zero.
							if (isResultAdjust) {
								// 根据（供应商，组织，物料）获取货源清单调整后的分配量
								Long supplierId = (Long) allocDefLst.get(j).get("supplier");
								Long orgId = (Long) allocDefLst.get(j).get("org");
								Long materialId = (Long) allocDefLst.get(j).get("material");
								Map<String, BigDecimal> sourceListRst =
										AllocAlgorithmHelper.getAllocedQtyBySourceList(supplierId, orgId, materialId,
												baseRemainQty, calRecordDetailInfo.getAllocDate(), materialId,
												sourcelistDS);
								srcAdjustBaseQty = sourceListRst.get("srcAdjustBaseQty");
								maxBaseQty = sourceListRst.get("maxBaseQty");
								minBaseQty = sourceListRst.get("minBaseQty");
								packageBatchQty = sourceListRst.get("packageBaseQty");
								leadDay = sourceListRst.get("leadDay");
							}else {
								// Without adjustment, the first matched key takes everything left,
								// and the loop stops at the next key.
								srcAdjustBaseQty = baseRemainQty;
							}
							// 调整后分配量不大于0时不记录结果
							if(srcAdjustBaseQty != null && srcAdjustBaseQty.compareTo(BigDecimal.ZERO) <= 0) {
								// This break and the one after matching leave only the row loop. A
								// key adjusted to zero or below is therefore skipped, and the next
								// sorted key is offered the same remainder.
								break;
							}else {
								// 从剩余量中扣减并累计到合计量
								if(srcAdjustBaseQty != null) {
									// Example: remainder 100 and a source list result of 60 leave
									// 40 for the next key. A null adjusted quantity is still
									// recorded but takes nothing from the remainder.
									baseRemainQty = baseRemainQty.subtract(srcAdjustBaseQty);
									sumbasequotaQty = sumbasequotaQty.add(srcAdjustBaseQty);
								}

								allocCalResultMap.put("srcAdjustBaseQty", srcAdjustBaseQty);
								allocCalResultMap.put("maxBaseQty", maxBaseQty);
								allocCalResultMap.put("minBaseQty", minBaseQty);
								allocCalResultMap.put("packageBaseQty", packageBatchQty);
								allocCalResultMap.put("leadDay", leadDay);
								// This adds per-key totals onto the entry so later entries in the
								// same batch count them as already allocated; a null adjusted
								// quantity is not counted, as in the remainder above.
								if (srcAdjustBaseQty == null) {
									// 无调整后分配量时不计入本批次累计量
								} else if (calRecordDetailInfo.getCurrentBatchAllocQty() == null) {
									Map<String, BigDecimal> allocedQtyMap = new HashMap<>(16);
									allocedQtyMap.put(rsltKey, srcAdjustBaseQty);
									calRecordDetailInfo.setCurrentBatchAllocQty(allocedQtyMap);
								} else if (calRecordDetailInfo.getCurrentBatchAllocQty().get(rsltKey) != null) {
									BigDecimal currentBatchAllocQty =
											calRecordDetailInfo.getCurrentBatchAllocQty().get(rsltKey)
													.add(srcAdjustBaseQty);
									calRecordDetailInfo.getCurrentBatchAllocQty().put(rsltKey,
											currentBatchAllocQty);
								} else {
									calRecordDetailInfo.getCurrentBatchAllocQty().put(rsltKey,
											srcAdjustBaseQty);
								}

								// Results are grouped by the key's priority, and keys of one
								// priority share one list in visiting order.
								if (allocCalResultInfos.get(priority) == null) {
									List<Map<String, Object>> allocCalResultLst =
											new ArrayList<>(16);
									allocCalResultLst.add(allocCalResultMap);
									allocCalResultInfos.put(priority, allocCalResultLst);
								} else {
									allocCalResultInfos.get(priority).add(allocCalResultMap);
								}
							}
							// 已匹配到对应的定义分配量，退出本优先级的遍历
							break;
						}
					}
				}
			}
		} else {
			log.info("Alloc,defmap，即AllocQueryResultInfos为空！");
		}
		// Set even when no definitions exist, which leaves an empty result map.
		calRecordDetailInfo.setAllocCalculateResultInfos(allocCalResultInfos);
		return calRecordDetailInfo;
	}

	/**
	 * 功能描述：合并本批次其他需求计算中的分录的累计已分配量
	 */
	private Map<String, BigDecimal> mergeCurrentAllotQty(Map<String, BigDecimal> allSupplierAndQtyMap,
			Map<String, BigDecimal> currentBatchAllocQty) {
		// With no history, the batch map is returned as it is. With empty history, a new map holds
		// the batch entries. Otherwise batch quantities are added into the history map in place;
		// for example, history {A:50} and batch {A:20, B:10} give {A:70, B:10}.
		if (allSupplierAndQtyMap == null) {
			return currentBatchAllocQty;
		}
		if ((allSupplierAndQtyMap == null) || (allSupplierAndQtyMap.isEmpty())) {
			allSupplierAndQtyMap = new HashMap<>(10);
			allSupplierAndQtyMap.putAll(currentBatchAllocQty);
		} else {
			for (Map.Entry<String, BigDecimal> entry : currentBatchAllocQty.entrySet()) {
				BigDecimal allotQtyDB = allSupplierAndQtyMap.get(entry.getKey());
				BigDecimal currentAllotQty = currentBatchAllocQty.get(entry.getKey());
				if (allotQtyDB == null) {
					allSupplierAndQtyMap.put(entry.getKey(), currentAllotQty);
				} else {
					allSupplierAndQtyMap.put(entry.getKey(), allotQtyDB.add(currentAllotQty));
				}
			}
		}
		return allSupplierAndQtyMap;
	}
}
