// Stand-in for the platform's convert rule: source and target entity, whether it is enabled, a filter expression on the
// source (blank: every row), and the field map (target field, "entry.field" for an entry's, to source field or path).
package kd.bos.entity.botp;

import java.util.Map;

public class ConvertRuleElement {

    private final String id;
    private final String sourceEntityNumber;
    private final String targetEntityNumber;
    private final boolean enabled;
    private final String condition;
    private final Map<String, String> fieldMap;

    public ConvertRuleElement(String id, String sourceEntityNumber, String targetEntityNumber, boolean enabled,
            String condition, Map<String, String> fieldMap) {
        this.id = id;
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
        this.enabled = enabled;
        this.condition = condition;
        this.fieldMap = fieldMap;
    }

    public String getId() {
        return id;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getCondition() {
        return condition;
    }

    public Map<String, String> getFieldMap() {
        return fieldMap;
    }
}
