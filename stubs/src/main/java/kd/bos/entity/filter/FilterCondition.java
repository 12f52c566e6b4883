// Stand-in for the platform's saved filter condition: rows {fieldName, compareType, value} (JSON) that must all hold.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private List<FilterRow> filterRow = new ArrayList<>();

    public List<FilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<FilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    public void createMetaData() {
    }

    public static class FilterRow {

        public String fieldName;
        public String compareType;
        public Object value;
    }
}
