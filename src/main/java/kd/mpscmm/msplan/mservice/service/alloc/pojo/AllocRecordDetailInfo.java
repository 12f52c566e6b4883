/*
 * Records one business row's part in an allocation run: which row it is, the mapping, rule and
 * algorithm applied, the match keys and values used to select data, the query and calculation
 * result sets, the quantities still open and allocated in the current round, and whether the round
 * succeeded, with a text detail. It is a Serializable bean of getters and setters with no logic of
 * its own, so every map, set, list and date is held by reference. Serialization works only if the
 * runtime collections and the value in sourceDocId can be serialized too.
 */
package kd.mpscmm.msplan.mservice.service.alloc.pojo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AllocRecordDetailInfo implements Serializable {
    private String dataKey;
    /**
     * Typed as Object, so any id type can be stored; it must be Serializable at run time, or
     * serializing this record fails.
     */
    private Object sourceDocId;//业务对象的id
    private Long allocMappingID;//分配类型字段
    private String allocSource;//数据来源
    private Set<String> matchKey;//分配标识
    private Set<String> allocResultKey;//来源单据id/单据分录行id
    private Map<String, Object> matchValues;//筛选条件
    private Long allocCalRuleID;//分配计算规则id
    private Long algorithmID;//模型id
    /**
     * This map and the one below share the same shape, an Integer key to a list of row maps; this
     * class neither checks nor links their keys.
     */
    private Map<Integer, List<Map<String, Object>>> allocQueryResultInfos;//查询结果集 前台展示
    private Map<Integer, List<Map<String, Object>>> allocCalculateResultInfos;//计算结果集 可能重复供应可能会超过总供应 如果超供了需要取各自真实结果
    /**
     * BigDecimal with no default, so it is null until set, and callers doing arithmetic on it must
     * handle that case.
     */
    private BigDecimal unprocessBaseQty;//未处理的基本数量
    private Long baseUnitID;//基本单位
    private Map<String, BigDecimal> currentBatchAllocQty;//（当前轮次分配数量dataKey--supplyID-baseQty）
    private Map<String, BigDecimal> supplierBaseQty;//供方基本数量
    /**
     * A Boolean rather than a boolean, so it has three states, with null meaning never set;
     * unboxing it directly throws when it is null.
     */
    private Boolean dataSuccess;//标识本次循环是成功
    private String recordDetail;//记录每次循环的详情

    private Map<String, String> allocTgtFieldMap;//目标实体字段
    /**
     * java.util.Date is mutable and is kept by reference, so changing the passed instance
     * afterwards changes this record's date.
     */
    private Date allocDate;//更改时间

    public void setSourceDocId(Object sourceDocId) {
        this.sourceDocId = sourceDocId;
    }

    public Object getSourceDocId() {
        return sourceDocId;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    public String getDataKey() {
        return dataKey;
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

    public void setMatchKey(Set<String> matchKey) {
        this.matchKey = matchKey;
    }

    public Set<String> getMatchKey() {
        return matchKey;
    }

    public void setAllocResultKey(Set<String> allocResultKey) {
        this.allocResultKey = allocResultKey;
    }

    public Set<String> getAllocResultKey() {
        return allocResultKey;
    }

    public void setMatchValues(Map<String, Object> matchValues) {
        this.matchValues = matchValues;
    }

    public Map<String, Object> getMatchValues() {
        return matchValues;
    }

    public void setAllocCalRuleID(Long allocCalRuleID) {
        this.allocCalRuleID = allocCalRuleID;
    }

    public Long getAllocCalRuleID() {
        return allocCalRuleID;
    }

    public void setAlgorithmID(Long algorithmID) {
        this.algorithmID = algorithmID;
    }

    public Long getAlgorithmID() {
        return algorithmID;
    }

    public void setAllocQueryResultInfos(Map<Integer, List<Map<String, Object>>> allocQueryResultInfos) {
        this.allocQueryResultInfos = allocQueryResultInfos;
    }

    public Map<Integer, List<Map<String, Object>>> getAllocQueryResultInfos() {
        return allocQueryResultInfos;
    }

    public void setAllocCalculateResultInfos(Map<Integer, List<Map<String, Object>>> allocCalculateResultInfos) {
        this.allocCalculateResultInfos = allocCalculateResultInfos;
    }

    public Map<Integer, List<Map<String, Object>>> getAllocCalculateResultInfos() {
        return allocCalculateResultInfos;
    }

    public void setUnprocessBaseQty(BigDecimal unprocessBaseQty) {
        this.unprocessBaseQty = unprocessBaseQty;
    }

    public BigDecimal getUnprocessBaseQty() {
        return unprocessBaseQty;
    }

    public void setBaseUnitID(Long baseUnitID) {
        this.baseUnitID = baseUnitID;
    }

    public Long getBaseUnitID() {
        return baseUnitID;
    }

    /**
     * Stores the caller's map itself, so amounts added to it after this call also appear in this
     * record.
     */
    public void setCurrentBatchAllocQty(Map<String, BigDecimal> currentBatchAllocQty) {
        this.currentBatchAllocQty = currentBatchAllocQty;
    }

    public Map<String, BigDecimal> getCurrentBatchAllocQty() {
        return currentBatchAllocQty;
    }

    public void setDataSuccess(Boolean dataSuccess) {
        this.dataSuccess = dataSuccess;
    }

    public Boolean getDataSuccess() {
        return dataSuccess;
    }

    public void setRecordDetail(String recordDetail) {
        this.recordDetail = recordDetail;
    }

    public String getRecordDetail() {
        return recordDetail;
    }

    public void setAllocTgtFieldMap(Map<String, String> allocTgtFieldMap) {
        this.allocTgtFieldMap = allocTgtFieldMap;
    }

    public Map<String, String> getAllocTgtFieldMap() {
        return allocTgtFieldMap;
    }

    public void setAllocDate(Date allocDate) {
        this.allocDate = allocDate;
    }

    public Date getAllocDate() {
        return allocDate;
    }

    public void setSupplierBaseQty(Map<String, BigDecimal> supplierBaseQty) {
        this.supplierBaseQty = supplierBaseQty;
    }

    public Map<String, BigDecimal> getSupplierBaseQty() {
        return supplierBaseQty;
    }

    @Override
    public String toString() {
        // Leaves out allocResultKey, allocCalculateResultInfos and supplierBaseQty, prints
        // unprocessBaseQty under the label baseQty, and puts allocMappingID in quotes even though
        // it is a Long; anyone searching logs by field name should allow for these labels.
        return "AllocRecordDetailInfo{" +
                "dataKey='" + dataKey + '\'' +
                ", sourceDocId=" + sourceDocId +
                ", allocSource=" + allocSource +
                ", allocMappingID='" + allocMappingID + '\'' +
                ", matchKey=" + matchKey +
                ", matchValues=" + matchValues +
                ", allocCalRuleID=" + allocCalRuleID +
                ", algorithmID=" + algorithmID +
                ", allocQueryResultInfos=" + allocQueryResultInfos +
                ", baseQty=" + unprocessBaseQty +
                ", baseUnitID=" + baseUnitID +
                ", currentBatchAllocQty=" + currentBatchAllocQty +
                ", dataSuccess=" + dataSuccess +
                ", recordDetail='" + recordDetail + '\'' +
                ", allocTgtFieldMap=" + allocTgtFieldMap +
                ", allocDate=" + allocDate +
                '}';
    }
}
