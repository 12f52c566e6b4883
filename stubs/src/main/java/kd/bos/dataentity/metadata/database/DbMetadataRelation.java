// Stand-in for the platform's link of an entry table to its parent table: the entry's column holding the parent row's key.
package kd.bos.dataentity.metadata.database;

public class DbMetadataRelation {

    private final DbMetadataTable parentTable;
    private final DbMetadataColumn childColumn;

    public DbMetadataRelation(DbMetadataTable parentTable, DbMetadataColumn childColumn) {
        this.parentTable = parentTable;
        this.childColumn = childColumn;
    }

    public DbMetadataTable getParentTable() {
        return parentTable;
    }

    public DbMetadataColumn getChildColumn() {
        return childColumn;
    }
}
