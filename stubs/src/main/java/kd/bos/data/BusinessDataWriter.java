// Stand-in for the platform's data writer: saves the objects (with their entries) through the ORM stand-in.
package kd.bos.data;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;

public class BusinessDataWriter {

    public static void save(DynamicObjectType type, Object[] dataEntities) {
        ORM.save(Arrays.copyOf(dataEntities, dataEntities.length, DynamicObject[].class));
    }
}
