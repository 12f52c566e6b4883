/*
 * Chooses one supply organization to receive a whole quantity by comparing each organization's
 * configured target ratio with the share it has already received, and gives everything to the one
 * furthest below its target. There are two entry paths. algorithm() works on an
 * AllocRecordDetailInfo: a helper supplies historical totals, and this method adds figures from
 * the same batch and takes the first ranked result key. It then writes the full unprocessed base
 * quantity onto the matching allocation definition row and adds it to the record's current-batch
 * totals, so later rows in the same batch see earlier results. execute() works on a parameter map
 * instead: it loads production quota entries, builds historical percentages per supply
 * organization from a configurable entity, and blends in this batch's shares. It then ranks by
 * target minus history and assigns all of baseQty to the top entry.
 */
package kd.mpscmm.msplan.mservice.service.alloc.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.mservice.service.alloc.helper.AllocAlgorithmHelper;
import kd.mpscmm.msplan.mservice.service.alloc.pojo.AllocRateDTO;
import kd.mpscmm.msplan.mservice.service.alloc.pojo.AllocRecordDetailInfo;

/**
 * <p>动态补偿策略类
 * <p>根据场景类型或物料维度找到对应的生产配额数据，根据配置的数据来源计算历史分配比例（同货同源），对比目标比例排序，取差值最大的供应组织分配。当未找到对应配额数据时，不分配数量。
 */
public class OrderDynamicProportionAllocStrategy extends AbstractAllocStrategy {

    private static final Log log = LogFactory.getLog(OrderDynamicProportionAllocStrategy.class);

    private static final String ENTITY_PRODUCTION_QUOTA = "msplan_productionquota";
    private static final String ENTITY_SCENE_TYPE = "msplan_scenetype";

    /** 所有可能的数据维度，按优先级排序 */
    private static final String DIM_MATERIAL = "material";
    private static final String DIM_PRODUCT_MODEL = "productmodel";
    private static final String DIM_PRODUCT_SERIES = "productseries";
    private static final String DIM_PRODUCT_FAMILY = "productfamily";
    private static final String DIM_PRODUCT_LINE = "productline";

    /** 维度匹配优先级顺序 */
    private static final String[] DIMENSION_ORDER = {
            DIM_MATERIAL, DIM_PRODUCT_MODEL, DIM_PRODUCT_SERIES,
            DIM_PRODUCT_FAMILY, DIM_PRODUCT_LINE
    };

    /** 维度与单据字段的映射 */
    private static final String[] DIMENSION_FIELDS = {
            "material.id", "productmodel.id", "productseries.id",
            "productfamily.id", "productline.id"
    };

    /** 维度与allocParams键名的映射 */
    private static final String[] DIMENSION_PARAM_KEYS = {
            "material", "productmodel", "productseries",
            "productfamily", "productline"
    };

    /**
     * 实现抽象类中的算法方法
     * <p>实现逻辑：取历史同货同源的分配数据，结合本批次已分配数据计算出实时分配比例，对比目标分配比例，得到差值，按差值降序排列。选择差值最大的分配行进行数量分配
     * @param calRecordDetailInfo 计算明细信息
     * @param isResultAdjust 是否结果调整（本策略未使用）
     * @param sourcelistDS 货源清单DS数据集（本策略未使用）
     * @return 写入计算结果后的计算明细信息
     */
    @Override
    public AllocRecordDetailInfo algorithm(AllocRecordDetailInfo calRecordDetailInfo,
                                           Boolean isResultAdjust, DataSet sourcelistDS){
        //实际导入的基本单位数量
        BigDecimal baseRemainQty = calRecordDetailInfo.getUnprocessBaseQty();
        //总物理量
        BigDecimal sumbasequotaQty = BigDecimal.ZERO;
        //获取计算规则ID
        Long calRuleID = calRecordDetailInfo.getAllocCalRuleID();
        // 目标分配字段映射
        calRecordDetailInfo.getAllocTgtFieldMap();
        // 分配定义数据
        Map<Integer, List<Map<String, Object>>> allocDefMap = calRecordDetailInfo.getAllocQueryResultInfos();
        // Keyed by allocation priority. It stays empty when no definition row matches, and it is
        // stored on the record in every case, so an empty map means nothing was allocated for this
        // row.
        Map<Integer, List<Map<String, Object>>> allocCalResultInfos = new HashMap<>(16);
        if (allocDefMap != null) {
            log.info("OrderDynamic,defMap，即AllocQueryResultInfos：{}", allocDefMap);
            // 获取历史分配汇总数据
            Map<String, BigDecimal> allSupplierQtyMap = AllocAlgorithmHelper.getHistoryBillBaseQty(calRuleID, calRecordDetailInfo);
            log.info("OrderDynamic,historyData：{}", allSupplierQtyMap);
            // supplierBaseQty takes precedence. When it is non-empty, the record's current-batch
            // totals are not merged at all, so only one of the two sources is ever added to
            // history.
            Map<String, BigDecimal> supplierBaseQty = calRecordDetailInfo.getSupplierBaseQty();
            //加入本单其他待分配行的最新分配结果数据
            if (supplierBaseQty!=null && supplierBaseQty.size()>0){
                // In the non-empty case mergeCurrentAllotQty adds into the history map it is
                // given, so the helper's returned map is changed in place.
                allSupplierQtyMap = mergeCurrentAllotQty(allSupplierQtyMap, supplierBaseQty);
            }else{
                Map<String, BigDecimal> currentBatchSupplierQty = calRecordDetailInfo.getCurrentBatchAllocQty();
                if (currentBatchSupplierQty != null) {
                    allSupplierQtyMap = mergeCurrentAllotQty(allSupplierQtyMap, currentBatchSupplierQty);
                    log.info("OrderDynamic,currentBatchQty：{}", currentBatchSupplierQty);
                }
            }
            // 计算历史同货同源的供应商比例数据
            List<AllocRateDTO> sortRateDTO = AllocAlgorithmHelper.getHistoryRate(allSupplierQtyMap, allocDefMap, calRecordDetailInfo.getAllocResultKey());
            //log
            if (sortRateDTO != null) {
                // Builds a single log line of priority, result key and surplus rate, in the ranked
                // order used below.
                StringBuilder qrStr = new StringBuilder();
                for (AllocRateDTO qrdto : sortRateDTO) {
                    qrStr.append(qrdto.getPriority()).append(" : ").append(qrdto.getRsltKey()).append(" : ").append(qrdto.getSurplusRate()).append(" ; ");
                }
                log.info("OrderDynamic,datakey={},sortRateDTO：priority : rsltKey : surplusRate = {}",calRecordDetailInfo.getDataKey(), qrStr.toString());
            }
            // An empty or null ranking leaves allocCalResultInfos empty, so this row gets no
            // allocation.
            if (sortRateDTO != null && sortRateDTO.size() > 0) {
                // 差值最大的供应商结果key
                String rsltKey = sortRateDTO.get(0).getRsltKey();
                // 差值最大的供应商对应的优先级
                int priority =  sortRateDTO.get(0).getPriority();
                //找到 分配规则中与 rsltKey 值相同 的分配定义规则，按规则分配
                List<Map<String, Object>> allocDefLst = allocDefMap.get(priority);
                // Only the definitions under the top entry's priority are searched. If that
                // priority has no list, nothing is allocated.
                if (allocDefLst != null) {
                    //找到保存到下游的规则行结果
                    for (int j = 0; j < allocDefLst.size(); j++) {
                        // Rebuilds each definition row's result key so it can be compared with
                        // rsltKey. The values of the allocation result key fields are joined with
                        // "$$" in the set's iteration order, skipping validdate and invaliddate.
                        // With fields supplyorg=1001 and warehouse=2002 the key is "1001$$2002". A
                        // missing field value is appended as the text "null".
                        StringBuilder defsb = new StringBuilder();
                        Set<String> allocRsltKey = calRecordDetailInfo.getAllocResultKey();
                        for (String keyStr : allocRsltKey) {
                            if ("validdate".equalsIgnoreCase(keyStr) || "invaliddate".equalsIgnoreCase(keyStr)) {
                                continue;
                            }
                            // The first value goes in without a separator; every later value is
                            // prefixed with "$$".
                            if ("".equals(defsb.toString())) {
                                defsb.append(allocDefLst.get(j).get(keyStr));
                            } else {
                                defsb.append("$$").append(allocDefLst.get(j).get(keyStr));
                            }
                        }
                        String defStr = defsb.toString();
                        // Only the first definition row whose rebuilt key equals rsltKey is used;
                        // the loop breaks after it.
                        if (rsltKey != null && defStr.equals(rsltKey)) {
                            Map<String, Object> allocCalResultMap;
                            // The definition map itself becomes the result row. The puts below
                            // therefore also change the entry held in allocDefMap.
                            allocCalResultMap = allocDefLst.get(j);
                            // The whole unprocessed base quantity goes to this single row; this
                            // strategy does not split a row across organizations.
                            allocCalResultMap.put("quotaedBaseQty", baseRemainQty);
                            //计算出来的值
                            BigDecimal srcAdjustBaseQty = baseRemainQty;
                            //物理量
                            allocCalResultMap.put("srcAdjustBaseQty", srcAdjustBaseQty);
                            // Limits, package size and lead days are reset to zero on the result
                            // row.
                            allocCalResultMap.put("maxBaseQty", BigDecimal.ZERO);
                            allocCalResultMap.put("minBaseQty", BigDecimal.ZERO);
                            allocCalResultMap.put("packageBaseQty", BigDecimal.ZERO);
                            allocCalResultMap.put("leadDay", BigDecimal.ZERO);

                            sumbasequotaQty = sumbasequotaQty.add(srcAdjustBaseQty);
                            //当前批次分配，需累加该值，方便同一批次其他行使用
                            if (calRecordDetailInfo.getCurrentBatchAllocQty() == null) {
                                Map<String, BigDecimal> allocedQtyMap = new HashMap<>(16);
                                //保存结果key与分配数量
                                allocedQtyMap.put(rsltKey, srcAdjustBaseQty);
                                calRecordDetailInfo.setCurrentBatchAllocQty(allocedQtyMap);
                            } else {
                                BigDecimal existing = calRecordDetailInfo.getCurrentBatchAllocQty().get(rsltKey);
                                if (existing != null) {
                                    calRecordDetailInfo.getCurrentBatchAllocQty().put(rsltKey, existing.add(srcAdjustBaseQty));
                                } else {
                                    calRecordDetailInfo.getCurrentBatchAllocQty().put(rsltKey, srcAdjustBaseQty);
                                }
                            }
                            // Holds exactly one row, stored under the chosen priority.
                            List<Map<String, Object>> allocCalResultLst = new ArrayList<>(16);
                            // 将计算得到的行结果保存到集合中
                            allocCalResultLst.add(allocCalResultMap);
                            allocCalResultInfos.put(priority, allocCalResultLst);
                            //寻找已找到符合规则的分配定义行，退出找行
                            break;
                        }
                    }
                }
            }
        } else {
            log.info("OrderDynamic,defMap，即AllocQueryResultInfos为空！");
        }
        // Set even when empty, so any previous calculation result on the record is replaced.
        calRecordDetailInfo.setAllocCalculateResultInfos(allocCalResultInfos);
        return calRecordDetailInfo;
    }

    /**
     * 合并当前分配数量数据，到历史数据中
     * @param allSupplierAndQtyMap 历史分配数量
     * @param currentBatchAllocQty 当前分配数量
     * @return 合并后的分配数量
     */
    private Map<String, BigDecimal> mergeCurrentAllotQty(Map<String, BigDecimal> allSupplierAndQtyMap, Map<String, BigDecimal> currentBatchAllocQty) {
        // With no history, the current-batch map itself is returned rather than a copy.
        if (allSupplierAndQtyMap == null) {
            return currentBatchAllocQty;
        }
        // An empty history is replaced by a new map filled with the current figures.
        if (allSupplierAndQtyMap.isEmpty()) {
            allSupplierAndQtyMap = new HashMap<>(10);
            allSupplierAndQtyMap.putAll(currentBatchAllocQty);
        } else {
            // 遍历当前批次的分配数量
            for (Map.Entry<String, BigDecimal> entry : currentBatchAllocQty.entrySet()) {
                // 根据 key 获取已经分配的数量
                BigDecimal allotQtyDB = allSupplierAndQtyMap.get(entry.getKey());
                // Adds per key. History {A:100} plus current {A:20, B:5} gives {A:120, B:5}.
                BigDecimal currentAllotQty = entry.getValue();
                if (allotQtyDB == null) {
                    allSupplierAndQtyMap.put(entry.getKey(), currentAllotQty);
                } else {
                    allSupplierAndQtyMap.put(entry.getKey(), allotQtyDB.add(currentAllotQty));
                }
            }
        }
        // In the non-empty case this is the caller's history map, updated in place.
        return allSupplierAndQtyMap;
    }

    /**
     * 执行分配动态补偿流程
     *
     * @param allocParams 分配参数，含 planOrg, material, baseQty, batchAllocatedData, baseDataSource 等
     * @return 分配结果列表
     */
    public List<Map<String, Object>> execute(final Map<String, Object> allocParams) {
        // Every early exit returns this empty list, meaning no allocation.
        final List<Map<String, Object>> result = new ArrayList<>();
        // The casts require Long and BigDecimal values. A value of any other type throws
        // ClassCastException here.
        final Long planOrg = (Long) allocParams.get("planOrg");
        final Long materialId = (Long) allocParams.get("material");
        final Long sceneTypeId = (Long) allocParams.get("sceneTypeId");
        final BigDecimal baseQty = (BigDecimal) allocParams.get("baseQty");

        // A zero or negative baseQty is rejected, as are a missing plan organization or material.
        if (planOrg == null || materialId == null || baseQty == null || baseQty.compareTo(BigDecimal.ZERO) <= 0) {
            log.warn("OrderDynamicProportionAllocStrategy: invalid params, planOrg={}, material={}, baseQty={}",
                    planOrg, materialId, baseQty);
            return result;
        }

        // 1. 查找生产配额数据
        final List<ProductionQuotaEntry> quotaEntries = findProductionQuota(allocParams, sceneTypeId);
        // Without quota entries there are no target ratios to compare, so nothing is allocated.
        if (quotaEntries.isEmpty()) {
            log.info("OrderDynamicProportionAllocStrategy: no production quota found for material={}", materialId);
            return result;
        }

        // 2. 计算历史同货同源比例
        final Map<Long, BigDecimal> historyRatioMap = calculateHistoryRatio(planOrg, materialId, allocParams);

        // 3. 合并当前批次已分配数据
        final List<Map<String, Object>> batchAllocatedData = (List<Map<String, Object>>) allocParams.get("batchAllocatedData");
        // mergeCurrentBatchData changes historyRatioMap in place before ranking.
        if (batchAllocatedData != null && !batchAllocatedData.isEmpty()) {
            mergeCurrentBatchData(historyRatioMap, batchAllocatedData, planOrg, materialId);
        }

        // 4. 按差值排序：差值 = 目标比例(targetRatio) - 历史比例(historyRatio)
        final List<AllocPriorityItem> sortedItems = sortByDifferenceDesc(quotaEntries, historyRatioMap);

        // 5. 选择差值最大的供应组织进行分配（全部分配到一个供应组织）
        if (!sortedItems.isEmpty()) {
            // Only the first ranked entry is used, and it receives the full baseQty.
            final AllocPriorityItem topItem = sortedItems.get(0);
            // The ratio figures are returned alongside the quantity so callers can see why this
            // organization was chosen.
            final Map<String, Object> allocResult = new HashMap<>(4);
            allocResult.put("supplyOrg", topItem.supplyOrgId);
            allocResult.put("allocQty", baseQty);
            allocResult.put("targetRatio", topItem.targetRatio);
            allocResult.put("historyRatio", topItem.historyRatio);
            allocResult.put("difference", topItem.difference);
            result.add(allocResult);
        }

        // The list holds at most one entry.
        return result;
    }

    /**
     * 查找生产配额数据
     * <p>
     * 匹配流程：
     * 1. 只查询启用状态、且当前日期在分录生效日期与失效日期之间的生产配额数据
     * 2. 场景类型ID不为空时，按场景类型查询
     * 3. 场景类型ID为空时，按维度优先级（物料→产品型号→产品系列→产品类别→产品线）逐个查询，
     *    返回第一个查到分录的维度的数据
     *
     * @param allocParams 分配参数
     * @param sceneTypeId 场景类型ID
     * @return 生产配额分录列表
     */
    private List<ProductionQuotaEntry> findProductionQuota(
            final Map<String, Object> allocParams, final Long sceneTypeId) {

        final List<ProductionQuotaEntry> entries = new ArrayList<>();

        // 基础过滤条件：启用状态
        final List<QFilter> baseFilters = new ArrayList<>();
        // Only quota headers whose usestatus is "A" are loaded.
        baseFilters.add(new QFilter("usestatus", "=", "A"));

        // 当前日期在有效期范围内（以生产配额分录为准）
        final Date today = new Date();
        // These date filters act on the load query. The same inclusive bounds are applied again to
        // each entry in extractEntries.
        baseFilters.add(new QFilter("entryentity.effectivedate", "<=", today));
        baseFilters.add(new QFilter("entryentity.expirydate", ">=", today));

        // 查询字段
        final String selectFields = "id,scenetype.id,scenetype.datadimension,material.id,productmodel.id," +
                "productseries.id,productfamily.id,productline.id,entryentity.id,entryentity.supplyorg.id," +
                "entryentity.supplyratio,entryentity.priority,entryentity.effectivedate,entryentity.expirydate";

        // With a scene type, every valid entry of every matching quota is returned. No dimension
        // filter is applied and there is no fallback to the dimension search.
        if (sceneTypeId != null) {
            // 按场景类型查询
            baseFilters.add(new QFilter("scenetype.id", "=", sceneTypeId));

            final DynamicObject[] quotaObjs = BusinessDataServiceHelper.load(
                    ENTITY_PRODUCTION_QUOTA, selectFields,
                    baseFilters.toArray(new QFilter[0]),
                    "entryentity.priority");
            extractEntries(entries, quotaObjs, today);
        } else {
            // 按维度优先级逐维度查询
            for (int i = 0; i < DIMENSION_ORDER.length; i++) {
                // The three dimension arrays are parallel and read by the same index. A missing or
                // non-positive parameter skips that dimension.
                final Long dimValue = (Long) allocParams.get(DIMENSION_PARAM_KEYS[i]);
                if (dimValue != null && dimValue > 0) {
                    // A fresh copy per dimension keeps earlier dimensions' filters out of later
                    // queries.
                    final List<QFilter> dimFilters = new ArrayList<>(baseFilters);

                    // 过滤：场景类型的数据维度为当前维度，且维度字段等于参数值
                    dimFilters.add(new QFilter("scenetype.datadimension", "=", DIMENSION_ORDER[i]));
                    dimFilters.add(new QFilter(DIMENSION_FIELDS[i], "=", dimValue));

                    final DynamicObject[] quotaObjs = BusinessDataServiceHelper.load(
                            ENTITY_PRODUCTION_QUOTA, selectFields,
                            dimFilters.toArray(new QFilter[0]),
                            "entryentity.priority");
                    extractEntries(entries, quotaObjs, today);

                    // The method returns at the first dimension that yields entries. If the
                    // material has no quota but its product model does, the product model entries
                    // are returned and series, family and line are never queried.
                    if (!entries.isEmpty()) {
                        log.info("OrderDynamicProportionAllocStrategy: found {} quota entries by dimension={}",
                                entries.size(), DIMENSION_ORDER[i]);
                        return entries;
                    }
                }
            }
        }

        // Empty when no dimension parameter matched any quota, or none was supplied.
        return entries;
    }

    /**
     * 从配额数据数组中提取分录到 entries 列表，只取当前日期在生效日期与失效日期之间的分录
     */
    private void extractEntries(List<ProductionQuotaEntry> entries, DynamicObject[] quotaObjs, Date today) {
        // A null result from the load adds nothing.
        if (quotaObjs == null) {
            return;
        }
        for (DynamicObject quota : quotaObjs) {
            final DynamicObjectCollection entryCollection =
                    quota.getDynamicObjectCollection("entryentity");
            if (entryCollection != null) {
                for (DynamicObject entryObj : entryCollection) {
                    final ProductionQuotaEntry entry = new ProductionQuotaEntry();
                    final DynamicObject supplyOrg = entryObj.getDynamicObject("supplyorg");
                    // An entry without a supply organization gets id 0 and is then dropped by the
                    // check below.
                    entry.supplyOrgId = supplyOrg != null ? supplyOrg.getLong("id") : 0L;
                    // Read as-is and later subtracted from history percentages, so it is compared
                    // on the same 0–100 scale.
                    entry.targetRatio = entryObj.getBigDecimal("supplyratio");
                    // Used only as the last tie-breaker in the ranking.
                    entry.priority = entryObj.getInt("priority");
                    // The load's date filter selects whole quotas, so each entry is checked again
                    // against the same instant.
                    final Date effectiveDate = entryObj.getDate("effectivedate");
                    // Both bounds are inclusive. An entry whose effective or expiry date is null
                    // is skipped.
                    final Date expiryDate = entryObj.getDate("expirydate");
                    if (entry.supplyOrgId > 0 && effectiveDate != null && !effectiveDate.after(today)
                            && expiryDate != null && !expiryDate.before(today)) {
                        entries.add(entry);
                    }
                }
            }
        }
    }

    /**
     * 计算历史同货同源比例
     * 从参数配置的数据来源实体查询历史数据，计算各供应组织的供应比例
     * <p>配置缺失时返回空map，算法继续执行（历史比例均为0）
     */
    private Map<Long, BigDecimal> calculateHistoryRatio(Long planOrg, Long materialId, Map<String, Object> allocParams) {
        // Maps supply organization id to its historical share as a percentage.
        final Map<Long, BigDecimal> ratioMap = new HashMap<>(8);

        // 从分配参数中获取 baseDataSource 配置
        final String baseDataSourceEntity = (String) allocParams.get("baseDataSourceEntity");
        // The source entity and its four field names all come from allocParams, so the history
        // query can target any entity.
        final String baseQtyField = (String) allocParams.get("baseDataQtyField");
        final String basePlanOrgField = (String) allocParams.get("baseDataPlanOrgField");
        final String baseSupplyOrgField = (String) allocParams.get("baseDataSupplyOrgField");
        final String baseMaterialField = (String) allocParams.get("baseDataMaterialField");

        // baseDataSource 配置缺失时返回空比例
        if (baseDataSourceEntity == null || baseQtyField == null || basePlanOrgField == null
                || baseSupplyOrgField == null || baseMaterialField == null) {
            // If any setting is missing, every organization's history is 0. Ranking then falls
            // back to the highest target ratio.
            log.info("OrderDynamicProportionAllocStrategy.calculateHistoryRatio: baseDataSource config incomplete, returning empty ratio map. planOrg={}, material={}", planOrg, materialId);
            return ratioMap;
        }

        try {
            // Matches on the configured plan organization and material fields.
            final QFilter planOrgFilter = new QFilter(basePlanOrgField, "=", planOrg);
            final QFilter materialFilter = new QFilter(baseMaterialField, "=", materialId);

            // 构建查询字段
            final String selectCols = baseSupplyOrgField + " as supplyorg, " + baseQtyField + " as baseqty";

            // The aliases supplyorg and baseqty are the names used by the grouping and the row
            // reads below.
            DataSet ds = QueryServiceHelper.queryDataSet(
                    "OrderDynamicProportionAllocStrategy",
                    baseDataSourceEntity,
                    selectCols,
                    new QFilter[]{planOrgFilter, materialFilter},
                    null);

            // No matching history also yields an empty map. The dataset is closed before
            // returning.
            if (ds == null || ds.isEmpty()) {
                if (ds != null) {
                    ds.close();
                }
                return ratioMap;
            }

            // 按供应组织汇总基数
            final DataSet grouped = ds.groupBy(new String[]{"supplyorg"}).sum("baseqty").finish();
            // Rows with a null organization or quantity are left out of both the per-organization
            // map and the total, so the shares still add up over the rows kept.
            BigDecimal totalQty = BigDecimal.ZERO;
            final Map<Long, BigDecimal> orgQtyMap = new HashMap<>(8);

            for (Row row : grouped) {
                final Long supplyOrgId = row.getLong("supplyorg");
                final BigDecimal qty = row.getBigDecimal("baseqty");
                if (supplyOrgId != null && qty != null) {
                    orgQtyMap.put(supplyOrgId, qty);
                    totalQty = totalQty.add(qty);
                }
            }
            // The grouped dataset is closed once its rows have been read.
            grouped.close();

            // 计算比例
            if (totalQty.compareTo(BigDecimal.ZERO) > 0) {
                // The fraction is rounded to 4 decimals before being multiplied by 100. For A=300
                // and B=100 the result is 75.0000 and 25.0000; for a third it is 33.3300.
                for (Map.Entry<Long, BigDecimal> entry : orgQtyMap.entrySet()) {
                    final BigDecimal ratio = entry.getValue()
                            .divide(totalQty, 4, RoundingMode.HALF_UP)
                            .multiply(new BigDecimal("100"));
                    ratioMap.put(entry.getKey(), ratio);
                }
            }
        } catch (Exception e) {
            // The exception is logged with plan organization and material, then rethrown, so
            // execute aborts.
            log.error("OrderDynamicProportionAllocStrategy.calculateHistoryRatio error: planOrg={}, material={}",
                    planOrg, materialId, e);
            // 历史比例取数失败时不按无历史继续分配
            throw e;
        }

        // Logs the final ratio map, including the empty result when totals were zero.
        log.info("OrderDynamicProportionAllocStrategy.calculateHistoryRatio: planOrg={}, material={}, ratioMap={}",
                planOrg, materialId, ratioMap);
        return ratioMap;
    }

    /**
     * 合并当前批次已分配数据，更新历史比例
     *
     * @param historyRatioMap     历史比例映射
     * @param batchAllocatedData  当前批次已分配数据列表
     * @param planOrg             计划组织
     * @param materialId          物料ID
     */
    private void mergeCurrentBatchData(final Map<Long, BigDecimal> historyRatioMap,
                                       final List<Map<String, Object>> batchAllocatedData,
                                       final Long planOrg,
                                       final Long materialId) {

        // Per-organization quantities and their total, counted only from this batch's matching
        // rows.
        final Map<Long, BigDecimal> batchOrgQtyMap = new HashMap<>(8);
        BigDecimal batchTotalQty = BigDecimal.ZERO;

        for (Map<String, Object> allocated : batchAllocatedData) {
            final Long allocPlanOrg = (Long) allocated.get("planOrg");
            final Long allocMaterial = (Long) allocated.get("material");

            // Only rows for the same plan organization and material count. Objects.equals also
            // handles null ids.
            if (Objects.equals(planOrg, allocPlanOrg) && Objects.equals(materialId, allocMaterial)) {
                final Long supplyOrg = (Long) allocated.get("supplyOrg");
                final BigDecimal allocQty = (BigDecimal) allocated.get("allocQty");
                if (supplyOrg != null && allocQty != null) {
                    // Several rows for the same organization are summed.
                    batchOrgQtyMap.merge(supplyOrg, allocQty, BigDecimal::add);
                    batchTotalQty = batchTotalQty.add(allocQty);
                }
            }
        }

        // 更新历史比例：计算当前批次比例后与历史比例合并
        if (batchTotalQty.compareTo(BigDecimal.ZERO) > 0) {
            // Each batch share is a percentage rounded the same way as history and then averaged
            // with the history value, without weighting by quantity. For history {A:60, B:40} and
            // a batch fully to A, A becomes (60+100)/2 = 80.0000 and B stays 40. The values
            // therefore need not total 100. An organization found only in the batch takes its
            // batch share directly.
            for (Map.Entry<Long, BigDecimal> entry : batchOrgQtyMap.entrySet()) {
                final BigDecimal batchRatio = entry.getValue()
                        .divide(batchTotalQty, 4, RoundingMode.HALF_UP)
                        .multiply(new BigDecimal("100"));
                // 将当前批次比例与历史比例取平均，无历史比例时直接使用当前批次比例
                historyRatioMap.merge(entry.getKey(), batchRatio,
                        (existing, newVal) -> existing.add(newVal).divide(new BigDecimal("2"), 4, RoundingMode.HALF_UP));
            }
        }
    }

    /**
     * 按差值降序排列
     * 差值 = 目标比例(targetRatio) - 历史比例(historyRatio)
     *
     * @param entries       生产配额分录列表
     * @param historyRatioMap 历史比例映射
     * @return 按差值降序排序的优先级列表
     */
    private List<AllocPriorityItem> sortByDifferenceDesc(final List<ProductionQuotaEntry> entries,
                                                         final Map<Long, BigDecimal> historyRatioMap) {
        // One ranking item is created per quota entry, including repeated supply organizations.
        final List<AllocPriorityItem> items = new ArrayList<>(entries.size());

        for (ProductionQuotaEntry entry : entries) {
            final AllocPriorityItem item = new AllocPriorityItem();
            item.supplyOrgId = entry.supplyOrgId;
            item.targetRatio = entry.targetRatio;
            item.priority = entry.priority;
            // An organization with no history counts as 0%, so its difference equals its full
            // target.
            item.historyRatio = historyRatioMap.getOrDefault(entry.supplyOrgId, BigDecimal.ZERO);
            // 差值 = 目标比例 - 历史比例
            item.difference = item.targetRatio.subtract(item.historyRatio);
            items.add(item);
        }

        // 按差值降序排列，差值相同时按目标比例降序，仍相同时按优先级升序
        items.sort((a, b) -> {
            // A larger difference sorts first.
            int cmp = b.difference.compareTo(a.difference);
            if (cmp != 0) {
                return cmp;
            }
            // On equal difference the larger target ratio wins.
            cmp = b.targetRatio.compareTo(a.targetRatio);
            if (cmp != 0) {
                return cmp;
            }
            // If both are still equal, the smaller priority number comes first.
            return Integer.compare(a.priority, b.priority);
        });

        return items;
    }

    /**
     * 解析物料的维度字段（从物料主数据获取）
     *
     * @param materialId 物料ID
     * @return 维度字段映射
     */
    public static Map<String, Long> resolveMaterialDimensions(Long materialId) {
        // Keys are the DIM_ constants, which equal the DIMENSION_PARAM_KEYS strings read by
        // findProductionQuota. The material id itself is not added.
        final Map<String, Long> dimensions = new HashMap<>(8);
        // A null or non-positive id returns an empty map without loading anything.
        if (materialId == null || materialId <= 0) {
            return dimensions;
        }

        // Loads through the cache, reading only the four dimension references.
        DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(
                materialId, "bd_material",
                "id,productmodel.id,productseries.id,productfamily.id,productline.id");
        if (material != null) {
            // Each dimension is added only when the material references it, so absent dimensions
            // leave no key.
            DynamicObject pm = material.getDynamicObject("productmodel");
            if (pm != null) {
                dimensions.put(DIM_PRODUCT_MODEL, pm.getLong("id"));
            }
            DynamicObject ps = material.getDynamicObject("productseries");
            if (ps != null) {
                dimensions.put(DIM_PRODUCT_SERIES, ps.getLong("id"));
            }
            DynamicObject pf = material.getDynamicObject("productfamily");
            if (pf != null) {
                dimensions.put(DIM_PRODUCT_FAMILY, pf.getLong("id"));
            }
            DynamicObject pl = material.getDynamicObject("productline");
            if (pl != null) {
                dimensions.put(DIM_PRODUCT_LINE, pl.getLong("id"));
            }
        }
        return dimensions;
    }

    /**
     * 生产配额分录内部类
     */
    private static class ProductionQuotaEntry {
        /**
         * Always greater than 0 once an entry passes extractEntries.
         */
        long supplyOrgId;
        /**
         * The quota entry's supplyratio, compared with history percentages.
         */
        BigDecimal targetRatio;
        /**
         * A smaller value wins only when difference and target ratio both tie.
         */
        int priority;
    }

    /**
     * 分配优先级项内部类
     */
    private static class AllocPriorityItem {
        /**
         * Copied from the quota entry. It becomes supplyOrg in the execute result.
         */
        long supplyOrgId;
        BigDecimal targetRatio;
        /**
         * 0 when the organization has no history or batch share.
         */
        BigDecimal historyRatio;
        /**
         * targetRatio minus historyRatio; the largest value is chosen.
         */
        BigDecimal difference;
        /**
         * Used only to break ties in sortByDifferenceDesc.
         */
        int priority;
    }
}
