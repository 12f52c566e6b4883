// Stand-in for the platform's design-time basedata field: the referenced entity's metadata id (its number here) and the
// properties of it that the field carries ("refProps" in the metadata file; its number and name when the file lists
// none).
package kd.bos.metadata.entity.businessfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.RefProp;
import kd.bos.metadata.entity.EntityItem;

public class BasedataField extends EntityItem<Object> {

    private final String baseEntityId;
    private final List<RefProp> refProps = new ArrayList<>();

    public BasedataField(String key, String baseEntityId, List<Object> refProps) {
        super(key);
        this.baseEntityId = baseEntityId;
        for (Object name : refProps == null ? List.of("number", "name") : refProps) {
            this.refProps.add(new RefProp((String) name));
        }
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public List<RefProp> getRefProps() {
        return refProps;
    }
}
