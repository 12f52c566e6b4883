/*
 * Static helpers for plan orders: work-calendar date shifting, material quantity recalculation and
 * the drop flow that turns plan orders into downstream bills. The drop flow runs dropPlanOrder,
 * then push, then saveTargetOrder. dropPlanOrder validates each order and fixes its drop quantity
 * in planOrderIdQtyMap and a per-order log map. push builds target bills through a convert rule,
 * and saveTargetOrder saves them and adds the quantities to the source orders. Both maps are keyed
 * by plan order id and are filled and trimmed across these steps. Failures go through
 * recordDropFailLog, which writes failure log rows and the order's schedule message.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.common.consts.DropPlanOrderConst;
import kd.mpscmm.common.consts.PlanOrderConst;
import kd.mpscmm.common.entity.planorder.PushOrderResult;
import kd.mpscmm.common.entity.planorder.WorkDayResult;
import kd.mpscmm.msplan.ext.planOrder.PlanOrderExtUtil;

/**
 * 计划订单帮助类：工作日历日期推算、用料数量重算、投放下游单据及投放日志
 */
public class PlanOrderHelper {

    private static final Log log = LogFactory.getLog(PlanOrderHelper.class);

    private static final String DROPPLANORDERLOG = "mrp_dropplanorderlog";
    private static final String WORKCALENDAR = "mrp_workcalendar";
    private static final String DROPCONFIGURE = "msplan_dropconfigure";
    /** 目标单（表头或分录）上记录来源计划订单id的字段 */
    private static final String SRCBILLID = "srcbillid";
    /**
     * Keys copied from a per-order drop-log map into a log row; callers fill billno, dropqty,
     * targetorderid, targetorder and msg, and null values are skipped.
     */
    private static final String[] LOG_FIELDS = {"billno", "dropqty", "targetorderid", "targetorder", "soureorder", "msg"};
    /**
     * Resource project name passed to ResManager.loadKDString for every localized message here.
     */
    private static final String APP = "mpscmm-msplan-mservice";

    // ======================== 日期 ========================

    /**
     * 按自然日偏移天数
     */
    public static Date getDate(Date date, int days) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * 按组织工作日历偏移工作日（负数向前），非工作日从其后第一个工作日起算。
     * 外购件（10010）按自然日、组织没有工作日历或超出日历范围时返回 null，由调用方按自然日计算。
     */
    public static Date getToWorkDateToDate(int days, Date date, Long orgId, String materialAttr) {
        return getToWorkDate(days, date, orgId, materialAttr, false);
    }

    /**
     * 同 getToWorkDateToDate，但非工作日从其前最后一个工作日起算
     */
    public static Date getToWorkDateToLastDate(int days, Date date, Long orgId, String materialAttr) {
        return getToWorkDate(days, date, orgId, materialAttr, true);
    }

    private static Date getToWorkDate(int days, Date date, Long orgId, String materialAttr, boolean last) {
        // Returning null here is the signal callers use to fall back to natural days; a null date
        // or material attribute 10010 never consults the calendar.
        if (date == null || "10010".equals(materialAttr)) {
            return null;
        }
        // The calendar is reloaded from the database on every call, with no caching between calls.
        WorkDayResult workDay = getWorkDate(orgId);
        if (workDay == null) {
            return null;
        }
        String day = formatDateTime(date);
        // A date that is itself a work day uses its own position in the calendar.
        Integer index = workDay.getDateIndexMap().get(day);
        if (index == null) {
            // 早于该日的工作日个数即其后第一个工作日的序号
            int next = (int) workDay.getDateIndexMap().keySet().stream().filter(d -> d.compareTo(day) < 0).count();
            // With last set, Wed resolves to index 1 (Tue); a date before the first work day gives
            // -1 in this mode.
            index = last ? next - 1 : next;
        }
        // Shifting past either end of the calendar finds no entry and yields null. For example,
        // Thu plus 1 is index 3, which does not exist in the three-day calendar above.
        String workDate = workDay.getIndexdateMap().get(index + days);
        return workDate == null ? null : parseDateTime(workDate);
    }

    /**
     * 组织的工作日历（mrp_workcalendar 的分录即该组织的工作日），没有日历时返回 null
     */
    public static WorkDayResult getWorkDate(Long orgId) {
        // Only the first calendar found for the organization is read; its entry rows are the work
        // days.
        DynamicObject[] calendars = BusinessDataServiceHelper.load(WORKCALENDAR, "id,org,entryentity.workdate",
                new QFilter[]{new QFilter("org", "=", orgId)}, null, 1);
        if (calendars.length == 0) {
            return null;
        }
        // TreeSet removes duplicate days and orders them, so indexes run 0..n-1 with no gaps in
        // date order.
        Set<String> days = new TreeSet<>();
        for (DynamicObject entry : calendars[0].getDynamicObjectCollection("entryentity")) {
            if (entry.getDate("workdate") != null) {
                days.add(formatDateTime(entry.getDate("workdate")));
            }
        }
        WorkDayResult result = new WorkDayResult();
        int index = 0;
        for (String day : days) {
            result.getDateIndexMap().put(day, index);
            result.getIndexdateMap().put(index++, day);
        }
        return result;
    }

    /**
     * 日期按天格式化为 yyyy-MM-dd 00:00:00，即工作日历的键
     */
    public static String formatDateTime(Date date) {
        // The 00:00:00 part is literal text, not pattern letters, so any time of day maps to the
        // same key as midnight of that day.
        return new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(date);
    }

    private static Date parseDateTime(String date) {
        try {
            // The parsed date is midnight in the JVM default time zone; a malformed string is
            // rethrown as KDBizException.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    // ======================== 计划订单数据 ========================

    /**
     * 组织下已审核、可用的物料信息（如 mpdm_materialplan、bd_materialmftinfo），key为物料id（masterid）
     */
    public static Map<Object, DynamicObject> getMaterialInfos(List<Long> materialIds, Long orgId, String entityNumber,
            String selectFields, boolean fromCache) {
        // Only approved (C) and enabled rows of the given organization whose masterid is in
        // materialIds qualify.
        QFilter[] filters = {new QFilter("createorg", "=", orgId), new QFilter("masterid", "in", materialIds),
                new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")};
        Map<Object, DynamicObject> infos = new HashMap<>(materialIds.size());
        // The cached path loads whole objects and ignores selectFields; the direct path loads only
        // selectFields, which must then include masterid.
        Collection<DynamicObject> rows = fromCache ? BusinessDataServiceHelper.loadFromCache(entityNumber, filters).values()
                : Arrays.asList(BusinessDataServiceHelper.load(entityNumber, selectFields, filters));
        for (DynamicObject info : rows) {
            // Keys are Long values, so lookups must use Long; if two rows share a masterid, the
            // later one wins.
            infos.put(info.getLong("masterid"), info);
        }
        return infos;
    }

    /**
     * 修改计划订单数量所需的字段
     */
    public static String getPlanOrderSelectFields() {
        return "id,billno,billstatus,proorpurorg,unit,unit.precision,orderqty,ordertype,yield,endproqty,materiallock,startdate,"
                + "entryentity.entrymaterial,entryentity.entryleadtime,entryentity.entryreplaceplan,entryentity.entryrequireqty,"
                + "entryentity.entryrequiredate,entryentity.entryscraprate,copentry.id";
    }

    /**
     * 按用量重算用料分录数量：用量信息取自 bomEntry（BOM分录，或分录本身），结果写入 entry。
     * 变动用量（entryqtytype 非 B）= 订单数量 × 分子 / 分母，固定用量 = 分子 / 分母；
     * 损耗 = 用量 × 损耗率（wastagerateformula 为 B 时为 用量 × 损耗率 /（1 - 损耗率））+ 固定损耗；
     * 需求数量 = 用量 + 损耗；替代数量按新旧订单数量同比例调整。
     */
    public static void recalCulationQty(DynamicObject bomEntry, DynamicObject planOrder, DynamicObject entry, int idx,
            BigDecimal newQty, BigDecimal oldQty) {
        BigDecimal numerator = bomEntry.getBigDecimal("entryqtynumerator");
        BigDecimal denominator = bomEntry.getBigDecimal("entryqtydenominator");
        // A missing or zero denominator counts as 1, so the usage becomes the numerator itself
        // instead of a division error.
        if (denominator == null || denominator.signum() == 0) {
            denominator = BigDecimal.ONE;
        }
        BigDecimal qty = numerator.divide(denominator, 10, RoundingMode.HALF_UP);
        // Any type other than B is variable usage and is multiplied by the new order quantity.
        if (!"B".equals(bomEntry.getString("entryqtytype"))) {
            qty = qty.multiply(newQty);
        }
        // The scrap rate is stored as a percentage; 5 becomes 0.05.
        BigDecimal rate = bomEntry.getBigDecimal("entryscraprate").divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP);
        // The 0 <= rate < 1 range check can be switched off through PlanOrderExtUtil. The upper
        // bound keeps the 1 - rate divisor of formula B above zero.
        if (!PlanOrderExtUtil.getEntryscraprateNoCheck() && (rate.signum() < 0 || rate.compareTo(BigDecimal.ONE) >= 0)) {
            throw new KDBizException(String.format(ResManager.loadKDString("计划订单%1$s第%2$s行用料的损耗率必须大于等于0且小于100。",
                    "PlanOrderHelper_0", APP), planOrder.getString("billno"), idx + 1));
        }
        // Example with numerator 2, denominator 1, variable usage and new quantity 10: qty is 20.
        // Rate 0.05 gives a loss of 1, or 20 × 0.05 / 0.95 ≈ 1.0526315789 under formula B.
        BigDecimal loss = "B".equals(bomEntry.getString("wastagerateformula"))
                ? qty.multiply(rate).divide(BigDecimal.ONE.subtract(rate), 10, RoundingMode.HALF_UP) : qty.multiply(rate);
        // Fixed scrap is added after the rate part, so with fixed scrap 0.5 the loss becomes 1.5
        // (or about 1.5526315789 under formula B).
        loss = loss.add(bomEntry.getBigDecimal("entryfixscrap")).setScale(10, RoundingMode.HALF_UP);
        entry.set("entrylossqty", loss);
        // Continuing the example, the require quantity is 20 + 1.5 = 21.5.
        entry.set("entryrequireqty", qty.setScale(10, RoundingMode.HALF_UP).add(loss));
        // The replacement quantity keeps its proportion to the order, e.g. 4 at old quantity 10
        // becomes 6 at new quantity 15. A zero or null old quantity leaves it unchanged.
        if (oldQty != null && oldQty.signum() != 0) {
            entry.set("entryrepqty", entry.getBigDecimal("entryrepqty").multiply(newQty).divide(oldQty, 10, RoundingMode.HALF_UP));
        }
    }

    /**
     * 联副产品总数量 = 订单数量 × 单位数量
     */
    public static void recalCulationCopentrysQty(DynamicObjectCollection copEntrys, BigDecimal newQty) {
        if (copEntrys == null) {
            return;
        }
        for (DynamicObject copEntry : copEntrys) {
            // Example: a unit quantity of 0.2 on an order of 50 gives a total of 10; a null
            // collection is skipped.
            copEntry.set("copentryallqty", copEntry.getBigDecimal("copentryqty").multiply(newQty));
        }
    }

    // ======================== 投放 ========================

    /**
     * 组织的已审核、可用投放配置；指定订单类型时只取配置了该订单类型的
     */
    public static DynamicObject getDropConfigure(Long orgId, String orderType) {
        // Only the first matching configuration is returned (top 1); with a null order type,
        // configurations are matched on organization and status alone.
        DynamicObject[] configures = BusinessDataServiceHelper.load(DROPCONFIGURE, null, new QFilter[]{
                new QFilter("createorg", "=", orgId), new QFilter("status", "=", "C"), new QFilter("enable", "=", "1"),
                orderType == null ? null : new QFilter("entryentity.ordertype", "=", orderType)}, null, 1);
        return configures.length == 0 ? null : configures[0];
    }

    /**
     * 投放配置中订单类型对应的目标单，未配置时为 null
     */
    public static String getTargetEntityByorderType(String orderType, DynamicObject dropConfigure) {
        DynamicObject entry = getDropConfigureEntry(dropConfigure, "ordertype", orderType);
        return entry == null ? null : entry.getString("targetentity");
    }

    /**
     * 投放配置中目标单的每批保存数量，未配置时为 0
     */
    public static int getBatchSaveQty(String targetEntity, DynamicObject dropConfigure) {
        DynamicObject entry = getDropConfigureEntry(dropConfigure, "targetentity", targetEntity);
        return entry == null ? 0 : entry.getInt("batchsaveqty");
    }

    /**
     * dropConfigure must not be null; a null value never matches, and the first entry with an
     * equal field wins.
     */
    private static DynamicObject getDropConfigureEntry(DynamicObject dropConfigure, String field, String value) {
        for (DynamicObject entry : dropConfigure.getDynamicObjectCollection("entryentity")) {
            if (value != null && value.equals(entry.getString(field))) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 转换规则的来源字段：规则把计划订单id携带到的目标单字段，未设置时为 null
     */
    public static String getSourceLoadField(ConvertRuleElement rule) {
        // Returns the key of the first mapping, in map iteration order, whose value is id,
        // ignoring case; getTargetEntryId later splits this key at its dot.
        for (Map.Entry<String, String> field : rule.getFieldMap().entrySet()) {
            if ("id".equalsIgnoreCase(field.getValue())) {
                return field.getKey();
            }
        }
        return null;
    }

    /**
     * 投放前校验并记下本次投放数量：计划订单须已审核，投放数量（未指定时为未投放数量）须大于0且不超过未投放数量。
     * 通过的计划订单把投放数量写入 qty 并保存，记入 planOrderIdQtyMap 与投放日志；不通过的记失败日志。
     */
    public static PushOrderResult dropPlanOrder(List<Long> planOrderIds, String entityNumber, String selectFields,
            Map<Long, BigDecimal> planOrderIdQtyMap, Map<Long, Map<String, Object>> dropLogMap, String targetEntity) {
        PushOrderResult result = new PushOrderResult();
        DynamicObject[] orders = BusinessDataServiceHelper.load(entityNumber, selectFields,
                new QFilter[]{new QFilter("id", "in", planOrderIds)});
        Map<Long, DynamicObject> orderMap = new HashMap<>(orders.length);
        List<DynamicObject> dropOrders = new ArrayList<>(orders.length);
        for (DynamicObject order : orders) {
            Long id = order.getLong("id");
            orderMap.put(id, order);
            // Undropped quantity, e.g. orderqty 100 with dropqty 30 leaves 70.
            BigDecimal leftQty = order.getBigDecimal("orderqty").subtract(order.getBigDecimal("dropqty"));
            // Without a requested quantity the whole remainder is dropped. With the numbers above,
            // a request of 80 fails, as does any request of zero or less or any order not in
            // status C.
            BigDecimal qty = planOrderIdQtyMap.get(id) != null ? planOrderIdQtyMap.get(id) : leftQty;
            if (!"C".equals(order.getString("billstatus")) || qty.signum() <= 0 || qty.compareTo(leftQty) > 0) {
                result.getErrorMap().put(id, String.format(ResManager.loadKDString(
                        "计划订单（编号：%1$s）投放%2$s失败：只能投放已审核的计划订单，投放数量须大于0且不超过未投放数量%3$s。",
                        "PlanOrderHelper_1", APP), order.getString("billno"), targetEntity, leftQty.stripTrailingZeros().toPlainString()));
                continue;
            }
            // qty carries this drop's quantity on the plan order for the convert rule that push
            // runs next.
            order.set("qty", qty);
            // Default quantities are written back so saveTargetOrder can add them to dropqty. Ids
            // that failed keep their requested value, which the failure log reports.
            planOrderIdQtyMap.put(id, qty);
            Map<String, Object> dropLog = new HashMap<>();
            dropLog.put("dropqty", qty);
            updateDropLogInfo(dropLog, order);
            dropLogMap.put(id, dropLog);
            dropOrders.add(order);
            result.getPlanOrderIds().add(id);
        }
        // Orders that passed are saved in one call; ids not found by the load appear in neither
        // the result nor the failure log.
        SaveServiceHelper.save(dropOrders.toArray(new DynamicObject[0]));
        recordDropFailLog(planOrderIds, result.getErrorMap(), orderMap, entityNumber, planOrderIdQtyMap);
        return result;
    }

    /**
     * 按转换规则下推生成目标单（不保存）；下推失败时全部计划订单记失败
     */
    public static PushOrderResult push(String entityNumber, String targetEntity, List<Long> sourceBillPks, DynamicObject[] orders,
            Map<Long, BigDecimal> planOrderIdQtyMap, Map<Long, Map<String, Object>> dropLogMap, String ruleId, MainEntityType dataEntityType) {
        PushOrderResult result = new PushOrderResult();
        try {
            // Target bills are only built here, not saved; saving happens in saveTargetOrder.
            result.getTargetOrders().addAll(ConvertServiceHelper.push(ruleId, sourceBillPks));
        } catch (RuntimeException e) {
            log.error("计划订单下推" + targetEntity + "失败", e);
            Map<Long, DynamicObject> orderMap = new HashMap<>(orders.length);
            for (DynamicObject order : orders) {
                orderMap.put(order.getLong("id"), order);
                result.getErrorMap().put(order.getLong("id"), String.format(ResManager.loadKDString(
                        "计划订单（编号：%1$s）下推%2$s失败：%3$s", "PlanOrderHelper_2", APP), order.getString("billno"), targetEntity, e.getMessage()));
            }
            // Removing the failed ids from dropLogMap keeps them out of the success logs written
            // later.
            dropLogMap.keySet().removeAll(result.getErrorMap().keySet());
            // The failure log iterates sourceBillPks, while errors are keyed by the orders passed
            // in, so only ids present in both are logged.
            recordDropFailLog(sourceBillPks, result.getErrorMap(), orderMap, dataEntityType.getName(), planOrderIdQtyMap);
        }
        return result;
    }

    /**
     * 目标单的来源计划订单id（表头或分录的 srcbillid）
     */
    public static List<Long> getAllSourceBillIds(DynamicObject targetOrder) {
        // LinkedHashSet keeps first-seen order and removes ids repeated across header and rows.
        Set<Long> ids = new LinkedHashSet<>();
        addSourceBillId(ids, targetOrder);
        // Only collections directly on the bill are scanned, not sub-entries nested inside their
        // rows.
        for (IDataEntityProperty property : targetOrder.getDynamicObjectType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                for (DynamicObject row : targetOrder.getDynamicObjectCollection(property.getName())) {
                    addSourceBillId(ids, row);
                }
            }
        }
        return new ArrayList<>(ids);
    }

    private static void addSourceBillId(Set<Long> ids, DynamicObject object) {
        // A zero srcbillid means no source and is skipped.
        if (object.containsProperty(SRCBILLID) && object.getLong(SRCBILLID) != 0L) {
            ids.add(object.getLong(SRCBILLID));
        }
    }

    /**
     * 以 operation 保存一批目标单。保存成功的目标单，其来源计划订单累加投放数量、更新投放状态并保存，
     * 投放日志记下目标单id与来源字段所在分录行id；保存失败的目标单，其来源计划订单记失败信息与失败日志。
     */
    public static PushOrderResult saveTargetOrder(DynamicObject[] planOrders, String targetEntity, DynamicObject[] targetOrders,
            Map<Object, DynamicObject> targetOrderMap, Map<Long, BigDecimal> planOrderIdQtyMap, Map<Long, Map<String, Object>> dropLogMap,
            Date nowDate, String sourceLoadField, MainEntityType dataEntityType, String operation) {
        PushOrderResult result = new PushOrderResult();
        Map<Long, DynamicObject> orderMap = new LinkedHashMap<>(planOrders.length);
        for (DynamicObject planOrder : planOrders) {
            orderMap.put(planOrder.getLong("id"), planOrder);
        }
        // The operation name comes from the caller, e.g. a custom operation supplied by
        // IDropDataCtrlService, and all targets go in one call.
        OperationResult operationResult = OperationServiceHelper.executeOperate(operation, targetEntity, targetOrders, OperateOption.create());
        for (IOperateInfo info : operationResult.getAllErrorOrValidateInfo()) {
            // targetOrderMap must be keyed by the same pk values the operation reports. Every
            // source order of a failed target gets the message, with a null bill number if the
            // order is not in planOrders.
            for (Long id : getAllSourceBillIds(targetOrderMap.get(info.getPkValue()))) {
                DynamicObject planOrder = orderMap.get(id);
                result.getErrorMap().put(id, String.format(ResManager.loadKDString("计划订单（编号：%1$s）投放下游单据保存失败：%2$s",
                        "PlanOrderHelper_3", APP), planOrder == null ? null : planOrder.getString("billno"), info.getMessage()));
            }
        }
        Map<Long, DynamicObject> dropped = new LinkedHashMap<>();
        for (Object pk : operationResult.getSuccessPkIds()) {
            result.getSuccessPkIds().add(pk);
            DynamicObject targetOrder = targetOrderMap.get(pk);
            for (Long id : getAllSourceBillIds(targetOrder)) {
                DynamicObject planOrder = orderMap.get(id);
                // dropped stops a plan order that feeds several saved targets from having its
                // quantity added more than once.
                if (planOrder == null || dropped.containsKey(id)) {
                    continue;
                }
                // Example: dropqty 30 plus 70 reaches orderqty 100, so the status is B; plus 50
                // gives 80 and status C.
                BigDecimal dropQty = planOrder.getBigDecimal("dropqty").add(planOrderIdQtyMap.get(id));
                planOrder.set("dropqty", dropQty);
                planOrder.set("dropstatus", dropQty.compareTo(planOrder.getBigDecimal("orderqty")) >= 0
                        ? PlanOrderConst.DropStatusEnum.B.name() : PlanOrderConst.DropStatusEnum.C.name());
                dropped.put(id, planOrder);
                // A log map must exist for every order that passed dropPlanOrder; the target id
                // and matching entry row id complete it.
                Map<String, Object> dropLog = dropLogMap.get(id);
                dropLog.put("targetorderid", pk);
                dropLog.put("targetorder", getTargetEntryId(targetOrder, sourceLoadField, id));
                result.getDropLogMap().put(id, dropLog);
            }
        }
        // Updated plan orders are saved in one batch after all targets are processed.
        SaveServiceHelper.save(dropped.values().toArray(new DynamicObject[0]));
        recordDropFailLog(new ArrayList<>(result.getErrorMap().keySet()), result.getErrorMap(), orderMap, dataEntityType.getName(),
                planOrderIdQtyMap);
        return result;
    }

    private static long getTargetEntryId(DynamicObject targetOrder, String sourceLoadField, Long planOrderId) {
        // E.g. billentry.srcbillid is split into collection billentry and field srcbillid, and the
        // first row holding this plan order id supplies its row id. A header field without a dot,
        // or a null field, gives 0.
        int dot = sourceLoadField == null ? -1 : sourceLoadField.indexOf('.');
        if (dot > 0) {
            for (DynamicObject row : targetOrder.getDynamicObjectCollection(sourceLoadField.substring(0, dot))) {
                if (row.getLong(sourceLoadField.substring(dot + 1)) == planOrderId) {
                    return row.getLong("id");
                }
            }
        }
        return 0L;
    }

    /**
     * 投放后用料分录的已投放需求数量 = 需求数量 × 投放数量 / 订单数量
     */
    public static void dealDropRequireqty(DynamicObject planOrder, BigDecimal dropQty) {
        BigDecimal orderQty = planOrder.getBigDecimal("orderqty");
        if (orderQty == null || orderQty.signum() == 0) {
            return;
        }
        for (DynamicObject entry : planOrder.getDynamicObjectCollection("entryentity")) {
            // Example: require 21.5, drop 5, order 10 gives 10.75. A zero or missing order
            // quantity leaves the entries unchanged.
            entry.set("entrydropqty", entry.getBigDecimal("entryrequireqty").multiply(dropQty).divide(orderQty, 10, RoundingMode.HALF_UP));
        }
    }

    /**
     * 目标单已保存但回写计划订单失败：投放成功日志中的计划订单记失败信息（error 中的 %s 为单据编号）与失败日志
     */
    public static void failInfoUpdate(String error, DynamicObject[] planOrders, PushOrderResult saveResult, Map<Long, String> errorMap,
            Map<Long, BigDecimal> planOrderIdQtyMap, Map<Long, Map<String, Object>> dropSuccessLogMap) {
        Map<Long, Map<String, Object>> failLogMap = new LinkedHashMap<>();
        for (Map.Entry<Long, Map<String, Object>> dropLog : dropSuccessLogMap.entrySet()) {
            // error must hold one %s, which receives the bill number recorded in the success log.
            String msg = String.format(error, dropLog.getValue().get("billno"));
            errorMap.put(dropLog.getKey(), msg);
            Map<String, Object> failLog = new HashMap<>(dropLog.getValue());
            failLog.put("msg", msg);
            failLogMap.put(dropLog.getKey(), failLog);
        }
        saveResult.setErrorMap(errorMap);
        // Unlike recordDropFailLog, this does not write the message to the plan order's schedule
        // field.
        recordDropPlanorderLog(failLogMap, DropPlanOrderConst.DropStatusEnum.B.name(), null);
    }

    // ======================== 日志 ========================

    /**
     * 记投放失败日志，并把失败信息写到计划订单的投放提示（schedule）；只记 errorMap 中有信息的计划订单
     */
    public static void recordDropFailLog(List<Long> planOrderIds, Map<Long, String> errorMap, Map<Long, DynamicObject> orderMap,
            String entityNumber, Map<Long, BigDecimal> planOrderIdQtyMap) {
        Map<Long, Map<String, Object>> failLogMap = new LinkedHashMap<>();
        for (Long id : planOrderIds) {
            // Ids without a message are skipped, so passing every id is harmless.
            if (errorMap.get(id) == null) {
                continue;
            }
            Map<String, Object> failLog = new HashMap<>();
            if (orderMap.get(id) != null) {
                failLog.put("billno", orderMap.get(id).getString("billno"));
            }
            // The drop quantity is logged only when a quantity map is given and holds the id.
            failLog.put("dropqty", planOrderIdQtyMap == null ? null : planOrderIdQtyMap.get(id));
            failLog.put("msg", errorMap.get(id));
            failLogMap.put(id, failLog);
        }
        if (failLogMap.isEmpty()) {
            return;
        }
        recordDropPlanorderLog(failLogMap, DropPlanOrderConst.DropStatusEnum.B.name(), null);
        // Plan orders are reloaded with only id and schedule rather than taken from orderMap, then
        // saved with the failure message.
        DynamicObject[] planOrders = BusinessDataServiceHelper.load(entityNumber, "id,schedule",
                new QFilter[]{new QFilter("id", "in", failLogMap.keySet())});
        for (DynamicObject planOrder : planOrders) {
            planOrder.set("schedule", failLogMap.get(planOrder.getLong("id")).get("msg"));
        }
        SaveServiceHelper.save(planOrders);
    }

    /**
     * 记投放日志（mrp_dropplanorderlog），key为计划订单id；日志信息中没有 msg 时用传入的 msg
     */
    public static void recordDropPlanorderLog(Map<Long, Map<String, Object>> dropLogMap, String dropStatus, String msg) {
        if (dropLogMap == null || dropLogMap.isEmpty()) {
            return;
        }
        List<DynamicObject> logs = new ArrayList<>(dropLogMap.size());
        Date now = new Date();
        for (Map.Entry<Long, Map<String, Object>> dropLog : dropLogMap.entrySet()) {
            DynamicObject logInfo = BusinessDataServiceHelper.newDynamicObject(DROPPLANORDERLOG);
            // This msg is a default; a non-null msg in the log map overwrites it through
            // LOG_FIELDS.
            logInfo.set("msg", msg);
            for (String field : LOG_FIELDS) {
                if (dropLog.getValue().get(field) != null) {
                    logInfo.set(field, dropLog.getValue().get(field));
                }
            }
            logInfo.set("planorderid", dropLog.getKey());
            logInfo.set("dropstatus", dropStatus);
            // All rows of one call share the same creation time and are saved in a single batch.
            logInfo.set("createtime", now);
            logs.add(logInfo);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    /**
     * 投放日志带上计划订单信息
     */
    public static void updateDropLogInfo(Map<String, Object> dropLog, DynamicObject planOrder) {
        dropLog.put("billno", planOrder.getString("billno"));
    }

    /**
     * 投放耗时指标，写入日志
     */
    public static void bizMetrics(List<Long> planOrderIds, String description, String targetEntity, Map<String, String> labels, double value) {
        // Only writes an info log line with the elapsed milliseconds and the number of plan
        // orders; nothing is stored.
        log.info("{} {} {}ms {} planorders={}", description, targetEntity, value, labels, planOrderIds.size());
    }
}
