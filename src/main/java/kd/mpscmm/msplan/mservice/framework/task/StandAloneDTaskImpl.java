/*
 * Runs a task entirely inside one TaskAloneNode, with the same context, log and cache steps as the
 * distributed version, but setContext sets no master node id and there is no node registry or
 * heartbeat. setContext must come first: it stores the context and fills in a default region and
 * log entity. startTask is guarded by an atomic flag; it saves the trace id, creates the task log,
 * caches this task under its id and starts the alone node. Publishing, counts, waiting and
 * termination go through that node, so they need startTask first; taskEnd stops the node and drops
 * the cache entry.
 */
package kd.mpscmm.msplan.mservice.framework.task;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.mpscmm.msplan.business.framework.context.TaskContext;
import kd.mpscmm.msplan.business.framework.exception.MessageQueueException;
import kd.mpscmm.msplan.business.framework.handler.TaskMessageHandler;
import kd.mpscmm.msplan.business.framework.log.TaskLogService;
import kd.mpscmm.msplan.business.framework.result.DataAmountResult;
import kd.mpscmm.msplan.business.framework.task.DistributeTask;
import kd.mpscmm.msplan.business.framework.task.TaskMessage;
import kd.mpscmm.msplan.mservice.framework.factory.TaskLogServiceFactory;
import kd.mpscmm.msplan.mservice.framework.node.TaskAloneNode;

public class StandAloneDTaskImpl extends DistributeTask {
    private TaskContext taskContext;

    private boolean isManuTerminated = false;

    private TaskAloneNode taskAloneNode;

    private TaskLogService taskLogService;

    /**
     * Lets startTask run once at a time; it is cleared when starting fails and in taskEnd, so the
     * task can be started again.
     */
    private AtomicBoolean isTaskStart = new AtomicBoolean(false);

    @Override
    public TaskContext getContext() {
        return this.taskContext;
    }

    @Override
    protected void setContext(TaskContext context) {
        // Any region or log entity already in the context is replaced below, so setRegion must be
        // called after this to take effect.
        this.taskContext = context;

        // 默认region为mmc
        this.taskContext.setRegion("mmc");

        // 任务日志实体
        this.taskContext.setLogEntity("msplan_distribute_tasklog");
    }

    @Override
    public void setRegion(String region) {
        this.taskContext.setRegion(region);
    }

    @Override
    public void setAppId(String appId) {
        taskContext.setAppId(appId);
    }


    @Override
    public boolean isManuTerminated() {
        return this.isManuTerminated;
    }

    @Override
    public void manuTerminated() {
        // Sets the local flag, then passes the termination on to the alone node.
        this.isManuTerminated = true;
        this.taskAloneNode.manuTerminated();
    }

    @Override
    public void registerTaskMessageHandlerClass(Class<? extends TaskMessageHandler> clazz) {
        this.getContext().setTaskMessageHandlerClassName(clazz.getName());
    }

    @Override
    public void setMasterNodeId(String nodeId) {
        this.getContext().setMasterNodeId(nodeId);
    }

    @Override
    public void publishTaskMessage(TaskMessage taskMessage) throws MessageQueueException {
        this.taskAloneNode.publishTaskMessage(taskMessage);
    }

    @Override
    public DataAmountResult getDataAmountResult() {
        return this.taskAloneNode.getDataAmountResult();
    }

    @Override
    public void startTask() throws MessageQueueException {
        // Concurrent or repeated calls while the flag is set return at once, without starting a
        // second node.
        if (!isTaskStart.compareAndSet(false, true)) {
            return;
        }
        try {
            // A missing request context ends up in the catch below as a MessageQueueException.
            this.taskContext.setTraceId(RequestContext.get().getTraceId());

            taskLogService = TaskLogServiceFactory.getTaskLogService(this.taskContext.getLogEntity());
            long logId = taskLogService.createTaskLog(this.taskContext);
            this.taskContext.setLogId(logId);


            // 本地缓存distributeTask
            distributeTaskCache.put(this.getTaskId(), this);

            // 拉起AloneNode
            taskAloneNode = new TaskAloneNode(taskContext);
            taskAloneNode.start();
        } catch (Exception e) {
            // Every failure during start is wrapped into a MessageQueueException. The flag and
            // the cache entry are undone so that startTask can be called again.
            isTaskStart.set(false);
            distributeTaskCache.remove(this.getTaskId(), this);
            throw new MessageQueueException(e.getMessage(), e);
        }
    }

    @Override
    public void waitTaskFinish() throws MessageQueueException {
        // Passes true; the overload below forwards the caller's choice unchanged.
        this.taskAloneNode.waitTaskFinish(true);
    }

    public void waitTaskFinish(boolean isEndTask) throws MessageQueueException {
        this.taskAloneNode.waitTaskFinish(isEndTask);
    }

    @Override
    public void taskEnd() {
        // The cache entry is removed by id alone, unlike the failure path in startTask.
        isTaskStart.set(false);
        this.taskAloneNode.stop();
        distributeTaskCache.remove(this.getTaskId());
    }
}
