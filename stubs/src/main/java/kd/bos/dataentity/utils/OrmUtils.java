// Stand-in for the platform's ORM utilities: clone copies an object with its entries (rows of a collection property),
// the references shared; with clearPrimaryKeyValue the copies carry no ids, so that a save gives them new ones.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {

    public static Object clone(DynamicObject dataEntity, DynamicObjectType type, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                for (DynamicObject row : dataEntity.getDynamicObjectCollection(p.getName())) {
                    copy.getDynamicObjectCollection(p.getName()).add((DynamicObject) clone(row, item, onlyDbProperty, clearPrimaryKeyValue));
                }
            } else if (!clearPrimaryKeyValue || p != type.getPrimaryKey()) {
                copy.set(p.getName(), dataEntity.get(p.getName()));
            }
        }
        return copy;
    }
}
