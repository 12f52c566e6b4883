/*
 * Bill sync result that also carries, per basedata entity type, the ids of the basedata records
 * the synced data refers to.
 */
package kd.mpscmm.msplan.mservice.service.datasync.model;

import java.util.Map;
import java.util.Set;

import kd.bos.entity.BasedataEntityType;

/**
 * 单据同步结果：另带同步数据引用的基础资料及其id
 */
public class BillSyncResult extends BasedataSyncResult {

    /**
     * Null until set; each set holds the referenced id values for that entity type.
     */
    private Map<BasedataEntityType, Set<Object>> relations;

    public Map<BasedataEntityType, Set<Object>> getRelations() {
        return relations;
    }

    public void setRelations(Map<BasedataEntityType, Set<Object>> relations) {
        this.relations = relations;
    }
}
