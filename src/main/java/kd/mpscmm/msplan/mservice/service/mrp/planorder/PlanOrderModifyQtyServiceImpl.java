/*
 * Changes the order quantity of a batch of plan orders and saves them, reporting per order whether
 * it succeeded. Each input map first has its id and "orderqty" checked. The surviving orders are
 * loaded in one query, checked for existence and status code "A", and grouped by their
 * "proorpurorg" organization, so that the work-day calendar is fetched once per organization. Each
 * order then gets its quantity rounded, its end-product quantity, entry dates, entry quantities
 * and co-product entries recalculated, and all changed orders go to a single save operation. The
 * result map holds a "success" list of saved ids and a "failed" list of {id, reason} maps.
 */
package kd.mpscmm.msplan.mservice.service.mrp.planorder;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.common.consts.PlanOrderConst;
import kd.mpscmm.common.entity.planorder.WorkDayResult;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;
import kd.mpscmm.msplan.mservice.mrp.planorder.api.IPlanOrderModifyQtyService;

/**
 * Has no instance fields, and loading, calendar lookup and saving sit in protected methods that a
 * subclass can replace.
 */
public class PlanOrderModifyQtyServiceImpl implements IPlanOrderModifyQtyService {

    private static final Log log = LogFactory.getLog(PlanOrderModifyQtyServiceImpl.class);

    /**
     * Keys of the returned map: "success" maps to a List<Long> of saved ids, "failed" to a list of
     * maps built by addFailed.
     */
    private static final String RESULT_SUCCESS = "success";
    private static final String RESULT_FAILED = "failed";
    /**
     * "id" and "orderqty" name both the input parameter keys and the plan order fields; "reason"
     * is used only in failure entries.
     */
    private static final String KEY_REASON = "reason";
    private static final String KEY_ID = "id";
    private static final String KEY_ORDERQTY = "orderqty";
    /**
     * Field on the unit object giving the number of decimal places used to round the new quantity.
     */
    private static final String UNIT_PRECISION = "precision";

    @Override
    public Map<String, Object> modifyPlanOrderQty(List<Map<String, Object>> params) {
        // Start time for the total-cost figure logged at the end.
        long totalStart = System.currentTimeMillis();
        List<Long> successIds = new ArrayList<>(params == null ? 0 : params.size());
        List<Map<String, Object>> failedList = new ArrayList<>();

        // Null or empty input returns two empty lists without touching the database.
        if (params == null || params.isEmpty()) {
            Map<String, Object> result = new HashMap<>(4);
            result.put(RESULT_SUCCESS, successIds);
            result.put(RESULT_FAILED, failedList);
            return result;
        }

        // Keeps input order for later processing. A repeated id overwrites the earlier parameter
        // map, so only the last entry for that id is applied and the earlier one is not reported
        // at all.
        Map<Long, Map<String, Object>> idToParamsMap = new LinkedHashMap<>(params.size());

        for (Map<String, Object> param : params) {
            // A missing or unparsable id is reported with a null id, since there is nothing else
            // to identify the entry.
            Long planOrderId = parseLongParam(param.get(KEY_ID));
            if (planOrderId == null) {
                addFailed(failedList, null, ResManager.loadKDString("计划订单ID不能为空", "PlanOrderModifyQty_1", "mpscmm-msplan-mservice"));
                continue;
            }

            // Quantity is the only modifiable parameter, so an absent or unparsable value (e.g.
            // "abc") is reported as having nothing to modify.
            BigDecimal newQty = parseBigDecimalParam(param.get(KEY_ORDERQTY));
            boolean hasModifiableParam = newQty != null;
            if (!hasModifiableParam) {
                addFailed(failedList, planOrderId, String.format(ResManager.loadKDString("计划订单[%s]没有可修改的参数", "PlanOrderModifyQty_2", "mpscmm-msplan-mservice"), planOrderId));
                continue;
            }

            // Rejects zero and negatives before any loading. A positive value can still round to
            // zero later, which is caught in applyOrderQtyChange.
            if (newQty.compareTo(BigDecimal.ZERO) <= 0) {
                addFailed(failedList, planOrderId, String.format(ResManager.loadKDString("计划订单[%s]订单数量必须大于0", "PlanOrderModifyQty_10", "mpscmm-msplan-mservice"), planOrderId));
                continue;
            }

            // Upper bound check against PlanOrderConst.MAX_ORDER_QTY; the bound is shown in plain
            // notation in the message.
            if (newQty.compareTo(PlanOrderConst.MAX_ORDER_QTY) > 0) {
                addFailed(failedList, planOrderId, String.format(ResManager.loadKDString("计划订单[%1$s]订单数量不能大于%2$s", "PlanOrderModifyQty_11", "mpscmm-msplan-mservice"), planOrderId, PlanOrderConst.MAX_ORDER_QTY.toPlainString()));
                continue;
            }

            idToParamsMap.put(planOrderId, param);
        }

        // If every entry was rejected, returns without loading anything.
        if (idToParamsMap.isEmpty()) {
            Map<String, Object> result = new HashMap<>(4);
            result.put(RESULT_SUCCESS, successIds);
            result.put(RESULT_FAILED, failedList);
            return result;
        }

        // ---- 批量加载计划订单数据 ----
        DynamicObject[] planOrders = loadPlanOrders(idToParamsMap.keySet());
        // Indexes the loaded orders by id. Requested ids absent from the load result are reported
        // as not existing in the next loop.
        Map<Long, DynamicObject> loadedMap = new HashMap<>(planOrders.length);
        for (DynamicObject po : planOrders) {
            loadedMap.put(po.getLong(KEY_ID), po);
        }

        // 按组织分组校验
        Map<Long, List<DynamicObject>> orgDataMap = new LinkedHashMap<>(8);
        Set<Long> validIds = new LinkedHashSet<>(idToParamsMap.size());

        for (Map.Entry<Long, Map<String, Object>> entry : idToParamsMap.entrySet()) {
            Long planOrderId = entry.getKey();
            DynamicObject data = loadedMap.get(planOrderId);
            if (data == null) {
                addFailed(failedList, planOrderId, String.format(ResManager.loadKDString("计划订单[%s]不存在", "PlanOrderModifyQty_3", "mpscmm-msplan-mservice"), planOrderId));
                continue;
            }

            // Only orders whose status code is "A" may be changed; any other status fails here
            // without being grouped.
            String billstatus = data.getString("billstatus");
            if (!"A".equals(billstatus)) {
                addFailed(failedList, planOrderId, String.format(ResManager.loadKDString("计划订单[%s]单据状态不是暂存，不允许修改", "PlanOrderModifyQty_4", "mpscmm-msplan-mservice"), planOrderId));
                continue;
            }

            DynamicObject org = data.getDynamicObject("proorpurorg");
            // Orders without an organization are grouped under key 0, and the calendar is then
            // requested for id 0.
            Long orgId = org != null ? org.getLong("id") : 0L;
            orgDataMap.computeIfAbsent(orgId, k -> new ArrayList<>()).add(data);
            validIds.add(planOrderId);
        }

        // 逐组织逐订单进行修改
        List<DynamicObject> updateOrders = new ArrayList<>(validIds.size());

        // One getWorkDate call per organization, shared by all orders in that group.
        for (Map.Entry<Long, List<DynamicObject>> orgEntry : orgDataMap.entrySet()) {
            Long orgId = orgEntry.getKey();
            List<DynamicObject> orderDatas = orgEntry.getValue();

            WorkDayResult workDate = getWorkDate(orgId);

            for (DynamicObject data : orderDatas) {
                Long planOrderId = data.getLong("id");
                Map<String, Object> orderParams = idToParamsMap.get(planOrderId);
                if (orderParams == null) {
                    continue;
                }

                // Exceptions are caught per order, so one bad order does not stop the rest. The
                // failed order is kept out of updateOrders, although its in-memory object may
                // already be partly changed.
                try {
                    // Re-parses the raw parameter; it yields the same value that passed validation
                    // above.
                    BigDecimal newQty = parseBigDecimalParam(orderParams.get(KEY_ORDERQTY));
                    if (newQty != null) {
                        applyOrderQtyChange(data, newQty, workDate);
                    }
                    updateOrders.add(data);
                } catch (Exception e) {
                    log.error("PlanOrderModify-修改异常，planOrderId=" + planOrderId, e);
                    addFailed(failedList, planOrderId, String.format(ResManager.loadKDString("计划订单[%1$s]修改异常：%2$s", "PlanOrderModifyQty_5", "mpscmm-msplan-mservice"), planOrderId, e.getMessage()));
                }
            }
        }

        // The save runs only when at least one order was changed in memory.
        if (!updateOrders.isEmpty()) {
            savePlanOrders(updateOrders, successIds, failedList);
        }

        long totalCost = System.currentTimeMillis() - totalStart;
        log.info(String.format(ResManager.loadKDString("PlanOrderModify-批量修改完成，总耗时=%1$sms，成功=%2$s，失败=%3$s", "PlanOrderModifyQty_6", "mpscmm-msplan-mservice"), totalCost, successIds.size(), failedList.size()));

        // The same two lists are filled by validation, recalculation and saving, so "failed" mixes
        // reasons from all three stages.
        Map<String, Object> result = new HashMap<>(4);
        result.put(RESULT_SUCCESS, successIds);
        result.put(RESULT_FAILED, failedList);
        return result;
    }

    /**
     * 应用订单数量变更到主实体（取值→赋值两个独立阶段）
     */
    private void applyOrderQtyChange(DynamicObject data, BigDecimal newQty, WorkDayResult workDate) {
        // === 取值阶段 ===
        BigDecimal oldOrderQty = data.getBigDecimal("orderqty");
        // The unit is read before the new quantity is written, so the rounding below uses the
        // order's own unit.
        DynamicObject unit = data.getDynamicObject("unit");

        // === 赋值阶段 ===
        if (unit != null) {
            // Rounds half up to the unit's precision; e.g. 10.005 with precision 2 becomes 10.01,
            // while 0.004 becomes 0.00 and throws below. Without a unit, no rounding is done.
            int precision = unit.getInt(UNIT_PRECISION);
            newQty = newQty.setScale(precision, BigDecimal.ROUND_HALF_UP);
            if (newQty.compareTo(BigDecimal.ZERO) <= 0) {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("计划订单[%s]订单数量必须大于0", "PlanOrderModifyQty_10", "mpscmm-msplan-mservice"), data.getLong(KEY_ID)));
            }
        }
        // oldOrderQty was captured before this set, so the pre-change quantity reaches the
        // recalculation helpers.
        data.set("orderqty", newQty);

        dealDataAfterOrderQty(data, oldOrderQty, workDate, newQty);
    }

    /**
     * 批量加载计划订单数据
     */
    protected DynamicObject[] loadPlanOrders(Set<Long> ids) {
        // Starts from the helper's standard field list and appends the co-product and material
        // entry fields, so the loaded objects carry the values the recalculation helpers read.
        String selectFields = PlanOrderHelper.getPlanOrderSelectFields();
        StringBuilder sb = new StringBuilder(selectFields);
        sb.append(',').append("copentry").append('.').append("copentryallqty");
        sb.append(',').append("copentry").append('.').append("copentryqty");
        sb.append(',').append("entryentity").append('.').append("wastagerateformula");
        sb.append(',').append("entryentity").append('.').append("entryqtytype");
        sb.append(',').append("entryentity").append('.').append("entryfixscrap");
        sb.append(',').append("entryentity").append('.').append("entryqtynumerator");
        sb.append(',').append("entryentity").append('.').append("entryqtydenominator");
        sb.append(',').append("entryentity").append('.').append("entryrepmaterials");
        sb.append(',').append("entryentity").append('.').append("entryrepqty");
        sb.append(',').append("entryentity").append('.').append("entrylossqty");

        // Loads entity "mrp_planorder" filtered by id in the given set; ids with no record are
        // simply absent from the returned array.
        return BusinessDataServiceHelper.load("mrp_planorder", sb.toString(),
                new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 获取组织下的工作日配置
     */
    protected WorkDayResult getWorkDate(Long orgId) {
        // The result may be null or lack date maps; recalCulationDate then keeps each entry's
        // start date.
        return PlanOrderHelper.getWorkDate(orgId);
    }

    private void dealDataAfterOrderQty(DynamicObject planOrder, BigDecimal oldOrderQty, WorkDayResult workDate, BigDecimal newOrderQty) {
        // The variable called materialattr holds the order's "ordertype" value and only drives the
        // date rule in recalCulationDate.
        String materialattr = planOrder.getString("ordertype");
        // A missing yield counts as 1, so endproqty equals the order quantity; e.g. quantity 200
        // with yield 0.9 gives 180.
        BigDecimal yield = planOrder.getBigDecimal("yield");
        if (yield == null) {
            yield = BigDecimal.ONE;
        }
        planOrder.set("endproqty", newOrderQty.multiply(yield));

        /*
         * 计划订单分录
         */
        DynamicObjectCollection planOrderEntrys = planOrder.getDynamicObjectCollection("entryentity");
        Boolean materiallock = planOrder.getBoolean("materiallock");

        // Material entries are left untouched when the order is material-locked or has no entries.
        if (!materiallock && planOrderEntrys != null && !planOrderEntrys.isEmpty()) {
            dealMaterialEntry(planOrderEntrys, planOrder, materialattr, workDate, newOrderQty, oldOrderQty);
        }

        /*
         * 联副产品分录
         */
        DynamicObjectCollection copEntrys = planOrder.getDynamicObjectCollection("copentry");
        // Co-product entries are recalculated from the new quantity whether or not materials are
        // locked.
        PlanOrderHelper.recalCulationCopentrysQty(copEntrys, newOrderQty);
    }

    private void dealMaterialEntry(DynamicObjectCollection planOrderEntrys, DynamicObject planOrder, String materialattr, WorkDayResult workDate, BigDecimal newOrderQty, BigDecimal oldOrderQty) {
        // Every entry's required date is derived from the single header start date.
        Date startDate = planOrder.getDate("startdate");
        for (int j = 0; j < planOrderEntrys.size(); j++) {
            DynamicObject planOrderEntry = planOrderEntrys.get(j);
            recalCulationDate(planOrderEntry, startDate, materialattr, workDate);
            DynamicObject entryreplaceplan = planOrderEntry.getDynamicObject("entryreplaceplan");
            BigDecimal entryrequireqty = planOrderEntry.getBigDecimal("entryrequireqty");
            // Quantity recalculation is skipped only for entries that have a replacement plan and
            // a required quantity of zero; entries without a replacement plan are always
            // recalculated. Dates are recalculated in both cases.
            if (entryreplaceplan == null || BigDecimal.ZERO.compareTo(entryrequireqty) != 0) {
                PlanOrderHelper.recalCulationQty(planOrderEntry, planOrder, planOrderEntry, j, newOrderQty, oldOrderQty);
            }
        }
    }

    private void recalCulationDate(DynamicObject planOrderEntry, Date startDate, String materialattr, WorkDayResult workDate) {
        // Default required date is the start date; it stays in place whenever any later lookup
        // fails.
        planOrderEntry.set("entryrequiredate", startDate);
        Integer leadtime = planOrderEntry.getInt("entryleadtime");

        // Order type "10010" does not use the organization calendar; the helper offsets the start
        // date by the lead time.
        if ("10010".equals(materialattr)) {
            Date reqDate = PlanOrderHelper.getDate(startDate, leadtime);
            planOrderEntry.set("entryrequiredate", reqDate);
            return;
        }

        if (workDate == null) {
            return;
        }

        // The calendar maps a formatted date string to a position index and back again.
        Map<String, Integer> dateIndexMap = workDate.getDateIndexMap();
        Map<Integer, String> indexdateMap = workDate.getIndexdateMap();
        if (dateIndexMap == null) {
            return;
        }

        // The start date must be formatted exactly like the calendar keys, or no index is found
        // and the start date is kept.
        String dateStr = PlanOrderHelper.formatDateTime(startDate);
        Integer index = dateIndexMap.get(dateStr);
        if (index == null) {
            return;
        }

        // Lead time is counted in calendar positions; e.g. a start date at index 40 with lead time
        // 5 takes the date stored at index 45.
        Integer newIndex = index + leadtime;
        String reqDateStr = indexdateMap.get(newIndex);
        // A target position beyond the calendar leaves the start date in place.
        if (reqDateStr == null) {
            return;
        }

        try {
            // Calendar values are parsed as "yyyy-MM-dd HH:mm:ss"; a parse failure is only logged,
            // and the entry keeps the start date.
            Date reqDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(reqDateStr);
            planOrderEntry.set("entryrequiredate", reqDate);
        } catch (Exception e) {
            log.error("PlanOrderModifyQty-日期转换错误", e);
        }
    }

    /**
     * 保存计划订单
     */
    protected void savePlanOrders(List<DynamicObject> updateOrders, List<Long> successIds, List<Map<String, Object>> failedList) {
        OperateOption option = OperateOption.create();
        // Both option variables are passed to the save operation with their own names as values.
        option.setVariableValue("batchUpdate", "batchUpdate");
        option.setVariableValue("islog", "islog");
        try {
            // All changed orders are saved in one "save" operation.
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "mrp_planorder",
                    updateOrders.toArray(new DynamicObject[0]), option);
            // On full success, every returned success pk is recorded as a Long.
            if (operationResult.isSuccess()) {
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                for (Object pkId : successPkIds) {
                    successIds.add(Long.valueOf(pkId.toString()));
                }
            } else {
                // On partial failure, orders reported as saved are still recorded as successes
                // before the failures are worked out.
                Set<Object> successPkSet = new HashSet<>();
                if (operationResult.getSuccessPkIds() != null) {
                    successPkSet.addAll(operationResult.getSuccessPkIds());
                    for (Object pkId : operationResult.getSuccessPkIds()) {
                        successIds.add(Long.valueOf(pkId.toString()));
                    }
                }

                // Collects error messages per pk, joining several for the same order with "; ";
                // errors attached to saved orders are ignored.
                Map<Object, String> pkErrorMsgMap = new HashMap<>(16);
                List<IOperateInfo> allErrors = operationResult.getAllErrorOrValidateInfo();
                if (allErrors != null) {
                    for (IOperateInfo info : allErrors) {
                        Object pkValue = info.getPkValue();
                        if (pkValue != null && !successPkSet.contains(pkValue)) {
                            String existMsg = pkErrorMsgMap.get(pkValue);
                            if (existMsg != null) {
                                pkErrorMsgMap.put(pkValue, existMsg + "; " + info.getMessage());
                            } else {
                                pkErrorMsgMap.put(pkValue, info.getMessage());
                            }
                        }
                    }
                }

                // Orders with no error of their own get the operation's overall message, or a
                // generic save-failed text when there is none.
                String defaultErrorMsg = operationResult.getMessage() != null ? operationResult.getMessage() : ResManager.loadKDString("保存失败", "PlanOrderModifyQty_7", "mpscmm-msplan-mservice");
                for (DynamicObject order : updateOrders) {
                    Long orderId = order.getLong(KEY_ID);
                    // Every changed order that is not in the success set is reported as failed.
                    if (!successPkSet.contains(orderId)) {
                        String detailMsg = pkErrorMsgMap.get(orderId);
                        String errorMsg = detailMsg != null ?
                                String.format(ResManager.loadKDString("计划订单[%1$s]保存失败：%2$s", "PlanOrderModifyQty_8", "mpscmm-msplan-mservice"), orderId, detailMsg) :
                                String.format(ResManager.loadKDString("计划订单[%1$s]保存失败：%2$s", "PlanOrderModifyQty_8", "mpscmm-msplan-mservice"), orderId, defaultErrorMsg);
                        addFailed(failedList, orderId, errorMsg);
                    }
                }
            }
        } catch (Exception e) {
            log.error("PlanOrderModifyQty-批量保存异常", e);
            String exMsg = String.format(ResManager.loadKDString("批量保存异常：%s", "PlanOrderModifyQty_9", "mpscmm-msplan-mservice"), e.getMessage());
            for (DynamicObject order : updateOrders) {
                addFailed(failedList, order.getLong(KEY_ID), exMsg);
            }
        }
    }

    /**
     * Builds one failure entry; the id may be null when the input id could not be parsed.
     */
    private void addFailed(List<Map<String, Object>> failedList, Long planOrderId, String reason) {
        Map<String, Object> failedItem = new HashMap<>(4);
        failedItem.put(KEY_ID, planOrderId);
        failedItem.put(KEY_REASON, reason);
        failedList.add(failedItem);
    }

    /**
     * Numbers are converted with longValue, which truncates, e.g. 12.9 becomes 12. Strings are
     * trimmed and parsed, and an unparsable value is logged and returned as null.
     */
    private Long parseLongParam(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Long) {
            return (Long) value;
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else {
            try {
                return Long.parseLong(value.toString().trim());
            } catch (NumberFormatException e) {
                log.warn("PlanOrderModifyQtyServiceImpl-参数转Long失败: " + value);
                return null;
            }
        }
    }

    /**
     * Non-BigDecimal numbers go through toString, so a Double 0.1 becomes 0.1 rather than its
     * binary expansion. Strings are trimmed, and an invalid one is logged and returned as null.
     */
    private BigDecimal parseBigDecimalParam(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else if (value instanceof Number) {
            return new BigDecimal(value.toString());
        } else {
            try {
                return new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                log.warn("PlanOrderModifyQtyServiceImpl-参数转BigDecimal失败: " + value);
                return null;
            }
        }
    }
}
