// Stand-in for the platform's entry type: the rows of an entry (or sub-entry) of an entity.
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }
}
