// Stand-in for the platform's check-box property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {

    public BooleanProp(String name, String alias) {
        super(name, alias, "boolean");
    }
}
