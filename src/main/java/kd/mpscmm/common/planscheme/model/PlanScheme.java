/*
 * Mutable bean pairing the plan dimensions with the key indicators of one scheme; both lists start
 * null and are stored and returned by reference.
 */
package kd.mpscmm.common.planscheme.model;

import java.util.List;

/**
 * 计划方案：计划维度（含 datetime、qty）与关键数据（按方案中的顺序）。
 */
public class PlanScheme {

    private List<PlanDimension> planDimensions;
    private List<Keyindicator> keyindicators;

    public List<PlanDimension> getPlanDimensions() {
        return planDimensions;
    }

    public void setPlanDimensions(List<PlanDimension> planDimensions) {
        this.planDimensions = planDimensions;
    }

    public List<Keyindicator> getKeyindicators() {
        return keyindicators;
    }

    public void setKeyindicators(List<Keyindicator> keyindicators) {
        this.keyindicators = keyindicators;
    }
}
