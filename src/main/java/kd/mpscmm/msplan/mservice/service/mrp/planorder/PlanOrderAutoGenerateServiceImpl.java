/*
 * Turns a list of request maps, one per wanted plan order, into saved "mrp_planorder" records and
 * returns a map with a "success" list of saved IDs and a "failed" list of per-item reasons. A
 * first pass over the requests gathers every referenced ID into sets, and the loaders turn each
 * set into one ID-keyed lookup map. Material plans and material manufacturing info are keyed by
 * "orgId_materialId". A second pass builds each order in memory through buildSinglePlanOrder,
 * which checks quantity and material attribute, derives dates from lead times and the work
 * calendar, and expands the BOM. IDs are then assigned and all built orders go to
 * batchSavePlanOrders in a single save call, so nothing is written until every request has been
 * tried.
 */
package kd.mpscmm.msplan.mservice.service.mrp.planorder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.common.consts.PlanOrderConst;
import kd.mpscmm.common.enums.MaterialAttrEnum;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderBomHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;
import kd.mpscmm.msplan.mservice.mrp.planorder.api.IPlanOrderAutoGenerateService;

/**
 * 计划订单自动生成API接口实现 {@link IPlanOrderAutoGenerateService}
 *
 */
public class PlanOrderAutoGenerateServiceImpl implements IPlanOrderAutoGenerateService {

    /**
     * Shared by all calls; the service keeps no other mutable state in fields, so each call works
     * only on its own local collections.
     */
    private static final Log log = LogFactory.getLog(PlanOrderAutoGenerateServiceImpl.class);

    /**
     * Keys of the map returned by autoGeneratePlanOrder: "success" holds a List<Long> of saved
     * order IDs and "failed" holds a list of maps built by addFailed, each carrying a "reason"
     * entry.
     */
    private static final String RESULT_SUCCESS = "success";
    private static final String RESULT_FAILED = "failed";
    private static final String KEY_REASON = "reason";

    /**
     * Entity identifiers passed to BusinessDataServiceHelper and QueryServiceHelper; BASEUNIT and
     * MATERIALATTR are field names read from the loaded material and material plan objects.
     */
    private static final String BOS_BILLTYPE = "bos_billtype";
    private static final String BD_MATERIAL = "bd_material";
    private static final String BOS_ORG = "bos_org";
    private static final String BASEUNIT = "baseunit";
    private static final String MATERIALATTR = "materialattr";
    private static final String KEY_ORDERQTY = "orderqty";

    // 配置号、辅助属性相关参数键名
    private static final String KEY_CONFIGUREDCODE = "configuredcode";
    private static final String KEY_AUXPROPERTY = "auxproperty";

    private static final String KEY_TRACKNUMBER = "tracknumber";
    private static final String KEY_PROJECT = "project";
    private static final String KEY_WBS = "wbs";
    private static final String KEY_START_DATE = "startdate";
    private static final String KEY_AVAILABLE_DATE = "availabledate";
    private static final String KEY_PLAN_PROGRAM = "planprogram";
    private static final String KEY_MPS_PLAN_PROGRAM = "mpsplanprogram";
    /**
     * Used both as the request key and as the plan order field name, so the value is copied across
     * under the same name "planoperatenum".
     */
    private static final String KEY_CALC_LOG = "planoperatenum";

    private static final String KEY_ID = "id";
    private static final String KEY_BILLTYPE = "billtype";
    private static final String BD_CONFIGUREDCODE = "bd_configuredcode";
    private static final String BD_FLEXAUXPROPERTY = "bd_flexauxproperty";

    private static final String BD_TRACKNUMBER = "bd_tracknumber";
    private static final String BD_PROJECT = "bd_project";
    private static final String BD_WBS = "bd_wbs";
    private static final String BD_MATERIALMFTINFO = "bd_materialmftinfo";

    private static final String CONFIGPROPERTIES = "configproperties";
    private static final String ISUSEAUXPTY = "isuseauxpty";
    private static final String AUXPTYENTRY = "auxptyentry";

    @Override
    public Map<String, Object> autoGeneratePlanOrder(List<Map<String, Object>> params) {
        long totalStart = System.currentTimeMillis();
        // Sized to the request count because at most one ID per request can succeed; a null
        // request list gives capacity 0 and is then caught by the empty check below.
        List<Long> successIds = new ArrayList<>(params == null ? 0 : params.size());
        List<Map<String, Object>> failedList = new ArrayList<>();

        // Null or empty input returns both keys with empty lists, so callers can always read
        // "success" and "failed" without null checks.
        if (params == null || params.isEmpty()) {
            Map<String, Object> result = new HashMap<>(4);
            result.put(RESULT_SUCCESS, successIds);
            result.put(RESULT_FAILED, failedList);
            return result;
        }

        // Sets collapse repeated IDs, so ten requests for the same material cause only one load of
        // that material.
        Set<Long> materialIds = new HashSet<>(params.size());
        Set<Long> orgIds = new HashSet<>(params.size());
        // 收集配置号和辅助属性 ID
        Set<Long> configuredCodeIds = new HashSet<>();
        Set<Long> auxpropertyIds = new HashSet<>();
        // 收集跟踪号、项目、WBS、单据类型 ID
        Set<Long> trackNumberIds = new HashSet<>();
        Set<Long> projectIds = new HashSet<>();
        Set<Long> wbsIds = new HashSet<>();
        Set<Long> billTypeIds = new HashSet<>();

        // 组织-物料关系，用于批量查询物料计划
        Map<Long, List<Long>> orgMaterialGroupMap = new HashMap<>(8);

        // The first pass only collects IDs; unparsable or missing values are skipped here, and the
        // matching request fails later in the second pass when its lookup returns null.
        for (Map<String, Object> param : params) {
            Long materialId = parseLongParam(param.get("material"));
            Long orgId = parseLongParam(param.get("proorpurorg"));
            if (materialId != null) {
                materialIds.add(materialId);
            }
            if (orgId != null) {
                orgIds.add(orgId);
                if (materialId != null) {
                    // Groups material IDs per supply organization so plans and manufacturing info
                    // are queried once per organization. A material repeated for the same org is
                    // listed twice, which the "in" filter tolerates.
                    orgMaterialGroupMap.computeIfAbsent(orgId, k -> new ArrayList<>()).add(materialId);
                }
            }
            // 收集配置号和辅助属性（支持String或Long类型）
            Long configuredCodeId = parseLongParam(param.get(KEY_CONFIGUREDCODE));
            if (configuredCodeId != null) {
                configuredCodeIds.add(configuredCodeId);
            }
            Long auxpropertyId = parseLongParam(param.get(KEY_AUXPROPERTY));
            if (auxpropertyId != null) {
                auxpropertyIds.add(auxpropertyId);
            }
            // 收集跟踪号、项目、WBS、单据类型（支持String或Long类型）
            Long trackNumberId = parseLongParam(param.get(KEY_TRACKNUMBER));
            if (trackNumberId != null) {
                trackNumberIds.add(trackNumberId);
            }
            Long projectId = parseLongParam(param.get(KEY_PROJECT));
            if (projectId != null) {
                projectIds.add(projectId);
            }
            Long wbsId = parseLongParam(param.get(KEY_WBS));
            if (wbsId != null) {
                wbsIds.add(wbsId);
            }
            Long billTypeId = parseLongParam(param.get(KEY_BILLTYPE));
            if (billTypeId != null) {
                billTypeIds.add(billTypeId);
            }
        }

        // 批量预加载物料和组织
        Map<Long, DynamicObject> materialMap = loadMaterialsByIds(materialIds);
        Map<Long, DynamicObject> orgMap = loadOrgsByIds(orgIds);
        // Loaded once per call and used for every request whose "billtype" is absent or not found;
        // it may be null, in which case the order's bill type is left unset.
        DynamicObject defaultBillType = loadDefaultBillType();
        // 预加载配置号和辅助属性
        Map<Long, DynamicObject> configuredCodeMap = loadConfiguredCodesByIds(configuredCodeIds);
        Map<Long, DynamicObject> auxpropertyMap = loadAuxpropertiesByIds(auxpropertyIds);
        // 预加载跟踪号、项目、WBS、单据类型
        Map<Long, DynamicObject> trackNumberMap = loadTrackNumbersByIds(trackNumberIds);
        Map<Long, DynamicObject> projectMap = loadProjectsByIds(projectIds);
        Map<Long, DynamicObject> wbsMap = loadWbsByIds(wbsIds);
        Map<Long, DynamicObject> billTypeMap = loadBillTypesByIds(billTypeIds);

        // 按组织批量查询物料计划和物料制造信息，避免单条循环查询
        long materialPlanStart = System.currentTimeMillis();
        // Keys are the string orgId + "_" + materialId, for example org 100 and material 200 give
        // "100_200"; the lookups below must build the key the same way.
        Map<String, DynamicObject> materialPlanCache = batchLoadMaterialPlans(orgMaterialGroupMap);
        long materialPlanCost = System.currentTimeMillis() - materialPlanStart;
        // 批量加载物料制造信息
        Map<String, DynamicObject> materialMftCache = batchLoadMaterialMftInfos(orgMaterialGroupMap);

        // 构建内存实体列表，延迟保存
        long buildStart = System.currentTimeMillis();
        // These three lists are filled together for each built order and must stay index-aligned:
        // position i of each refers to the same request, which ID assignment and
        // batchSavePlanOrders rely on.
        List<DynamicObject> planOrdersToSave = new ArrayList<>(params.size());
        List<Long> planOrderMaterialIds = new ArrayList<>(params.size());
        // 收集从参数传入的 ID（如果有）
        List<Long> planOrderParamIds = new ArrayList<>(params.size());

        // Values are parsed again rather than kept from the first pass, so each request is handled
        // independently; the same parsing rules apply, so results match the collected sets.
        for (Map<String, Object> param : params) {
            Long materialId = parseLongParam(param.get("material"));
            Long orgId = parseLongParam(param.get("proorpurorg"));
            Long paramId = parseLongParam(param.get(KEY_ID));

            // The material map holds only records that passed the status "C" and enable "1"
            // filters, so an unknown, unparsable or filtered-out material all end here with the
            // same failure reason.
            DynamicObject materialObj = materialId != null ? materialMap.get(materialId) : null;
            if (materialObj == null) {
                addFailed(failedList, paramId, materialId, null,
                        String.format(ResManager.loadKDString("物料ID[%s]不存在或未启用", "PlanOrderAutoGenerate_1", "mpscmm-msplan-mservice", new Object[0]), materialId));
                continue;
            }

            // Organization is checked after material so the failure entry can already carry the
            // material number.
            DynamicObject orgObj = orgId != null ? orgMap.get(orgId) : null;
            if (orgObj == null) {
                addFailed(failedList, paramId, materialId, materialObj.getString("number"),
                        String.format(ResManager.loadKDString("供应组织ID[%s]不存在或未启用", "PlanOrderAutoGenerate_2", "mpscmm-msplan-mservice", new Object[0]), orgId));
                continue;
            }

            // Any exception while building one order, including the IllegalArgumentException
            // thrown for bad quantity or material attribute, is caught per request, so one bad
            // request never stops the others.
            try {
                // Either lookup may return null when no plan or manufacturing record exists for
                // this org and material; buildSinglePlanOrder treats null as zero lead times,
                // yield 1 and the supply organization as the inbound organization.
                DynamicObject materialPlan = materialPlanCache.get(orgId + "_" + materialId);
                // 从缓存中获取物料制造信息
                DynamicObject materialMftInfo = materialMftCache.get(orgId + "_" + materialId);
                // 获取配置号和辅助属性对象（支持String或Long类型参数）
                Long configuredCodeId = parseLongParam(param.get(KEY_CONFIGUREDCODE));
                DynamicObject configuredCodeObj = configuredCodeId != null ? configuredCodeMap.get(configuredCodeId) : null;
                Long auxpropertyId = parseLongParam(param.get(KEY_AUXPROPERTY));
                DynamicObject auxpropertyObj = auxpropertyId != null ? auxpropertyMap.get(auxpropertyId) : null;
                // 获取其余参数对应的对象（支持String或Long类型参数）
                Long planProgramId = parseLongParam(param.get(KEY_PLAN_PROGRAM));
                Long trackNumberId = parseLongParam(param.get(KEY_TRACKNUMBER));
                DynamicObject trackNumberObj = trackNumberId != null ? trackNumberMap.get(trackNumberId) : null;
                Long projectId = parseLongParam(param.get(KEY_PROJECT));
                DynamicObject projectObj = projectId != null ? projectMap.get(projectId) : null;
                Long wbsId = parseLongParam(param.get(KEY_WBS));
                DynamicObject wbsObj = wbsId != null ? wbsMap.get(wbsId) : null;
                // 从缓存Map获取单据类型，若未传入或不存在使用默认值
                Long billTypeId = parseLongParam(param.get(KEY_BILLTYPE));
                // A bill type ID that was passed but not found silently falls back to the default
                // rather than failing the request.
                DynamicObject effectiveBillType = (billTypeId != null && billTypeMap.containsKey(billTypeId))
                        ? billTypeMap.get(billTypeId) : defaultBillType;
                DynamicObject planOrder = buildSinglePlanOrder(materialObj, orgObj, effectiveBillType, param, materialPlan,
                        configuredCodeObj, auxpropertyObj, planProgramId, materialMftInfo, trackNumberObj, projectObj, wbsObj);
                // The current buildSinglePlanOrder always returns an object or throws, but an
                // overriding subclass may return null, which is reported as a build failure.
                if (planOrder != null) {
                    planOrdersToSave.add(planOrder);
                    planOrderMaterialIds.add(materialId);
                    planOrderParamIds.add(paramId);
                } else {
                    addFailed(failedList, paramId, materialId, materialObj.getString("number"),
                            ResManager.loadKDString("构建计划订单失败，请检查数据", "PlanOrderAutoGenerate_3", "mpscmm-msplan-mservice", new Object[0]));
                }
            } catch (Exception e) {
                // The failure reason carries only the exception message; the full stack trace goes
                // to the log.
                log.error("PlanOrderAutoGenerate-构建计划订单异常，materialId=" + materialId, e);
                addFailed(failedList, paramId, materialId, materialObj.getString("number"),
                        String.format(ResManager.loadKDString("生成异常：%s", "PlanOrderAutoGenerate_4", "mpscmm-msplan-mservice", new Object[0]), e.getMessage()));
            }
        }
        long buildCost = System.currentTimeMillis() - buildStart;

        // 批量生成ID
        if (!planOrdersToSave.isEmpty()) {
            // 如果传入了ID，设置到 DO 对象中；否则生成新ID
            List<Integer> needGenIdxList = new ArrayList<>();
            // Caller-supplied IDs are written as given; only orders without one get a generated
            // ID. The request "id" is not checked for clashes with existing records, so any clash
            // surfaces as a save error.
            for (int i = 0; i < planOrdersToSave.size(); i++) {
                Long providedId = planOrderParamIds.get(i);
                if (providedId != null) {
                    planOrdersToSave.get(i).set(KEY_ID, providedId);
                } else {
                    needGenIdxList.add(i);
                }
            }
            // 批量生成未提供ID的记录
            if (!needGenIdxList.isEmpty()) {
                // Generated IDs are consumed in order of the gaps: with three orders where only
                // the second brought ID 500, needGenIdxList is [0, 2], ids[0] goes to order 0 and
                // ids[1] to order 2.
                long[] ids = batchGenIds(needGenIdxList.size());
                for (int i = 0; i < needGenIdxList.size(); i++) {
                    planOrdersToSave.get(needGenIdxList.get(i)).set(KEY_ID, ids[i]);
                }
            }
        }

        // 批量保存
        long saveStart = System.currentTimeMillis();
        // The save is skipped when every request failed while building, and the failures collected
        // so far are returned unchanged.
        if (!planOrdersToSave.isEmpty()) {
            batchSavePlanOrders(planOrdersToSave, planOrderMaterialIds, successIds, failedList);
        }
        long saveCost = System.currentTimeMillis() - saveStart;

        long totalCost = System.currentTimeMillis() - totalStart;
        // Reports timings for plan loading, building (BOM expansion included) and saving, plus the
        // success and failure counts.
        log.info(String.format(ResManager.loadKDString("PlanOrderAutoGenerate-批量生成完成，总耗时=%1$sms，物料计划加载=%2$sms，构建+BOM=%3$sms，批量保存=%4$sms，成功=%5$s，失败=%6$s", "PlanOrderAutoGenerate_8", "mpscmm-msplan-mservice", new Object[0]), totalCost, materialPlanCost, buildCost, saveCost, successIds.size(), failedList.size()));

        // Failures from validation, building and saving all end up in one failed list; successIds
        // contains only IDs the save reported as stored.
        Map<String, Object> result = new HashMap<>(4);
        result.put(RESULT_SUCCESS, successIds);
        result.put(RESULT_FAILED, failedList);
        return result;
    }

    /**
     * 构建单条计划订单内存实体
     *
     * @param materialPlan 物料计划（来自批量查询结果）
     * @param materialMftInfo 物料制造信息（来自批量查询结果）
     */
    protected DynamicObject buildSinglePlanOrder(DynamicObject materialObj, DynamicObject orgObj,
                                                 DynamicObject billType,
                                                 Map<String, Object> param,
                                                 DynamicObject materialPlan,
                                                 DynamicObject configuredCode,
                                                 DynamicObject auxproperty,
                                                 Long planProgram,
                                                 DynamicObject materialMftInfo,
                                                 DynamicObject trackNumber,
                                                 DynamicObject project,
                                                 DynamicObject wbs) {
        // Both objects come from the ID-keyed loaders, so their IDs equal the request values;
        // orgId is needed by every work-calendar date call below.
        Long materialId = materialObj.getLong(KEY_ID);
        Long orgId = orgObj.getLong(KEY_ID);

        // Goes through an overridable factory method so subclasses can supply the new entity.
        DynamicObject planOrder = createNewPlanOrder();

        // 基础字段
        planOrder.set("billstatus", "A");
        // A null bill type, which happens when no default exists and none was passed, leaves the
        // field unset instead of writing null.
        if (billType != null) {
            planOrder.set(KEY_BILLTYPE, billType);
        }
        planOrder.set("material", materialObj);
        planOrder.set("org", orgObj);
        planOrder.set("proorpurorg", orgObj);

        // 数量
        Object orderQtyParam = param.get(KEY_ORDERQTY);
        // A missing or blank "orderqty" means a quantity of one.
        BigDecimal orderQty = BigDecimal.ONE;
        if (orderQtyParam instanceof BigDecimal) {
            orderQty = (BigDecimal) orderQtyParam;
        } else if (orderQtyParam instanceof Number) {
            // Other numeric types are converted through their string form, so a Double 2.5 becomes
            // 2.5 exactly as printed.
            orderQty = new BigDecimal(orderQtyParam.toString());
        } else if (orderQtyParam instanceof String && !((String) orderQtyParam).trim().isEmpty()) {
            // A non-numeric string makes the BigDecimal constructor throw NumberFormatException,
            // which the caller records as a generation failure for this request.
            orderQty = new BigDecimal(((String) orderQtyParam).trim());
        }
        // The accepted range is greater than zero up to and including
        // PlanOrderConst.MAX_ORDER_QTY; zero, negatives and larger values throw and fail only this
        // request.
        if (orderQty.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException(ResManager.loadKDString("订单数量必须大于0", "PlanOrderAutoGenerate_11", "mpscmm-msplan-mservice", new Object[0]));
        }
        if (orderQty.compareTo(PlanOrderConst.MAX_ORDER_QTY) > 0) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("订单数量不能大于%s", "PlanOrderAutoGenerate_12", "mpscmm-msplan-mservice", new Object[0]), PlanOrderConst.MAX_ORDER_QTY.toPlainString()));
        }
        planOrder.set(KEY_ORDERQTY, orderQty);

        // 基准单位
        DynamicObject baseUnit = materialObj.getDynamicObject(BASEUNIT);
        // The order unit is the material's base unit; a material without one leaves "unit" unset.
        if (baseUnit != null) {
            planOrder.set("unit", baseUnit);
        }

        // 物料属性校验
        String materialAttr = materialPlan != null ? materialPlan.getString(MATERIALATTR) : null;
        // The attribute comes from the material plan; with no plan it is null, neither check
        // fires, and no order type or attribute is written.
        if (MaterialAttrEnum.COLLABORATIVEPART.getValue().equals(materialAttr)) {
            throw new IllegalArgumentException(ResManager.loadKDString("物料属性为内协件，不支持通过接口生成计划订单", "PlanOrderAutoGenerate_13", "mpscmm-msplan-mservice", new Object[0]));
        }
        if (MaterialAttrEnum.PHANTOMPART.getValue().equals(materialAttr)) {
            throw new IllegalArgumentException(ResManager.loadKDString("物料属性为虚拟件，不支持通过接口生成计划订单", "PlanOrderAutoGenerate_14", "mpscmm-msplan-mservice", new Object[0]));
        }

        // 订单类型
        if ("10020".equals(materialAttr)) {
            // Attribute "10020" is stored as order type "10030"; any other non-blank attribute is
            // copied unchanged as the order type.
            planOrder.set("ordertype", "10030");
        } else if (materialAttr != null && !materialAttr.trim().isEmpty()) {
            planOrder.set("ordertype", materialAttr);
        }
        // The raw attribute is stored as well, so for "10020" the order keeps "10020" as attribute
        // while its order type is "10030".
        if (materialAttr != null && !materialAttr.trim().isEmpty()) {
            planOrder.set(MATERIALATTR, materialAttr);
        }
        // Data source is always "A" for orders built here.
        planOrder.set("datasource", "A");

        // 成品率
        BigDecimal yield = BigDecimal.ONE;
        // Without a plan the yield stays at one and "materialplanid" is left unset.
        if (materialPlan != null) {
            BigDecimal planYield = materialPlan.getBigDecimal("yield");
            // Only a yield in the range (0, 1] is taken; zero, negatives, values over one or null
            // fall back to one.
            if (planYield != null && planYield.compareTo(BigDecimal.ZERO) > 0 && planYield.compareTo(BigDecimal.ONE) <= 0) {
                yield = planYield;
            }
            planOrder.set("materialplanid", materialPlan);
        }
        planOrder.set("yield", yield);
        // End product quantity is order quantity times yield, for example 100 × 0.95 = 95.00.
        planOrder.set("endproqty", orderQty.multiply(yield));

        // 日期计算：支持按可用日期或开始日期推算其余日期，若均未传入则以当前日期正推
        String materialAttrForDate = materialPlan != null ? materialPlan.getString(MATERIALATTR) : null;
        // Day counts default to zero without a plan, so every date then moves by zero days from
        // its base.
        int preprocessingDays = 0;
        if (materialPlan != null) {
            BigDecimal preprocessingtime = materialPlan.getBigDecimal("preprocessingtime");
            if (preprocessingtime != null) {
                // Fractional preprocessing days round up, so 1.2 becomes 2 days.
                preprocessingDays = preprocessingtime.setScale(0, RoundingMode.UP).intValue();
            }
        }
        // Uses the quantity-dependent rule of calculateLeadTime, so larger orders can get longer
        // lead times when the lead time type is "B".
        int leadtimeDays = calculateLeadTime(materialPlan, orderQty);
        int inspectionAndPostDays = 0;
        if (materialPlan != null) {
            BigDecimal inspectionleadtime = materialPlan.getBigDecimal("inspectionleadtime");
            BigDecimal postprocessingtime = materialPlan.getBigDecimal("postprocessingtime");
            BigDecimal total = BigDecimal.ZERO;
            if (inspectionleadtime != null) total = total.add(inspectionleadtime);
            if (postprocessingtime != null) total = total.add(postprocessingtime);
            // Inspection and post-processing are added before rounding up, so 0.5 + 0.5 gives 1
            // day, not 2.
            inspectionAndPostDays = total.setScale(0, RoundingMode.UP).intValue();
        }

        // 读取日期参数
        Date paramStartDate = parseDateParam(param.get(KEY_START_DATE));
        // Unparsable values become null, which is treated the same as an absent parameter.
        Date paramAvailableDate = parseDateParam(param.get(KEY_AVAILABLE_DATE));

        Date orderDate;
        Date startDate;
        Date endDate;
        Date availableDate;

        // Available date wins over start date when both are given; the passed start date is then
        // ignored and recomputed backward.
        if (paramAvailableDate != null) {
            // 可用日期优先级最高：可用日期 → 结束日期 → 开始日期 → 订单日期
            availableDate = paramAvailableDate;
            // Each step subtracts from the date just computed. Example with natural days,
            // available day D, inspection plus post 2, lead time 5, preprocessing 1: end D−2,
            // start D−7, order D−8. The work calendar can push these further back past non-working
            // days.
            endDate = calculateReverseDate(inspectionAndPostDays, availableDate, orgId, materialAttrForDate);
            startDate = calculateReverseDate(leadtimeDays, endDate, orgId, materialAttrForDate);
            orderDate = calculateReverseDate(preprocessingDays, startDate, orgId, materialAttrForDate);
        } else if (paramStartDate != null) {
            // 开始日期：开始日期 → 订单日期、结束日期、可用日期
            startDate = paramStartDate;
            // Order date is derived backward from the start date, while end and available dates go
            // forward from it.
            orderDate = calculateReverseDate(preprocessingDays, startDate, orgId, materialAttrForDate);
            endDate = calculateForwardDate(leadtimeDays, startDate, orgId, materialAttrForDate);
            // Available date uses the "last date" variant of the calendar call, both here and in
            // the default branch below.
            availableDate = calculateForwardLastDate(inspectionAndPostDays, endDate, orgId, materialAttrForDate);
        } else {
            // 默认：以当前日期为订单日期，按工作日历正推开始日期、结束日期、可用日期
            orderDate = new Date();
            // Without date parameters, today is the order date and the chain runs forward: start =
            // today + preprocessing, end = start + lead time, available = end + inspection and
            // post days.
            startDate = calculateForwardDate(preprocessingDays, orderDate, orgId, materialAttrForDate);
            endDate = calculateForwardDate(leadtimeDays, startDate, orgId, materialAttrForDate);
            availableDate = calculateForwardLastDate(inspectionAndPostDays, endDate, orgId, materialAttrForDate);
        }

        // 设置订单日期
        planOrder.set("orderdate", orderDate);
        planOrder.set("startdate", startDate);
        planOrder.set("enddate", endDate);
        planOrder.set("availabledate", availableDate);

        // New orders start with drop status A and bill status "A" set above.
        planOrder.set("dropstatus", PlanOrderConst.DropStatusEnum.A.name());
        // The BOM is expanded as of the computed start date, so that date has to be final before
        // expandBom runs at the end.
        planOrder.set("unfoldbomdate", startDate);

        // 设置配置号和辅助属性
        if (configuredCode != null) {
            planOrder.set("configuredcode", configuredCode);
        }
        if (auxproperty != null) {
            planOrder.set("auxproperty", auxproperty);
        }
        // 设置计划方案ID
        if (planProgram != null) {
            planOrder.set(KEY_PLAN_PROGRAM, planProgram);
        }
        // MPS 计划方案编号
        Object mpsPlanProgramParam = param.get(KEY_MPS_PLAN_PROGRAM);
        // Stored as trimmed text; values that are blank after trimming are skipped, and non-string
        // values are stored through their toString form.
        if (mpsPlanProgramParam != null) {
            String mpsPlanProgramStr = mpsPlanProgramParam.toString().trim();
            if (!mpsPlanProgramStr.isEmpty()) {
                planOrder.set(KEY_MPS_PLAN_PROGRAM, mpsPlanProgramStr);
            }
        }
        // 计划运算编号
        Object calcLogParam = param.get(KEY_CALC_LOG);
        // Handled like the MPS plan program value: trimmed and written only when not blank.
        if (calcLogParam != null) {
            String calcLogStr = calcLogParam.toString().trim();
            if (!calcLogStr.isEmpty()) {
                planOrder.set(KEY_CALC_LOG, calcLogStr);
            }
        }

        // 从物料制造信息获取入库组织、仓库和库位
        DynamicObject inWarOrgObj = null;
        DynamicObject inWarehouseObj = null;
        DynamicObject inWarLocationObj = null;
        // All three inbound fields are taken together from one manufacturing record for this org
        // and material.
        if (materialMftInfo != null) {
            inWarOrgObj = materialMftInfo.getDynamicObject("inwarorg");
            inWarehouseObj = materialMftInfo.getDynamicObject("inwarehouse");
            inWarLocationObj = materialMftInfo.getDynamicObject("inwarelocation");
            // 入库组织为空时使用供应组织，并清空仓库和库位
            if (inWarOrgObj == null || inWarOrgObj.getLong(KEY_ID) == 0L) {
                // A missing inbound organization or one with ID 0 falls back to the supply
                // organization, and warehouse and location are cleared because they belonged to
                // the record's own organization.
                inWarOrgObj = orgObj;
                inWarehouseObj = null;
                inWarLocationObj = null;
            }
        }
        // With no manufacturing record at all, inbound organization is the supply organization and
        // warehouse and location are written as null.
        planOrder.set("inwarorg", inWarOrgObj != null ? inWarOrgObj : orgObj);
        planOrder.set("inwarehouse", inWarehouseObj);
        planOrder.set("inwarelocation", inWarLocationObj);

        // 设置跟踪号、项目、WBS
        if (trackNumber != null) {
            planOrder.set(KEY_TRACKNUMBER, trackNumber);
        }
        if (project != null) {
            planOrder.set(KEY_PROJECT, project);
        }
        if (wbs != null) {
            planOrder.set(KEY_WBS, wbs);
        }

        // Runs after every field above is set, so whatever the BOM helper reads from the order
        // reflects the final quantity, material, org and dates.
        expandBom(planOrder);

        return planOrder;
    }

    // ========================================================================
    // 提前期计算规则
    // 公式：总提前期 = L1(预处理时间) + L2(基本提前期) + LCI(来料检验时间) + L3(后处理时间)
    // 基本提前期根据leadtimetype：B-变动提前期，其余取固定提前期
    // ========================================================================

    /**
     * 计算总提前期
     */
    int calculateTotalLeadTime(DynamicObject materialPlan, BigDecimal orderQty) {
        // Sums the four lead time parts; a null plan gives 0. The three fixed parts go through
        // getIntValue, whose intValue drops any fraction, so 1.8 counts as 1 here, whereas
        // buildSinglePlanOrder rounds its own parts up.
        if (materialPlan == null) {
            return 0;
        }

        // L1 预处理时间
        int preprocessing = getIntValue(materialPlan, "preprocessingtime");

        // LCI 来料检验时间
        int inspection = getIntValue(materialPlan, "inspectionleadtime");

        // L3 后处理时间
        int postprocessing = getIntValue(materialPlan, "postprocessingtime");

        // L2 基本提前期
        int leadtime = calculateLeadTime(materialPlan, orderQty);

        // Example: preprocessing 1, lead time 8, inspection 2, post-processing 1 give 12.
        return preprocessing + leadtime + inspection + postprocessing;
    }

    /**
     * 计算基本提前期(L2)
     * leadtimetype为B时按变动提前期计算，否则取固定提前期
     */
    int calculateLeadTime(DynamicObject materialPlan, BigDecimal orderQty) {
        // No plan means no lead time, so dates are computed with a zero offset.
        if (materialPlan == null) {
            return 0;
        }

        String leadtimetype = materialPlan.getString("leadtimetype");

        // Only type "B" is quantity-dependent; any other value, null included, takes the fixed
        // lead time.
        if ("B".equals(leadtimetype)) {
            // 变动提前期 = 订单数量 × 变动提前期 / 变动批量，向上取整
            BigDecimal changeleadtime = materialPlan.getBigDecimal("changeleadtime");
            BigDecimal changebatch = materialPlan.getBigDecimal("changebatch");

            // Computes ceil(orderQty × changeleadtime ÷ changebatch); for example 10 × 3 ÷ 4 =
            // 7.5, rounded up to 8 days. A null value or a batch of zero or less gives 0 and
            // avoids dividing by zero.
            if (changeleadtime != null && changebatch != null && changebatch.compareTo(BigDecimal.ZERO) > 0) {
                return orderQty.multiply(changeleadtime)
                        .divide(changebatch, 0, RoundingMode.UP)
                        .intValue();
            }
            return 0;
        } else {
            // 固定提前期
            return getIntValue(materialPlan, "fixedleadtime");
        }
    }

    /**
     * Returns 0 for null, non-numeric values or any exception while reading the field; numbers are
     * truncated toward zero by intValue.
     */
    private int getIntValue(DynamicObject obj, String field) {
        try {
            Object val = obj.get(field);
            if (!(val instanceof Number)) {
                return 0;
            }
            return ((Number) val).intValue();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Loads only the fields used later: number and base unit for the order, plus configuration and
     * auxiliary property settings.
     */
    protected Map<Long, DynamicObject> loadMaterialsByIds(Set<Long> ids) {
        Map<Long, DynamicObject> result = new HashMap<>(ids.size());
        if (ids.isEmpty()) {
            return result;
        }
        // Requires status "C" and enable "1" together with the ID match; materials that fail any
        // of these filters are absent from the map and their requests fail as not found.
        QFilter idFilter = new QFilter(KEY_ID, "in", ids.toArray());
        // 按数据状态和启用状态过滤
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] materials = BusinessDataServiceHelper.load(
                BD_MATERIAL,
                "id,number,baseunit,configproperties,isuseauxpty,auxptyentry.isaffectplan,auxptyentry.auxpty",
                new QFilter[]{idFilter, statusFilter, enableFilter});
        for (DynamicObject material : materials) {
            result.put(material.getLong(KEY_ID), material);
        }
        return result;
    }

    /**
     * Organizations are matched by ID only, with no status or enable filter, unlike materials.
     */
    protected Map<Long, DynamicObject> loadOrgsByIds(Set<Long> ids) {
        Map<Long, DynamicObject> result = new HashMap<>(ids.size());
        if (ids.isEmpty()) {
            return result;
        }
        QFilter idFilter = new QFilter(KEY_ID, "in", ids.toArray());
        DynamicObject[] orgs = BusinessDataServiceHelper.load(BOS_ORG, "id,number", new QFilter[]{idFilter});
        for (DynamicObject org : orgs) {
            result.put(org.getLong(KEY_ID), org);
        }
        return result;
    }

    /**
     * Reads only the ID of one bill type marked default for "mrp_planorder", then loads the full
     * object by that ID. Any exception is logged and yields null, so a lookup problem never stops
     * generation.
     */
    protected DynamicObject loadDefaultBillType() {
        try {
            QFilter entityFilter = new QFilter("billformid", "=", "mrp_planorder");
            QFilter defaultFilter = new QFilter("isdefault", "=", "1");
            DynamicObject billType = QueryServiceHelper.queryOne(
                    BOS_BILLTYPE, "id", new QFilter[]{entityFilter, defaultFilter});
            if (billType == null) {
                return null;
            }
            // Builds the full object by ID, whereas loadBillTypesByIds reads only id and number
            // for bill types passed in a request.
            return BusinessDataServiceHelper.loadSingle(billType.get(KEY_ID), BOS_BILLTYPE);
        } catch (Exception e) {
            log.warn("PlanOrderAutoGenerateServiceImpl-查询默认单据类型失败", e);
            return null;
        }
    }

    /**
     * 批量加载物料配置号
     */
    protected Map<Long, DynamicObject> loadConfiguredCodesByIds(Set<Long> ids) {
        // Null is accepted as well as empty; both return a new mutable map without querying.
        if (ids == null || ids.isEmpty()) {
            return new HashMap<>();
        }
        Map<Long, DynamicObject> result = new HashMap<>(ids.size());
        QFilter idFilter = new QFilter(KEY_ID, "in", ids.toArray());
        DynamicObject[] configuredCodes = BusinessDataServiceHelper.load(
                BD_CONFIGUREDCODE, "id,number", new QFilter[]{idFilter});
        for (DynamicObject cc : configuredCodes) {
            result.put(cc.getLong(KEY_ID), cc);
        }
        return result;
    }

    /**
     * 批量加载辅助属性
     */
    protected Map<Long, DynamicObject> loadAuxpropertiesByIds(Set<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return new HashMap<>();
        }
        Map<Long, DynamicObject> result = new HashMap<>(ids.size());
        QFilter idFilter = new QFilter(KEY_ID, "in", ids.toArray());
        // Auxiliary property records are read with their "value" field; the other reference
        // loaders read "number".
        DynamicObject[] auxproperties = BusinessDataServiceHelper.load(
                BD_FLEXAUXPROPERTY, "id,value", new QFilter[]{idFilter});
        for (DynamicObject ap : auxproperties) {
            result.put(ap.getLong(KEY_ID), ap);
        }
        return result;
    }

    /**
     * 批量查询物料计划（按组织分组，每组批量查询，避免单条循环）
     *
     * @param orgMaterialGroupMap 组织 -> 物料ID列表 映射
     * @return 缓存Map，Key=组织ID_物料ID，Value=物料计划DO
     */
    protected Map<String, DynamicObject> batchLoadMaterialPlans(Map<Long, List<Long>> orgMaterialGroupMap) {
        // Nothing to load when no request had both a material and an org; the returned empty map
        // is immutable and is only read by the caller.
        if (orgMaterialGroupMap.isEmpty()) {
            return Collections.emptyMap();
        }
        int totalSize = 0;
        for (List<Long> ids : orgMaterialGroupMap.values()) {
            totalSize += ids.size();
        }
        // Presized to the total of all org lists, duplicates included, as an upper bound on
        // entries.
        Map<String, DynamicObject> cache = new HashMap<>(totalSize);
        String selectFields = PlanOrderBomHelper.getMaterialPlanSelectFields();
        for (Map.Entry<Long, List<Long>> entry : orgMaterialGroupMap.entrySet()) {
            Long orgId = entry.getKey();
            List<Long> matIds = entry.getValue();
            // One helper call per organization with all its material IDs; the list is copied so
            // the helper never receives the grouping map's own list.
            Map<Object, DynamicObject> planMap = PlanOrderHelper.getMaterialInfos(
                    new ArrayList<>(matIds), orgId, "mpdm_materialplan", selectFields, false);
            if (planMap != null) {
                for (Map.Entry<Object, DynamicObject> planEntry : planMap.entrySet()) {
                    // The key uses the helper's own map key in string form; autoGeneratePlanOrder
                    // finds the entry only when that key prints the same as the material ID.
                    cache.put(orgId + "_" + planEntry.getKey(), planEntry.getValue());
                }
            }
        }
        return cache;
    }

    /**
     * 批量保存计划订单 - 一次保存操作提交全部单据
     */
    protected void batchSavePlanOrders(List<DynamicObject> planOrders, List<Long> materialIds,
                                       List<Long> successIds, List<Map<String, Object>> failedList) {
        // All orders go in one "save" call; any exception thrown by it lands in the catch below
        // and fails every order in the batch.
        try {
            OperateOption option = OperateOption.create();
            OperationResult operationResult = OperationServiceHelper.executeOperate(
                    "save", "mrp_planorder", planOrders.toArray(new DynamicObject[0]), option);

            // On full success every order's ID, assigned before the call, is recorded as saved.
            if (operationResult.isSuccess()) {
                // 全部成功
                for (DynamicObject po : planOrders) {
                    successIds.add(po.getLong(KEY_ID));
                }
            } else {
                // 部分或全部失败：使用 SuccessPkIds 明确哪些成功
                Set<Object> successPkSet = new HashSet<>();
                // Only IDs the operation lists as successful count as saved; every other order in
                // the batch is reported as failed.
                if (operationResult.getSuccessPkIds() != null) {
                    successPkSet.addAll(operationResult.getSuccessPkIds());
                }
                // 从错误详情收集每个PK的错误消息
                Map<Object, String> pkErrorMsgMap = new HashMap<>(16);
                List<IOperateInfo> allErrors = operationResult.getAllErrorOrValidateInfo();
                if (allErrors != null && !allErrors.isEmpty()) {
                    for (IOperateInfo info : allErrors) {
                        Object pkValue = info.getPkValue();
                        // Errors without a primary key, or for keys already counted as saved, are
                        // not attached to any order; such orders fall back to the overall message.
                        if (pkValue != null && !successPkSet.contains(pkValue)) {
                            // 合并同一PK的多条错误消息
                            String existMsg = pkErrorMsgMap.get(pkValue);
                            if (existMsg != null) {
                                pkErrorMsgMap.put(pkValue, existMsg + "; " + info.getMessage());
                            } else {
                                pkErrorMsgMap.put(pkValue, info.getMessage());
                            }
                        }
                    }
                }
                // 获取全局错误消息（兜底，用于无PK信息的错误）
                String defaultErrorMsg = operationResult.getMessage() != null
                        ? operationResult.getMessage()
                        : ResManager.loadKDString("保存失败", "PlanOrderAutoGenerate_5", "mpscmm-msplan-mservice", new Object[0]);
                // 成功项记录ID，失败项记录具体错误原因
                for (int i = 0; i < planOrders.size(); i++) {
                    // Looks up by the order's Long ID, so an error is matched only when the
                    // operation reports keys that equal these Long values.
                    Long poId = planOrders.get(i).getLong(KEY_ID);
                    if (successPkSet.contains(poId)) {
                        successIds.add(poId);
                    } else {
                        // 使用该PK对应的具体错误消息；若无则回退到默认消息
                        String detailMsg = pkErrorMsgMap.get(poId);
                        // A per-key message is wrapped in the "save failed" text; otherwise the
                        // operation's overall message, or a generic "save failed" text when that
                        // is null, is used unchanged.
                        String errorMsg = detailMsg != null
                                ? String.format(ResManager.loadKDString("计划订单保存失败：%s", "PlanOrderAutoGenerate_10", "mpscmm-msplan-mservice", new Object[0]), detailMsg)
                                : defaultErrorMsg;
                        DynamicObject mat = planOrders.get(i).getDynamicObject("material");
                        String matNumber = mat != null ? mat.getString("number") : null;
                        addFailed(failedList, poId, materialIds.get(i), matNumber, errorMsg);
                    }
                }
                // The failure count is the batch size minus the number of keys reported as saved.
                log.warn(String.format(ResManager.loadKDString("PlanOrderAutoGenerate-批量保存部分失败，成功=%1$s，失败=%2$s，原因：%3$s", "PlanOrderAutoGenerate_9", "mpscmm-msplan-mservice", new Object[0]), successPkSet.size(), planOrders.size() - successPkSet.size(), defaultErrorMsg));
            }
        } catch (Exception e) {
            log.error("PlanOrderAutoGenerate-批量保存异常", e);
            // 异常时所有单据均失败
            String exMsg = String.format(ResManager.loadKDString("批量保存异常：%s", "PlanOrderAutoGenerate_6", "mpscmm-msplan-mservice", new Object[0]), e.getMessage());
            // materialIds and planOrders are the aligned lists built in autoGeneratePlanOrder, so
            // both have the same size and index i refers to the same order.
            for (int i = 0; i < materialIds.size(); i++) {
                Long poId = planOrders.get(i).getLong(KEY_ID);
                DynamicObject mat = planOrders.get(i).getDynamicObject("material");
                String matNumber = mat != null ? mat.getString("number") : null;
                addFailed(failedList, poId, materialIds.get(i), matNumber, exMsg);
            }
        }
    }

    /**
     * Kept as a protected method so subclasses can supply the entity in another way.
     */
    protected DynamicObject createNewPlanOrder() {
        return BusinessDataServiceHelper.newDynamicObject("mrp_planorder");
    }

    /**
     * Asks the database for count new long IDs for "mrp_planorder", in one call for the whole
     * batch.
     */
    protected long[] batchGenIds(int count) {
        return DB.genLongIds("mrp_planorder", count);
    }

    /**
     * 日期计算（按自然日在基准日期上偏移指定天数）
     */
    protected Date calculateOffsetDate(Date baseDate, int offsetDays) {
        // The fallback when no work calendar applies; negative offsets move the date backward.
        return PlanOrderHelper.getDate(baseDate, offsetDays);
    }

    /**
     * 正推计算日期：基准日期 + 天数（工作日模式），支持工作班历
     */
    private Date calculateForwardDate(int days, Date baseDate, Long orgId, String materialAttr) {
        // 优先使用工作班历方式计算
        Date result = getToWorkDate(days, baseDate, orgId, materialAttr);
        // 工作班历无法计算时回退到自然日计算
        if (result == null) {
            // A null from the calendar helper means it could not compute a date, and plain days
            // are added instead.
            result = calculateOffsetDate(baseDate, days);
        }
        return result;
    }

    /**
     * 正推计算日期（工作日模式末尾）
     */
    private Date calculateForwardLastDate(int days, Date baseDate, Long orgId, String materialAttr) {
        // 优先使用工作班历方式计算
        Date result = getToWorkLastDate(days, baseDate, orgId, materialAttr);
        // 工作班历无法计算时回退到自然日计算
        if (result == null) {
            result = calculateOffsetDate(baseDate, days);
        }
        return result;
    }

    /**
     * 反推计算日期：基准日期 - 天数，优先使用工作班历方式计算
     */
    private Date calculateReverseDate(int days, Date baseDate, Long orgId, String materialAttr) {
        // A zero offset returns the base date itself without asking the calendar, so a working-day
        // shift cannot move it; the forward variants always call the calendar, even for zero.
        if (days == 0) {
            return baseDate;
        }
        // 优先使用工作班历方式计算
        Date result = getToWorkDate(-days, baseDate, orgId, materialAttr);
        // 工作班历无法计算时回退到自然日计算
        if (result == null) {
            result = calculateOffsetDate(baseDate, -days);
        }
        return result;
    }

    /**
     * 调用工作班历方法计算日期
     */
    protected Date getToWorkDate(int days, Date baseDate, Long orgId, String materialAttr) {
        // Negative days count backward; calculateReverseDate relies on that by passing −days.
        return PlanOrderHelper.getToWorkDateToDate(days, baseDate, orgId, materialAttr);
    }

    /**
     * 调用工作班历方法计算日期 - 工作日末尾
     */
    protected Date getToWorkLastDate(int days, Date baseDate, Long orgId, String materialAttr) {
        // Same as getToWorkDate but uses the helper's "last date" variant; only the forward
        // available-date step calls it.
        return PlanOrderHelper.getToWorkDateToLastDate(days, baseDate, orgId, materialAttr);
    }

    protected void expandBom(DynamicObject planOrder) {
        PlanOrderBomHelper.getBOMAndBOMExpansion(planOrder);
    }

    /**
     * The "id" entry appears only when an ID is known; material ID and material number can still
     * be null when the request lacked them or no material was found.
     */
    private void addFailed(List<Map<String, Object>> failedList, Long id, Long materialId,
                           String materialNumber, String reason) {
        Map<String, Object> failedItem = new HashMap<>(4);
        // Before ID assignment this is the caller-supplied ID; for save failures it is the ID
        // assigned to the order.
        if (id != null) {
            failedItem.put(KEY_ID, id);
        }
        failedItem.put("material", materialId);
        failedItem.put("materialnumber", materialNumber);
        failedItem.put(KEY_REASON, reason);
        failedList.add(failedItem);
    }

    /**
     * 解析日期参数值，支持 Date、String、Number 等类型转为 Date
     *
     * @param value 原始参数值
     * @return 解析后的 Date 对象，解析失败返回 null
     */
    private Date parseDateParam(Object value) {
        if (value == null) {
            return null;
        }
        // Date objects pass through unchanged, and numbers are taken as epoch milliseconds.
        if (value instanceof Date) {
            return (Date) value;
        }
        // Long is checked first to avoid the Number conversion; any other Number is narrowed
        // through longValue.
        if (value instanceof Long) {
            return new Date((Long) value);
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String str = value.toString().trim();
        if (str.isEmpty()) {
            return null;
        }
        try {
            // Strings longer than ten characters are parsed as "yyyy-MM-dd HH:mm:ss", shorter ones
            // as "yyyy-MM-dd", both in the default time zone. A new formatter per call means no
            // instance is shared between threads; a parse failure is logged and returns null.
            if (str.length() > 10) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str);
            }
            return new SimpleDateFormat("yyyy-MM-dd").parse(str);
        } catch (Exception e) {
            log.warn("PlanOrderAutoGenerateServiceImpl-参数转Date失败: " + value);
            return null;
        }
    }

    /**
     * 将参数值解析为 Long 类型，支持 String、Number 等类型转 Long
     *
     * @param value 原始参数值
     * @return 解析后的 Long 值，解析失败返回 null
     */
    private Long parseLongParam(Object value) {
        // Null stays null, so an absent key and an explicit null are handled the same.
        if (value == null) return null;
        if (value instanceof Long) return (Long) value;
        // Non-Long numbers are truncated, so a Double 12.7 becomes 12.
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            // Strings are trimmed first, so " 42 " parses as 42; text such as "12.0" or "abc" is
            // logged and returns null, which callers treat as not given.
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            log.warn("PlanOrderAutoGenerateServiceImpl-参数转Long失败: " + value);
            return null;
        }
    }

    /**
     * 批量加载跟踪号
     */
    protected Map<Long, DynamicObject> loadTrackNumbersByIds(Set<Long> ids) {
        // Same pattern as the other reference loaders: one "in" query by ID, with IDs that are not
        // found simply absent from the map.
        if (ids == null || ids.isEmpty()) {
            return new HashMap<>();
        }
        Map<Long, DynamicObject> result = new HashMap<>(ids.size());
        QFilter idFilter = new QFilter(KEY_ID, "in", ids.toArray());
        DynamicObject[] records = BusinessDataServiceHelper.load(
                BD_TRACKNUMBER, "id,number", new QFilter[]{idFilter});
        for (DynamicObject obj : records) {
            result.put(obj.getLong(KEY_ID), obj);
        }
        return result;
    }

    /**
     * 批量加载项目
     */
    protected Map<Long, DynamicObject> loadProjectsByIds(Set<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return new HashMap<>();
        }
        Map<Long, DynamicObject> result = new HashMap<>(ids.size());
        QFilter idFilter = new QFilter(KEY_ID, "in", ids.toArray());
        DynamicObject[] records = BusinessDataServiceHelper.load(
                BD_PROJECT, "id,number", new QFilter[]{idFilter});
        for (DynamicObject obj : records) {
            result.put(obj.getLong(KEY_ID), obj);
        }
        return result;
    }

    /**
     * 批量加载WBS
     */
    protected Map<Long, DynamicObject> loadWbsByIds(Set<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return new HashMap<>();
        }
        Map<Long, DynamicObject> result = new HashMap<>(ids.size());
        QFilter idFilter = new QFilter(KEY_ID, "in", ids.toArray());
        DynamicObject[] records = BusinessDataServiceHelper.load(
                BD_WBS, "id,number", new QFilter[]{idFilter});
        for (DynamicObject obj : records) {
            result.put(obj.getLong(KEY_ID), obj);
        }
        return result;
    }

    /**
     * 批量加载单据类型 - 收集到的billtype值批量查询
     */
    protected Map<Long, DynamicObject> loadBillTypesByIds(Set<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return new HashMap<>();
        }
        Map<Long, DynamicObject> result = new HashMap<>(ids.size());
        QFilter idFilter = new QFilter(KEY_ID, "in", ids.toArray());
        // Only id and number are loaded, whereas the default bill type is loaded as a full object.
        DynamicObject[] records = BusinessDataServiceHelper.load(
                BOS_BILLTYPE, "id,number", new QFilter[]{idFilter});
        for (DynamicObject obj : records) {
            result.put(obj.getLong(KEY_ID), obj);
        }
        return result;
    }

    /**
     * 批量查询物料制造信息
     *
     * @param orgMaterialGroupMap 组织 -> 物料ID列表的映射
     * @return Map，Key=组织ID_物料ID，Value=物料制造信息DynamicObject
     */
    protected Map<String, DynamicObject> batchLoadMaterialMftInfos(Map<Long, List<Long>> orgMaterialGroupMap) {
        // A null or empty grouping map returns a new empty map without querying.
        if (orgMaterialGroupMap == null || orgMaterialGroupMap.isEmpty()) {
            return new HashMap<>();
        }
        Map<String, DynamicObject> cache = new HashMap<>(16);
        for (Map.Entry<Long, List<Long>> entry : orgMaterialGroupMap.entrySet()) {
            Long orgId = entry.getKey();
            List<Long> matIds = entry.getValue();
            // Guards against an empty list, which would otherwise produce an "in" filter with no
            // values.
            if (matIds == null || matIds.isEmpty()) {
                continue;
            }
            // Manufacturing info is matched by its creating organization and master material ID,
            // and only records with status "C" and enable "1" are used.
            QFilter orgFilter = new QFilter("createorg", "=", orgId);
            QFilter matFilter = new QFilter("masterid", "in", matIds.toArray());
            // 按数据状态和启用状态过滤
            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            DynamicObject[] records = BusinessDataServiceHelper.load(
                    BD_MATERIALMFTINFO,
                    "masterid,inwarorg,inwarehouse,inwarelocation",
                    new QFilter[]{orgFilter, matFilter, statusFilter, enableFilter});
            for (DynamicObject mftInfo : records) {
                // 通过 masterid.id 获取物料ID
                long matId = mftInfo.getLong("masterid.id");
                cache.put(orgId + "_" + matId, mftInfo);
            }
        }
        return cache;
    }
}
