/*
 * A serializable holder of a batch task's identity and of one child's work. calcName and calcId
 * name the control queue and scope the shared cache. bizClazzName names the event class a worker
 * instantiates, and params is handed to that event's execute. logId and childId together locate
 * the child's entry row in the log.
 */
package kd.mpscmm.msplan.mservice.service.batchtask.context;

import java.io.Serializable;
import java.util.Map;

/**
 * The context of a batch task, and of each of its child tasks (childId and params) on the queues.
 */
public class CalcContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private String calcName;
    private String calcId;
    private String bizClazzName;
    private Long logId;
    private String traceID;
    private Map params;
    /**
     * Set per child; together with logId it selects the entry row the worker updates, and it is
     * also written as that row's sequence number when the row is created.
     */
    private Long childId;

    public String getCalcName() {
        return calcName;
    }

    public void setCalcName(String calcName) {
        this.calcName = calcName;
    }

    public String getCalcId() {
        return calcId;
    }

    public void setCalcId(String calcId) {
        this.calcId = calcId;
    }

    public String getBizClazzName() {
        return bizClazzName;
    }

    public void setBizClazzName(String bizClazzName) {
        this.bizClazzName = bizClazzName;
    }

    public Long getLogId() {
        return logId;
    }

    public void setLogId(Long logId) {
        this.logId = logId;
    }

    public String getTraceID() {
        return traceID;
    }

    public void setTraceID(String traceID) {
        this.traceID = traceID;
    }

    public Map getParams() {
        return params;
    }

    public void setParams(Map params) {
        this.params = params;
    }

    public Long getChildId() {
        return childId;
    }

    public void setChildId(Long childId) {
        this.childId = childId;
    }
}
