/*
 * Finds enabled conversion rules between two entities and assigns source documents to them in rule
 * order.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

/**
 * 单据转换规则帮助类
 */
public class BOTPHelper {

    /**
     * 源单到目标单的已启用转换规则；目标单为空时没有规则
     */
    public static List<ConvertRuleElement> getRules(String sourceEntity, String targetEntity) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        if (StringUtils.isBlank(targetEntity)) {
            return rules;
        }
        // Keeps the loaded order, which excludeConvertRule then uses as priority.
        for (ConvertRuleElement rule : ConvertMetaServiceHelper.loadRules(sourceEntity, targetEntity)) {
            if (rule.isEnabled()) {
                rules.add(rule);
            }
        }
        return rules;
    }

    /**
     * 按规则顺序为单据匹配转换规则（单据满足规则的条件即匹配），每张单据只归入第一个匹配的规则。
     * 匹配到规则的id从 ids 中移除，ids 中剩下的即没有可用规则的单据。
     */
    public static Map<ConvertRuleElement, Set<Long>> excludeConvertRule(List<ConvertRuleElement> rules, List<Long> ids, String sourceEntity) {
        // LinkedHashMap keeps rule order; a rule that matches nothing gets no entry.
        Map<ConvertRuleElement, Set<Long>> ruleIds = new LinkedHashMap<>();
        for (ConvertRuleElement rule : rules) {
            // Stops querying once every id is assigned; otherwise each remaining rule costs one
            // query.
            if (ids.isEmpty()) {
                break;
            }
            QFilter condition = StringUtils.isBlank(rule.getCondition()) ? null : QFilter.of(rule.getCondition());
            Set<Long> matched = new HashSet<>();
            for (DynamicObject row : QueryServiceHelper.query(sourceEntity, "id",
                    new QFilter[]{new QFilter("id", "in", ids), condition})) {
                matched.add(row.getLong("id"));
            }
            if (!matched.isEmpty()) {
                ruleIds.put(rule, matched);
                // ids is the caller's list and is changed in place. Example: with ids {1,2,3}, R1
                // matches {1,2}; R2's condition holds for 2 and 3, but R2 queries only {3}. So R1
                // gets {1,2}, R2 gets {3}, and ids ends empty.
                ids.removeAll(matched);
            }
        }
        return ruleIds;
    }
}
