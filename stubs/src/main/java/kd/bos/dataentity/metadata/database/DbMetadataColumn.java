// Stand-in for the platform's mapped column: its name and table; every column here is in its entity's own table and
// holds no multilingual text.
package kd.bos.dataentity.metadata.database;

public class DbMetadataColumn {

    private final String name;
    private final boolean enableNull;
    DbMetadataTable table;

    public DbMetadataColumn(String name) {
        this(name, true);
    }

    private DbMetadataColumn(String name, boolean enableNull) {
        this.name = name;
        this.enableNull = enableNull;
    }

    public String getName() {
        return name;
    }

    public boolean getEnableNull() {
        return enableNull;
    }

    public DbMetadataTable getTable() {
        return table;
    }

    /** The group table (<table>_<group>) the column is kept in; none here. */
    public String getTableGroup() {
        return null;
    }

    public Class<?> getClrType() {
        return Object.class;
    }

    public DbMetadataColumn clone(String name, boolean enableNull) {
        return new DbMetadataColumn(name, enableNull);
    }
}
