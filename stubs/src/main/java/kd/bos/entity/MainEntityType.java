// Stand-in for the platform's main entity type: built from the entity's metadata file, with its entries and fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends EntityType implements Cloneable {

    public MainEntityType(String name) {
        super(name);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /** Types of one entity (a type and its clones) are equal. */
    @Override
    public boolean equals(Object o) {
        return o instanceof MainEntityType && getName().equals(((MainEntityType) o).getName());
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }

    /** The main entity and its entries at every depth, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all, null);
        return all;
    }

    /** The fields of the main entity and of its entries at every depth, by name (keys and entries left out). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collect(this, new LinkedHashMap<>(), fields);
        return fields;
    }

    private static void collect(DynamicObjectType type, Map<String, EntityType> entities, Map<String, IDataEntityProperty> fields) {
        entities.put(type.getName(), (EntityType) type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                if (((DynamicCollectionProperty) p).getItemType() instanceof EntryType) {
                    collect(((DynamicCollectionProperty) p).getItemType(), entities, fields);
                }
            } else if (fields != null && p != type.getPrimaryKey()) {
                fields.putIfAbsent(p.getName(), p);
            }
        }
    }
}
