/*
 * Reuses the rule type B plugin but answers false when asked whether consistency records should be
 * saved.
 */
package kd.mpscmm.msplan.mservice.businessevent;

/**
 * Description      :不保存一致性记录，用于删除一致性记录表
 */
public class ConsistentMixCompleteSetDeleteRecord extends ConsistentMixCompleteSetGenRecord {
    /**
     * 是否需要保存一致性记录数据
     */
    @Override
    protected boolean isSaveConsistRecords() {
        return false;
    }
}
