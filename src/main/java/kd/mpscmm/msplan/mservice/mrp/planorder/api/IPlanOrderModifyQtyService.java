/*
 * Declares one service call that takes a list of parameter maps and returns one result map.
 */
package kd.mpscmm.msplan.mservice.mrp.planorder.api;

import java.util.List;
import java.util.Map;

/**
 * 计划订单修改数量API：按 id 修改暂存计划订单的订单数量，返回 success（id）与 failed（失败原因）
 */
public interface IPlanOrderModifyQtyService {

    Map<String, Object> modifyPlanOrderQty(List<Map<String, Object>> params);
}
