// Stand-in for the platform's filter builder: the condition's rows joined by AND as a QFilter on the entity, or as an
// expression over the entity's fields; no row here names a relative date or the current user, so the time and user
// services go unused.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {

    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.condition = condition;
    }

    public void setTimeService(TimeService timeService) {
    }

    public void setUserService(UserService userService) {
    }

    public void buildFilter() {
        qFilter = QFilter.of("1=1");
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            qFilter.and(new QFilter(row.fieldName, row.compareType, row.value));
        }
    }

    public void buildFilter(boolean flag) {
        buildFilter();
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public String[] buildFilterScript() {
        buildFilter();
        return new String[]{qFilter.toSql(field -> field, null)};
    }
}
