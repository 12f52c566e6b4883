package kd.mpscmm.msplan.mservice.service.mrp.planorder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msplan.mservice.mrp.algoregister.api.IDropDataCtrlService;

/**
 * A drop plugin that keeps what it was handed (plan order id → target id on success, "failed" → the plan orders it got
 * on failure) and refuses the write-back of a plan order numbered BOOM.
 */
public class RecordingDropCtrl implements IDropDataCtrlService {

    public static Map<Object, Object> handled = new HashMap<>();

    public static Map<Object, Object> handled() {
        return handled;
    }

    @Override
    public String getCustomOperation(String targetEntity) {
        return "save";
    }

    @Override
    public List<DynamicObject> customHanleData(DynamicObject[] planOrders, Map<Object, Object> map,
            Map<Object, DynamicObject> targetOrderMap, String targetEntity) {
        handled.putAll(map);
        for (DynamicObject planOrder : planOrders) {
            if ("BOOM".equals(planOrder.getString("billno"))) {
                throw new IllegalStateException("write-back refused");
            }
        }
        return Arrays.asList(planOrders);
    }

    @Override
    public void failCustomHanleData(DynamicObject[] planOrders, Map<Long, String> errorMap, String targetEntity) {
        handled.put("failed", Arrays.stream(planOrders).map(DynamicObject::getPkValue).toList());
    }
}
