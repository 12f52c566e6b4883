// Stand-in for the platform's design-time entity (the main entity or an entry): its table and fields, from its part of
// the metadata file; no entity here has split tables.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.businessfield.BasedataField;

public class Entity<T, P> {

    private final EntityMetadata metadata;
    private final JSONObject spec;

    Entity(EntityMetadata metadata, JSONObject spec) {
        this.metadata = metadata;
        this.spec = spec;
    }

    public String getTableName() {
        return spec.getString("table");
    }

    public void setTableName(String tableName) {
        spec.put("table", tableName);
    }

    public List<SplitTable> getSplitTables() {
        return new ArrayList<>();
    }

    public List<EntityItem<?>> getItems() {
        List<EntityItem<?>> items = new ArrayList<>();
        JSONObject fields = spec.getJSONObject("fields");
        for (String key : fields == null ? new ArrayList<String>() : fields.keySet()) {
            Object def = fields.get(key);
            JSONObject f = def instanceof JSONObject ? (JSONObject) def : new JSONObject();
            String type = def instanceof String ? (String) def : f.getString("type");
            String entity = type.startsWith("basedata:") ? type.substring(9) : "basedata".equals(type) ? f.getString("entity") : null;
            items.add(entity == null ? new EntityItem<>(key) : new BasedataField(key, entity, f.getJSONArray("refProps")));
        }
        return items;
    }

    /** The runtime type of the main entity, with the table names this metadata holds. */
    public MainEntityType buildDataEntityType() {
        return EntityMetadataCache.build(metadata.number, metadata.file);
    }
}
