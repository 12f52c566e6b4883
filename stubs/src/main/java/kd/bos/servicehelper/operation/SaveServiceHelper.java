// Stand-in for the platform's save service: objects (with their entries) written by the ORM stand-in; new ones get ids.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        ORM.save(objects);
        return objects;
    }
}
