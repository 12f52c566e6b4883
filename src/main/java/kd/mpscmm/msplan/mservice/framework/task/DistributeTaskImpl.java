/*
 * Runs a distributed task from this node by pairing a TaskContext with a TaskMasterNode.
 * setContext must come first: it stores the context, fills in a default region and log entity, and
 * records this node as master. startTask is guarded by an atomic flag; it saves the trace id,
 * creates the task log, caches this task, registers a master node with NodeManager, and starts
 * that node after one heartbeat. Publishing, counts, waiting and termination all go through that
 * node, so they need startTask first; taskEnd stops the node and drops the cache entry.
 */
package kd.mpscmm.msplan.mservice.framework.task;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msplan.business.framework.context.TaskContext;
import kd.mpscmm.msplan.business.framework.exception.MessageQueueException;
import kd.mpscmm.msplan.business.framework.handler.TaskMessageHandler;
import kd.mpscmm.msplan.business.framework.log.TaskLogService;
import kd.mpscmm.msplan.business.framework.result.DataAmountResult;
import kd.mpscmm.msplan.business.framework.task.DistributeTask;
import kd.mpscmm.msplan.business.framework.task.TaskMessage;
import kd.mpscmm.msplan.mservice.framework.consts.RuntimeConst;
import kd.mpscmm.msplan.mservice.framework.factory.TaskLogServiceFactory;
import kd.mpscmm.msplan.mservice.framework.node.NodeManager;
import kd.mpscmm.msplan.mservice.framework.node.TaskMasterNode;

public class DistributeTaskImpl extends DistributeTask {


    private static final Log logger = LogFactory.getLog(DistributeTaskImpl.class);

    private TaskContext taskContext;

    private TaskMasterNode taskMasterNode;

    private TaskLogService taskLogService;

    private boolean isManuTerminated = false;

    /**
     * Lets startTask run once at a time; it is cleared when starting fails and in taskEnd, so the
     * same task can be started again.
     */
    private AtomicBoolean isTaskStart = new AtomicBoolean(false);

    @Override
    public TaskContext getContext() {
        return taskContext;
    }

    @Override
    public void setRegion(String region) {
        taskContext.setRegion(region);
    }

    @Override
    public void setAppId(String appId) {
        taskContext.setAppId(appId);
    }

    @Override
    public void setContext(TaskContext context) {
        // The defaults below replace any region or log entity already in the context, so setRegion
        // only takes effect when it is called after this.
        this.taskContext = context;

        // 默认region为mmc
        this.taskContext.setRegion("mmc");

        // 任务日志实体
        this.taskContext.setLogEntity("msplan_distribute_tasklog");
        this.setMasterNodeId(RuntimeConst.NODE_ID);
    }

    @Override
    public boolean isManuTerminated() {
        return isManuTerminated;
    }

    @Override
    public void manuTerminated() {
        logger.info(String.format("DistributeTask，TaskName:'%s'，TaskId:'%s',manuTerminated", taskContext.getTaskName(), taskContext.getTaskId()));
        isManuTerminated = true;
        // The master node is created in startTask, so this needs the task to have been started.
        this.taskMasterNode.manuTerminated();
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
        this.taskMasterNode.publishTaskMessage(taskMessage);
    }

    @Override
    public DataAmountResult getDataAmountResult() {
        return this.taskMasterNode.getDataAmountResult();
    }

    @Override
    public void startTask() throws MessageQueueException {
        // A second call while the flag is set returns at once, without error and without starting
        // another node.
        if (!isTaskStart.compareAndSet(false, true)) {
            return;
        }
        try {

            // If there is no request context, the resulting exception is caught below and rethrown
            // as a MessageQueueException.
            this.taskContext.setTraceId(RequestContext.get().getTraceId());

            taskLogService = TaskLogServiceFactory.getTaskLogService(this.taskContext.getLogEntity());
            long logId = taskLogService.createTaskLog(this.taskContext);
            this.taskContext.setLogId(logId);

            // 本地缓存distributeTask
            distributeTaskCache.put(this.getTaskId(), this);

            // 拉起MasterNode
            taskMasterNode = new TaskMasterNode(RuntimeConst.NODE_ID, taskContext);
            NodeManager.putMasterNode(this.getTaskId(), taskMasterNode);


            // 启动前先发送一次心跳
            taskMasterNode.sendHeartbeat();
            taskMasterNode.start();
        } catch (Exception e) {
            // Any failure, checked or unchecked, reaches the caller as a MessageQueueException.
            // The flag and the cache entry are undone so that startTask can be called again.
            isTaskStart.set(false);
            // The two-argument remove drops the entry only while it still maps to this instance.
            distributeTaskCache.remove(this.getTaskId(), this);
            throw new MessageQueueException(e.getMessage(), e);
        }
    }

    @Override
    public void waitTaskFinish() throws MessageQueueException {
        this.taskMasterNode.waitTaskFinish(true);
    }

    public void waitTaskFinish(boolean isEndTask) throws MessageQueueException {
        this.taskMasterNode.waitTaskFinish(isEndTask);
    }

    @Override
    public void taskEnd() {
        // Clearing the flag first allows a later startTask; the cache entry is removed by id
        // alone.
        isTaskStart.set(false);
        this.taskMasterNode.stop();
        distributeTaskCache.remove(this.getTaskId());
    }
}
