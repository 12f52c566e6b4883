// Stand-in for the platform's list of a mapped table's columns; a column added belongs to the table.
package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;

public class DbMetadataColumnCollection extends ArrayList<DbMetadataColumn> {

    private static final long serialVersionUID = 1L;

    private final transient DbMetadataTable table;

    public DbMetadataColumnCollection(DbMetadataTable table) {
        this.table = table;
    }

    @Override
    public boolean add(DbMetadataColumn column) {
        column.table = table;
        return super.add(column);
    }
}
