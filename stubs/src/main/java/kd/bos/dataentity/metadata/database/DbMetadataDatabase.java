// Stand-in for the platform's table map of an entity type: its tables.
package kd.bos.dataentity.metadata.database;

public class DbMetadataDatabase {

    private final DbMetadataTableCollection tables = new DbMetadataTableCollection();

    public DbMetadataTableCollection getTables() {
        return tables;
    }
}
