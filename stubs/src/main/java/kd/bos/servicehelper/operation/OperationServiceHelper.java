// Stand-in for the platform's operation service: any operation saves the objects (given, or loaded by pk), each in a
// transaction of its own; an object whose save fails is reported with its message and left unsaved.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject o : dataEntities) {
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    ORM.save(new DynamicObject[]{o});
                    result.getSuccessPkIds().add(o.getPkValue());
                } catch (RuntimeException e) {
                    tx.markRollback();
                    result.addError(o.getPkValue(), e.getMessage());
                }
            }
        }
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        return executeOperate(operationKey, entityNumber, ORM.load(EntityMetadataCache.getDataEntityType(entityNumber),
                java.util.Arrays.asList(pks)), option);
    }
}
