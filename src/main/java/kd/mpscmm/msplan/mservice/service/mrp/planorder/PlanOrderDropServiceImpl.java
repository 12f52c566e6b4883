/*
 * Pushes plan orders into downstream documents through conversion rules, and reverses such drops.
 * dropPlanOrder loads the orders and groups them by order type, and also by production/purchase
 * org when several orgs have their own drop configuration. dealPlanOrderByOrderType resolves each
 * group to conversion rules and dealLoadRuleData prepares it. doBizOp pushes and saves the target
 * orders in batches, and writeBackPlanOrder updates the plan orders. Failures from every stage go
 * into one id-to-message map and have their plan-order cache entries cleared, while the source ids
 * of saved target orders collect in one shared success list. canelDropPlanOrder reads the drop
 * logs of the given target orders and, in its own transaction, subtracts the logged quantities
 * from the plan orders.
 */
package kd.mpscmm.msplan.mservice.service.mrp.planorder;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.validate.BillStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.common.cache.PlanOrderCacheMrg;
import kd.mpscmm.common.consts.DropPlanOrderConst;
import kd.mpscmm.common.consts.PlanOrderConst;
import kd.mpscmm.common.entity.planorder.PushOrderResult;
import kd.mpscmm.msplan.mrp.business.helper.BOTPHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;
import kd.mpscmm.msplan.mservice.mrp.algoregister.api.IDropDataCtrlService;
import kd.mpscmm.msplan.mservice.mrp.planorder.api.IPlanOrderDropService;

/**
 * @description:投放下游服务类
 */
public class PlanOrderDropServiceImpl implements IPlanOrderDropService {
    private static final Log log = LogFactory.getLog(PlanOrderDropServiceImpl.class);
    /**
     * Entity with one log row per target order and plan order pair. A row with dropstatus D counts
     * as a drop still in force, and a row with C marks its target order as already cancelled.
     */
    private static final String MRP_DROPPLANORDERLOG = "mrp_dropplanorderlog";

    /**
     * Undoes only log rows in status D. If a target order has any row in status C, all of its rows
     * are skipped, so a target whose cancellation is already logged is not reversed a second time.
     */
    @Override
    public void canelDropPlanOrder(List<Long> targetOrderIds, String entityNumber) {
        // targetOrderIds为空时无需撤回
        if (targetOrderIds != null && targetOrderIds.size() > 0){
            // A target order can have several rows, one for each plan order it was pushed from, so
            // one target may adjust several plan orders.
            DynamicObject[] loginfos = BusinessDataServiceHelper.load(MRP_DROPPLANORDERLOG,
                    "billno,dropqty,planorderid,dropstatus,targetorderid,targetorder,soureorder", new QFilter[] {
                            new QFilter("targetorderid", "in", targetOrderIds)});
            //已撤销的目标单据
            Map<Long, Boolean> isCanelMap = new HashMap<>(loginfos.length);
            //已投放的日志，key为目标单据id_计划订单id
            Map<String, Map<String, Object>> datas = new HashMap<>(loginfos.length);
            List<Long> planOrderIds = new ArrayList<>(loginfos.length);
            for (DynamicObject loginfo : loginfos) {
                // A C row only flags its target order. Whether the target's D rows are skipped is
                // decided later from isCanelMap, so the order of the rows does not matter.
                if (DropPlanOrderConst.DropStatusEnum.C.name().equals(loginfo.getString("dropstatus"))){
                    isCanelMap.put(loginfo.getLong("targetorderid"),Boolean.TRUE);
                }else if(DropPlanOrderConst.DropStatusEnum.D.name().equals(loginfo.getString("dropstatus"))){
                    Map<String, Object> data = new HashMap<>();
                    data.put("billno",loginfo.getString("billno"));
                    data.put("dropqty",loginfo.getBigDecimal("dropqty"));
                    data.put("targetorderid",loginfo.getLong("targetorderid"));
                    data.put("targetorder",loginfo.getLong("targetorder"));
                    data.put("soureorder",loginfo.getLong("soureorder"));
                    // For example, target 9001 pushed from plan order 501 gives the key
                    // "9001_501". A second D row for the same pair overwrites the first, so each
                    // pair is reversed at most once.
                    datas.put(loginfo.getLong("targetorderid") + "_" + loginfo.getLong("planorderid"),data);
                    planOrderIds.add(loginfo.getLong("planorderid"));
                }
            }

            // The transaction is opened only when there is at least one D row. Without one, the
            // method returns without touching any plan order.
            if (datas != null && datas.size()>0){
                // requiresNew runs the cancellation in its own transaction. Any Throwable marks it
                // for rollback and is rethrown, so the caller learns that nothing was cancelled.
                try (TXHandle txHandle = TX.requiresNew()){
                    try {
                        String selectFields = "id,billno,dropstatus,schedule,qty,billstatus,materialspread,entryentity,proorpurorg,bom,orderqty,unfoldbomdate,startdate,"
                                + "material,dropqty,ordertype,tracknumber,billtype,org,planscope,unit,configuredcode,supplier,planoperatenum";
                        // Each plan order is loaded once into planOrderMaps. When one plan order
                        // appears under several target orders, every log works on the same object,
                        // so the subtractions add up before the single save.
                        DynamicObject[] planOrders = BusinessDataServiceHelper.load(entityNumber, selectFields, new QFilter[] {
                                new QFilter("id", "in", planOrderIds)});
                        Map<Long, DynamicObject> planOrderMaps = new HashMap<>(planOrders.length);
                        for (DynamicObject planOrder : planOrders) {
                            Long orderId = planOrder.getLong("id");
                            planOrderMaps.put(orderId, planOrder);
                        }
                        Map<Long, Map<String, Object>> dropLogMap = new HashMap<>(datas.size());
                        List<DynamicObject> planOrderLists = new ArrayList<>(datas.size());
                        for(Map.Entry<String, Map<String, Object>> data : datas.entrySet()){
                            String key = data.getKey();
                            String[] id = key.split("_");
                            Long targetorderid = Long.valueOf(id[0]);
                            Boolean isCanel = isCanelMap.get(targetorderid);
                            if(isCanel != null && isCanel){
                                // 目标单据已撤销
                                continue;
                            }
                            // Created fresh for each entry. It receives this entry's log only when
                            // an earlier entry for the same plan order already holds that plan
                            // order's slot in dropLogMap. Because dropLogMap is keyed by plan
                            // order id, this keeps one log from overwriting another.
                            Map<Long, Map<String, Object>> repeatdropLogMap = new HashMap<>(datas.size());
                            Long planorderid = Long.valueOf(id[1]);
                            Map<String, Object> repeatdropLog = dropLogMap.get(planorderid);
                            Map<String, Object> dropLog = data.getValue();
                            DynamicObject planOrder = planOrderMaps.get(planorderid);
                            PlanOrderHelper.updateDropLogInfo(dropLog, planOrder);

                            BigDecimal qty = (BigDecimal) dropLog.get("dropqty");
                            BigDecimal dropQty = planOrder.getBigDecimal("dropqty");
                            String  billstatus = planOrder.getString("billstatus");
                            String schedule = planOrder.getString("schedule");
                            // Worked example: dropqty 100 with logs of 30 and 50 from two targets
                            // becomes 70 (still above zero, status C) and then 20. A single log of
                            // 100 gives 0, and the status returns to A.
                            BigDecimal newdropQty = dropQty.subtract(qty);
                            // A fully dropped order (bill status D) goes back to C before the
                            // quantity check, on the in-memory object.
                            if ("D".equals(billstatus)){
                                planOrder.set("billstatus", BillStatus.C.name());
                            }
                            //撤销数量大于已投放数量时不处理
                            if (dropQty.compareTo(qty) >= 0){
                                planOrder.set("dropqty", newdropQty);
                                if (newdropQty.compareTo(BigDecimal.ZERO) > 0){
                                    planOrder.set("dropstatus", PlanOrderConst.DropStatusEnum.C.name());
                                }else if (newdropQty.compareTo(BigDecimal.ZERO) == 0){
                                    planOrder.set("dropstatus", PlanOrderConst.DropStatusEnum.A.name());
                                }
                                // Clears the schedule message by writing a single space, the same
                                // value that writeBackPlanOrder writes after a drop.
                                if (StringUtils.isNotBlank(schedule)){
                                    planOrder.set("schedule", " ");
                                }
                                // A plan order with several accepted logs is added once per log.
                                // Every entry is the same instance, so the save writes its final
                                // quantity.
                                planOrderLists.add(planOrder);
                                if (repeatdropLog == null){
                                    dropLogMap.put(planorderid,dropLog);
                                }else {
                                    repeatdropLogMap.put(planorderid,dropLog);
                                }
                                //记录投放计划订单关联日志信息
                                PlanOrderHelper.recordDropPlanorderLog(repeatdropLogMap, DropPlanOrderConst.DropStatusEnum.C.name(), " ");
                            }
                        }
                        //记录投放计划订单关联日志信息
                        PlanOrderHelper.recordDropPlanorderLog(dropLogMap, DropPlanOrderConst.DropStatusEnum.C.name(), " ");
                        // Plan orders are saved only after both log calls. A Throwable from any of
                        // these steps reaches the catch below, which marks the new transaction for
                        // rollback.
                        SaveServiceHelper.save(planOrderLists.toArray(new DynamicObject[0]));
                    } catch (Throwable ex) {
                        txHandle.markRollback();
                        log.error("撤销计划订单投放失败，" + ex.getMessage(), ex);
                        throw ex;
                    }
                }
            }
        }
    }

    /**
     * Passes no fixed rule, so every order type finds its conversion rules through the drop
     * configuration.
     */
    @Override
    public Map<String, Object> dropPlanOrder(List<Long> orderIds, String entityNumber , DynamicObject dropConfigure, Map<Long, BigDecimal> planOrderIdQty){
        return dropPlanOrder(orderIds, entityNumber, dropConfigure, planOrderIdQty, null);
    }

    @Override
    public Map<String, Object> batchDropPlanOrder(List<Long> orderIds, String entityNumber , DynamicObject dropConfigure, Map<Long, BigDecimal> planOrderIdQty, Long loadRuleId){
        ConvertRuleElement loadRule = null;
        // A missing, zero or negative id leaves loadRule null, and the call then behaves like
        // dropPlanOrder without a rule.
        if(StringUtils.isNotBlank(loadRuleId) && loadRuleId > 0){
            //基于指定的转换规则下推时，载入该规则
            loadRule = ConvertMetaServiceHelper.loadRule(loadRuleId.toString());
        }
        return dropPlanOrder(orderIds, entityNumber, dropConfigure, planOrderIdQty, loadRule);
    }

    /**
     * 投放
     *
     * @param orderIds 计划订单id
     * @param entityNumber
     */
    public Map<String, Object> dropPlanOrder(List<Long> orderIds, String entityNumber , DynamicObject dropConfigure, Map<Long, BigDecimal> planOrderIdQty, ConvertRuleElement loadRule) {
        // Callers read "error" (plan order id to message) and "success" (plan order ids) from this
        // map. Both collections are filled in place by the methods below. When no order loads, the
        // map is returned without either key.
        Map<String, Object> result = new HashMap<>(8);
        StringBuilder selectfield = new StringBuilder(
                "id,billno,dropstatus,schedule,qty,billstatus,materialspread,entryentity,proorpurorg,bom,orderqty,unfoldbomdate,startdate,material,dropqty,"
                        + "ordertype,tracknumber,billtype,org,planscope,unit,configuredcode,supplier,planoperatenum");
        //查询单据
        long dropPlanOrderStart = System.currentTimeMillis();
        DynamicObject[] orders = BusinessDataServiceHelper.load(entityNumber, selectfield.toString(), new QFilter[] {
                new QFilter("id", "in", orderIds)});
        doRecordBizMetrics(orderIds, ResManager.loadKDString(
                "dropPlanOrder-加载计划订单数据耗时", "PlanOrderDropServiceImpl_6",
                "mpscmm-msplan-mservice", new Object[0]), entityNumber, System.currentTimeMillis() - dropPlanOrderStart);
        if (orders == null || orders.length == 0) {
            return result;
        }
        Map<Long, String> errorMap = new HashMap<>(8);
        result.put("error", errorMap);
        List<Long> successIds = new ArrayList<>(100);
        result.put("success", successIds);
        //需要按照proorpurorg分组处理
        Map<Long, Map<String, List<Long>>> orgOrderIdByTypeMaps = new HashMap<>(orders.length);
        //key为订单类型，value为订单ID
        Map<String, List<Long>> orderIdByTypeMaps = Maps.newHashMapWithExpectedSize(orders.length);

        Map<Long, String> orderIdNumberMap = new HashMap<>(orders.length);
        //指定转换规则时，按订单类型记录该规则
        Map<String, ConvertRuleElement> orderIdloadRuleMap = new HashMap<>(orders.length);
        Long defOrg = 0L;
        // orderMap covers every loaded order, including those later skipped for a blank order
        // type. It is passed to the failure logging calls.
        Map<Long,DynamicObject> orderMap =  Arrays.stream(orders).collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
        for (DynamicObject order : orders) {
            String ordertype = order.getString("ordertype");
            // An order without an order type appears in neither the error map nor the success
            // list.
            if (StringUtils.isBlank(ordertype)) {
                // 未设置订单类型，跳过
                continue;
            }
            Long orderId = order.getLong("id");
            List<Long> planorderIds = orderIdByTypeMaps.computeIfAbsent(ordertype, (k) -> {
                return new ArrayList<>();
            });
            planorderIds.add(orderId);
            // Reads the org id without a null check, so every order that has an order type is
            // expected to have proorpurorg set.
            Long proorpurorg = order.getDynamicObject("proorpurorg").getLong("id");
            Map<String, List<Long>> orgDataMap = orgOrderIdByTypeMaps.computeIfAbsent(proorpurorg,k -> new HashMap<>());
            List<Long> orderIdLists = orgDataMap.computeIfAbsent(ordertype, (k) -> {
                return new ArrayList<>();
            });
            orderIdLists.add(orderId);
            orgDataMap.put(ordertype, orderIdLists);
            orderIdNumberMap.put(orderId, order.getString("billno"));
            orgOrderIdByTypeMaps.put(proorpurorg,orgDataMap);
            // With a fixed rule, every order type maps to that rule, which sends
            // dealPlanOrderByOrderType to its branch that skips the rule lookup.
            if (loadRule != null) {
                orderIdloadRuleMap.put(ordertype, loadRule);
            }
            // Overwritten on every order, so defOrg ends as the org of the last order with an
            // order type. Only the single-configuration branch uses it.
            defOrg = proorpurorg;
        }

        //配投放配置
        boolean isDefDropConfigure = false;
        // A configuration passed in by the caller is used for every org and every order type.
        // Otherwise one is looked up per org, or from defOrg.
        if(dropConfigure != null){
            isDefDropConfigure = true;
        }

        QFilter qFilterStatus = new QFilter("status", "=","C");
        QFilter qFilterEnable = new QFilter("enable", "=","1");
        QFilter qFilterOrg = new QFilter("createorg","in",orgOrderIdByTypeMaps.keySet());
        QFilter qFilterCtrlstrategy = new QFilter("ctrlstrategy","=","7");
        //如果配置了多组织的管理组织
        if(orgOrderIdByTypeMaps.size() > 1 && QueryServiceHelper.exists("msplan_dropconfigure", new QFilter[]{qFilterOrg, qFilterStatus, qFilterEnable, qFilterCtrlstrategy})){
            for (Map.Entry<Long, Map<String, List<Long>>> orgEntry : orgOrderIdByTypeMaps.entrySet()){
                Long proorpurorg = orgEntry.getKey();
                if (!isDefDropConfigure){
                    // The result is kept in dropConfigure, so each org works with the
                    // configuration found for it.
                    dropConfigure = PlanOrderHelper.getDropConfigure(proorpurorg, null);
                }
                if (dropConfigure == null) {
                    String error = ResManager.loadKDString("投放下游单据时失败：计划订单编码“%s”未匹配到相应的投放配置。",
                            "PlanOrderDropServiceImpl_0", "mpscmm-msplan-mservice", new Object[0]);
                    Map<Long, String> errMapToLog = new HashMap<>(orgEntry.getValue().size());
                    for (List<Long> planorderIds: orgEntry.getValue().values()) {
                        setError(error, planorderIds, orderIdNumberMap, errorMap, errMapToLog);
                    }

                    // The failure log receives the whole request id list together with only this
                    // org's messages.
                    PlanOrderHelper.recordDropFailLog(orderIds, errMapToLog, orderMap, entityNumber, planOrderIdQty);
                    continue;
                }
                for (Map.Entry<String, List<Long>> entry : orgEntry.getValue().entrySet()){
                    String ordertype = entry.getKey();
                    List<Long> orderIdsList = entry.getValue();
                    dealPlanOrderByOrderType(proorpurorg,ordertype,orderIdsList,orderIdloadRuleMap,dropConfigure,orderIds,orderMap,entityNumber,planOrderIdQty,orderIdNumberMap,errorMap,selectfield,successIds,loadRule);
                }
            }
        }else {
            for (Map.Entry<String, List<Long>> entry : orderIdByTypeMaps.entrySet()) {
                //先查询其ordertype 投放对象，然后查询其下推规则
                if (!isDefDropConfigure){
                    // Fetched again for each order type with the same org. A null result fails
                    // only that type's orders, and the loop goes on to the next type.
                    dropConfigure = PlanOrderHelper.getDropConfigure(defOrg, null);
                }
                if (dropConfigure == null) {
                    String error = ResManager.loadKDString("投放下游单据时失败：计划订单编码“%s”未匹配到相应的投放配置。",
                            "PlanOrderDropServiceImpl_0", "mpscmm-msplan-mservice", new Object[0]);
                    Map<Long, String> errMapToLog = new HashMap<>(orderIdByTypeMaps.size());
                    setError(error,  entry.getValue(), orderIdNumberMap, errorMap, errMapToLog);
                    PlanOrderHelper.recordDropFailLog(orderIds, errMapToLog, orderMap, entityNumber, planOrderIdQty);
                    continue;
                }
                String ordertype = entry.getKey();
                List<Long> orderIdsList = entry.getValue();
                dealPlanOrderByOrderType(defOrg,ordertype,orderIdsList,orderIdloadRuleMap,dropConfigure,orderIds,orderMap,entityNumber,planOrderIdQty,orderIdNumberMap,errorMap,selectfield,successIds,loadRule);
            }
        }

        doRecordBizMetrics(orderIds, ResManager.loadKDString(
                "dropPlanOrder-整体耗时", "PlanOrderDropServiceImpl_7",
                "mpscmm-msplan-mservice", new Object[0]), entityNumber, System.currentTimeMillis() - dropPlanOrderStart);

        return result;
    }

    /**
     * Times are reported in milliseconds, and the batchSize label is the number of ids passed in.
     * For example, three ids taking 250 ms are reported as 250 with batchSize "3".
     */
    protected void doRecordBizMetrics(List<Long> planOrderIds, String description, String targetEntity, double value) {
        Map<String, String> batchLabels = new HashMap<>(4);
        batchLabels.put("batchSize", String.valueOf(planOrderIds.size()));
        PlanOrderHelper.bizMetrics(planOrderIds, description, targetEntity, batchLabels, value);
    }

    /**
     * Without a fixed rule, the target entity is looked up from the order type in the
     * configuration, and the ids are split among the conversion rules between the two entities.
     * With a fixed rule, all ids go to that rule at once.
     */
    private void dealPlanOrderByOrderType(Long proorpurorg, String ordertype, List<Long> orderIdsList, Map<String, ConvertRuleElement> orderIdloadRuleMap, DynamicObject dropConfigure,
                                          List<Long> orderIds, Map<Long, DynamicObject> orderMap, String entityNumber, Map<Long, BigDecimal> planOrderIdQty,
                                          Map<Long, String> orderIdNumberMap, Map<Long, String> errorMap, StringBuilder selectfield, List<Long> successIds, ConvertRuleElement loadRule){
        String targetEntity = null;
        if (orderIdloadRuleMap.get(ordertype) == null) {
            targetEntity = PlanOrderHelper.getTargetEntityByorderType(ordertype, dropConfigure);
            List<ConvertRuleElement> rules = BOTPHelper.getRules(entityNumber, targetEntity);
            Map<ConvertRuleElement, Set<Long>> ruleIds = BOTPHelper.excludeConvertRule(rules, orderIdsList, entityNumber);
            // If any id is still in orderIdsList after excludeConvertRule, each remaining id gets
            // the no-rule error. The ids that matched a rule are still pushed below.
            if (orderIdsList != null && orderIdsList.size() > 0) {
                String error = ResManager.loadKDString("计划订单投放下游单据时失败：计划订单编码“%s”不存在匹配的转换规则，或者原始转换规则被禁用。",
                        "PlanOrderDropServiceImpl_1", "mpscmm-msplan-mservice", new Object[0]);
                Map<Long, String> errMapToLog = new HashMap<>(orderIdsList.size());
                setError(error, orderIdsList, orderIdNumberMap, errorMap, errMapToLog);
                PlanOrderHelper.recordDropFailLog(orderIds, errMapToLog, orderMap, entityNumber, planOrderIdQty);
            }

            // Ids that matched a rule are grouped by that rule, and each group goes through its
            // own push, save and write-back.
            for (Map.Entry<ConvertRuleElement, Set<Long>> rule : ruleIds.entrySet()) {
                ConvertRuleElement key = rule.getKey();
                List<Long> planorderIds = new ArrayList<>(rule.getValue());
                dealLoadRuleData(key, planorderIds, orderIdNumberMap, errorMap, entityNumber, planOrderIdQty, selectfield, successIds, dropConfigure, orderMap);
            }
        } else {
            dealLoadRuleData(loadRule, orderIdsList, orderIdNumberMap, errorMap, entityNumber, planOrderIdQty, selectfield, successIds, dropConfigure, orderMap);
        }
    }

    /**
     * Fails the whole group if the rule has no source load field. Otherwise it runs the helper's
     * drop step and reloads the plan orders the helper returns, then hands them to doBizOp.
     */
    private void dealLoadRuleData(ConvertRuleElement loadRule, List<Long> orderIdsList, Map<Long, String> orderIdNumberMap, Map<Long, String> errorMap, String entityNumber, Map<Long, BigDecimal> planOrderIdQty,
                                  StringBuilder selectfield, List<Long> successIds, DynamicObject dropConfigure, Map<Long, DynamicObject> orderMap) {
        // The rule id goes to the push as billtoconfig, and the rule's target entity replaces the
        // one worked out from the order type.
        String billtoconfig = loadRule.getId();
        String targetEntity = loadRule.getTargetEntityNumber();
        List<Long> planOrderIds = new ArrayList<>(orderIdsList.size());
        String sourceLoadField = PlanOrderHelper.getSourceLoadField(loadRule);
        if (StringUtils.isBlank(sourceLoadField)) {
            String error = ResManager.loadKDString("计划订单投放下游单据失败：计划订单编码“%s”的转换规则未设置来源字段，请参考预设转换规则配置。",
                    "PlanOrderDropServiceImpl_2", "mpscmm-msplan-mservice", new Object[0]);
            Map<Long, String> errMapToLog = new HashMap<>(orderIdsList.size());
            setError(error, orderIdsList, orderIdNumberMap, errorMap, errMapToLog);
            PlanOrderHelper.recordDropFailLog(orderIdsList, errMapToLog, orderMap, entityNumber, planOrderIdQty);
            return;
        }
        Map<Long, BigDecimal> planOrderIdQtyMap = new HashMap<>(orderIdsList.size());
        // A null or empty quantity map from the caller becomes an empty map, so the helpers never
        // get null. A non-empty map is shared, not copied.
        if (planOrderIdQty != null && planOrderIdQty.size()>0) {
            planOrderIdQtyMap = planOrderIdQty;
        }
        //投放日志信息，key为计划订单id
        Map<Long, Map<String, Object>> dropLogMap = new HashMap<>(orderIdsList.size());
        //下推成功单据
        long dropStart = System.currentTimeMillis();
        PushOrderResult dropPlanOrderResult = PlanOrderHelper.dropPlanOrder(orderIdsList, entityNumber, selectfield.toString(), planOrderIdQtyMap, dropLogMap, targetEntity);
        doRecordBizMetrics(orderIdsList, ResManager.loadKDString(
                "dealLoadRuleData-下推生成目标单耗时", "PlanOrderDropServiceImpl_8",
                "mpscmm-msplan-mservice", new Object[0]), targetEntity, System.currentTimeMillis() - dropStart);

        Map<Long, String> errors = dropPlanOrderResult.getErrorMap();
        // Cache type key used for every cache clear in this group, for failures and successes
        // alike.
        String type = PlanOrderCacheMrg.getType4PlanOrderDropStatus();
        if (errors != null && errors.size()>0) {
            errorMap.putAll(errors);
            //更新失败key
            updateFailResultInfo(errors, type);
        }
        // Only the ids returned by the helper go on to the push; ids it reported as errors are
        // already in errorMap.
        planOrderIds = dropPlanOrderResult.getPlanOrderIds();
        //查询单据
        long reloadStart = System.currentTimeMillis();
        DynamicObject[] planorders = BusinessDataServiceHelper.load(entityNumber, selectfield.toString(), new QFilter[] {
                new QFilter("id", "in", planOrderIds)});
        doRecordBizMetrics(planOrderIds, ResManager.loadKDString(
                "dealLoadRuleData-重新加载计划订单耗时", "PlanOrderDropServiceImpl_9",
                "mpscmm-msplan-mservice", new Object[0]), entityNumber, System.currentTimeMillis() - reloadStart);

        // Nothing to push when none of the returned ids can be loaded again.
        if(planorders != null && planorders.length > 0){
            //保存目标单据
            doBizOp(planorders, type, planOrderIdQtyMap, orderIdNumberMap, dropLogMap, billtoconfig, targetEntity, successIds, errorMap, entityNumber, sourceLoadField, dropConfigure, loadRule);
        }
    }

    /**
     * The message template takes the bill number, for example "…“PO-001”…" for id 501 with number
     * PO-001. An id missing from the number map is formatted as "null". Both maps get the same
     * text.
     */
    private void setError(String error, List<Long> orderIdsList, Map<Long, String> orderIdNumberMap, Map<Long, String> errorMap, Map<Long, String> errorMapToLog) {
        for (Long orderId : orderIdsList){
            String number = orderIdNumberMap.get(orderId);
            errorMap.put(orderId, String.format(error, number));
            errorMapToLog.put(orderId, String.format(error, number));
        }
    }

    /**
     * Pushes the orders to target documents and saves the targets in batches. It records plan
     * orders that got no target as failed, writes back the plan orders whose targets were saved,
     * and clears their cache entries.
     */
    private void doBizOp(DynamicObject[] orders, String type, Map<Long, BigDecimal> planOrderIdQtyMap, Map<Long, String> planOrderIdBillNo, Map<Long, Map<String, Object>> dropLogMap,
                   String billtoconfig, String targetEntity, List<Long> successIds, Map<Long, String> errorMap, String entityNumber, String sourceLoadField, DynamicObject dropConfigure, ConvertRuleElement loadRule) {
        List<Long> sourceBillPks = new ArrayList<>(orders.length);
        List<String> orderidsstr = new ArrayList<>(orders.length);
        Map<Long,DynamicObject> orderMap = new HashMap<>(orders.length);
        for (DynamicObject order : orders) {
            Long id = order.getLong("id");
            sourceBillPks.add(id);
            orderidsstr.add(id.toString());
            orderMap.put(id, order);
        }

        // When the configuration has no algorithm registration, or the plugin fails to load, the
        // operation stays "save" and the custom data hooks are skipped.
        IDropDataCtrlService dropDataCtrlService = getDropDataCtrlPlugin(dropConfigure.getDynamicObject("algoregister"));
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        //下推成功单据
        long pushStart = System.currentTimeMillis();
        PushOrderResult pushResult = PlanOrderHelper.push(entityNumber, targetEntity, sourceBillPks, orders, planOrderIdQtyMap, dropLogMap, billtoconfig, dataEntityType);
        doRecordBizMetrics(sourceBillPks, ResManager.loadKDString(
                "doBizOp-push下推耗时", "PlanOrderDropServiceImpl_10",
                "mpscmm-msplan-mservice", new Object[0]), targetEntity, System.currentTimeMillis() - pushStart);

        List<DynamicObject> targetBills = pushResult.getTargetOrders();
        if (pushResult.getErrorMap() != null && pushResult.getErrorMap().size()>0) {
            //获取失败的数据，将计划订单状态回写为投放失败。
            errorMap.putAll(pushResult.getErrorMap());
            updateFailResultInfo(pushResult.getErrorMap(), type);
        }
        // When the push produced no target orders, the cache entries of all orders in this group
        // are cleared and the method stops.
        if (targetBills == null || targetBills.isEmpty()) {
            PlanOrderCacheMrg.clearCaches(type, orderidsstr.toArray(new String[0]));
            return;
        }
        DynamicObject[] dynamicObjects = new DynamicObject[targetBills.size()];
        targetBills.toArray(dynamicObjects);
        //设置目标订单字段信息
        Date nowdate = new Date();
        //计划订单
        List<DynamicObject> planOrdersList = new ArrayList<>(targetBills.size());
        //按照最大保存单据处理
        int batchQty = dropConfigure.getInt("batchqty");
        int batchSaveQty = PlanOrderHelper.getBatchSaveQty(targetEntity, dropConfigure);
        if (batchSaveQty > 0) {
            batchQty = batchSaveQty;
        }
        String customOperation = "save";
        if (dropDataCtrlService != null) {
            customOperation = dropDataCtrlService.getCustomOperation(targetEntity);
        }
        //每批次待保存的目标订单
        Map<Object, DynamicObject> targetOrderMap = new HashMap<>(batchQty);
        //全部目标订单，保存成功后按此找来源计划订单
        Map<Object, DynamicObject> allTargetOrderMap = new HashMap<>(targetBills.size());
        List<Object> successPkIds = new ArrayList<>(16);
        Map<Long, Map<String, Object>> dropSuccessLogMap = new HashMap<>(16);
        Map<Long, String> errorSaveMap = new HashMap<>(16);
        //计划订单
        List<Long> sourceBillAllIds = new ArrayList<>(16);
        if (targetBills != null && targetBills.size() >= 1) {
            for (int i = 0; i < targetBills.size(); i++) {
                // A full batch is saved at the start of the next iteration, never right after it
                // fills, so the last partial batch is always saved after the loop.
                if (!targetOrderMap.isEmpty() && targetOrderMap.size() >= batchQty) {
                    long batchSaveStart = System.currentTimeMillis();
                    //当前处理条数超过最大批次，则先保存一批单据
                    batchSaveTargetOrder(planOrdersList, targetEntity, targetOrderMap.values().toArray(new DynamicObject[0]),targetOrderMap, planOrderIdQtyMap, dropLogMap, nowdate, sourceLoadField, dataEntityType, customOperation, successPkIds, dropSuccessLogMap, errorSaveMap);
                    doRecordBizMetrics(planOrdersList.stream().map(o->o.getLong("id")).collect(Collectors.toList()), ResManager.loadKDString(
                            "doBizOp-分批保存目标单耗时", "PlanOrderDropServiceImpl_11",
                            "mpscmm-msplan-mservice", new Object[0]), targetEntity, System.currentTimeMillis() - batchSaveStart);
                    targetOrderMap.clear();
                    planOrdersList.clear();
                }
                DynamicObject targetBill = targetBills.get(i);
                // A target with no source plan order ids is left out of both target maps and so is
                // never saved.
                List<Long> sourceBillIds = PlanOrderHelper.getAllSourceBillIds(targetBill);
                if (sourceBillIds.isEmpty()) {
                    continue;
                }
                //设置目标订单字段信息
                for (Long sourceBillId: sourceBillIds){
                    DynamicObject planOrder = orderMap.get(sourceBillId);
                    // Only plan orders loaded in this group are paired with the batch. Ids from
                    // elsewhere are still counted in sourceBillAllIds.
                    if (orderMap.get(sourceBillId) != null) {
                        planOrdersList.add(planOrder);
                    }
                }
                sourceBillAllIds.addAll(sourceBillIds);
                targetBill.set("createtime", nowdate);
                // For manufacturing order targets, this block only logs the material id of each
                // non-null tree entry, whether the material is stored as an object or as a bare
                // id.
                if ("om_mftorder".equals(targetEntity) || "pom_mftorder".equals(targetEntity)) {
                    DynamicObjectCollection materialentrys = targetBill.getDynamicObjectCollection("treeentryentity");
                    for(DynamicObject  materialentry : materialentrys){
                        if(materialentry == null){
                            continue;
                        }else {
                            Long material = 0L;
                            if(materialentry.get("material") instanceof DynamicObject){
                                material = ((DynamicObject) materialentry.get("material")).getLong("id");
                            }else if(materialentry.get("material") instanceof Long){
                                material = (Long) materialentry.get("material");
                            }
                            log.info("来源单" + targetBill.get("billno") + "下推查询物料业务信息id为" +material );
                        }
                    }
                }

                // targetOrderMap is cleared after each batch, while allTargetOrderMap keeps every
                // target so that saved ids can later be traced back to their plan orders.
                targetOrderMap.put(targetBill.getLong("id"), targetBill);
                allTargetOrderMap.put(targetBill.getLong("id"), targetBill);
            }
            // 未生成目标单据的计划订单
            sourceBillPks.removeAll(sourceBillAllIds);
            if (!sourceBillPks.isEmpty()) {
                //获取失败的数据，将计划订单状态回写为投放失败。
                String error = ResManager.loadKDString("计划订单（编号：%s）投放下游单据失败，未生成目标单据。",
                        "PlanOrderDropServiceImpl_5", "mpscmm-msplan-mservice", new Object[0]);
                Map<Long, String> errMapToLog = new HashMap<>(sourceBillPks.size());
                setError(error, sourceBillPks, planOrderIdBillNo, errorMap, errMapToLog);
                PlanOrderHelper.recordDropFailLog(sourceBillPks, errMapToLog, orderMap, entityNumber, planOrderIdQtyMap);
            }
            // This result only carries the merged error map to writeBackPlanOrder for its failure
            // handling.
            PushOrderResult saveResult = new PushOrderResult();
            // planOrdersList is empty after the loop when the last batch has no plan orders from
            // this group. In that case no final save runs.
            if (!planOrdersList.isEmpty()) {
                long lastBatchSaveStart = System.currentTimeMillis();
                batchSaveTargetOrder(planOrdersList, targetEntity, targetOrderMap.values().toArray(new DynamicObject[0]),targetOrderMap, planOrderIdQtyMap, dropLogMap, nowdate, sourceLoadField, dataEntityType, customOperation, successPkIds, dropSuccessLogMap, errorSaveMap);
                doRecordBizMetrics(planOrdersList.stream().map(o->o.getLong("id")).collect(Collectors.toList()), ResManager.loadKDString(
                        "doBizOp-末尾批次保存目标单耗时", "PlanOrderDropServiceImpl_12",
                        "mpscmm-msplan-mservice", new Object[0]), targetEntity, System.currentTimeMillis() - lastBatchSaveStart);
            }
            if (errorSaveMap != null && errorSaveMap.size() > 0) {
                //获取失败的数据，将计划订单状态回写为投放失败。
                errorMap.putAll(errorSaveMap);
                saveResult.setErrorMap(errorMap);
                updateFailResultInfo(errorSaveMap, type);
                // The plugin receives all orders in this group together with the whole error map,
                // which also holds errors from earlier stages and groups.
                if (dropDataCtrlService != null) {
                    dropDataCtrlService.failCustomHanleData(orders, errorMap, targetEntity);
                }
            }

            // Write-back and cache clearing happen only when at least one target order was saved.
            if (successPkIds == null || successPkIds.size() == 0) {
                return;
            }
            // Each plan order id maps to the id of its saved target order.
            Map<Object, Object> planOrderTargetIdMap = new HashMap<>(successPkIds.size());
            //成功保存单据才写回计划订单
            List<String> successIdStrs = new ArrayList<>(successPkIds.size());
            // If a plan order fed several saved targets, planOrderTargetIdMap keeps the last one.
            // successIds may then hold the id more than once, while successIdStrs holds it once
            // per target.
            for(Object successPkId : successPkIds) {
                DynamicObject targetOrder = allTargetOrderMap.get(successPkId);
                List<Long> sourceBillIds = PlanOrderHelper.getAllSourceBillIds(targetOrder);
                //反馈成功投放的计划订单id
                successIds.addAll(sourceBillIds);
                Set<Long> ids = new HashSet<>(sourceBillIds);
                for (Long sourceBillId: ids) {
                    successIdStrs.add(sourceBillId.toString());
                    planOrderTargetIdMap.put(sourceBillId, successPkId);
                }
            }
            if (successIdStrs.size() > 0) {
                long writeBackStart = System.currentTimeMillis();
                writeBackPlanOrder(successIds, dropSuccessLogMap, dropDataCtrlService, nowdate, dataEntityType, errorMap, planOrderIdQtyMap, saveResult, successPkIds, allTargetOrderMap, planOrderTargetIdMap, targetEntity);
                doRecordBizMetrics(successIds, ResManager.loadKDString(
                        "doBizOp-反写计划订单耗时", "PlanOrderDropServiceImpl_13",
                        "mpscmm-msplan-mservice", new Object[0]), targetEntity, System.currentTimeMillis() - writeBackStart);
                //更新缓存
                PlanOrderCacheMrg.clearCaches(type, successIdStrs.toArray(new String[0]));
            }
        }
    }

    /**
     * Saves one batch of targets through the helper and merges its saved target ids, success logs
     * and errors into the caller's accumulators, which span all batches.
     */
    private void batchSaveTargetOrder(List<DynamicObject> planOrdersList, String targetEntity, DynamicObject[] dynamicObjects,Map<Object, DynamicObject> targetOrderMap, Map<Long, BigDecimal> planOrderIdQtyMap, Map<Long, Map<String, Object>> dropLogMap,
                                      Date nowdate, String sourceLoadField, MainEntityType dataEntityType, String customOperation, List<Object> successPkIds, Map<Long, Map<String, Object>> dropSuccessLogMap,
                                      Map<Long, String> errorSaveMap) {
        // With no plan orders in the batch, nothing is saved and the batch's targets add nothing
        // to any accumulator.
        if (planOrdersList ==null || planOrdersList.size() == 0){
            return;
        }
        PushOrderResult saveResult = PlanOrderHelper.saveTargetOrder(planOrdersList.toArray(new DynamicObject[0]),targetEntity, dynamicObjects, targetOrderMap, planOrderIdQtyMap, dropLogMap, nowdate ,sourceLoadField, dataEntityType, customOperation);
        if (saveResult.getSuccessPkIds() != null) {
            successPkIds.addAll(saveResult.getSuccessPkIds());
        }
        if (saveResult.getDropLogMap() != null) {
            dropSuccessLogMap.putAll(saveResult.getDropLogMap());
        }
        if (saveResult.getErrorMap() != null) {
            errorSaveMap.putAll(saveResult.getErrorMap());
        }
    }

    /**
     * Marks each plan order fully dropped when dropqty equals orderqty. It then clears the
     * schedule, stamps the drop time, saves, and logs status D. On any exception the failure is
     * recorded, and the failed ids are taken out of the success list.
     */
    private void writeBackPlanOrder(List<Long> successIds, Map<Long, Map<String, Object>> dropSuccessLogMap, IDropDataCtrlService dropDataCtrlService, Date nowdate,
                                    MainEntityType dataEntityType, Map<Long, String> errorMap, Map<Long, BigDecimal> planOrderIdQtyMap, PushOrderResult saveResult, List<Object> successPkIds, Map<Object, DynamicObject> targetOrderMap, Map<Object, Object> planOrderTargetIdMap, String targetEntity) {
        DynamicObject[] planorders = null;
        try {
            // Loads every id in successIds, the list shared across the whole request, not only the
            // ids saved in this call.
            planorders = BusinessDataServiceHelper.load(successIds.toArray(new Object[0]), dataEntityType);
            for (DynamicObject planorder : planorders) {
                BigDecimal orderQty = planorder.getBigDecimal("orderqty");
                BigDecimal dropQty = planorder.getBigDecimal("dropqty");
                // For example, orderqty 100 with dropqty 100 sets bill status D, while dropqty 60
                // keeps the current status.
                if (dropQty.compareTo(orderQty) == 0) {
                    planorder.set("billstatus", "D");
                }
                //提示语清空
                planorder.set("schedule", " ");
                planorder.set("droptime", nowdate);
                //处理投放后的需求数量
                PlanOrderHelper.dealDropRequireqty(planorder, dropQty);
            }
            List<DynamicObject> customHanleData = new ArrayList<>();
            Collections.addAll(customHanleData,planorders);
            if (dropDataCtrlService != null) {
                // The plugin may return a different list, and only that list is saved.
                customHanleData = dropDataCtrlService.customHanleData(planorders, planOrderTargetIdMap, targetOrderMap, targetEntity);
            }
            SaveServiceHelper.save(customHanleData.toArray(new DynamicObject[0]));
            //保存成功，记录日志
            PlanOrderHelper.recordDropPlanorderLog(dropSuccessLogMap, DropPlanOrderConst.DropStatusEnum.D.name(), " ");
        } catch (Exception e) {
            log.error("计划订单投放下游单据时保存失败，" + e.getMessage(), e);
            //记录异常信息
            String errorStr = ResManager
                    .loadKDString(
                            "计划订单投放下游单据时保存失败：计划订单编码“%s”投放系统繁忙，异常信息为",
                            "PlanOrderDropServiceImpl_3",
                            "mpscmm-msplan-mservice", new Object[0]);

            // The message joins a fixed prefix with the exception text and a retry hint. The
            // prefix keeps its %s bill-number placeholder, which the formatting here leaves
            // unfilled.
            StringBuilder error = new StringBuilder();
            error.append(errorStr);
            error.append(String.format(
                    ResManager.loadKDString("%s，请稍后再试。", "PlanOrderDropServiceImpl_4",
                            "mpscmm-msplan-mservice", new Object[0]),
                    e.getMessage()));
            PlanOrderHelper.failInfoUpdate(error.toString(), planorders, saveResult, errorMap, planOrderIdQtyMap,
                    dropSuccessLogMap);
            // Drops every id in the error map from the success list, including ids that failed
            // earlier, so the caller's "success" list no longer shows these plan orders.
            successIds.removeAll(errorMap.keySet());
            if (dropDataCtrlService != null) {
                dropDataCtrlService.failCustomHanleData(planorders, errorMap, targetEntity);
            }
        }
    }

    /**
     * Instantiates the class named in the registration's algoimpletcalss field through its
     * no-argument constructor. A missing class, a null name or a failed constructor is logged and
     * yields null.
     */
    private IDropDataCtrlService getDropDataCtrlPlugin(DynamicObject dynamicObject) {
        IDropDataCtrlService dropDataCtrlService = null;
        try {
            if (dynamicObject != null) {
                String algoimpletcalss = dynamicObject.getString("algoimpletcalss");
                dropDataCtrlService = (IDropDataCtrlService) Class.forName(algoimpletcalss).newInstance();
            }
        } catch (IllegalAccessException | ClassNotFoundException | InstantiationException | NullPointerException exp) {
            log.error(exp.getMessage(),exp);
        }
        return dropDataCtrlService;
    }

    /**
     * 更新失败key
     * @param errorMap
     */
    private void updateFailResultInfo(Map<Long, String> errorMap, String type) {
        // Clears the cached drop state of each failed plan order under the given type. A null or
        // empty map clears nothing.
        if (errorMap != null && errorMap.size() != 0) {
            List<String> errorIds = new ArrayList<>(errorMap.size());
            for (Long id : errorMap.keySet()) {
                errorIds.add(id.toString());
            }
            PlanOrderCacheMrg.clearCaches(type, errorIds.toArray(new String[0]));
        }
    }
}
