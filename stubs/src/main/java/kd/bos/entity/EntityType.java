// Stand-in for the platform's entity type (the main entity or an entry): its table, route, and the column that links an
// entry's rows to its parent's.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    private String dbRouteKey = "scm";
    private String parentKeyAlias;

    public EntityType(String name) {
        super(name);
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    /** The column of an entry's table that holds its parent row's id; null for a main entity. */
    public String getParentKeyAlias() {
        return parentKeyAlias;
    }

    public void setParentKeyAlias(String parentKeyAlias) {
        this.parentKeyAlias = parentKeyAlias;
    }
}
