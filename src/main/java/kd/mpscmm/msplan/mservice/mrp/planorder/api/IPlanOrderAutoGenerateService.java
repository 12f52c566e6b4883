/*
 * Contract for generating plan orders from a list of parameter maps, returning a result map.
 */
package kd.mpscmm.msplan.mservice.mrp.planorder.api;

import java.util.List;
import java.util.Map;

/**
 * 计划订单自动生成API：按物料、组织、数量与日期生成计划订单，返回 success（id）与 failed（失败原因）
 */
public interface IPlanOrderAutoGenerateService {

    Map<String, Object> autoGeneratePlanOrder(List<Map<String, Object>> params);
}
