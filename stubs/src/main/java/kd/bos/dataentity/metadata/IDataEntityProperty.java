// Stand-in for the platform's data-entity property: the members the module calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.ILocaleString;

public interface IDataEntityProperty {

    String getName();

    String getAlias();

    IDataEntityType getParent();

    ILocaleString getDisplayName();
}
