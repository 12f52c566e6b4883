// Stand-in for the platform's query service: entity queries run by the ORM stand-in over the entity tables.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return ORM.query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        return ORM.query(entityName, selectFields, filters, orderBy, top);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    /** Flat rows, as objects whose properties are the select list's names. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        // Each column of the select list becomes a property of type "value" on a fresh type named
        // after the entity. The entity's own field types are not kept on the rows.
        DataSet ds = ORM.query(entityName, selectFields, filters, orderBy, top);
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (Field f : ds.getRowMeta().getFields()) {
            type.addProperty(new DynamicProperty(f.getName(), f.getName(), "value"));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Row row : ds) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < ds.getRowMeta().getFieldCount(); i++) {
                o.set(ds.getRowMeta().getField(i).getName(), row.get(i));
            }
            rows.add(o);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !ORM.query(entityName, "id", filters, null, 1).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return exists(entityName, new QFilter[]{new QFilter("id", "=", pk)});
    }
}
