// Stand-in for the platform's convert-rule metadata: rules are rows of the entity bos_convertrule (source, target,
// enable, condition, fieldmap as a JSON object), seeded like any data.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConvertMetaServiceHelper {

    private static final String RULE = "bos_convertrule";

    public static ConvertRuleElement loadRule(String ruleId) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(Long.valueOf(ruleId), RULE);
        return row == null ? null : toRule(row);
    }

    /** The rules from one entity to another, in id order. */
    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(RULE, null, new QFilter[]{
                new QFilter("source", "=", sourceEntityNumber), new QFilter("target", "=", targetEntityNumber)})) {
            rules.add(toRule(row));
        }
        return rules;
    }

    private static ConvertRuleElement toRule(DynamicObject row) {
        String map = row.getString("fieldmap");
        Map<String, String> fieldMap = map == null || map.isEmpty() ? new LinkedHashMap<>()
                : JSON.parseObject(map, new TypeReference<LinkedHashMap<String, String>>() {}, Feature.OrderedField);
        return new ConvertRuleElement(row.getString("id"), row.getString("source"), row.getString("target"),
                row.getBoolean("enable"), row.getString("condition"), fieldMap);
    }
}
