/*
 * Mutable bean carrying a distributed task's identity and settings: id and name, handler class
 * name, region, app and trace ids, log entity and log id, master node id, where heartbeats and
 * results are kept, a concurrency key and limit, and whether detail logs are written. Every field
 * is a plain value that is read and written only through its getter and setter, with no checks
 * between them.
 */
package kd.mpscmm.msplan.business.framework.context;

import kd.mpscmm.msplan.business.framework.enums.HeartbeatServiceType;
import kd.mpscmm.msplan.business.framework.enums.ResultStoreServiceType;

/**
 * 分布式任务上下文. Travels inside every TaskMessage as JSON, so every field has a getter and a setter.
 * Heartbeats and results are kept in the cache unless set to DATABASE; a concurrent key, when set,
 * limits the messages handled at once on a node to taskMaxConcurrent.
 */
public class TaskContext {

    private String taskId;
    private String taskName;
    /**
     * Name of the class that handles messages; the handling node creates the handler from it.
     */
    private String taskMessageHandlerClassName;
    private String region;
    private String appId;
    private String traceId;
    private String logEntity;
    /**
     * Primitive long, so an unset log id reads as 0, the same value createTaskLog returns when
     * nothing was logged.
     */
    private long logId;
    private String masterNodeId;
    private HeartbeatServiceType heartbeatServiceType = HeartbeatServiceType.CACHE;
    private ResultStoreServiceType resultStoreServiceType = ResultStoreServiceType.CACHE;
    private String taskConcurrentKey;
    /**
     * Primitive int, so an unset limit reads as 0.
     */
    private int taskMaxConcurrent;
    /**
     * True by default, so detail logging stays on unless setRecordDetailLog(false) is called.
     */
    private boolean recordDetailLog = true;

    /**
     * Leaves every field at its default: null strings, 0 for the log id and the limit, CACHE for
     * both storage choices, and detail logging on.
     */
    public TaskContext() {
    }

    /**
     * Sets only id and name; the other fields keep the same defaults as the no-arg constructor.
     */
    public TaskContext(String taskId, String taskName) {
        this.taskId = taskId;
        this.taskName = taskName;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getTaskMessageHandlerClassName() {
        return taskMessageHandlerClassName;
    }

    public void setTaskMessageHandlerClassName(String taskMessageHandlerClassName) {
        this.taskMessageHandlerClassName = taskMessageHandlerClassName;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getLogEntity() {
        return logEntity;
    }

    public void setLogEntity(String logEntity) {
        this.logEntity = logEntity;
    }

    public long getLogId() {
        return logId;
    }

    public void setLogId(long logId) {
        this.logId = logId;
    }

    public String getMasterNodeId() {
        return masterNodeId;
    }

    public void setMasterNodeId(String masterNodeId) {
        this.masterNodeId = masterNodeId;
    }

    public HeartbeatServiceType getHeartbeatServiceType() {
        return heartbeatServiceType;
    }

    public void setHeartbeatServiceType(HeartbeatServiceType heartbeatServiceType) {
        this.heartbeatServiceType = heartbeatServiceType;
    }

    public ResultStoreServiceType getResultStoreServiceType() {
        return resultStoreServiceType;
    }

    public void setResultStoreServiceType(ResultStoreServiceType resultStoreServiceType) {
        this.resultStoreServiceType = resultStoreServiceType;
    }

    public String getTaskConcurrentKey() {
        return taskConcurrentKey;
    }

    public void setTaskConcurrentKey(String taskConcurrentKey) {
        this.taskConcurrentKey = taskConcurrentKey;
    }

    public int getTaskMaxConcurrent() {
        return taskMaxConcurrent;
    }

    public void setTaskMaxConcurrent(int taskMaxConcurrent) {
        this.taskMaxConcurrent = taskMaxConcurrent;
    }

    public boolean isRecordDetailLog() {
        return recordDetailLog;
    }

    public void setRecordDetailLog(boolean recordDetailLog) {
        this.recordDetailLog = recordDetailLog;
    }
}
