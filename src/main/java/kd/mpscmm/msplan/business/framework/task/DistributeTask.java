package kd.mpscmm.msplan.business.framework.task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.mpscmm.msplan.business.framework.context.TaskContext;
import kd.mpscmm.msplan.business.framework.exception.MessageQueueException;
import kd.mpscmm.msplan.business.framework.handler.TaskMessageHandler;
import kd.mpscmm.msplan.business.framework.result.DataAmountResult;

/**
 * 分布式任务: a task split into messages. Use: register the handler class, startTask, publish the
 * messages, waitTaskFinish, read the merged result, taskEnd.
 */
public abstract class DistributeTask {

    /**
     * Started tasks of this node by task id.
     */
    public static final Map<String, DistributeTask> distributeTaskCache = new ConcurrentHashMap<>();

    /**
     * Gives the task its context, built from the task's id and name.
     */
    public DistributeTask init(String taskId, String taskName) {
        setContext(new TaskContext(taskId, taskName));
        return this;
    }

    public String getTaskId() {
        return getContext().getTaskId();
    }

    public abstract TaskContext getContext();

    protected abstract void setContext(TaskContext context);

    public abstract void setRegion(String region);

    public abstract void setAppId(String appId);

    public abstract boolean isManuTerminated();

    public abstract void manuTerminated();

    public abstract void registerTaskMessageHandlerClass(Class<? extends TaskMessageHandler> clazz);

    public abstract void setMasterNodeId(String nodeId);

    public abstract void publishTaskMessage(TaskMessage taskMessage) throws MessageQueueException;

    public abstract void startTask() throws MessageQueueException;

    /**
     * Blocks until every message published by this thread has its result, then ends the task.
     */
    public abstract void waitTaskFinish() throws MessageQueueException;

    public abstract DataAmountResult getDataAmountResult();

    public abstract void taskEnd();
}
