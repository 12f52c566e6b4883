// Stand-in for the platform's convert (push): one target object per source row that the rule's condition selects,
// given a new id and filled by the rule's field map (an "entry.field" target fills one row of that entry); a target
// is linked to its source by the field the rule maps the source's id to. Nothing is saved. When the map takes a field of a
// source entry ("entry.field"), each selected row of that entry gives a target; a value in single quotes is a constant.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConvertServiceHelper {

    public static List<DynamicObject> push(String ruleId, List<?> sourcePks) {
        return convert(ConvertMetaServiceHelper.loadRule(ruleId), sourcePks, Collections.emptyList(), new HashMap<>());
    }

    /** A push of the selected rows, with a report per bill: a bill that gives no target is reported as failed. */
    public static ConvertOperationResult push(PushArgs args) {
        Set<Object> pks = new LinkedHashSet<>();
        args.getSelectedRows().forEach(row -> pks.add(row.getPrimaryKeyValue()));
        Map<String, Integer> counts = new HashMap<>();
        List<DynamicObject> targets = convert(ConvertMetaServiceHelper.loadRule(args.getRuleId()), new ArrayList<>(pks),
                args.getSelectedRows(), counts);
        List<SourceBillReport> reports = new ArrayList<>();
        pks.forEach(pk -> reports.add(new SourceBillReport(pk, counts.containsKey(String.valueOf(pk)))));
        return new ConvertOperationResult(targets, reports, "push by rule " + args.getRuleId());
    }

    private static List<DynamicObject> convert(ConvertRuleElement rule, List<?> sourcePks, List<ListSelectedRow> selected,
            Map<String, Integer> counts) {
        QFilter condition = StringUtils.isBlank(rule.getCondition()) ? null : QFilter.of(rule.getCondition());
        String entry = null;
        for (String path : rule.getFieldMap().values()) {
            String head = path.split("\\.")[0];
            if (EntityMetadataCache.getDataEntityType(rule.getSourceEntityNumber()).getProperty(head) instanceof DynamicCollectionProperty) {
                entry = head;
            }
        }
        List<DynamicObject> targets = new ArrayList<>();
        for (DynamicObject source : BusinessDataServiceHelper.load(rule.getSourceEntityNumber(), null,
                new QFilter[]{new QFilter("id", "in", sourcePks), condition})) {
            for (DynamicObject line : entry == null ? Collections.<DynamicObject>singletonList(null) : rows(source, entry, selected)) {
                DynamicObject target = BusinessDataServiceHelper.newDynamicObject(rule.getTargetEntityNumber());
                target.set("id", ID.genLongId());
                Map<String, DynamicObject> rows = new HashMap<>();
                for (Map.Entry<String, String> field : rule.getFieldMap().entrySet()) {
                    String name = field.getKey();
                    String from = field.getValue();
                    int dot = name.indexOf('.');
                    DynamicObject holder = dot < 0 ? target : rows.computeIfAbsent(name.substring(0, dot),
                            e -> target.getDynamicObjectCollection(e).addNew());
                    holder.set(name.substring(dot + 1), from.startsWith("'") ? from.substring(1, from.length() - 1)
                            : line != null && from.startsWith(entry + ".") ? line.get(from.substring(entry.length() + 1))
                            : source.get(from));
                }
                targets.add(target);
                counts.merge(String.valueOf(source.getPkValue()), 1, Integer::sum);
            }
        }
        return targets;
    }

    /** The rows of the entry that the selected rows of the bill name; all of them when one selects the bill whole. */
    private static List<DynamicObject> rows(DynamicObject source, String entry, List<ListSelectedRow> selected) {
        Set<String> pks = new LinkedHashSet<>();
        for (ListSelectedRow row : selected) {
            if (String.valueOf(row.getPrimaryKeyValue()).equals(String.valueOf(source.getPkValue()))) {
                if (row.getEntryPrimaryKeyValue() == null || !entry.equals(row.getEntryEntityKey())) {
                    return source.getDynamicObjectCollection(entry);
                }
                pks.add(String.valueOf(row.getEntryPrimaryKeyValue()));
            }
        }
        List<DynamicObject> lines = new ArrayList<>();
        for (DynamicObject line : source.getDynamicObjectCollection(entry)) {
            if (pks.isEmpty() || pks.contains(String.valueOf(line.getPkValue()))) {
                lines.add(line);
            }
        }
        return lines;
    }
}
