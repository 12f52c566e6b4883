/*
 * Summarises one run of an allocation scheme: the scheme and executor ids, a success flag with a
 * detail text, start and end times, the list of per-row AllocRecordDetailInfo records, and the
 * supply-row quantities to update, keyed by row and then by field. It is a Serializable bean with
 * no logic, so it serializes only if its list and map implementations and every detail record do.
 */
package kd.mpscmm.msplan.mservice.service.alloc.pojo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

public class AllocRecordInfo implements Serializable {
    private Long allocSchemeID;//方案Id
    private Long executorID;//方案计算单id
    /**
     * A Boolean, so null means not yet decided; unboxing it without a check throws when it is
     * null.
     */
    private Boolean success;//是否需要更新
    private String detail;//更新信息
    /**
     * The begin and end times are set separately, and nothing here checks that the end comes after
     * the begin.
     */
    private LocalDateTime executeBeginTime;//开始时间
    private LocalDateTime executeEndTime;//结束时间
    private List<AllocRecordDetailInfo> allocRecordDetails;//详情
    /**
     * A two-level map, row key to a map from field name to amount; it is not printed by toString.
     */
    private Map<String, Map<String, BigDecimal>> currBatchAllocQty;//(key:本次分配计算中需要更新的供货行(供货行id_锁)，value<key:更新的字段,value:更新的值>)

    public void setAllocSchemeID(Long allocSchemeID) {
        this.allocSchemeID = allocSchemeID;
    }

    public Long getAllocSchemeID() {
        return allocSchemeID;
    }

    public void setExecutorID(Long executorID) {
        this.executorID = executorID;
    }

    public Long getExecutorID() {
        return executorID;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getDetail() {
        return detail;
    }

    public void setExecuteBeginTime(LocalDateTime executeBeginTime) {
        this.executeBeginTime = executeBeginTime;
    }

    public LocalDateTime getExecuteBeginTime() {
        return executeBeginTime;
    }

    public void setExecuteEndTime(LocalDateTime executeEndTime) {
        this.executeEndTime = executeEndTime;
    }

    public LocalDateTime getExecuteEndTime() {
        return executeEndTime;
    }

    public void setAllocRecordDetails(List<AllocRecordDetailInfo> allocRecordDetails) {
        this.allocRecordDetails = allocRecordDetails;
    }

    public List<AllocRecordDetailInfo> getAllocRecordDetails() {
        return allocRecordDetails;
    }

    public void setCurrBatchAllocQty(Map<String, Map<String, BigDecimal>> currBatchAllocQty) {
        this.currBatchAllocQty = currBatchAllocQty;
    }

    public Map<String, Map<String, BigDecimal>> getCurrBatchAllocQty() {
        return currBatchAllocQty;
    }

    /**
     * Prints the nested detail records through their own toString, so a run with many rows
     * produces a long string.
     */
    @Override
    public String toString() {
        return "AllocRecordInfo{" +
                "allocSchemeID=" + allocSchemeID +
                ", executorID=" + executorID +
                ", success=" + success +
                ", detail='" + detail + '\'' +
                ", executeBeginTime=" + executeBeginTime +
                ", executeEndTime=" + executeEndTime +
                ", allocRecordDetails=" + allocRecordDetails +
                '}';
    }
}
