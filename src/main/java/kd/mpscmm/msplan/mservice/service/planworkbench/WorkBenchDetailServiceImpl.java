package kd.mpscmm.msplan.mservice.service.planworkbench;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.toolkit.utils.SerializationUtils;
import kd.mpscmm.common.enums.KeyIndicatorAggTypeEnum;
import kd.mpscmm.common.enums.KeyIndicatorTypeEnum;
import kd.mpscmm.common.planscheme.model.DsConfig;
import kd.mpscmm.common.planscheme.model.Keyindicator;
import kd.mpscmm.common.planscheme.model.NewPlanOrder;
import kd.mpscmm.common.planscheme.model.PlanDimension;
import kd.mpscmm.common.planscheme.model.PlanPeriod;
import kd.mpscmm.common.planscheme.model.PlanScheme;
import kd.mpscmm.common.planscheme.model.PlanTemplate;
import kd.mpscmm.common.planscheme.model.UpdateDetail;
import kd.mpscmm.common.util.DateUtil;
import kd.mpscmm.msplan.business.planscheme.PlanPeriodHelper;
import kd.mpscmm.msplan.business.planscheme.PlanSchemeHelper;
import kd.mpscmm.msplan.business.planworkbench.aggregate.DateRangeAggregator;
import kd.mpscmm.msplan.business.planworkbench.formula.precision.DefaultUnitPrecisionResolver;
import kd.mpscmm.msplan.business.planworkbench.formula.precision.PrecisionResolver;
import kd.mpscmm.msplan.business.planworkbench.orchestrate.PlanWorkbenchCalculationOrchestrator;
import kd.mpscmm.msplan.business.planworkbench.orchestrate.model.DimGroupData;
import kd.mpscmm.msplan.business.planworkbench.orchestrate.model.PreparedContext;
import kd.mpscmm.msplan.mservice.planworkbench.api.WorkbenchDetailService;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;

public class WorkBenchDetailServiceImpl implements WorkbenchDetailService {

    private static final Log logger = LogFactory.getLog(WorkBenchDetailServiceImpl.class);

    PlanScheme getPlanWorkbenchDetails(String plannSchemeNumber) {
        return PlanSchemeHelper.getPlanScheme(plannSchemeNumber);
    }

    List<PlanTemplate> getDetailsByPlanScheme(PlanScheme planScheme) {
        return getDetailsByPlanScheme(planScheme, null);
    }

    /**
     * 根据计划方案及QFilter获取计划明细数据
     *
     * @param planScheme         计划方案
     * @param filterProvider     函数式接口，根据关键指标(Keyindicator)提供特定的QFilter，
     *                           若提供的QFilter非空，则调用数据集视图接口时，将其作为额外条件传入
     * @return 计划明细数据
     */
    List<PlanTemplate> getDetailsByPlanScheme(PlanScheme planScheme, Function<Keyindicator, QFilter> filterProvider) {
        List<PlanTemplate> planTemplates = new ArrayList<>(8);
        List<Keyindicator> keyindicators = planScheme.getKeyindicators();
        if (keyindicators == null)
            return planTemplates;
        List<PlanDimension> planDimensions = planScheme.getPlanDimensions();
        if (planDimensions == null)
            return planTemplates;
        for (Keyindicator keyindicator : keyindicators) {
            if (!KeyIndicatorTypeEnum.SYS_FETCH.getValue().equals(keyindicator.getType())) {
                continue; // 系统取数指标才需要取明细数据
            }
            List<DsConfig> dataSourceConfigurations = keyindicator.getDsConfigs();
            if (dataSourceConfigurations == null)
                continue;

            QFilter filter = filterProvider != null ? filterProvider.apply(keyindicator) : null;
            for (DsConfig configuration : dataSourceConfigurations) {
                try (DataSet ds = DataSourceFetchDataUtil.getDataSetByModel(configuration.getId(), null, filter)) {
                    for (Row row : ds) {
                        PlanTemplate planTemplate = new PlanTemplate();
                        planTemplate.setKeyindicator(keyindicator.getId());
                        RowMeta rowMeta = ds.getRowMeta();
                        for (PlanDimension planDimension : planDimensions) {
                            String dimKey = planDimension.getNumber();
                            int fieldIndex = rowMeta.getFieldIndex(dimKey, false);
                            if (fieldIndex == -1) {
                                continue;
                            }
                            Object value = row.get(fieldIndex);
                            planTemplate.setDetailValue(dimKey, value);
                        }
                        planTemplates.add(planTemplate);
                    }
                }
            }
        }
        return planTemplates;
    }

    public String getDetailsByPlanSchemeNumber(String plannSchemeNumber) {
        PlanScheme planScheme = getPlanWorkbenchDetails(plannSchemeNumber);
        if (planScheme == null) {
            return null;
        }
        List<PlanTemplate> planTemplates = getDetailsByPlanScheme(planScheme);
        List<List<Object>> list = new ArrayList<>(8);
        List<PlanDimension> planDimensions = planScheme.getPlanDimensions();
        if (planDimensions == null)
            return null;
        List<Object> planDimensionList = new ArrayList<>(8);
        planDimensionList.add("keyindicator");
        for (PlanDimension planDimension : planDimensions) {
            planDimensionList.add(planDimension.getNumber());
        }
        list.add(planDimensionList);

        for (PlanTemplate planTemplate : planTemplates) {
            List<Object> planTemplateList = new ArrayList<>(8);
            planTemplateList.add(planTemplate.getKeyindicator());
            for (PlanDimension planDimension : planDimensions) {
                planTemplateList.add(planTemplate.getDetailValue(planDimension.getNumber()));
            }
            list.add(planTemplateList);
        }
        if (list != null && list.size() > 0) {
            return SerializationUtils.toJsonString(list);
        } else {
            return null;
        }
    }

    /**
     * 按计划展示期获取计划明细数据，返回列信息、按期间聚合后的数据以及计划展示期。
     *
     * @param planSchemeNumber 计划方案编码
     * @param planPeriodId     计划展示期
     * @param planDate         排产基准日期
     * @param filterProvider   按关键指标提供额外过滤条件
     * @return 结果（success、message、columns、values、planPeriods）
     */
    public Map<String, Object> getDetailsByPlanPeriod(String planSchemeNumber, Object planPeriodId, Date planDate,
                                                      Function<Keyindicator, QFilter> filterProvider) {
        Map<String, Object> result = new HashMap<>(8);
        PlanScheme planScheme = getPlanWorkbenchDetails(planSchemeNumber);
        if (planScheme == null) {
            result.put("success", false);
            result.put("message", ResManager.loadKDString("计划方案不存在。", "WorkBenchDetailServiceImpl_0", "mpscmm-msplan-mservice", new Object[0]));
            return result;
        }
        List<PlanDimension> planDimensions = planScheme.getPlanDimensions();
        if (planDimensions == null || planDimensions.isEmpty()) {
            result.put("success", false);
            result.put("message", ResManager.loadKDString("计划方案没有定义计划维度。", "WorkBenchDetailServiceImpl_1", "mpscmm-msplan-mservice", new Object[0]));
            return result;
        }
        Map<String, Object> buildPeriodResult = PlanPeriodHelper.buildPlanPeriods(planPeriodId, planDate);
        boolean buildPeriodSuccess = (Boolean) buildPeriodResult.get("success");
        if (!buildPeriodSuccess) {
            String buildPeriodMsg = (String) buildPeriodResult.get("msg");
            result.put("success", false);
            result.put("message", buildPeriodMsg);
            return result;
        }
        @SuppressWarnings("unchecked")
        List<PlanPeriod> planPeriods = (List<PlanPeriod>) buildPeriodResult.get("planPeriods");
        List<PlanTemplate> planTemplates = getDetailsByPlanScheme(planScheme, filterProvider);
        if (planTemplates.isEmpty()) {
            result.put("success", false);
            result.put("message", ResManager.loadKDString("未取到明细数据。", "WorkBenchDetailServiceImpl_3", "mpscmm-msplan-mservice", new Object[0]));
            return result;
        }

        Map<String, Integer> colIndexMap = new HashMap<>(planDimensions.size() + planPeriods.size());
        List<Map<String, Object>> columnsList = new ArrayList<>(10);
        buildColumnInfo(planDimensions, planPeriods, colIndexMap, columnsList);
        result.put("columns", columnsList);

        List<Keyindicator> keyIndicators = planScheme.getKeyindicators();

        sortAndAddPlanTemplateData(planTemplates, planDimensions, keyIndicators);

        // 指标ID→指标编码映射
        Map<Long, String> idToNumber = new HashMap<>(keyIndicators.size());
        for (Keyindicator ki : keyIndicators) {
            if (ki.getNumber() != null) {
                idToNumber.put(ki.getId(), ki.getNumber());
            }
        }
        // 按维度分组，构建逐组Iterator
        Iterator<DimGroupData> dimGroupIter = buildDimGroupIterator(planTemplates, planDimensions, keyIndicators, idToNumber);

        // 初始化精度解析器
        PrecisionResolver precisionResolver = new DefaultUnitPrecisionResolver(keyIndicators);

        // 计算编排：逐组计算，收集每组结果
        Map<String, Map<String, NavigableMap<Date, BigDecimal>>> allDimResults = new LinkedHashMap<>(16);
        PlanWorkbenchCalculationOrchestrator.calculate(
                dimGroupIter,
                keyIndicators,
                planPeriods,
                precisionResolver,
                (dimKey, dailyData) -> allDimResults.put(dimKey, dailyData));
        // 聚合结果并转换为values
        Object[][] values = aggregateDimGroupResult(allDimResults, planDimensions, planPeriods, colIndexMap, keyIndicators);
        result.put("values", values);
        result.put("planPeriods", planPeriods);
        result.put("success", true);
        return result;
    }

    /**
     * 按维度将planTemplates分组，构建维度分组数据的Iterator。
     * <p>仅系统取数(SYS_FETCH)指标按日汇总明细数量，其他类型指标只放入空的日数据。
     *
     * @param planTemplates    扁平数据（含所有维度和指标）
     * @param planDimensions   维度列表（qty/datetime维度被排除）
     * @param keyIndicators    指标配置
     * @param idToNumber       指标ID→指标编码映射
     * @return 维度分组数据的Iterator
     */
    private Iterator<DimGroupData> buildDimGroupIterator(List<PlanTemplate> planTemplates,
            List<PlanDimension> planDimensions,
            List<Keyindicator> keyIndicators,
            Map<Long, String> idToNumber) {
        // 提取非时间维度用于分组键计算
        List<PlanDimension> sortDims = new ArrayList<>(planDimensions.size());
        for (PlanDimension dim : planDimensions) {
            if (!"qty".equals(dim.getNumber()) && !"datetime".equals(dim.getNumber())) {
                sortDims.add(dim);
            }
        }

        // 构建指标类型快速查找（ID→type）
        Map<Long, String> kiTypeMap = new HashMap<>(keyIndicators.size());
        for (Keyindicator ki : keyIndicators) {
            if (ki.getType() != null) {
                kiTypeMap.put(ki.getId(), ki.getType());
            }
        }

        // 按维度组合分组
        Map<String, List<PlanTemplate>> dimGroups = new LinkedHashMap<>(planTemplates.size());
        for (PlanTemplate pt : planTemplates) {
            String dimKey = buildDimKey(pt, sortDims);
            List<PlanTemplate> group = dimGroups.get(dimKey);
            if (group == null) {
                group = new ArrayList<>(keyIndicators.size());
                dimGroups.put(dimKey, group);
            }
            group.add(pt);
        }

        // 转换为DimGroupData列表（每次调用next()时返回下一组）
        List<DimGroupData> groups = new ArrayList<>(dimGroups.size());
        for (Map.Entry<String, List<PlanTemplate>> entry : dimGroups.entrySet()) {
            String dimKey = entry.getKey();
            Map<String, NavigableMap<Date, BigDecimal>> dailyData = new HashMap<>(keyIndicators.size());

            for (PlanTemplate pt : entry.getValue()) {
                Long kiId = pt.getKeyindicator();
                String number = idToNumber.get(kiId);
                if (number == null) continue;

                String kiType = kiTypeMap.get(kiId);
                if (!KeyIndicatorTypeEnum.SYS_FETCH.getValue().equals(kiType)) {
                    // 非系统取数类型没有明细数据
                    if (!dailyData.containsKey(number)) {
                        dailyData.put(number, new TreeMap<>());
                    }
                    continue;
                }

                // 系统取数指标：处理明细数据
                Date date = DateUtil.truncateToDay(pt.getDetailValueDate("datetime"));
                BigDecimal qty = pt.getDetailValueBigDecimal("qty");

                if (date != null && qty != null) {
                    NavigableMap<Date, BigDecimal> dateMap = dailyData.get(number);
                    if (dateMap == null) {
                        dateMap = new TreeMap<>();
                        dailyData.put(number, dateMap);
                    }
                    BigDecimal totalQty = dateMap.get(date);
                    dateMap.put(date, totalQty == null ? qty : totalQty.add(qty));
                }
            }

            groups.add(new DimGroupData(dimKey, dailyData));
        }

        return groups.iterator();
    }

    /**
     * 将维度×指标的日明细数据聚合到时间段，构建Object[][]结果数组。
     * <p>维度键(String)在此解析回各维度列的值。
     */
    private Object[][] aggregateDimGroupResult(
            Map<String, Map<String, NavigableMap<Date, BigDecimal>>> allDimResults,
            List<PlanDimension> planDimensions,
            List<PlanPeriod> planPeriods,
            Map<String, Integer> colIndexMap,
            List<Keyindicator> keyIndicators) {
        // 提取非时间维度用于解析维度键
        List<PlanDimension> sortDims = new ArrayList<>(planDimensions.size());
        for (PlanDimension dim : planDimensions) {
            if (!"qty".equals(dim.getNumber()) && !"datetime".equals(dim.getNumber())) {
                sortDims.add(dim);
            }
        }
        int kiColIndex = colIndexMap.get("keyindicator");
        List<Object[]> rows = new ArrayList<>(allDimResults.size() * keyIndicators.size());

        for (Map.Entry<String, Map<String, NavigableMap<Date, BigDecimal>>> dimEntry : allDimResults.entrySet()) {
            String dimKey = dimEntry.getKey();
            Map<String, NavigableMap<Date, BigDecimal>> dailyData = dimEntry.getValue();

            // 解析维度键回维度值
            String[] dimValues = dimKey.split("\u0001");

            for (Keyindicator ki : keyIndicators) {
                String number = ki.getNumber();
                if (number == null) {
                    logger.warn("关键数据编码为空，跳过，id={}", ki.getId());
                    continue;
                }

                Object[] row = new Object[colIndexMap.size()];
                // 填充维度列
                for (int i = 0; i < sortDims.size() && i < dimValues.length; i++) {
                    Integer colIdx = colIndexMap.get(sortDims.get(i).getNumber());
                    if (colIdx != null) {
                        try {
                            row[colIdx] = "null".equals(dimValues[i]) ? null : Long.valueOf(dimValues[i]);
                        } catch (NumberFormatException e) {
                            logger.error("维度值转换Long失败，dimValue=" + dimValues[i], e);
                            throw new KDBizException(String.format(ResManager.loadKDString("维度值格式异常：%s", "WorkBenchDetailServiceImpl_7", "mpscmm-msplan-mservice", new Object[0]), dimValues[i]));
                        }
                    }
                }
                row[kiColIndex] = ki.getId();

                NavigableMap<Date, BigDecimal> dateMap = dailyData.get(number);
                if (dateMap == null) {
                    dateMap = new TreeMap<>();
                }

                // 各聚合类型统一走DateRangeAggregator.aggregate()
                KeyIndicatorAggTypeEnum aggType = resolveAggType(ki);

                for (PlanPeriod period : planPeriods) {
                    Integer colIdx = colIndexMap.get(period.getId());
                    if (colIdx != null) {
                        row[colIdx] = DateRangeAggregator.aggregate(
                                dateMap, period.getStartDate(), period.getEndDate(), aggType);
                    }
                }

                rows.add(row);
            }
        }

        return rows.toArray(new Object[0][]);
    }

    /**
     * 解析指标的聚合类型枚举：优先取 aggtype 字段值对应的枚举，未匹配时 SYS_CALC 为 LAST，否则默认 SUM。
     * @param ki 指标
     * @return 指标的聚合类型枚举
     */
    private KeyIndicatorAggTypeEnum resolveAggType(Keyindicator ki) {
        String aggTypeVal = ki.getAggtype();
        if (aggTypeVal != null) {
            for (KeyIndicatorAggTypeEnum e : KeyIndicatorAggTypeEnum.values()) {
                if (e.getValue().equals(aggTypeVal)) {
                    return e;
                }
            }
        }
        if (KeyIndicatorTypeEnum.SYS_CALC.getValue().equals(ki.getType())) {
            return KeyIndicatorAggTypeEnum.LAST;
        }
        return KeyIndicatorAggTypeEnum.SUM;
    }

    /**
     * 构建列索引映射和对应的前端列元信息（columnsList）。
     * <p>分三段构建：
     * <ol>
     *   <li>计划维度列 — 跳过 qty和datetime
     *       <ul>
     *         <li>BasedataProp → fieldType="basedata"，额外携带 entityKey（基础资料实体id）和 dimDisplayProp（显示字段名）</li>
     *       </ul>
     *   </li>
     *   <li>关键数据列 — fieldKey="keyindicator" 对应的基础资料列，entityKey="msplan_keyindicator"</li>
     *   <li>计划展示期列 — fieldKey为period的id, fieldType="period", 携带额外字段
     *       （periodStart, periodEnd, showType, periodType, periodComplete）</li>
     * </ol>
     * </p>
     * @param planDimensions 计划方案中的维度列表，需跳过qty和datetime
     * @param planPeriods 计划展示期列表
     * @param colIndexMap 列索引映射 (key: fieldKey, value: 列索引)
     * @param columnsList 列信息List
     */
    private void buildColumnInfo(List<PlanDimension> planDimensions,
                                 List<PlanPeriod> planPeriods,
                                 Map<String, Integer> colIndexMap,
                                 List<Map<String, Object>> columnsList) {
        int colIndex = 0;
        MainEntityType planTplType = EntityMetadataCache.getDataEntityType("msplan_plantemplate");
        Map<String, IDataEntityProperty> planTplProps = planTplType.getAllFields();
        for (PlanDimension planDimension : planDimensions) {
            if (!"qty".equals(planDimension.getNumber()) && !"datetime".equals(planDimension.getNumber())) {
                colIndexMap.put(planDimension.getNumber(), colIndex++);
                Map<String, Object> dimColInfo = new HashMap<>(8);
                dimColInfo.put("fieldKey", planDimension.getNumber());
                dimColInfo.put("fieldName", planDimension.getName());
                dimColInfo.put("colType", "dim");
                IDataEntityProperty prop = planTplProps.get(planDimension.getNumber());
                if (prop instanceof BasedataProp) {
                    dimColInfo.put("fieldType", "basedata");
                    String baseEntityId = ((BasedataProp) prop).getBaseEntityId();
                    if (baseEntityId != null) {
                        dimColInfo.put("entityKey", baseEntityId);
                    }
                    dimColInfo.put("dimDisplayProp", planDimension.getDimDisplayProp());
                }
                columnsList.add(dimColInfo);
            }
        }
        colIndexMap.put("keyindicator", colIndex++);
        Map<String, Object> keyIndicatorColInfo = new HashMap<>(8);
        keyIndicatorColInfo.put("fieldKey", "keyindicator");
        keyIndicatorColInfo.put("fieldName", ResManager.loadKDString("关键数据", "WorkBenchDetailServiceImpl_4", "mpscmm-msplan-mservice", new Object[0]));
        keyIndicatorColInfo.put("fieldType", "basedata");
        keyIndicatorColInfo.put("colType", "keyindicator");
        keyIndicatorColInfo.put("entityKey", "msplan_keyindicator");
        columnsList.add(keyIndicatorColInfo);
        for (PlanPeriod period : planPeriods) {
            colIndexMap.put(period.getId(), colIndex++);
            Map<String, Object> periodColInfo = new HashMap<>(8);
            periodColInfo.put("fieldKey", period.getId());
            periodColInfo.put("fieldName", period.getName());
            periodColInfo.put("fieldType", "period");
            periodColInfo.put("colType", "period");
            periodColInfo.put("periodStart", period.getStartDate());
            periodColInfo.put("periodEnd", period.getEndDate());
            periodColInfo.put("showType", period.getShowType());
            periodColInfo.put("periodType", period.getPeriodType());
            periodColInfo.put("periodComplete", period.isComplete());
            columnsList.add(periodColInfo);
        }
    }

    private void sortAndAddPlanTemplateData(List<PlanTemplate> planTemplates, List<PlanDimension> planDimensions, List<Keyindicator> keyIndicators) {
        // 1.提取非时间维度用于排序(按维度升序)
        List<PlanDimension> sortDimensions = new ArrayList<>(planDimensions.size());
        for (PlanDimension dim : planDimensions) {
            if (!"qty".equals(dim.getNumber()) && !"datetime".equals(dim.getNumber())) {
                sortDimensions.add(dim);
            }
        }

        // 2.记录每个指标在方案指标列表中的顺序，用于维度相同时按指标排序
        Map<Long, Integer> keyIndicatorOrderMap = new HashMap<>(keyIndicators != null ? keyIndicators.size() : 0);
        if (keyIndicators != null) {
            for (int i = 0; i < keyIndicators.size(); i++) {
                keyIndicatorOrderMap.put(keyIndicators.get(i).getId(), i);
            }
        }

        // 3.为每个维度组合补充缺失的指标行(每个维度组合包含全部指标)
        if (keyIndicators != null && !keyIndicators.isEmpty()) {
            // 按维度组合分组（使用维度值作为分组键）
            Map<String, List<PlanTemplate>> dimGroupMap = new HashMap<>(planTemplates.size());
            Map<String, PlanTemplate> dimSampleMap = new HashMap<>(planTemplates.size());

            // 收集每个维度组合的样本和组内数据
            for (PlanTemplate planTemplate : planTemplates) {
                String dimKey = buildDimKey(planTemplate, sortDimensions);
                List<PlanTemplate> group = dimGroupMap.get(dimKey);
                if (group == null) {
                    group = new ArrayList<>(keyIndicators.size());
                    dimGroupMap.put(dimKey, group);
                    dimSampleMap.put(dimKey, planTemplate);
                }
                group.add(planTemplate);
            }

            // 为每个维度组合补充缺失的指标行
            for (Map.Entry<String, List<PlanTemplate>> entry : dimGroupMap.entrySet()) {
                List<PlanTemplate> group = entry.getValue();
                PlanTemplate sample = dimSampleMap.get(entry.getKey());

                // 收集该组合已有的指标 ID
                Set<Long> existingIndicators = new HashSet<>(group.size());
                for (PlanTemplate pt : group) {
                    if (pt.getKeyindicator() != null) {
                        existingIndicators.add(pt.getKeyindicator());
                    }
                }

                // 为缺失的每个指标创建一条 PlanTemplate 行
                for (Keyindicator indicator : keyIndicators) {
                    if (!existingIndicators.contains(indicator.getId())) {
                        PlanTemplate newTemplate = createPlanTemplate(indicator, sortDimensions, sample);
                        planTemplates.add(newTemplate);
                    }
                }
            }
        }

        // 4.排序（按维度升序、再按照指标的默认排序进行排序）
        planTemplates.sort((t1, t2) -> {
            for (PlanDimension dim : sortDimensions) {
                int cmp = compareLong(t1.getDetailValueLong(dim.getNumber()), t2.getDetailValueLong(dim.getNumber()));
                if (cmp != 0) return cmp;
            }
            Integer order1 = keyIndicatorOrderMap.get(t1.getKeyindicator());
            Integer order2 = keyIndicatorOrderMap.get(t2.getKeyindicator());
            if (order1 == null) order1 = Integer.MAX_VALUE;
            if (order2 == null) order2 = Integer.MAX_VALUE;
            return order1.compareTo(order2);
        });
    }

    /**
     * 创建一个新的 PlanTemplate，复用样本的维度值，指标设为指定的 keyindicator
     * @param indicator 关键数据
     * @param sortDimensions 计划维度
     * @param sample 空行的参照样本
     * @return 补齐指标后的新行数据
     */
    private PlanTemplate createPlanTemplate(Keyindicator indicator, List<PlanDimension> sortDimensions, PlanTemplate sample) {
        PlanTemplate newTemplate = new PlanTemplate();
        newTemplate.setKeyindicator(indicator.getId());
        for (PlanDimension dim : sortDimensions) {
            newTemplate.setDetailValue(dim.getNumber(), sample.getDetailValue(dim.getNumber()));
        }
        return newTemplate;
    }

    /**
     * 构建维度分组键
     * @param planTemplate 计划模板
     * @param dimensions 维度列表
     * @return 维度组合键
     */
    private String buildDimKey(PlanTemplate planTemplate, List<PlanDimension> dimensions) {
        StringBuilder key = new StringBuilder();
        for (PlanDimension dim : dimensions) {
            if (!"qty".equals(dim.getNumber()) && !"datetime".equals(dim.getNumber())) {
                if (key.length() > 0) key.append("\u0001");
                key.append(planTemplate.getDetailValueLong(dim.getNumber()));
            }
        }
        return key.toString();
    }

    private int compareLong(Long a, Long b) {
        if (a == null && b == null) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        return a.compareTo(b);
    }

    /**
     * 增量刷新：按修改的明细和新增的计划单重新计算受影响的维度组。
     */
    public Map<String, Object> refreshFormulas(String planSchemeNumber,
                                               List<PlanPeriod> planPeriods,
                                               Map<Long, UpdateDetail> modifiedDetails,
                                               List<NewPlanOrder> newPlanOrders,
                                               Set<String> affectedDimKeys,
                                               Function<Keyindicator, QFilter> filterProvider) {
        Map<String, Object> result = new HashMap<>(4);

        PlanScheme planScheme = getPlanWorkbenchDetails(planSchemeNumber);
        if (planScheme == null) {
            result.put("success", false);
            result.put("message", ResManager.loadKDString("计划方案不存在。", "WorkBenchDetailServiceImpl_0", "mpscmm-msplan-mservice", new Object[0]));
            return result;
        }
        List<PlanDimension> planDimensions = planScheme.getPlanDimensions();
        if (planDimensions == null || planDimensions.isEmpty()) {
            result.put("success", false);
            result.put("message", ResManager.loadKDString("计划方案没有定义计划维度。", "WorkBenchDetailServiceImpl_1", "mpscmm-msplan-mservice", new Object[0]));
            return result;
        }
        if (planPeriods == null || planPeriods.isEmpty()) {
            result.put("success", false);
            result.put("message", ResManager.loadKDString("计划展示期不能为空。", "WorkBenchDetailServiceImpl_6", "mpscmm-msplan-mservice", new Object[0]));
            return result;
        }

        List<PlanTemplate> planTemplates = getDetailsByPlanScheme(planScheme, filterProvider);
        if (planTemplates.isEmpty()) {
            result.put("success", false);
            result.put("message", ResManager.loadKDString("未取到明细数据。", "WorkBenchDetailServiceImpl_3", "mpscmm-msplan-mservice", new Object[0]));
            return result;
        }

        List<Keyindicator> keyIndicators = planScheme.getKeyindicators();
        sortAndAddPlanTemplateData(planTemplates, planDimensions, keyIndicators);

        Map<Long, String> idToNumber = new HashMap<>(keyIndicators.size());
        for (Keyindicator ki : keyIndicators) {
            if (ki.getNumber() != null) {
                idToNumber.put(ki.getId(), ki.getNumber());
            }
        }

        Iterator<DimGroupData> dimGroupIter = buildDimGroupIterator(planTemplates, planDimensions, keyIndicators, idToNumber);
        PreparedContext prepared = PlanWorkbenchCalculationOrchestrator.prepare(keyIndicators, planPeriods);
        PrecisionResolver precisionResolver = new DefaultUnitPrecisionResolver(keyIndicators);

        List<Map<String, Object>> rowUpdates = affectedDimKeys != null
                ? new ArrayList<>(affectedDimKeys.size()) : new ArrayList<>();

        while (dimGroupIter.hasNext()) {
            DimGroupData group = dimGroupIter.next();
            if (affectedDimKeys != null && !affectedDimKeys.isEmpty()
                    && !affectedDimKeys.contains(group.getDimKey())) {
                continue;
            }

            Map<String, NavigableMap<Date, BigDecimal>> dailyData = group.getDailyData();

            if (modifiedDetails != null) {
                for (Map.Entry<Long, UpdateDetail> updEntry : modifiedDetails.entrySet()) {
                    UpdateDetail detail = updEntry.getValue();
                    if (detail == null || !group.getDimKey().equals(detail.getDimKey())) {
                        continue;
                    }
                    String number = detail.getIndicatorNumber();
                    if (number == null) continue;
                    NavigableMap<Date, BigDecimal> dateMap = dailyData.get(number);
                    if (dateMap == null) {
                        dateMap = new TreeMap<>();
                        dailyData.put(number, dateMap);
                    }
                    Date truncatedDate = DateUtil.truncateToDay(detail.getDate());
                    if (truncatedDate != null) {
                        if (detail.getOriginalQty() != null) {
                            BigDecimal existing = dateMap.getOrDefault(truncatedDate, BigDecimal.ZERO);
                            dateMap.put(truncatedDate, existing.subtract(detail.getOriginalQty()));
                        }
                        if (detail.getNewQty() != null) {
                            BigDecimal existing = dateMap.getOrDefault(truncatedDate, BigDecimal.ZERO);
                            dateMap.put(truncatedDate, existing.add(detail.getNewQty()));
                        }
                    }
                }
            }

            if (newPlanOrders != null) {
                for (NewPlanOrder order : newPlanOrders) {
                    if (order == null || !group.getDimKey().equals(order.getDimKey())) {
                        continue;
                    }
                    String number = order.getIndicatorNumber();
                    if (number == null) continue;
                    NavigableMap<Date, BigDecimal> dateMap = dailyData.get(number);
                    if (dateMap == null) {
                        dateMap = new TreeMap<>();
                        dailyData.put(number, dateMap);
                    }
                    Date truncatedDate = DateUtil.truncateToDay(order.getDate());
                    if (truncatedDate != null && order.getQty() != null) {
                        BigDecimal existing = dateMap.getOrDefault(truncatedDate, BigDecimal.ZERO);
                        dateMap.put(truncatedDate, existing.add(order.getQty()));
                    }
                }
            }

            Map<String, NavigableMap<Date, BigDecimal>> resultData =
                    PlanWorkbenchCalculationOrchestrator.calculateOne(prepared, group, precisionResolver);

            if (prepared.getSortedNumbers() != null) {
                for (String number : prepared.getSortedNumbers()) {
                    NavigableMap<Date, BigDecimal> dateMap = resultData.get(number);
                    if (dateMap == null) continue;
                    KeyIndicatorAggTypeEnum aggType = KeyIndicatorAggTypeEnum.LAST;
                    for (Keyindicator ki : keyIndicators) {
                        if (number.equals(ki.getNumber())) {
                            aggType = resolveAggType(ki);
                            break;
                        }
                    }
                    Map<String, BigDecimal> colValues = new LinkedHashMap<>(planPeriods.size());
                    for (PlanPeriod period : planPeriods) {
                        BigDecimal periodValue = DateRangeAggregator.aggregate(
                                dateMap, period.getStartDate(), period.getEndDate(), aggType);
                        colValues.put(String.valueOf(period.getId()), periodValue);
                    }
                    Map<String, Object> rowUpdate = new HashMap<>(4);
                    rowUpdate.put("dimKey", group.getDimKey());
                    rowUpdate.put("indicatorNumber", number);
                    rowUpdate.put("cols", colValues);
                    rowUpdates.add(rowUpdate);
                }
            }
        }

        result.put("success", true);
        result.put("rowUpdates", rowUpdates);
        return result;
    }
}
