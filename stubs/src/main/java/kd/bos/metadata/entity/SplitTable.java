// Stand-in for the platform's split table of an entity (a table named <table>_<suffix>); no metadata file declares one.
package kd.bos.metadata.entity;

public class SplitTable {

    private String suffix;

    public String getSuffix() {
        return suffix;
    }
}
