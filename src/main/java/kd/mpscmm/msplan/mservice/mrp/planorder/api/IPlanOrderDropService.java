/*
 * Contract for dropping plan orders into downstream bills of an entity, optionally with given
 * quantities or a convert rule id, and for cancelling drops by target bill ids.
 */
package kd.mpscmm.msplan.mservice.mrp.planorder.api;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 计划订单投放下游单据API：投放、按指定转换规则投放、撤销投放
 */
public interface IPlanOrderDropService {

    void canelDropPlanOrder(List<Long> targetOrderIds, String entityNumber);

    Map<String, Object> dropPlanOrder(List<Long> orderIds, String entityNumber, DynamicObject dropConfigure,
            Map<Long, BigDecimal> planOrderIdQty);

    Map<String, Object> batchDropPlanOrder(List<Long> orderIds, String entityNumber, DynamicObject dropConfigure,
            Map<Long, BigDecimal> planOrderIdQty, Long loadRuleId);
}
