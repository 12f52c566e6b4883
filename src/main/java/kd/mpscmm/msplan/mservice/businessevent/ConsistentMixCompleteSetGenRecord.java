/*
 * Fixes the consistency rule type to "B" by overriding getRuleType.
 */
package kd.mpscmm.msplan.mservice.businessevent;

/**
 * Description      :规则类型为B时：用于生成/删除一致性记录表
 */
public class ConsistentMixCompleteSetGenRecord extends ConsistentCompGenRecord {
    /**
     * 一致性规则类型
     */
    @Override
    public String getRuleType() {
        return "B";
    }
}
