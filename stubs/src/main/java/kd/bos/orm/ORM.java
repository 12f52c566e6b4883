// Stand-in for the platform's ORM: entity queries become SQL over the entity tables in H2 (select lists with aliases,
// entry and reference paths, QFilters, order), and whole objects (header, entries, sub-entries) are loaded, saved and deleted
// there, so that code mixing the ORM with direct SQL on the same tables sees one store.
package kd.bos.orm;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.Expressions;
import kd.bos.algo.impl.SqlDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /**
     * In this stub algoKey is ignored, and the data set is always SQL run directly on the entity
     * tables.
     */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    /** The rows of an entity: one per row of the deepest entry a field is taken from, columns named by path or alias. */
    public static SqlDataSet query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        Query q = new Query(EntityMetadataCache.getDataEntityType(entityName));
        List<String> items = new ArrayList<>();
        for (String item : Expressions.split(selectFields)) {
            String[] a = Expressions.alias(item);
            items.add(q.expr(a[0]) + " AS " + Expressions.quote(a[1] != null ? a[1] : a[0]));
        }
        return q.sql(String.join(", ", items), filters, orderBy, top);
    }

    /** The ids of the entity's objects that the filters select, in order. */
    public static List<Object> queryPks(MainEntityType type, QFilter[] filters, String orderBy, int top) {
        Query q = new Query(type);
        List<Object> pks = new ArrayList<>(new LinkedHashSet<>(column(q.sql("t0." + type.getPrimaryKey().getAlias(),
                filters, orderBy, -1))));
        return top >= 0 && pks.size() > top ? pks.subList(0, top) : pks;
    }

    private static List<Object> column(DataSet ds) {
        List<Object> values = new ArrayList<>();
        ds.forEach(r -> values.add(r.get(0)));
        return values;
    }

    public static DynamicObject[] load(MainEntityType type, Collection<?> pks) {
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        read(type, type.getPrimaryKey().getAlias(), pks, row -> {
            DynamicObject o = new DynamicObject(type);
            fill(o, row);
            byPk.put(o.getPkValue(), o);
        });
        loadChildren(type, byPk);
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = byPk.get(key(type, pk));
            if (o != null) {
                list.add(o);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadReference(String entityName, Object pk) {
        DynamicObject[] objs = load(EntityMetadataCache.getDataEntityType(entityName), Collections.singletonList(pk));
        return objs.length == 0 ? null : objs[0];
    }

    private static void loadChildren(DynamicObjectType type, Map<Object, DynamicObject> parents) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) || parents.isEmpty()) {
                continue;
            }
            EntityType item = (EntityType) ((DynamicCollectionProperty) p).getItemType();
            Map<Object, DynamicObject> children = new LinkedHashMap<>();
            read(item, item.getParentKeyAlias(), parents.keySet(), row -> {
                DynamicObject child = new DynamicObject(item);
                fill(child, row);
                parents.get(row.get(item.getParentKeyAlias().toLowerCase())).getDynamicObjectCollection(p.getName()).add(child);
                children.put(child.getPkValue(), child);
            });
            loadChildren(item, children);
        }
    }

    private static Object key(DynamicObjectType type, Object pk) {
        boolean text = "text".equals(type.getPrimaryKey().getFieldType());
        return pk == null ? null : text ? pk.toString() : pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(pk.toString());
    }

    private static void read(EntityType type, String keyColumn, Collection<?> keys, Consumer<Map<String, Object>> onRow) {
        List<Object> params = new ArrayList<>();
        for (Object k : keys) {
            params.add(keyColumn.equals(type.getPrimaryKey().getAlias()) ? key(type, k) : k);
        }
        if (params.isEmpty()) {
            return;
        }
        String order = type.getProperty("seq") != null ? "fseq, " : "";
        DB.query(DBRoute(type), "SELECT * FROM " + type.getAlias() + " WHERE " + keyColumn + " IN ("
                + String.join(",", Collections.nCopies(params.size(), "?")) + ") ORDER BY " + order
                + type.getPrimaryKey().getAlias(), params.toArray(), rs -> {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                onRow.accept(row);
            }
            return null;
        });
    }

    private static kd.bos.db.DBRoute DBRoute(EntityType type) {
        return kd.bos.db.DBRoute.of(type.getDBRouteKey());
    }

    private static void fill(DynamicObject o, Map<String, Object> row) {
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            if (prop instanceof DynamicCollectionProperty) {
                continue;
            }
            Object v = row.get(prop.getAlias().toLowerCase());
            if (v instanceof java.sql.Timestamp) {
                v = new java.util.Date(((java.sql.Timestamp) v).getTime());
            }
            o.set(prop.getName(), v == null ? prop.getDefaultValue() : v);
        }
    }

    public static void save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            save(o, (EntityType) o.getDynamicObjectType(), null);
        }
    }

    private static void save(DynamicObject o, EntityType type, Object parentPk) {
        DynamicProperty pk = type.getPrimaryKey();
        Object id = o.getPkValue();
        if (id == null || "".equals(id) || id instanceof Number && ((Number) id).longValue() == 0) {
            id = ID.genLongId();
            o.set(pk.getName(), id);
        }
        List<String> cols = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        cols.add(pk.getAlias());
        values.add(id);
        if (parentPk != null) {
            cols.add(type.getParentKeyAlias());
            values.add(parentPk);
        }
        List<DynamicCollectionProperty> collections = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                collections.add((DynamicCollectionProperty) p);
            } else if (p != pk) {
                cols.add(p.getAlias());
                Object v = o.get(p instanceof BasedataProp ? p.getName() + "_id" : p.getName());
                // an empty reference is stored as 0, as the platform's columns hold it
                values.add(v == null && p instanceof BasedataProp
                        && !EntityMetadataCache.hasTextPk(((BasedataProp) p).getBaseEntityId()) ? (Object) 0L : v);
            }
        }
        DB.execute(DBRoute(type), "MERGE INTO " + type.getAlias() + " (" + String.join(", ", cols) + ") KEY ("
                + pk.getAlias() + ") VALUES (" + String.join(",", Collections.nCopies(cols.size(), "?")) + ")", values.toArray());
        for (DynamicCollectionProperty p : collections) {
            EntityType item = (EntityType) p.getItemType();
            List<Object> kept = new ArrayList<>();
            int seq = 1;
            for (DynamicObject child : o.getDynamicObjectCollection(p.getName())) {
                if (item.getProperty("seq") != null) {
                    child.set("seq", seq++);
                }
                save(child, item, id);
                kept.add(child.getPkValue());
            }
            delete(item, item.getParentKeyAlias(), Collections.singletonList(id), kept);
        }
    }

    public static void delete(MainEntityType type, Object[] pks) {
        List<Object> keys = new ArrayList<>();
        for (Object pk : pks) {
            keys.add(key(type, pk));
        }
        delete(type, type.getPrimaryKey().getAlias(), keys, Collections.emptyList());
    }

    /** Deletes the rows whose key column holds one of the keys, but those of the kept ids, with their entries. */
    private static void delete(EntityType type, String keyColumn, List<Object> keys, List<Object> kept) {
        if (keys.isEmpty()) {
            return;
        }
        String pk = type.getPrimaryKey().getAlias();
        List<Object> params = new ArrayList<>(keys);
        params.addAll(kept);
        String where = " WHERE " + keyColumn + " IN (" + String.join(",", Collections.nCopies(keys.size(), "?")) + ")"
                + (kept.isEmpty() ? "" : " AND " + pk + " NOT IN (" + String.join(",", Collections.nCopies(kept.size(), "?")) + ")");
        List<Object> ids = DB.query(DBRoute(type), "SELECT " + pk + " FROM " + type.getAlias() + where, params.toArray(), rs -> {
            List<Object> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getObject(1));
            }
            return list;
        });
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                EntityType item = (EntityType) ((DynamicCollectionProperty) p).getItemType();
                delete(item, item.getParentKeyAlias(), ids, Collections.emptyList());
            }
        }
        if (!ids.isEmpty()) {
            DB.execute(DBRoute(type), "DELETE FROM " + type.getAlias() + " WHERE " + pk + " IN ("
                    + String.join(",", Collections.nCopies(ids.size(), "?")) + ")", ids.toArray());
        }
    }

    /** One entity query: the joins its property paths need. */
    private static final class Query {

        private final MainEntityType type;
        private final Map<String, String> aliases = new HashMap<>();
        private final StringBuilder joins = new StringBuilder();
        private final List<String> defaultOrder = new ArrayList<>();

        Query(MainEntityType type) {
            this.type = type;
            defaultOrder.add("t0." + type.getPrimaryKey().getAlias());
        }

        String expr(String expr) {
            return Expressions.isPath(expr) ? column(expr) : Expressions.rewrite(expr, this::column);
        }

        SqlDataSet sql(String select, QFilter[] filters, String orderBy, int top) {
            List<Object> params = new ArrayList<>();
            List<String> where = new ArrayList<>();
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                if (f != null) {
                    where.add(f.toSql(this::column, params));
                }
            }
            List<String> order = new ArrayList<>();
            for (String item : orderBy == null ? new ArrayList<String>() : Expressions.split(orderBy)) {
                String[] parts = item.trim().split("\\s+");
                order.add(column(parts[0]) + (parts.length > 1 ? " " + parts[1] : ""));
            }
            if (order.isEmpty()) {
                order = defaultOrder;
            }
            return new SqlDataSet("SELECT " + select + " FROM " + type.getAlias() + " t0" + joins
                    + (where.isEmpty() ? "" : " WHERE " + String.join(" AND ", where)) + " ORDER BY " + String.join(", ", order)
                    + (top >= 0 ? " FETCH FIRST " + top + " ROWS ONLY" : ""), params.toArray());
        }

        /** The SQL column of a property path such as entryentity.material.masterid.number. */
        String column(String path) {
            String[] segs = path.split("\\.");
            EntityType ctx = type;
            String key = "";
            String alias = "t0";
            for (int i = 0; i < segs.length; i++) {
                String seg = segs[i];
                boolean last = i == segs.length - 1;
                DynamicProperty p = ctx.getProperty(seg);
                if (p == null && seg.toLowerCase().endsWith("_id") && ctx.getProperty(seg.substring(0, seg.length() - 3)) instanceof BasedataProp) {
                    return alias + "." + ctx.getProperty(seg.substring(0, seg.length() - 3)).getAlias();
                }
                if (p == null) {
                    List<DynamicCollectionProperty> chain = entryHolding(ctx, seg);
                    if (chain == null) {
                        throw new IllegalArgumentException("property " + path + " not in " + type.getName());
                    }
                    for (DynamicCollectionProperty c : chain) {
                        key = key + "." + c.getName();
                        alias = joinEntry(key, c, alias);
                        ctx = (EntityType) c.getItemType();
                    }
                    p = ctx.getProperty(seg);
                }
                if (p instanceof DynamicCollectionProperty) {
                    key = key + "." + seg;
                    alias = joinEntry(key, (DynamicCollectionProperty) p, alias);
                    ctx = (EntityType) ((DynamicCollectionProperty) p).getItemType();
                    if (last) {
                        return alias + "." + ctx.getPrimaryKey().getAlias();
                    }
                    continue;
                }
                if (last) {
                    return alias + "." + p.getAlias();
                }
                if (!(p instanceof BasedataProp)) {
                    throw new IllegalArgumentException("property " + path + " not in " + type.getName());
                }
                if (i + 2 == segs.length && "id".equalsIgnoreCase(segs[i + 1])) {
                    return alias + "." + p.getAlias();
                }
                key = key + "." + seg;
                MainEntityType ref = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
                String owner = alias;
                alias = aliases.get(key);
                if (alias == null) {
                    alias = "t" + (aliases.size() + 1);
                    aliases.put(key, alias);
                    joins.append(" LEFT JOIN ").append(ref.getAlias()).append(' ').append(alias).append(" ON ").append(alias)
                            .append('.').append(ref.getPrimaryKey().getAlias()).append(" = ").append(owner).append('.').append(p.getAlias());
                }
                ctx = ref;
            }
            return alias;
        }

        private String joinEntry(String key, DynamicCollectionProperty p, String owner) {
            String alias = aliases.get(key);
            if (alias == null) {
                EntityType item = (EntityType) p.getItemType();
                alias = "t" + (aliases.size() + 1);
                aliases.put(key, alias);
                joins.append(" LEFT JOIN ").append(item.getAlias()).append(' ').append(alias).append(" ON ").append(alias)
                        .append('.').append(item.getParentKeyAlias()).append(" = ").append(owner).append('.')
                        .append(((EntityType) item.getParent()).getPrimaryKey().getAlias());
                defaultOrder.add(alias + "." + (item.getProperty("seq") != null ? "fseq" : item.getPrimaryKey().getAlias()));
            }
            return alias;
        }

        /** The entries (outermost first) that lead from a type to an entry holding the field; null when none does. */
        private static List<DynamicCollectionProperty> entryHolding(EntityType type, String field) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof DynamicCollectionProperty) {
                    EntityType item = (EntityType) ((DynamicCollectionProperty) p).getItemType();
                    List<DynamicCollectionProperty> deeper = item.getProperty(field) != null ? new ArrayList<>()
                            : entryHolding(item, field);
                    if (deeper != null) {
                        deeper.add(0, (DynamicCollectionProperty) p);
                        return deeper;
                    }
                }
            }
            return null;
        }
    }
}
