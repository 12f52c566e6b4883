// Stand-in for the platform's mapped table: name, columns, key, link to the parent table; an entry of an entry is a
// sub-entry.
package kd.bos.dataentity.metadata.database;

public class DbMetadataTable {

    private String name;
    private DbMetadataColumnCollection columns;
    private DbMetadataColumn primaryKey;
    private DbMetadataRelation parentRelation;
    private DataEntityTypeMap dataEntityTypeMap;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DbMetadataColumnCollection getColumns() {
        return columns;
    }

    public void setColumns(DbMetadataColumnCollection columns) {
        this.columns = columns;
    }

    public DbMetadataColumn getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(DbMetadataColumn primaryKey) {
        this.primaryKey = primaryKey;
    }

    public DbMetadataRelation getParentRelation() {
        return parentRelation;
    }

    public void setParentRelation(DbMetadataRelation parentRelation) {
        this.parentRelation = parentRelation;
    }

    public DataEntityTypeMap getDataEntityTypeMap() {
        return dataEntityTypeMap;
    }

    public void setDataEntityTypeMap(DataEntityTypeMap dataEntityTypeMap) {
        this.dataEntityTypeMap = dataEntityTypeMap;
    }

    public boolean isSubEntry() {
        return parentRelation != null && parentRelation.getParentTable().getParentRelation() != null;
    }
}
