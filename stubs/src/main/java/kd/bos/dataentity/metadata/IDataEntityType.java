// Stand-in for the platform's data-entity type: the members the module calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    IDataEntityType getParent();

    ILocaleString getDisplayName();

    DataEntityPropertyCollection getProperties();
}
