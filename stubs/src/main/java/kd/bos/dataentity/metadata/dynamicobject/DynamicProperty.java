// Stand-in for the platform's property of a dynamic type: its name, column (alias), field type and default value.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String alias;
    private final String fieldType;
    private ILocaleString displayName;
    DynamicObjectType parent;

    public DynamicProperty(String name, String alias, String fieldType) {
        this.name = name;
        this.alias = alias;
        this.fieldType = fieldType;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    /** The field type of the metadata file: text, long, int, decimal, date, boolean, combo, basedata, … */
    public String getFieldType() {
        return fieldType;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public ILocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(ILocaleString displayName) {
        this.displayName = displayName;
    }

    /** The value a new object holds, as a database column's default would give it. */
    public Object getDefaultValue() {
        switch (fieldType) {
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "long":
                return 0L;
            case "int":
                return 0;
            case "text":
            case "combo":
                return "";
            default:
                return null;
        }
    }
}
