/*
 * Runs one node of a distributed task and supplies the lifecycle that the master node extends.
 * start hands run to a thread pool once, then starts timers that send this node's heartbeat and
 * watch the master's heartbeat. Two empty hooks, for node polling and result aggregation, are
 * filled in by the master. After each message is processed, its result is written to the result
 * store and marked processed, which is where the master's aggregation picks it up. stop closes the
 * node once, cancelling every timer in allTimers and clearing its heartbeat and stored results.
 */
package kd.mpscmm.msplan.mservice.framework.node;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;
import kd.mpscmm.msplan.business.framework.cache.CacheService;
import kd.mpscmm.msplan.business.framework.context.TaskContext;
import kd.mpscmm.msplan.business.framework.enums.HealthStatus;
import kd.mpscmm.msplan.business.framework.exception.HeartbeatException;
import kd.mpscmm.msplan.business.framework.exception.MessageQueueException;
import kd.mpscmm.msplan.business.framework.exception.ResultException;
import kd.mpscmm.msplan.business.framework.heartbeat.HeartbeatService;
import kd.mpscmm.msplan.business.framework.log.TaskLogService;
import kd.mpscmm.msplan.business.framework.store.ResultStoreService;
import kd.mpscmm.msplan.business.framework.task.TaskMessage;
import kd.mpscmm.msplan.mservice.framework.factory.CacheServiceFactory;
import kd.mpscmm.msplan.mservice.framework.factory.HeartbeatServiceFactory;
import kd.mpscmm.msplan.mservice.framework.factory.ResultStoreServiceFactory;
import kd.mpscmm.msplan.mservice.framework.factory.TaskLogServiceFactory;
import kd.mpscmm.msplan.mservice.framework.job.DistributeMessageTask;
import kd.mpscmm.msplan.mservice.framework.utils.TaskUtil;

public class TaskWorkerNode extends AbstractTaskNode {

    protected final String nodeId;
    protected final TaskContext taskContext;
    protected HealthStatus status;
    protected ResultStoreService resultStore;
    protected HeartbeatService heartbeatService;
    protected TaskLogService taskLogService;
    protected Timer heartbeatTimer;
    protected Timer masterHeartbeatCheckTimer;
    /**
     * Every timer the node owns; subclasses add theirs here so close cancels them too.
     */
    protected List<Timer> allTimers;
    protected int nodeKeepAlivePeriod = 10000;
    /**
     * 78000 ms, which is 7.8 keep-alive periods of 10000 ms, is the age passed to heartbeat
     * lookups when judging whether a node is healthy.
     */
    protected long nodeKeepAliveTimeout = 78L * 1000L;
    protected int nodeCheckPeriod = 10000;
    /**
     * Guards start and stop: start proceeds only on a false-to-true change, and stop closes only
     * on a true-to-false change.
     */
    protected AtomicBoolean isStarted = new AtomicBoolean(false);

    public TaskWorkerNode(String nodeId, TaskContext taskContext) {
        this.nodeId = nodeId;
        this.taskContext = taskContext;
        this.resultStore = ResultStoreServiceFactory.getResultStoreService(taskContext);
        this.heartbeatService = HeartbeatServiceFactory.getHeartbeatService(taskContext);
        this.taskLogService = TaskLogServiceFactory.getTaskLogService(taskContext.getLogEntity());
        this.status = HealthStatus.HEALTHY;
        // Timers created here are not scheduled until start.
        this.heartbeatTimer = new Timer();
        this.masterHeartbeatCheckTimer = new Timer();
        this.allTimers = new ArrayList<>(2);
        this.allTimers.add(heartbeatTimer);
        this.allTimers.add(masterHeartbeatCheckTimer);
    }

    @Override
    public void run() {
        // 恢复traceId
        TaskUtil.restoreTraceId(taskContext);
        super.run();
    }

    /**
     * 启动任务工作节点
     */
    @Override
    public void start() {
        // A second start call does nothing; run is handed to the pool before any timer begins.
        if (isStarted.compareAndSet(false, true)) {
            ThreadPools.executeOnceIncludeRequestContext("TaskWorkerNode", this);
            startHeartbeat(); // 启动心跳
            startMasterHeartbeatCheck(); // 启动主节点心跳轮询
            startWorkHeartbeatCheck(); // 启动子节点心跳轮询
            startResultAggregation(); // 启动结果聚合
        }
    }

    /**
     * 启动心跳
     */
    public void startHeartbeat() {
        Runnable runnable = this::sendHeartbeat;
        TimerTask threadTimerTask = ThreadLifeCycleManager.wrapTimerTask(runnable);
        // The first beat is sent at once, then one every nodeKeepAlivePeriod ms.
        heartbeatTimer.scheduleAtFixedRate(threadTimerTask, 0, nodeKeepAlivePeriod);
    }

    /**
     * 发送心跳
     */
    public void sendHeartbeat() {
        // Errors are logged and not rethrown, so one failed store leaves later beats scheduled.
        try {
            this.heartbeatService.sendHeartbeat(this.nodeId, this.taskContext.getTaskId(), status);
            logger.debug("heartbeat store success: nodeId={}, taskId={}, status={}", nodeId, taskContext.getTaskId(), status);
        } catch (Exception e) {
            logger.error("heartbeat store fail", e);
        }
    }

    /**
     * 查询主节点心跳
     */
    protected void startMasterHeartbeatCheck() {
        // The first check comes after nodeCheckPeriod ms, then one every period. A master that is
        // not reported HEALTHY ends this node's task through handleWorkerFailure, using the
        // master's id.
        Runnable runnable = () -> {
            try {
                HealthStatus healthStatus = heartbeatService.getHeartbeat(taskContext.getMasterNodeId(), taskContext.getTaskId(),
                        this.nodeKeepAliveTimeout);
                if (healthStatus != HealthStatus.HEALTHY) {
                    logger.warn("TaskMasterNode {} status unhealthy", taskContext.getMasterNodeId());
                    handleWorkerFailure(taskContext.getMasterNodeId());
                }
            } catch (Exception e) {
                logger.error("TaskMasterNode check heartbeat fail", e);
            }
        };
        TimerTask threadTimerTask = ThreadLifeCycleManager.wrapTimerTask(runnable);
        masterHeartbeatCheckTimer.scheduleAtFixedRate(threadTimerTask, nodeCheckPeriod, nodeCheckPeriod);
    }

    /**
     * 子节点失败处理
     */
    protected void handleWorkerFailure(String workerNodeId) {
        logger.warn("handle TaskWorkNode {} fail", workerNodeId);
        // Ends the task with a MessageQueueException whose localized text names the failed node
        // id.
        terminatedByException(new MessageQueueException(String.format(
                ResManager.loadKDString("节点 %1$s 状态异常。", "TaskWorkerNode_0", "mpscmm-msplan-mservice", new Object[0]), workerNodeId)));
    }

    /**
     * 启动子节点心跳轮询
     */
    protected void startWorkHeartbeatCheck() {
    }

    /**
     * 启动结果处理
     */
    protected void startResultAggregation() {
    }

    @Override
    protected int getMaxConcurrentCount() {
        // Both concurrency limits come from the context only when it has a concurrency key;
        // otherwise the inherited values are used.
        return this.taskContext.getTaskConcurrentKey() != null ? taskContext.getTaskMaxConcurrent() : super.getMaxConcurrentCount();
    }

    @Override
    protected String getConcurrentKey() {
        return this.taskContext.getTaskConcurrentKey() != null ? taskContext.getTaskConcurrentKey() : super.getConcurrentKey();
    }

    @Override
    protected void afterMessageProcessCompleted(TaskMessage taskMessage, TaskMessage resultMessage, long executeTime) {
        try {
            // The result is stored before the id is marked processed, because the master reads
            // processed ids and then fetches each result. If the id were marked first, the master
            // could find no result and pass null to its handler.
            resultStore.storeResult(taskMessage.getTaskId(), taskMessage.getMessageId(), JSON.toJSONString(resultMessage));
            resultStore.markMessageProcessed(taskMessage.getTaskId(), taskMessage.getMessageId());
        } catch (ResultException e) {
            logger.error(String.format("TaskWorkerNode got exception, taskId:%s, resultType:%s, resultContent:%s", taskMessage.getTaskId(),
                    resultMessage.getType().name(), resultMessage.getContent()), e);
            // After a store failure the task is ended, but the entry-log update and load release
            // below still run.
            terminatedByException(e);
        }
        // Runs even after a store failure, so the entry log is finished and this node's load for
        // the task is released once for every message.
        TaskUtil.updateTaskEntryLogAfterFinish(taskLogService, taskContext, taskMessage, resultMessage, executeTime);
        // 释放节点负载
        DistributeMessageTask.decrementNodeLoad(taskMessage.getTaskId());
    }

    @Override
    protected void afterReceiveTaskMessage(TaskMessage taskMessage) {
        // The entry log is updated before handling of the message begins.
        TaskUtil.updateTaskEntryLogBeforeHandle(taskLogService, taskContext, taskMessage);
    }

    @Override
    public void stop() {
        super.stop();
        if (isStarted.compareAndSet(true, false)) {
            // close runs once, on a pool thread, so stop returns without waiting for it.
            ThreadPools.executeOnceIncludeRequestContext("TaskWorkerNode.stop", this::close);
        }
        // Load release and worker removal run on every stop call, not only the first.
        DistributeMessageTask.releaseTaskLoad(taskContext.getTaskId());
        NodeManager.removeWorkerNode(taskContext.getTaskId());
    }

    /**
     * 实体关闭
     */
    protected void close() {
        // 关闭所有调度器（避免资源泄露）
        for (Timer timer : this.allTimers) {
            // Timer.cancel lets a task that is already running finish but discards all scheduled
            // ones.
            timer.cancel();
        }
        // 清理心跳
        try {
            // Each cleanup step catches its own exception, so a failure in one does not skip the
            // next.
            heartbeatService.removeHeartbeat(nodeId, taskContext.getTaskId());
        } catch (HeartbeatException e) {
            logger.warn("remove heartbeatException: {}", e.getMessage());
        }
        // 清理结果存储
        try {
            resultStore.clear(taskContext.getTaskId());
        } catch (ResultException e) {
            logger.warn("remove resultException: {}", e.getMessage());
        }
    }

    /**
     * Ends the node with a null cause, so the termination carries no exception.
     */
    @Override
    protected void masterTerminated() {
        // 杀死正在执行的任务, 并且停止接受新任务
        terminatedByException(null);
        logger.info(String.format("DistributeTask，(taskId=%s，taskName=%s) will terminate, shutdown the worker(nodeId=%s)",
                this.taskContext.getTaskId(), this.taskContext.getTaskName(), this.nodeId));
    }

    @Override
    protected CacheService getCacheService() {
        // The cache service is chosen by the context's region.
        return CacheServiceFactory.getCacheService(taskContext.getRegion());
    }

    @Override
    protected String makeStateKey() {
        // The master writes "normal_terminated" under this same key when it stops.
        return "msplan_distribute_task_state_" + taskContext.getTaskId();
    }
}
