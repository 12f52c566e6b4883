// Stand-in for the platform's metadata store: an entity's metadata id is its number (when it has a metadata file), and
// its design-time metadata is read from that same file, a fresh copy on every read.
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        try {
            EntityMetadataCache.file(number);
            return number;
        } catch (KDException e) {
            return null;
        }
    }

    public static EntityMetadata readMeta(String id, MetaCategory category) {
        return new EntityMetadata(id);
    }

    public static EntityMetadata readRuntimeMeta(String id, MetaCategory category) {
        return new EntityMetadata(id);
    }
}
