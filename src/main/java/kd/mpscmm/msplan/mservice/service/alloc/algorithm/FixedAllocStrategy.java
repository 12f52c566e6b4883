/*
 * Splits a demand line's unprocessed base quantity among definition rows by fixed percentages, one
 * priority at a time. Priorities 1 through 998 are visited in ascending order, and each one
 * present splits what the previous present priority left. The last row of a priority takes
 * whatever its earlier rows left, so rounding differences land there. Shares are rounded to the
 * base unit's precision and rounding mode and may be adjusted through the source list data set.
 * Rows with a positive or null adjusted quantity are recorded under their priority in the line's
 * calculation results.
 */
package kd.mpscmm.msplan.mservice.service.alloc.algorithm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msplan.mservice.service.alloc.helper.AllocAlgorithmHelper;
import kd.mpscmm.msplan.mservice.service.alloc.pojo.AllocRecordDetailInfo;

/**
 *
 * 固定比分配策略算法实现类
 */
public class FixedAllocStrategy extends AbstractAllocStrategy {

	/**
	 * 取基本单位的精度，无单位时默认为10
	 *
	 * @return 基本单位的精度设置
	 */
	private static int getPrecision(DynamicObject unit) {
		// Ten decimal places apply when there is no unit record.
		int precision = 10;
		if (unit != null) {
			precision = unit.getInt("precision");
		}
		return precision;
	}

	/**
	 * 从单位里面将单位精度按照基本单位的设置转换为精度类型
	 * 
	 * @return BigDecimal里面的单位精度类型
	 */
	private static int getPrecisionType(DynamicObject unit) {
		// Half-up applies when there is no unit, when the setting is blank or when its code is not
		// 1, 2 or 3.
		int precisionType = BigDecimal.ROUND_HALF_UP;
		if (unit != null && StringUtils.isNotBlank(unit.get("precisionaccount"))) {
			// 1:四舍五入; 2:去尾法; 3:进一法
			String precisionAccount = unit.getString("precisionaccount");
			switch (precisionAccount) {
				case "1": {
					precisionType = BigDecimal.ROUND_HALF_UP;
					break;
				}
				case "2": {
					precisionType = BigDecimal.ROUND_DOWN;
					break;
				}
				case "3": {
					precisionType = BigDecimal.ROUND_UP;
					break;
				}
				default:
					break;
			}
		}
		return precisionType;
	}

	/**
	 * 固定比分配策略算法实现
	 * 
	 * @return 分配计算后的分配单分录信息
	 */
	@Override
	public AllocRecordDetailInfo algorithm(AllocRecordDetailInfo calRecordDetailInfo,
			Boolean isResultAdjust, DataSet sourcelistDS) {
		// 需求的缺货量-已分配量
		BigDecimal baseRemainQty = calRecordDetailInfo.getUnprocessBaseQty();

		// 需求的基本单位
		Long baseUnitID = calRecordDetailInfo.getBaseUnitID();
		// The unit is used only for rounding; getPrecision and getPrecisionType fall back to
		// defaults when it is null.
		DynamicObject baseUnit = BusinessDataServiceHelper.loadSingleFromCache(
				"bd_measureunits", new QFilter[] {new QFilter("id", "=", baseUnitID)});

		// 本次分配的合计量
		BigDecimal sumbasequotaQty = BigDecimal.ZERO;

		Map<String, String> allocTgtFieldMap = calRecordDetailInfo.getAllocTgtFieldMap();
		// 根据定义分配量map<优先级, list<Map<String, Object>>>
		Map<Integer, List<Map<String, Object>>> allocQryRsltMap =
				calRecordDetailInfo.getAllocQueryResultInfos();

		// 进行分配计算后的map<优先级, list<Map<String, Object>>>
		Map<Integer, List<Map<String, Object>>> allocCalResultInfos = new HashMap<>(16);
		// Only keys 1 to 998 are read, so other priorities in the map are never allocated.
		for (int m = 1; m < 999; m++) {
			List<Map<String, Object>> allocDefLst = allocQryRsltMap.get(m);
			if (allocDefLst != null) {
				// 扣减上一优先级已分配的合计量，剩余量小于等于0则结束计算
				baseRemainQty = baseRemainQty.subtract(sumbasequotaQty);
				sumbasequotaQty = BigDecimal.ZERO;

				if (baseRemainQty.compareTo(BigDecimal.ZERO) <= 0) {
					break;
				}
				List<Map<String, Object>> allocCalResultLst = new ArrayList<>(16);
				for (int i = 0; i < allocDefLst.size(); i++) {
					Map<String, Object> rowObj = allocDefLst.get(i);
					// 最后一行取剩余量减去本优先级已分配的合计量，其余按比例计算
					BigDecimal allotBaseQty = BigDecimal.ZERO;

					// Example: remainder 10, two decimals, half up, and rates 33.33 on the first
					// two of three rows give 3.33 and 3.33. The last row then gets 10 − 6.66 =
					// 3.34, whatever its own rate. The sum counts the adjusted quantities of
					// recorded rows only, and a single row takes the whole remainder.
					if (i == allocDefLst.size() - 1) {
						allotBaseQty = baseRemainQty.subtract(sumbasequotaQty);
					} else {
						allotBaseQty = baseRemainQty.multiply((BigDecimal) rowObj.get("quotarate"))
								.divide(new BigDecimal(100), getPrecision(baseUnit), getPrecisionType(baseUnit));
					}
					// The definition row is updated in place and reused as the result map.
					Map<String, Object> allocCalResultMap = rowObj;
					allocCalResultMap.put("quotaedBaseQty", allotBaseQty);
					// 本需求对应的本供应商分配量
					BigDecimal srcAdjustBaseQty = new BigDecimal(0);
					
					BigDecimal maxBaseQty = new BigDecimal(0);
					BigDecimal minBaseQty = new BigDecimal(0);
					BigDecimal packageBatchQty = new BigDecimal(0);
					BigDecimal leadDay = new BigDecimal(0);
					// The source list adjustment is given this row's own share, not the whole
					// remainder.
					if (isResultAdjust) {
						// 根据（供应商，组织，物料）获取货源清单调整后的分配量
						Long supplierId = (Long) rowObj.get("supplier");
						Long orgId = (Long) rowObj.get("org");
						Long materialId = (Long) rowObj.get("material");
						Map<String, BigDecimal> sourceListRst =
								AllocAlgorithmHelper.getAllocedQtyBySourceList(supplierId, orgId, materialId,
										allotBaseQty, calRecordDetailInfo.getAllocDate(), materialId,
										sourcelistDS);
						srcAdjustBaseQty = sourceListRst.get("srcAdjustBaseQty");
						maxBaseQty = sourceListRst.get("maxBaseQty");
						minBaseQty = sourceListRst.get("minBaseQty");
						packageBatchQty = sourceListRst.get("packageBaseQty");
						leadDay = sourceListRst.get("leadDay");
					}else {
						srcAdjustBaseQty = allotBaseQty;
					}

					// 调整后分配量为空或大于0时记录结果
					if(srcAdjustBaseQty == null || srcAdjustBaseQty.compareTo(BigDecimal.ZERO) > 0) {
						// 累计到本优先级的合计量中
						if(srcAdjustBaseQty != null) {
							// A null adjusted quantity is recorded but not added to the sum, so
							// the last row and the next priority treat it as unallocated. Rows
							// adjusted to zero or below are dropped.
							sumbasequotaQty = sumbasequotaQty.add(srcAdjustBaseQty);
						}

						allocCalResultMap.put("srcAdjustBaseQty", srcAdjustBaseQty);
						allocCalResultMap.put("maxBaseQty", maxBaseQty);
						allocCalResultMap.put("minBaseQty", minBaseQty);
						allocCalResultMap.put("packageBaseQty", packageBatchQty);
						allocCalResultMap.put("leadDay", leadDay);

						// 更新具体的供应商分配量
						allocCalResultLst.add(allocCalResultMap);
					}
				} // 遍历定义分配量
				// 分配计算后的结果
				allocCalResultInfos.put(m, allocCalResultLst);
			}
		}
		// A priority that was reached but had all its rows dropped appears with an empty list.
		// Priorities after the break are absent.
		calRecordDetailInfo.setAllocCalculateResultInfos(allocCalResultInfos);
		return calRecordDetailInfo;
	}
}
