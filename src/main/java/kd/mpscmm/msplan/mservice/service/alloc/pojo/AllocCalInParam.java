/*
 * Carries the input of one allocation calculation: a scheme id, a batch id, and the business rows
 * to process, where each row is a map from field name to value under a string key; it only stores
 * and returns the references it is given.
 */
package kd.mpscmm.msplan.mservice.service.alloc.pojo;

import java.util.Map;

public class AllocCalInParam {
    private Long allocSchemeID;//方案id
    private Map<String, Map<String, Object>> dataInfos;//(key：业务数据id_锁 value<key:字段名 value>)
    private String batchId;//循环id

    public void setAllocSchemeID(Long allocSchemeID) {
        this.allocSchemeID = allocSchemeID;
    }

    public Long getAllocSchemeID() {
        return allocSchemeID;
    }

    /**
     * The map is stored as given, not copied, so later changes the caller makes to it show through
     * getDataInfos.
     */
    public void setDataInfos(Map<String, Map<String, Object>> dataInfos) {
        this.dataInfos = dataInfos;
    }

    public Map<String, Map<String, Object>> getDataInfos() {
        return dataInfos;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }
}
