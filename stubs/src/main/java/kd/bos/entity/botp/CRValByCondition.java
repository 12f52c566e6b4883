// Stand-in for one conditional value of a conversion rule (JSON): {"condition": {"filterCondition": {...}},
// "formula": {"expression": "..."}}.
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRValByCondition {

    public Condition condition;
    public Formula formula;

    public Condition getCondition() {
        return condition;
    }

    public Formula getFormula() {
        return formula;
    }

    public static class Condition {

        public FilterCondition filterCondition;

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }

    public static class Formula {

        public String expression;

        public String getExpression() {
            return expression;
        }
    }
}
