/*
 * Immutable record of one cycle found by the BOM nesting check: the entry id, its cycle group
 * number and the reference path, all as strings.
 */
package kd.mpscmm.msplan.resourcecheck.consts;

/**
 * BOM嵌套检查中的一条循环引用：构成循环的BOM分录ID、循环组号及引用路径。
 */
public class CycleReferenceInfo {

    private final String entryId;
    private final String groupNo;
    private final String referencePath;

    public CycleReferenceInfo(String entryId, String groupNo, String referencePath) {
        this.entryId = entryId;
        this.groupNo = groupNo;
        this.referencePath = referencePath;
    }

    public String getEntryId() {
        return entryId;
    }

    public String getGroupNo() {
        return groupNo;
    }

    public String getReferencePath() {
        return referencePath;
    }
}
