// Stand-in for the platform's save service: objects (with their entries) written by the ORM stand-in; new ones get ids;
// the save operation goes through the operation stand-in.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        ORM.save(objects);
        return objects;
    }

    public static Object[] save(DynamicObject[] objects, OperateOption option) {
        return save(objects);
    }

    public static OperationResult saveOperate(String entityNumber, DynamicObject[] objects, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityNumber, objects, option);
    }
}
