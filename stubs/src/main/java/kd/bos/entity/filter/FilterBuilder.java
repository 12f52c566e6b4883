// Stand-in for the platform's filter builder: the condition's rows joined by AND as a QFilter on the entity, or as an
// expression over the entity's fields.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        qFilter = QFilter.of("1=1");
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            qFilter.and(new QFilter(row.fieldName, row.compareType, row.value));
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public String[] buildFilterScript() {
        buildFilter();
        return new String[]{qFilter.toSql(field -> field, null)};
    }
}
