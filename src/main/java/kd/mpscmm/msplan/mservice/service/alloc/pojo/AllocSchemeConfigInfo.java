/*
 * Holds one configuration entry of an allocation scheme: the data source and its filter range, the
 * match fields, the calculation rule, the result-key fields, a priority, maps of target and source
 * fields, and a category id. Unlike the record classes it does not implement Serializable, and it
 * is a plain bean with no checks or defaults beyond Java's.
 */
package kd.mpscmm.msplan.mservice.service.alloc.pojo;

import java.util.Map;
import java.util.Set;

public class AllocSchemeConfigInfo {
    private Long allocSchemeID;//方案id
    private String allocSource;//数据来源
    private Long allocMappingID;//分配类型字段
    private String srcRange;//筛选标识 供方——筛选范围 需求方——筛选范围
    /**
     * Has the same Set<String> type as matchKey and allocResultKey in AllocRecordDetailInfo; this
     * class does not copy between them.
     */
    private Set<String> allocMatchKey;//筛选字段
    private Long allocCalRuleID;//计算规则id
    private Set<String> allocResultKey;//key标识
    /**
     * A primitive int, so an entry whose priority was never set reads as 0, not null.
     */
    private int priority;//优先级
    /**
     * The target and source field maps are stored by reference and may be null until set; the
     * class does not check that their keys match.
     */
    private Map<String, String> allocTgtFieldMap;//目标字段
    private Map<String, String> allocSrcFieldMap;//来源字段
    private Long allocCategoryID;//类别id

    public void setAllocSchemeID(Long allocSchemeID) {
        this.allocSchemeID = allocSchemeID;
    }

    public Long getAllocSchemeID() {
        return allocSchemeID;
    }

    public void setAllocMappingID(Long allocMappingID) {
        this.allocMappingID = allocMappingID;
    }

    public Long getAllocMappingID() {
        return allocMappingID;
    }

    public void setAllocSource(String allocSource) {
        this.allocSource = allocSource;
    }

    public String getAllocSource() {
        return allocSource;
    }

    public void setSrcRange(String srcRange) {
        this.srcRange = srcRange;
    }

    public String getSrcRange() {
        return srcRange;
    }

    public void setAllocMatchKey(Set<String> allocMatchKey) {
        this.allocMatchKey = allocMatchKey;
    }

    public Set<String> getAllocMatchKey() {
        return allocMatchKey;
    }

    public void setAllocCalRuleID(Long allocCalRuleID) {
        this.allocCalRuleID = allocCalRuleID;
    }

    public Long getAllocCalRuleID() {
        return allocCalRuleID;
    }

    public void setAllocResultKey(Set<String> allocResultKey) {
        this.allocResultKey = allocResultKey;
    }

    public Set<String> getAllocResultKey() {
        return allocResultKey;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    public void setAllocTgtFieldMap(Map<String, String> allocTgtFieldMap) {
        this.allocTgtFieldMap = allocTgtFieldMap;
    }

    public Map<String, String> getAllocTgtFieldMap() {
        return allocTgtFieldMap;
    }

    public void setAllocSrcFieldMap(Map<String, String> allocSrcFieldMap) {
        this.allocSrcFieldMap = allocSrcFieldMap;
    }

    public Map<String, String> getAllocSrcFieldMap() {
        return allocSrcFieldMap;
    }

    public void setAllocCategoryID(Long allocCategoryID) {
        this.allocCategoryID = allocCategoryID;
    }

    public Long getAllocCategoryID() {
        return allocCategoryID;
    }
}
