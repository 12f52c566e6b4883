// Stand-in for the platform's convert (push): one target object per source row that the rule's condition selects,
// given a new id and filled by the rule's field map (an "entry.field" target fills one row of that entry); a target
// is linked to its source by the field the rule maps the source's id to. Nothing is saved.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConvertServiceHelper {

    public static List<DynamicObject> push(String ruleId, List<?> sourcePks) {
        ConvertRuleElement rule = ConvertMetaServiceHelper.loadRule(ruleId);
        QFilter condition = StringUtils.isBlank(rule.getCondition()) ? null : QFilter.of(rule.getCondition());
        List<DynamicObject> targets = new ArrayList<>();
        for (DynamicObject source : BusinessDataServiceHelper.load(rule.getSourceEntityNumber(), null,
                new QFilter[]{new QFilter("id", "in", sourcePks), condition})) {
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(rule.getTargetEntityNumber());
            target.set("id", ID.genLongId());
            Map<String, DynamicObject> rows = new HashMap<>();
            for (Map.Entry<String, String> field : rule.getFieldMap().entrySet()) {
                String name = field.getKey();
                int dot = name.indexOf('.');
                DynamicObject holder = dot < 0 ? target : rows.computeIfAbsent(name.substring(0, dot),
                        entry -> target.getDynamicObjectCollection(entry).addNew());
                holder.set(name.substring(dot + 1), source.get(field.getValue()));
            }
            targets.add(target);
        }
        return targets;
    }
}
