// Stand-in for the platform's data object: values by property name (matched without regard to case); a reference holds the
// referenced object, loaded from the store on first read when only its id was set; `x_id` reads a reference's id.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.ORM;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (Object p : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            values.put(prop.getName(), prop instanceof DynamicCollectionProperty
                    ? new DynamicObjectCollection(((DynamicCollectionProperty) prop).getItemType(), this)
                    : prop.getDefaultValue());
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object getPkValue() {
        DynamicProperty pk = type.getPrimaryKey();
        return pk != null ? values.get(pk.getName()) : containsProperty("id") ? get("id") : null;
    }

    public Object get(String name) {
        DynamicProperty prop = type.getProperty(name);
        if (prop != null) {
            Object v = values.get(prop.getName());
            if (prop instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
                v = ORM.loadReference(((BasedataProp) prop).getBaseEntityId(), v);
                values.put(prop.getName(), v);
            }
            return v;
        }
        DynamicProperty ref = refOfIdName(name);
        if (ref != null) {
            Object v = values.get(ref.getName());
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        throw new IllegalArgumentException("property " + name + " not in " + type.getName());
    }

    public void set(String name, Object value) {
        DynamicProperty prop = type.getProperty(name);
        if (prop == null) {
            prop = refOfIdName(name);
            if (prop == null) {
                throw new IllegalArgumentException("property " + name + " not in " + type.getName());
            }
        }
        if (prop instanceof BasedataProp && (value instanceof Number && ((Number) value).longValue() == 0
                || "".equals(value))) {
            value = null;
        }
        values.put(prop.getName(), value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null || v instanceof String ? (String) v : v instanceof DynamicObject ? (String) (Object) v : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return v.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Number ? new Date(((Number) v).longValue()) : (Date) v;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    private DynamicProperty refOfIdName(String name) {
        if (name.length() > 3 && name.toLowerCase().endsWith("_id")) {
            DynamicProperty prop = type.getProperty(name.substring(0, name.length() - 3));
            return prop instanceof BasedataProp ? prop : null;
        }
        return null;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
