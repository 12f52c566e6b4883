package kd.mpscmm.msplan.mservice.mrp.algoregister.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 投放数据控制插件（投放配置的算法注册 algoimpletcalss 指定实现类，需有公共无参构造）
 */
public interface IDropDataCtrlService {

    /** 保存目标单使用的操作 */
    String getCustomOperation(String targetEntity);

    /** 目标单保存成功后处理计划订单，返回需保存的计划订单；map 的 key 为计划订单id，value 为其目标单id */
    List<DynamicObject> customHanleData(DynamicObject[] planOrders, Map<Object, Object> map,
            Map<Object, DynamicObject> targetOrderMap, String targetEntity);

    /** 投放失败后处理计划订单 */
    void failCustomHanleData(DynamicObject[] planOrders, Map<Long, String> errorMap, String targetEntity);
}
