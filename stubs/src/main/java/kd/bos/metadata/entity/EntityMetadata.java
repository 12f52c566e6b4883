// Stand-in for the platform's design-time entity metadata: a copy of the entity's metadata file of its own (table names
// set here stay here), its entities (the main one, then the entries, depth first) and their fields.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.entity.EntityMetadataCache;

public class EntityMetadata {

    final String number;
    final JSONObject file;
    private final List<Entity<?, ?>> entitys = new ArrayList<>();

    public EntityMetadata(String number) {
        this.number = number;
        this.file = JSON.parseObject(EntityMetadataCache.file(number).toJSONString(), Feature.OrderedField);
        add(file);
    }

    private void add(JSONObject spec) {
        entitys.add(new Entity<>(this, spec));
        JSONObject entries = spec.getJSONObject("entries");
        for (String name : entries == null ? new ArrayList<String>() : entries.keySet()) {
            add(entries.getJSONObject(name));
        }
    }

    public String getDBRouteKey() {
        return EntityMetadataCache.getDataEntityType(number).getDBRouteKey();
    }

    public List<Entity<?, ?>> getEntitys() {
        return entitys;
    }

    /** The fields of all its entities. */
    public List<EntityItem<?>> getItems() {
        List<EntityItem<?>> items = new ArrayList<>();
        entitys.forEach(e -> items.addAll(e.getItems()));
        return items;
    }
}
