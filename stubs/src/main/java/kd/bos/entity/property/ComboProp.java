// Stand-in for the platform's drop-down (combo) property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {

    public ComboProp(String name, String alias) {
        super(name, alias, "combo");
    }
}
