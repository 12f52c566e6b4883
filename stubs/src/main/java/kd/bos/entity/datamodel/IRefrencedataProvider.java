// Stand-in for the platform's provider that fills the referenced data of loaded objects.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IRefrencedataProvider {

    void fillReferenceData(Object[] objs, DynamicObjectType type);
}
