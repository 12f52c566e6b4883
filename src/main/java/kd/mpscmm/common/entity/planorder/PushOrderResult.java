/*
 * Collects the outcome of pushing plan orders to target orders and saving them: per-order errors,
 * orders still eligible for drop, the built targets, saved target ids and drop log data.
 */
package kd.mpscmm.common.entity.planorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 计划订单下推/保存目标单结果
 */
public class PushOrderResult {

    /** 失败信息，key为计划订单id */
    private Map<Long, String> errorMap = new HashMap<>();
    /** 可继续投放的计划订单id */
    private final List<Long> planOrderIds = new ArrayList<>();
    /** 下推生成的目标单 */
    private final List<DynamicObject> targetOrders = new ArrayList<>();
    /** 保存成功的目标单id */
    private final List<Object> successPkIds = new ArrayList<>();
    /** 投放成功的日志信息，key为计划订单id */
    private final Map<Long, Map<String, Object>> dropLogMap = new HashMap<>();

    public Map<Long, String> getErrorMap() {
        return errorMap;
    }

    /**
     * Replaces the map reference, so a map fetched earlier through getErrorMap no longer reflects
     * this result.
     */
    public void setErrorMap(Map<Long, String> errorMap) {
        this.errorMap = errorMap;
    }

    /**
     * Returned live; with no adder here, callers fill the list directly.
     */
    public List<Long> getPlanOrderIds() {
        return planOrderIds;
    }

    public List<DynamicObject> getTargetOrders() {
        return targetOrders;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public Map<Long, Map<String, Object>> getDropLogMap() {
        return dropLogMap;
    }
}
