// Stand-in for the platform's map of an entity type onto its tables: one table for the main entity and one for each
// entry (depth first), with the key column, the column that points at the parent row and a column per field.
package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;

public class DataEntityTypeMap {

    public static DataEntityTypeMap Build(EntityType type, RefObject<DbMetadataDatabase> database) {
        DataEntityTypeMap map = new DataEntityTypeMap();
        database.argvalue = new DbMetadataDatabase();
        add(map, database.argvalue.getTables(), type, null);
        return map;
    }

    private static void add(DataEntityTypeMap map, DbMetadataTableCollection tables, EntityType type, DbMetadataTable parent) {
        DbMetadataTable table = new DbMetadataTable();
        table.setName(type.getAlias());
        table.setDataEntityTypeMap(map);
        table.setColumns(new DbMetadataColumnCollection(table));
        table.setPrimaryKey(new DbMetadataColumn(type.getPrimaryKey().getAlias()));
        table.getColumns().add(table.getPrimaryKey());
        if (parent != null) {
            DbMetadataColumn fk = new DbMetadataColumn(type.getParentKeyAlias());
            table.getColumns().add(fk);
            table.setParentRelation(new DbMetadataRelation(parent, fk));
        }
        tables.add(table);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                if (((DynamicCollectionProperty) p).getItemType() instanceof EntryType) {
                    add(map, tables, (EntityType) ((DynamicCollectionProperty) p).getItemType(), table);
                }
            } else if (p != type.getPrimaryKey()) {
                table.getColumns().add(new DbMetadataColumn(p.getAlias()));
            }
        }
    }
}
