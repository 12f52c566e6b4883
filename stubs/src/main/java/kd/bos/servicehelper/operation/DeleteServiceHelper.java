// Stand-in for the platform's delete service: objects (with their entries) deleted by the ORM stand-in.
package kd.bos.servicehelper.operation;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        Object[] pks = ORM.queryPks(type, filters, null, -1).toArray();
        ORM.delete(type, pks);
        return pks.length;
    }

    public static void delete(String entityName, Object[] pks) {
        ORM.delete(EntityMetadataCache.getDataEntityType(entityName), pks);
    }

    public static void delete(MainEntityType type, Object[] pks) {
        ORM.delete(type, pks);
    }
}
