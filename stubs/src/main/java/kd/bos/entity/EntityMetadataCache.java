// Stand-in for the platform's runtime metadata: an entity's type is built from metadata/<entity>.json on the class path,
// and its tables are created in the database on first use. The file: {"kind": "bill"|"basedata", "table", "dbRoute",
// "name", "pk": "text" (an id that is not a long), "fields": {name: type | "basedata:<entity>" | {"type", "column",
// "entity", "name", "items": {value: name} of a combo}}, "entries": {name: {"table", "fields", "entries", "pkColumn",
// "parentColumn"}}}. Field types: text, combo, long, int, decimal, date, boolean, basedata, mulbasedata ({"entity",
// "table"}). Columns default to f<name> (f<name>id for a reference). A basedata field may list "refProps": the referenced
// entity's properties it carries, else its number and name (read by the design-time metadata, kd.bos.metadata.*, which is
// built from the same files).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * getDataEntityType builds each entity once, under a lock on the cache, and creates its tables
 * before caching it; file parses and caches the JSON, and fill adds fields and entries
 * recursively.
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> FILES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = TYPES.get(entityNumber);
        if (type == null) {
            synchronized (TYPES) {
                type = TYPES.get(entityNumber);
                if (type == null) {
                    type = build(entityNumber, file(entityNumber));
                    createTables(type);
                    TYPES.put(entityNumber, type);
                }
            }
        }
        return type;
    }

    /** The metadata file of an entity, or an exception naming it when there is none. */
    public static JSONObject file(String entityNumber) {
        return FILES.computeIfAbsent(entityNumber, n -> {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + n + ".json")) {
                if (in == null) {
                    throw new KDException(new ErrorCode("ENTITY_NOT_EXIST", "entity " + n + " has no metadata"));
                }
                return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Whether the entity's id is text rather than a long. */
    public static boolean hasTextPk(String entityNumber) {
        return "text".equals(file(entityNumber).getString("pk"));
    }

    /** The type an entity's metadata file (or a copy of it) describes, without creating its tables. */
    public static MainEntityType build(String name, JSONObject file) {
        String kind = file.getString("kind");
        MainEntityType type = "bill".equals(kind) ? new BillEntityType(name)
                : "basedata".equals(kind) ? new BasedataEntityType(name) : new MainEntityType(name);
        type.setDBRouteKey(file.getString("dbRoute") == null ? "scm" : file.getString("dbRoute"));
        type.setPrimaryKey(new DynamicProperty("id", "fid", "text".equals(file.getString("pk")) ? "text" : "long"));
        fill(type, file);
        return type;
    }

    private static void fill(EntityType type, JSONObject spec) {
        type.setAlias(spec.getString("table"));
        if (spec.getString("name") != null) {
            type.setDisplayName(new LocaleString(spec.getString("name")));
        }
        JSONObject fields = spec.getJSONObject("fields");
        for (String field : fields == null ? new ArrayList<String>() : fields.keySet()) {
            Object def = fields.get(field);
            JSONObject f = def instanceof JSONObject ? (JSONObject) def : new JSONObject();
            String fieldType = def instanceof String ? (String) def : f.getString("type");
            String entity = f.getString("entity");
            // "basedata:material" gives a basedata field referencing the entity material.
            if (fieldType.startsWith("basedata:")) {
                entity = fieldType.substring(9);
                fieldType = "basedata";
            }
            DynamicProperty prop;
            if ("mulbasedata".equals(fieldType)) {
                EntityType item = new EntityType(field);
                item.setAlias(f.getString("table"));
                item.setParentKeyAlias("fid");
                item.setPrimaryKey(new DynamicProperty("pkid", "fpkid", "long"));
                item.addProperty(new BasedataProp("fbasedataid", "fbasedataid", entity));
                item.setParent(type);
                prop = new DynamicCollectionProperty(field, item);
            } else {
                // A decimal field qty maps to column fqty, and a basedata field material maps to
                // fmaterialid.
                String column = f.getString("column") != null ? f.getString("column")
                        : "f" + field + ("basedata".equals(fieldType) ? "id" : "");
                prop = "basedata".equals(fieldType) ? new BasedataProp(field, column, entity)
                        : "boolean".equals(fieldType) ? new BooleanProp(field, column)
                        : "combo".equals(fieldType) ? new ComboProp(field, column)
                        : new DynamicProperty(field, column, fieldType);
            }
            if (prop instanceof ComboProp && f.getJSONObject("items") != null) {
                for (Map.Entry<String, Object> item : f.getJSONObject("items").entrySet()) {
                    ((ComboProp) prop).getComboItems().add(new ValueMapItem(item.getKey(), (String) item.getValue()));
                }
            }
            if (f.getString("name") != null) {
                prop.setDisplayName(new LocaleString(f.getString("name")));
            }
            type.addProperty(prop);
        }
        JSONObject entries = spec.getJSONObject("entries");
        for (String entryName : entries == null ? new ArrayList<String>() : entries.keySet()) {
            JSONObject e = entries.getJSONObject(entryName);
            boolean sub = type instanceof EntryType;
            EntryType entry = new EntryType(entryName);
            entry.setDBRouteKey(type.getDBRouteKey());
            entry.setParent(type);
            // An entry defaults to parent column fid and key fentryid; a sub-entry defaults to
            // fentryid and fdetailid.
            entry.setParentKeyAlias(e.getString("parentColumn") != null ? e.getString("parentColumn") : sub ? "fentryid" : "fid");
            entry.setPrimaryKey(new DynamicProperty("id", e.getString("pkColumn") != null ? e.getString("pkColumn")
                    : sub ? "fdetailid" : "fentryid", "long"));
            entry.addProperty(new DynamicProperty("seq", "fseq", "int"));
            fill(entry, e);
            type.addProperty(new DynamicCollectionProperty(entryName, entry));
        }
    }

    private static void createTables(EntityType type) {
        DBRoute route = DBRoute.of(type.getDBRouteKey());
        List<String> columns = new ArrayList<>();
        if (type.getParentKeyAlias() != null) {
            columns.add(type.getParentKeyAlias() + " " + sqlType(type.getParent() instanceof DynamicObjectType
                    ? ((DynamicObjectType) type.getParent()).getPrimaryKey() : null));
        }
        for (Object p : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            if (prop instanceof DynamicCollectionProperty) {
                createTables((EntityType) ((DynamicCollectionProperty) prop).getItemType());
            } else if (prop != type.getPrimaryKey()) {
                columns.add(prop.getAlias() + " " + sqlType(prop));
            }
        }
        DynamicProperty pk = type.getPrimaryKey();
        // The table starts with only its key, and each column is then added if missing, so an
        // existing table keeps its columns and gains the new ones.
        DB.execute(route, "CREATE TABLE IF NOT EXISTS " + type.getAlias() + " (" + pk.getAlias() + " " + sqlType(pk)
                + " PRIMARY KEY)");
        for (String column : columns) {
            DB.execute(route, "ALTER TABLE " + type.getAlias() + " ADD COLUMN IF NOT EXISTS " + column);
        }
    }

    private static String sqlType(DynamicProperty prop) {
        String fieldType = prop == null ? "long" : prop.getFieldType();
        if (prop instanceof BasedataProp) {
            // A reference column takes the type of the referenced entity's key, which loads that
            // entity's file: VARCHAR for a text key, else BIGINT.
            fieldType = hasTextPk(((BasedataProp) prop).getBaseEntityId()) ? "text" : "long";
        }
        switch (fieldType) {
            case "long":
                return "BIGINT";
            case "int":
                return "INT";
            case "decimal":
                return "DECIMAL(38,10)";
            case "date":
                return "TIMESTAMP";
            case "boolean":
                return "BOOLEAN";
            default:
                // text, combo and any unlisted type become VARCHAR.
                return "VARCHAR";
        }
    }
}
