/*
 * Compares process-plan activity quantities of production orders with the actual quantities on
 * process report bills, and emits one result row per compared activity, flagged abnormal when the
 * relative deviation exceeds a configured maximum. getBizQueryBizIdMap drives the whole check: it
 * loads the orders matching the caller's filter, then their process plans, the referenced routes,
 * the matching report bills and the activity codes, each in one batch query. It then joins them in
 * memory through maps keyed by ids and by "entryId_oprno" strings. Before comparison, the plan
 * quantity is rescaled by the ratio of the report's base quantity to the route's base quantity.
 * Result rows go under key 0 of the returned map, and progress and a summary are written to the
 * log of the given resource check.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.bizplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.resourcecheck.IResourceCheckGetDataService;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/**
 * 工序计划用量偏差检查插件
 *
 * 检查逻辑：
 * 1. 根据输入范围查询生产工单，再关联到工序计划（sfc_manftech），得到其中的活动（actactivity）和计划总产数量（actplantotalqty）
 * 2. 通过工序计划关联的工艺路线（pdm_route）的活动明细，得到各活动的基准数量（baseqty）
 * 3. 按工报单中的基准数量（repbaseqty）与工艺路线基准数量的比例换算计划用量，与工报单汇总明细中的实际数量（repactualqty）对比
 * 4. 实际数量与换算后的计划用量求偏差率，超过参数中的偏差上限即为异常数据
 */
public class ProcessPlanDeviationCheckPlugin implements IResourceCheckGetDataService {

    // ========== 常量定义 ==========
    private static final String APPPARAM = "mpscmm-msplan-mservice";
    /**
     * Resource check entity; only its plugin parameter entry rows are read, to load the deviation
     * maximum.
     */
    private static final String ENTITY_RESOURCECHECK = "msplan_resourcecheck";
    private static final String ENTITY_POM_MFTORDER = "pom_mftorder";
    private static final String ENTITY_SFC_MANFTECH = "sfc_manftech";
    private static final String ENTITY_PDM_ROUTE = "pdm_route";
    private static final String ENTITY_SFC_PROCESSREPORTBILL = "sfc_processreportbill";
    private static final String ENTITY_MPDM_PROCESSACTIVITY = "mpdm_processactivity";

    // 字段常量
    private static final String FIELD_BILLNO = "billno";

    /**
     * Entry of the production order whose row ids are matched against the process plan's
     * mftentryseq.
     */
    private static final String ENTRY_TREE = "treeentryentity";
    private static final String FIELD_ENTRY_ID = ENTRY_TREE + ".id";

    private static final String FIELD_PLAN_BILLNO = "billno";  // 工序计划实体的单据编号字段
    private static final String FIELD_PLAN_MFTENTRYSEQ = "mftentryseq";
    private static final String FIELD_PLAN_ROUTE = "processroute";
    private static final String FIELD_PLAN_MATERIAL = "material";

    /**
     * Operation entry of the process plan; the activity sub-entry fields below are addressed
     * through it, so the query returns one flat row per activity row with header and operation
     * values repeated.
     */
    private static final String ENTRY_MANFTECHENTRY = "oprentryentity";
    private static final String FIELD_PLAN_ENTRY_OPRNO = ENTRY_MANFTECHENTRY + ".oprno";
    private static final String FIELD_PLAN_ENTRY_ID = ENTRY_MANFTECHENTRY + ".id";

    private static final String ENTRY_ACTSUBENTRY = "actsubentryentity";
    private static final String FIELD_PLAN_ACT_PLANTOTALQTY_FULL = ENTRY_MANFTECHENTRY + "." + ENTRY_ACTSUBENTRY + ".actplantotalqty";
    private static final String FIELD_PLAN_ACT_ACTIVITY_FULL = ENTRY_MANFTECHENTRY + "." + ENTRY_ACTSUBENTRY + ".actactivity";

    private static final String FIELD_ROUTE_NUMBER = "number";
    private static final String FIELD_ROUTE_NAME = "name";
    private static final String FIELD_ROUTE_MATERIAL = "material";
    private static final String FIELD_ROUTE_CREATEORG = "createorg";

    private static final String ENTRY_ROUTE_OPERATION = "processentry";
    private static final String ENTRY_ROUTE_ACT = "actentryentity";
    /**
     * Path runs from the route's operation entry down to its activity sub-entry, so one activity
     * may appear under several operations of the same route.
     */
    private static final String FIELD_ROUTE_ACT_BASEQTY = "processentry.actentryentity.baseqty";
    private static final String FIELD_ROUTE_ACT_ACTIVITY = "processentry.actentryentity.activity";

    private static final String FIELD_REPORT_BILLNO = "billno";
    private static final String ENTRY_REPORT_SUM = "sumentry";
    private static final String FIELD_REPORT_SUM_OPRNO = ENTRY_REPORT_SUM + ".oprno";
    /**
     * The report's plan-entry reference is read as a string, so plan entry ids are turned into
     * strings both when filtering and when building index keys.
     */
    private static final String FIELD_REPORT_SUM_OPRENTRYID = ENTRY_REPORT_SUM + ".oprentryid";
    private static final String ENTRY_REPORT_ACT = "repsubentryentity";
    private static final String FIELD_REPORT_ACT_ACTUALQTY = ENTRY_REPORT_SUM + "." + ENTRY_REPORT_ACT + ".repactualqty";
    private static final String FIELD_REPORT_ACT_BASEQTY = ENTRY_REPORT_SUM + "." + ENTRY_REPORT_ACT + ".repbaseqty";
    private static final String FIELD_REPORT_ACT_REPACTIVITY = ENTRY_REPORT_SUM + "." + ENTRY_REPORT_ACT + ".repactivity";

    /**
     * Used when the caller passes no "errorlimitcount"; counts abnormal rows only, not normal
     * ones.
     */
    private static final int DEFAULT_ERROR_LIMIT = 5000;
    /**
     * Single key under which the whole result row list is returned.
     */
    private static final Long TOP_LEVEL_KEY = 0L;

    private static final String DATASTATUS_ABNORMAL = "B";
    private static final String DATASTATUS_NORMAL = "A";

    // 参数Key
    private static final String PARAM_DEVIATION_MAX = "deviationmax";

    /**
     * With a maximum of zero, any non-zero deviation is flagged abnormal, because the comparison
     * is strictly greater-than.
     */
    private static final BigDecimal DEFAULT_DEVIATION_MAX = BigDecimal.ZERO;

    @Override
    public Map<Object, Object> getBizQueryBizIdMap(Map<String, Object> paramMap) throws KDException {
        // Read before any query so the comparison loops can stop once this many abnormal rows
        // exist.
        int errorLimitCount = extractErrorLimitCount(paramMap);
        Long resourceId = (Long) paramMap.get("resourceCheckId");

        ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "10", "entrydetailmsg",
            ResManager.loadKDString("查询目标数据：获取生产工单的工序计划与工序汇报数据。", "ProcessPlanDeviationCheckPlugin_0", APPPARAM));

        // A missing or unreadable parameter leaves the zero default in place.
        DeviationConfig config = loadDeviationConfig(resourceId);
        QFilter paramQFilter = (QFilter) paramMap.get("qfilter");

        // === 步骤1：查询生产工单明细ID -> 工单ID和工单编号的映射，避免后续关联查询 ===
        Map<Long, OrderEntryRef> orderEntryMap = queryOrderEntryIds(paramQFilter);
        // No matching order entries means the plan query would have nothing to filter on, so the
        // method logs and returns an empty map.
        if (orderEntryMap.isEmpty()) {
            ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "80", "entrydetailmsg",
                ResManager.loadKDString("结果汇总：未找到生产工单。", "ProcessPlanDeviationCheckPlugin_9", APPPARAM));
            return new HashMap<>();
        }

        // === 步骤2：查询工序计划（包含表头+分录）===
        List<PlanData> planDataList = queryPlanData(orderEntryMap);
        if (planDataList.isEmpty()) {
            ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "80", "entrydetailmsg",
                ResManager.loadKDString("结果汇总：未找到关联的工序计划单。", "ProcessPlanDeviationCheckPlugin_10", APPPARAM));
            return new HashMap<>();
        }

        // === 步骤3：批量收集所有需要关联查询的ID ===
        Set<Long> routeIds = new HashSet<>();
        Set<Long> planEntryIds = new HashSet<>();
        // Operation numbers from all plans are gathered into one set, independent of the entry
        // ids. The report query can therefore return sum rows that pair an entry id with another
        // entry's operation number; the exact pair is checked later through the index key and
        // findSum.
        Set<String> planEntryOprNos = new HashSet<>();  // 用于组合条件查询

        for (PlanData plan : planDataList) {
            // Null or non-positive route ids are left out, so such plans find no route and are
            // skipped in the comparison loop.
            if (plan.routeId != null && plan.routeId > 0) {
                routeIds.add(plan.routeId);
            }
            for (PlanEntryData entry : plan.entries) {
                if (entry.entryId != null && entry.entryId > 0) {
                    planEntryIds.add(entry.entryId);
                }
                if (entry.oprno != null) {
                    planEntryOprNos.add(entry.oprno);
                }
            }
        }

        // === 步骤4：批量查询路线数据 ===
        Map<Long, RouteData> routeMap = queryRouteData(routeIds);

        // === 步骤5：批量查询工报数据（按计划工序ID和工序号组合过滤）===
        List<ReportData> reportDataList = queryReportData(planEntryIds, planEntryOprNos);

        // === 步骤6：填充计划表头的路线编码 ===
        for (PlanData plan : planDataList) {
            // Only plans whose route was found get a route number and organization; the rest keep
            // null and are skipped later.
            RouteData route = routeMap.get(plan.routeId);
            if (route != null) {
                plan.routeNumber = route.number;
                plan.orgId = route.orgId;
            }
        }

        // === 步骤7：构建报工索引（按planEntryId+oprno索引工报单）===
        Map<String, ReportData> reportIndex = new HashMap<>();
        for (ReportData report : reportDataList) {
            for (ReportSumEntry sumEntry : report.sumEntries) {
                if (sumEntry.planEntryId != null && !sumEntry.planEntryId.isEmpty() && sumEntry.oprno != null) {
                    String indexKey = sumEntry.planEntryId + "_" + sumEntry.oprno;
                    reportIndex.putIfAbsent(indexKey, report);
                }
            }
        }

        // === 步骤7.5：收集所有需要查询的活动ID，并批量查询活动编码 ===
        Set<Long> allActivityIds = new HashSet<>();
        for (PlanData plan : planDataList) {
            for (PlanEntryData entry : plan.entries) {
                for (PlanActData act : entry.activities) {
                    if (act.actActivityId != null && act.actActivityId > 0) {
                        allActivityIds.add(act.actActivityId);
                    }
                }
            }
        }
        // Codes are looked up once for all activities; an activity missing from the result falls
        // back to its id text when rows are written.
        Map<Long, String> activityCodeMap = queryActivityCodes(allActivityIds);

        // === 步骤8：遍历计划数据进行抓取和对比（内存操作，无循环查库）===
        List<Map<String, Object>> resultList = new ArrayList<>();
        int errorCount = 0;
        int normalCount = 0;

        // The abnormal-count limit is checked at each loop level so that reaching it inside the
        // innermost loop also ends the outer loops. Normal rows keep accumulating until then.
        for (PlanData plan : planDataList) {
            // 提前终止：如果已达到错误上限，跳出所有循环
            if (errorCount >= errorLimitCount) {
                break;
            }

            RouteData routeData = routeMap.get(plan.routeId);
            if (routeData == null) continue;

            for (PlanEntryData planEntry : plan.entries) {
                // 提前终止：如果已达到错误上限，跳出所有循环
                if (errorCount >= errorLimitCount) {
                    break;
                }

                // 直接从工报单索引中找到对应的工报单
                String reportKey = planEntry.entryId + "_" + planEntry.oprno;
                ReportData reportData = reportIndex.get(reportKey);
                if (reportData == null) continue;

                for (PlanActData planAct : planEntry.activities) {
                    // 提前终止：如果已达到错误上限，跳出所有循环
                    if (errorCount >= errorLimitCount) {
                        break;
                    }

                    Long actId = planAct.actActivityId;
                    if (actId == null || actId <= 0) continue;

                    BigDecimal planTotalQty = planAct.actplantotalqty;
                    if (planTotalQty == null) continue;

                    BigDecimal routeBaseQty = routeData.getActBaseQtyById(actId);
                    // A route base quantity that is missing or zero is skipped. A zero would make
                    // the ratio division below fail.
                    if (routeBaseQty == null || routeBaseQty.compareTo(BigDecimal.ZERO) == 0) {
                        // 路线基准数量为0或空，说明是未配置，无需计算
                        continue;
                    }

                    // 查找工报单中对应活动的实际数据（传入 planEntryId 以精确匹配）
                    ReportSumEntry matchedSum = reportData.findSum(String.valueOf(planEntry.entryId), planEntry.oprno);
                    if (matchedSum == null || matchedSum.activities.isEmpty()) continue;

                    ReportActData reportAct = matchedSum.findActByActivity(actId);
                    if (reportAct == null) {
                        continue;
                    }

                    // 进行计算和对比
                    BigDecimal repActualQty = reportAct.repactualqty;
                    BigDecimal repBaseQty = reportAct.repbaseqty;

                    // A zero report base quantity would give a zero ratio and make the next
                    // division fail, so such activities are skipped.
                    if (repActualQty == null || repBaseQty == null || repBaseQty.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }

                    // 核心算法
                    BigDecimal ratio = repBaseQty.divide(routeBaseQty, 10, RoundingMode.HALF_UP);
                    BigDecimal adjustedPlanQty = planTotalQty.divide(ratio, 10, RoundingMode.HALF_UP);

                    // The adjusted plan is zero only when the plan total is zero. It is the
                    // divisor of the deviation, so those activities are skipped.
                    if (adjustedPlanQty.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }

                    // Relative deviation |actual - adjusted| / |adjusted|, rounded to 4 decimals.
                    // Continuing the example, an actual of 60 against 50 gives 10/50 = 0.2000.
                    BigDecimal deviation = (repActualQty.subtract(adjustedPlanQty))
                        .abs()
                        .divide(adjustedPlanQty.abs(), 10, RoundingMode.HALF_UP)
                        .setScale(4, RoundingMode.HALF_UP);

                    // Both sides are fractions, so a parameter of 0.1 means 10 percent. Continuing
                    // the example, 0.2000 > 0.1 marks the row abnormal, and a deviation exactly
                    // equal to the maximum stays normal.
                    boolean isAbnormal = deviation.compareTo(config.deviationMax) > 0;

                    // 从预查询的Map中获取活动编码，如果不存在则降级使用活动ID
                    String activityCode = activityCodeMap.getOrDefault(actId, String.valueOf(actId));

                    Map<String, Object> entry = new HashMap<>(18);
                    entry.put("datastatus", isAbnormal ? DATASTATUS_ABNORMAL : DATASTATUS_NORMAL);
                    // The plan's mftentryseq holds the production order entry id it was matched
                    // on, and is reported as the business entry id.
                    entry.put("bizbillentryid", plan.mftentryseq);
                    entry.put("bizbillid", plan.orderId);  // 使用生产工单的ID作为bizbillid
                    entry.put("bizbillno", plan.headBillno);
                    entry.put("bizmaterial", plan.materialId);
                    // Comes from the route's creating organization, not from the plan or order.
                    entry.put("bizorg", plan.orgId);
                    entry.put("bizotherinfo", plan.routeNumber != null ? plan.routeNumber : "");
                    // Stored as a percentage text; 0.2000 becomes "20.00%".
                    entry.put("bizexceinfo", formatDeviationPercent(deviation));
                    entry.put("reserve1", plan.billno);
                    entry.put("reserve2", reportData.billno);
                    // Plan and actual quantities are stored as plain decimal text without trailing
                    // zeros, so the adjusted 50 is written as "50".
                    entry.put("reserve3", formatQty(adjustedPlanQty));
                    entry.put("reserve4", formatQty(repActualQty));
                    entry.put("reserve5", activityCode);  // 存入活动编码

                    resultList.add(entry);

                    if (isAbnormal) {
                        errorCount++;
                    } else {
                        normalCount++;
                    }
                }
            }
        }

        // 构建返回结果
        Map<Object, Object> resultMap = new HashMap<>(16);
        // No compared activities gives an empty map rather than key 0 with an empty list.
        if (!resultList.isEmpty()) {
            resultMap.put(TOP_LEVEL_KEY, resultList);
        }

        // 日志记录
        if (errorCount == 0) {
            ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "80", "entrydetailmsg",
                ResManager.loadKDString("结果汇总：未找到偏差超出范围的异常记录。",
                    "ProcessPlanDeviationCheckPlugin_1", APPPARAM));
        }

        // The checked count is the number of result rows, normal and abnormal. It can stop short
        // of all activities when the error limit ended the loops.
        String summaryMsg = String.format(
            ResManager.loadKDString("结果汇总：完成工序计划用量偏差检查，共检查%1$d条活动，异常%2$s条，正常%3$s条。",
                                    "ProcessPlanDeviationCheckPlugin_2", APPPARAM),
            resultList.size(), errorCount, normalCount);
        ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "80", "entrydetailmsg", summaryMsg);

        return resultMap;
    }

    @Override
    public Set<Object> getBizQueryBizIdSet(Map<String, Object> paramMap) throws KDException {
        // Returns null; this check hands back its results only through getBizQueryBizIdMap.
        return null;
    }

    // ==================== 内存模型定义 ====================

    /**
     * 生产工单明细引用
     */
    private static class OrderEntryRef {
        /**
         * Order header id and bill number, keyed in the caller's map by the order's entry id.
         */
        final Long orderId;
        final String billno;

        OrderEntryRef(Long orderId, String billno) {
            this.orderId = orderId;
            this.billno = billno;
        }
    }

    /**
     * 工序计划数据
     */
    private static class PlanData {
        final Long planId;
        final String billno;
        final Long mftentryseq;
        final Long routeId;

        /**
         * Filled after construction: route number and organization from the route query, material
         * from the plan row, order id and bill number from the order map.
         */
        String routeNumber;
        Long materialId;
        Long orgId;
        String headBillno;
        Long orderId;  // 生产工单ID，用于设置bizbillid

        /**
         * Operation entries in the order of their first appearance in the query rows; entries with
         * a null operation number are never added.
         */
        final List<PlanEntryData> entries = new ArrayList<>();

        PlanData(Long planId, String billno, Long mftentryseq, Long routeId) {
            this.planId = planId;
            this.billno = billno;
            this.mftentryseq = mftentryseq;
            this.routeId = routeId;
        }
    }

    /**
     * 工序计划明细
     */
    private static class PlanEntryData {
        final String oprno;
        final Long entryId;
        /**
         * Only activity rows with a non-null plan total quantity are kept; the activity id itself
         * may still be null.
         */
        final List<PlanActData> activities = new ArrayList<>();

        PlanEntryData(String oprno, Long entryId) {
            this.oprno = oprno;
            this.entryId = entryId;
        }
    }

    /**
     * 工序计划活动
     */
    private static class PlanActData {
        final BigDecimal actplantotalqty;
        final Long actActivityId;

        PlanActData(BigDecimal actplantotalqty, Long actActivityId) {
            this.actplantotalqty = actplantotalqty;
            this.actActivityId = actActivityId;
        }
    }

    /**
     * 工艺路线数据
     */
    private static class RouteData {
        final Long routeId;
        final String number;
        final String name;
        final Long materialId;
        final Long orgId;

        // key=活动ID, value=基准数量
        final Map<Long, BigDecimal> actBaseQtyById = new HashMap<>();

        RouteData(Long routeId, String number, String name, Long materialId, Long orgId) {
            this.routeId = routeId;
            this.number = number;
            this.name = name;
            this.materialId = materialId;
            this.orgId = orgId;
        }

        /**
         * 根据活动ID获取基准数量
         *
         * @param actId 活动ID
         * @return 基准数量，不存在返回null
         */
        BigDecimal getActBaseQtyById(Long actId) {
            // Returns null for an activity that has no positive id or base quantity on this route.
            return actBaseQtyById.get(actId);
        }
    }

    /**
     * 工报单数据
     */
    private static class ReportData {
        final Long reportId;
        final String billno;
        /**
         * One entry per distinct plan entry id within the bill, in first-seen order.
         */
        final List<ReportSumEntry> sumEntries = new ArrayList<>();

        ReportData(Long reportId, String billno) {
            this.reportId = reportId;
            this.billno = billno;
        }

        /**
         * Linear scan returning the first sum entry whose plan entry id and operation number both
         * equal the arguments, or null when no entry matches.
         */
        ReportSumEntry findSum(String entryId, String oprno) {
            // 如果 entryId 或 oprno 为 null，直接返回 null
            if (entryId == null || oprno == null) {
                return null;
            }
            // 查找时增加 planEntryId 匹配，确保精确性
            for (ReportSumEntry entry : sumEntries) {
                // 确保 planEntryId 和 oprno 都匹配
                if (entryId.equals(entry.planEntryId) && oprno.equals(entry.oprno)) {
                    return entry;
                }
            }
            return null;
        }
    }

    /**
     * 工报单汇总明细
     */
    private static class ReportSumEntry {
        final String oprno;
        final String planEntryId;
        final List<ReportActData> activities = new ArrayList<>();

        ReportSumEntry(String oprno, String planEntryId) {
            this.oprno = oprno;
            this.planEntryId = planEntryId;
        }

        /**
         * Returns the first activity row whose activity id equals actId; a row with a null id
         * never matches.
         */
        ReportActData findActByActivity(Long actId) {
            if (actId == null) return null;
            for (ReportActData act : activities) {
                if (actId.equals(act.repActivity)) {
                    return act;
                }
            }
            return null;
        }
    }

    /**
     * 工报单活动数据
     */
    private static class ReportActData {
        final BigDecimal repactualqty;
        final BigDecimal repbaseqty;
        final Long repActivity;

        ReportActData(BigDecimal repactualqty, BigDecimal repbaseqty, Long repActivity) {
            this.repactualqty = repactualqty;
            this.repbaseqty = repbaseqty;
            this.repActivity = repActivity;
        }
    }

    // ========== 查询方法 ==========

    /**
     * 查询生产工单并返回核心映射
     */
    private Map<Long, OrderEntryRef> queryOrderEntryIds(QFilter paramQFilter) {
        Map<Long, OrderEntryRef> idToRef = new HashMap<>();
        String selectFields = "id," + FIELD_BILLNO + "," + FIELD_ENTRY_ID;
        // A missing filter is replaced by one on id -1 instead of querying every order.
        QFilter filter = (paramQFilter != null) ? paramQFilter : new QFilter("id", "=", -1L);

        DynamicObjectCollection orders = QueryServiceHelper.query(
            ENTITY_POM_MFTORDER,
            selectFields,
            new QFilter[]{filter}
        );

        // Each result row is one order entry; rows without a positive entry id are dropped, and
        // the header id and bill number are repeated for each entry.
        for (DynamicObject obj : orders) {
            Long orderId = obj.getLong("id");
            String billno = obj.getString(FIELD_BILLNO);
            Long entryId = obj.getLong(FIELD_ENTRY_ID);
            if (entryId != null && entryId > 0) {
                idToRef.put(entryId, new OrderEntryRef(orderId, billno));
            }
        }
        return idToRef;
    }

    /**
     * 查询工序计划表头及分录
     */
    private List<PlanData> queryPlanData(Map<Long, OrderEntryRef> orderEntryMap) {
        String selectFields = "id, " + FIELD_PLAN_BILLNO + ", " + FIELD_PLAN_MFTENTRYSEQ + ", " +
            FIELD_PLAN_ROUTE + ", " + FIELD_PLAN_MATERIAL + ", " +
            FIELD_PLAN_ENTRY_OPRNO + ", " + FIELD_PLAN_ENTRY_ID + ", " +
            FIELD_PLAN_ACT_PLANTOTALQTY_FULL + ", " + FIELD_PLAN_ACT_ACTIVITY_FULL;

        // Plans are selected by their mftentryseq being one of the order entry ids found in the
        // previous query.
        QFilter baseFilter = new QFilter(FIELD_PLAN_MFTENTRYSEQ, "in", new ArrayList<>(orderEntryMap.keySet()));
        DynamicObjectCollection plans = QueryServiceHelper.query(
            ENTITY_SFC_MANFTECH,
            selectFields,
            new QFilter[]{baseFilter}
        );

        // Insertion order keeps plans in query order, which fixes the order of result rows and
        // where the error limit cuts off.
        Map<Long, PlanData> planMap = new LinkedHashMap<>();
        Map<String, PlanEntryData> entryMap = new HashMap<>();

        for (DynamicObject obj : plans) {
            Long planId = obj.getLong("id");
            String billno = obj.getString(FIELD_PLAN_BILLNO);
            Long mftentryseq = obj.getLong(FIELD_PLAN_MFTENTRYSEQ);
            Long routeId = obj.getLong(FIELD_PLAN_ROUTE);
            long material = obj.getLong(FIELD_PLAN_MATERIAL);

            PlanData planData = planMap.get(planId);
            if (planData == null) {
                planData = new PlanData(planId, billno, mftentryseq, routeId);
                planData.materialId = material;

                // 从orderEntryMap直接获取工单信息
                OrderEntryRef ref = orderEntryMap.get(mftentryseq);
                planData.headBillno = (ref != null) ? ref.billno : null;
                planData.orderId = (ref != null) ? ref.orderId : null;

                planMap.put(planId, planData);
            }

            String oprno = obj.getString(FIELD_PLAN_ENTRY_OPRNO);
            Long entryId = obj.getLong(FIELD_PLAN_ENTRY_ID);
            // Operation entries are grouped by plan id and operation number. A second operation
            // row with the same number in one plan merges into the first and keeps that first
            // row's entry id.
            String entryKey = planId + "_" + oprno;
            PlanEntryData entryData = entryMap.get(entryKey);
            // Rows whose operation number is null create no entry, and their activity values are
            // dropped below.
            if (entryData == null && oprno != null) {
                entryData = new PlanEntryData(oprno, entryId);
                entryMap.put(entryKey, entryData);
                planData.entries.add(entryData);
            }

            BigDecimal actplantotalqty = (BigDecimal) obj.get(FIELD_PLAN_ACT_PLANTOTALQTY_FULL);
            Long actActivityId = obj.getLong(FIELD_PLAN_ACT_ACTIVITY_FULL);
            if (entryData != null && actplantotalqty != null) {
                entryData.activities.add(new PlanActData(actplantotalqty, actActivityId));
            }
        }

        return new ArrayList<>(planMap.values());
    }

    /**
     * 查询工艺路线及其活动基准数量
     */
    private Map<Long, RouteData> queryRouteData(Set<Long> routeIds) {
        Map<Long, RouteData> routeMap = new HashMap<>();
        // No route ids means no query; every plan then finds no route and is skipped.
        if (routeIds.isEmpty()) return routeMap;

        String selectFields = "id, " + FIELD_ROUTE_NUMBER + ", " + FIELD_ROUTE_NAME + ", " +
            FIELD_ROUTE_MATERIAL + ", " + FIELD_ROUTE_CREATEORG + ", " +
            FIELD_ROUTE_ACT_ACTIVITY + ", " + FIELD_ROUTE_ACT_BASEQTY;

        DynamicObjectCollection routes = QueryServiceHelper.query(
            ENTITY_PDM_ROUTE,
            selectFields,
            new QFilter[]{new QFilter("id", "in", new ArrayList<>(routeIds))}
        );

        // Rows come one per route activity, with the route header repeated, so the header object
        // is built once and activities are added to it.
        for (DynamicObject obj : routes) {
            Long routeId = obj.getLong("id");
            // 如果路线不存在则创建，否则获取已存在对象（追加分录）
            RouteData routeData = routeMap.get(routeId);
            if (routeData == null) {
                // 首次创建路线数据对象
                String number = obj.getString(FIELD_ROUTE_NUMBER);
                String name = obj.getString(FIELD_ROUTE_NAME);
                Long materialId = obj.getLong(FIELD_ROUTE_MATERIAL);
                Long orgId = obj.getLong(FIELD_ROUTE_CREATEORG);

                routeData = new RouteData(routeId, number, name, materialId, orgId);
                routeMap.put(routeId, routeData);
            }

            Long routeActId = obj.getLong(FIELD_ROUTE_ACT_ACTIVITY);
            BigDecimal actBaseQty = (BigDecimal) obj.get(FIELD_ROUTE_ACT_BASEQTY);
            if (routeActId != null && routeActId > 0 && actBaseQty != null) {
                // 使用putIfAbsent避免覆盖已存在的活动数据
                routeData.actBaseQtyById.putIfAbsent(routeActId, actBaseQty);
            }
        }

        return routeMap;
    }

    /**
     * 查询工报单
     * 只查询计划工序ID和工序号在工序计划中存在的数据
     */
    private List<ReportData> queryReportData(Set<Long> planEntryIds, Set<String> planEntryOprNos) {
        List<ReportData> result = new ArrayList<>();
        // Either set being empty returns an empty list without querying; the comparison loop then
        // finds no report for any entry.
        if (planEntryIds.isEmpty() || planEntryOprNos.isEmpty()) return result;

        String selectFields = "id, " + FIELD_REPORT_BILLNO + ", " + FIELD_REPORT_SUM_OPRNO + ", " +
            FIELD_REPORT_SUM_OPRENTRYID + ", " + FIELD_REPORT_ACT_ACTUALQTY + ", " +
            FIELD_REPORT_ACT_BASEQTY + ", " + FIELD_REPORT_ACT_REPACTIVITY;

        // 组合条件：汇总明细的计划工序ID（oprentryid，字符串）与工序号（oprno）同时匹配
        List<String> planEntryIdStrs = new ArrayList<>(planEntryIds.size());
        for (Long id : planEntryIds) {
            planEntryIdStrs.add(String.valueOf(id));
        }
        // The two IN filters are combined with AND on the same sum entry fields, so a row must
        // match some entry id and some operation number. Whether they belong to the same plan
        // entry is checked only in memory.
        QFilter entryIdFilter = new QFilter(FIELD_REPORT_SUM_OPRENTRYID, "in", planEntryIdStrs);
        QFilter oprnoFilter = new QFilter(FIELD_REPORT_SUM_OPRNO, "in", new ArrayList<>(planEntryOprNos));
        DynamicObjectCollection reports = QueryServiceHelper.query(
            ENTITY_SFC_PROCESSREPORTBILL,
            selectFields,
            new QFilter[]{entryIdFilter.and(oprnoFilter)}
        );

        Map<Long, ReportData> reportMap = new LinkedHashMap<>();
        Map<String, ReportSumEntry> sumEntryMap = new HashMap<>();

        for (DynamicObject obj : reports) {
            Long reportId = obj.getLong("id");
            String billno = obj.getString(FIELD_REPORT_BILLNO);

            ReportData reportData = reportMap.get(reportId);
            if (reportData == null) {
                reportData = new ReportData(reportId, billno);
                reportMap.put(reportId, reportData);
            }

            String sumOprno = obj.getString(FIELD_REPORT_SUM_OPRNO);
            String sumPlanEntryId = obj.getString(FIELD_REPORT_SUM_OPRENTRYID);
            // Sum entries are grouped per report by plan entry id; the operation number stored is
            // the one from the first row of that group.
            String sumKey = reportId + "_" + sumPlanEntryId;
            ReportSumEntry sumEntry = sumEntryMap.get(sumKey);
            if (sumEntry == null && sumOprno != null) {
                sumEntry = new ReportSumEntry(sumOprno, sumPlanEntryId);
                sumEntryMap.put(sumKey, sumEntry);
                reportData.sumEntries.add(sumEntry);
            }

            BigDecimal repActualQty = (BigDecimal) obj.get(FIELD_REPORT_ACT_ACTUALQTY);
            BigDecimal repBaseQty = (BigDecimal) obj.get(FIELD_REPORT_ACT_BASEQTY);
            Long repActivity = obj.getLong(FIELD_REPORT_ACT_REPACTIVITY);
            // 实报数量和基准数量都不为null才加入
            if (sumEntry != null && repActualQty != null && repBaseQty != null) {
                sumEntry.activities.add(new ReportActData(repActualQty, repBaseQty, repActivity));
            }
        }

        result.addAll(reportMap.values());
        return result;
    }

    /**
     * 批量查询活动编码（基于主键ID），并返回 ActivityId → Number 的映射
     * <p>
     * 该方法从 mpdm_processactivity（工序工艺活动）表中查询编码字段，
     * 生成一个「活动ID → 编码」的映射关系，便于后续根据活动ID直接获取业务编码。
     * </p>
     *
     * @param activityIds 需要查询的活动ID集合（主键ID）
     * @return 以 actActivityId 为 Key、Number（活动编码）为 Value 的映射表
     */
    private Map<Long, String> queryActivityCodes(Set<Long> activityIds) {
        // Rows with a null code are not mapped, which makes the caller fall back to the id text.
        Map<Long, String> codeMap = new HashMap<>(activityIds.size());
        if (activityIds.isEmpty()) {
            return codeMap;
        }

        DynamicObjectCollection activities = QueryServiceHelper.query(
            ENTITY_MPDM_PROCESSACTIVITY,
            "id,number",
            new QFilter[]{new QFilter("id", "in", new ArrayList<>(activityIds))}
        );

        for (DynamicObject obj : activities) {
            Long id = obj.getLong("id");
            String number = obj.getString("number");
            if (id != null && id > 0 && number != null) {
                codeMap.put(id, number);
            }
        }
        return codeMap;
    }

    // ==================== 配置加载 ====================

    private static class DeviationConfig {
        /**
         * A fraction compared directly with the relative deviation, not a percentage.
         */
        BigDecimal deviationMax = DEFAULT_DEVIATION_MAX;
    }

    private DeviationConfig loadDeviationConfig(Long resourceId) {
        DeviationConfig config = new DeviationConfig();
        if (resourceId == null) return config;

        try {
            // The query yields one row per plugin parameter entry; the last non-empty value for
            // "deviationmax" wins.
            DynamicObjectCollection dyn = QueryServiceHelper.query(
                ENTITY_RESOURCECHECK,
                "id,plugincheckparaentry.checkparafieldjavanumber,plugincheckparaentry.checkparajavfieldvalue_tag,plugincheckparaentry.checkparajavafieldtype",
                new QFilter[]{new QFilter("id", "=", resourceId)}
            );

            for (DynamicObject resource : dyn) {
                String fieldNumber = resource.getString("plugincheckparaentry.checkparafieldjavanumber");
                String fieldValue = resource.getString("plugincheckparaentry.checkparajavfieldvalue_tag");
                if (StringUtils.isEmpty(fieldValue)) continue;

                if (PARAM_DEVIATION_MAX.equals(fieldNumber)) {
                    config.deviationMax = new BigDecimal(fieldValue);
                }
            }
        } catch (Exception e) {
            // 使用默认值
        }
        return config;
    }

    // ==================== 辅助方法 ====================

    private String formatQty(BigDecimal qty) {
        if (qty == null) return "0";
        // Rounds to 10 decimals, then strips trailing zeros and avoids exponent notation, so
        // 50.0000000000 prints as "50".
        return qty.setScale(10, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private int extractErrorLimitCount(Map<String, Object> paramMap) {
        Object limitObj = paramMap.get("errorlimitcount");
        // A missing value falls back to the default limit; a present value must be an Integer.
        return (limitObj == null) ? DEFAULT_ERROR_LIMIT : (Integer) limitObj;
    }

    private String formatDeviationPercent(BigDecimal deviation) {
        if (deviation == null) return "0.00%";
        // Converts the fraction to a percentage with two decimals, so 0.2000 becomes "20.00%".
        BigDecimal percent = deviation.multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP);
        return percent.toPlainString() + "%";
    }
}
