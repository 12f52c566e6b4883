/*
 * Coordinates one distributed task as its master node, on top of the worker behaviour it inherits.
 * Callers publish TaskMessage units to the distribute-task queue through publishTaskMessage, then
 * block in waitTaskFinish until the inherited wait logic releases them. Two extra timers run
 * beside the inherited ones. One polls every node's heartbeat and ends the task when any node is
 * not healthy. The other repeatedly collects finished message ids from the result store and passes
 * each result to the inherited handler, together with the thread-to-message, message-to-thread and
 * thread-to-latch maps filled during publishing.
 */
package kd.mpscmm.msplan.mservice.framework.node;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.thread.ThreadLifeCycleManager;
import kd.mpscmm.msplan.business.framework.cache.CacheService;
import kd.mpscmm.msplan.business.framework.context.TaskContext;
import kd.mpscmm.msplan.business.framework.enums.HealthStatus;
import kd.mpscmm.msplan.business.framework.enums.TaskRunStatus;
import kd.mpscmm.msplan.business.framework.exception.MessageQueueException;
import kd.mpscmm.msplan.business.framework.exception.ResultException;
import kd.mpscmm.msplan.business.framework.mq.MessageQueueService;
import kd.mpscmm.msplan.business.framework.task.TaskMessage;
import kd.mpscmm.msplan.mservice.framework.factory.MessageQueueFactory;
import kd.mpscmm.msplan.mservice.framework.utils.TaskUtil;

public class TaskMasterNode extends TaskWorkerNode {

    private final MessageQueueService messageQueueService;
    /**
     * Keyed by thread id and filled at publish time. It is handed, with msg2Thread and
     * thread2Latch, to the inherited publish, result and wait routines, so all three calls must
     * see the same map instances.
     */
    private final Map<Long, Map<String, TaskMessage>> thread2taskMessageMap;
    private Map<Long, CountDownLatch> thread2Latch = new ConcurrentHashMap<>();
    private Map<String, Long> msg2Thread = new ConcurrentHashMap<>();
    /**
     * Starts at 1 and is passed to the entry-log creation for every published message.
     */
    private final AtomicInteger seq = new AtomicInteger(1);
    /**
     * Counts only messages the queue accepted; a failed send leaves it unchanged.
     */
    private final AtomicInteger taskCount = new AtomicInteger(0);

    // 处理完成的子任务数量, 用于偶尔更新任务日志
    private final AtomicInteger handledTaskCount = new AtomicInteger(0);
    // 上一次更新处理完成的子任务数量时间(时间戳)
    private long lastHandledTaskCountUpdateTime = System.currentTimeMillis();
    /**
     * Holds the message ids already handed to the result handler; because add returns false for a
     * repeat, each id is handled at most once even if the store reports it again.
     */
    private Set<String> processedMessageIds;
    private Timer heartbeatCheckTimer;
    private Timer resultAggregationTimer;
    protected int resultAggregationPeriod = 10;
    private final long startTime; // 开始时间，单位：毫秒

    public TaskMasterNode(String nodeId, TaskContext taskContext) {
        super(nodeId, taskContext);
        this.startTime = System.currentTimeMillis();
        // Both timers join allTimers so the inherited close cancels them along with the worker's
        // own timers.
        this.heartbeatCheckTimer = new Timer();
        this.resultAggregationTimer = new Timer();
        this.allTimers.add(heartbeatCheckTimer);
        this.allTimers.add(resultAggregationTimer);
        this.thread2taskMessageMap = new ConcurrentHashMap<>();
        this.messageQueueService = MessageQueueFactory.getActiveMessageQueue();
        this.processedMessageIds = Collections.synchronizedSet(new HashSet<>());
    }

    @Override
    protected void startWorkHeartbeatCheck() {
        // Runs on the heartbeatCheckTimer thread every nodeCheckPeriod ms (10000 by default),
        // first after one period. Any node reported as other than HEALTHY within
        // nodeKeepAliveTimeout triggers handleWorkerFailure, which ends the whole task. The catch
        // keeps an exception from escaping the timer task.
        Runnable runnable = () -> {
            try {
                // 获取所有节点的心跳状态
                Map<String, HealthStatus> heartbeats = heartbeatService.getTaskHeartbeats(
                        taskContext.getTaskId(), nodeKeepAliveTimeout);

                int activeWorkers = 0;
                for (Map.Entry<String, HealthStatus> entry : heartbeats.entrySet()) {
                    String workerNodeId = entry.getKey();
                    HealthStatus status = entry.getValue();

                    if (status == HealthStatus.HEALTHY) {
                        activeWorkers++;
                    } else {
                        logger.warn("TaskWorkNode {} status unhealthy", workerNodeId);
                        handleWorkerFailure(workerNodeId);  // 处理失效节点
                    }
                }
                logger.debug("Task {} active worker size: {}", taskContext.getTaskId(), activeWorkers);
            } catch (Exception e) {
                logger.error("TaskWorkNode check heartbeat fail", e);
            }
        };
        TimerTask threadTimerTask = ThreadLifeCycleManager.wrapTimerTask(runnable);
        this.heartbeatCheckTimer.scheduleAtFixedRate(threadTimerTask, nodeCheckPeriod, nodeCheckPeriod);
    }

    @Override
    protected void startResultAggregation() {
        // Runs every resultAggregationPeriod ms (10 by default), starting at once. For each id
        // newly added to processedMessageIds, the stored result is read and parsed. If the result
        // is missing or parsing fails, the handler gets null for that id, and the handled count
        // still goes up.
        Runnable runnable = () -> {
            try {
                TaskUtil.restoreTraceId(taskContext);
                Set<String> curProcessedMessages = resultStore.getProcessedMessages(taskContext.getTaskId());
                for (String messageId : curProcessedMessages) {
                    if (processedMessageIds.add(messageId)) {
                        TaskMessage resultMessage = null;
                        try {
                            String resultStr = resultStore.getResult(taskContext.getTaskId(), messageId);
                            if (resultStr != null) {
                                resultMessage = JSON.parseObject(resultStr, TaskMessage.class);
                            }
                        } catch (Exception e) {
                            logger.error("TaskMasterNode-ResultAggregation-fail", e);
                        }
                        // 返回消息处理逻辑
                        resultMessageHandler(messageId, resultMessage, thread2taskMessageMap, msg2Thread, thread2Latch);
                        // 增加处理完成的子任务数量
                        handledTaskCount.incrementAndGet();
                    }
                }
                // Ids are removed from the store only after they were handled; one that shows up
                // again later is skipped by processedMessageIds.
                if (!curProcessedMessages.isEmpty()) {
                    resultStore.removeProcessedMessages(taskContext.getTaskId(), curProcessedMessages);
                }
                // 每5秒更新一次处理完成的子任务数量
                if (System.currentTimeMillis() - lastHandledTaskCountUpdateTime >= 5000) {
                    TaskUtil.updateTaskLogHandleTaskCount(taskLogService, taskContext, handledTaskCount.get());
                    lastHandledTaskCountUpdateTime = System.currentTimeMillis();
                }
            } catch (Exception e) {
                logger.error("TaskMasterNode-ResultAggregation-fail", e);
            }
        };
        TimerTask threadTimerTask = ThreadLifeCycleManager.wrapTimerTask(runnable);
        resultAggregationTimer.scheduleAtFixedRate(threadTimerTask, 0, resultAggregationPeriod);
    }

    /**
     * 等待所有任务执行完毕
     */
    public void waitTaskFinish(boolean isEndTask) throws MessageQueueException {
        // Writes the total accepted-message count to the task log before blocking, so the log
        // shows the expected total while results are still arriving.
        TaskUtil.updateTaskLogCount(taskLogService, taskContext, taskCount.get());
        waitTaskFinish(taskContext.getTaskId(), thread2taskMessageMap, thread2Latch, isEndTask);
    }

    @Override
    protected void markTaskCompleted(String taskId) throws ResultException {
        resultStore.markTaskCompleted(taskId);
        // Duration is measured from construction of this node, not from start.
        TaskUtil.updateTaskLogByEnd(taskLogService, taskContext, TaskRunStatus.SUCCESS, System.currentTimeMillis() - startTime);
    }

    @Override
    protected void throwError(Throwable e) throws MessageQueueException {
        TaskRunStatus status = TaskRunStatus.FAIL;
        // 手动终止和普通业务异常分开, 做个区分
        if (isManuTerminated) {
            status = TaskRunStatus.TERMINATE;
        }
        TaskUtil.updateTaskLogByEnd(taskLogService, taskContext, status, System.currentTimeMillis() - startTime);
        super.throwError(e);
    }

    /**
     * 写入一个任务
     */
    public void publishTaskMessage(TaskMessage taskMessage) throws MessageQueueException {
        logger.info("TaskMasterNode-publishTaskMessage: {}", taskMessage.getMessageId());
        // The context is attached to the message, and the bookkeeping and entry log are done
        // before the send.
        taskMessage.setTaskContext(taskContext);
        // 发布前处理
        beforePublishRecordTaskMessage(taskMessage, thread2taskMessageMap, msg2Thread);
        // 发布前生成任务日志
        TaskUtil.createTaskEntryLogBeforePublish(taskLogService, taskContext, taskMessage, seq);

        try {
            messageQueueService.sendMessage("kd.mpscmm.msplan.mservice.framework.distributeTask_queue", taskMessage);
            // Incremented only after sendMessage returns; on MessageQueueException the error is
            // logged with the task name and id, then rethrown to the caller.
            taskCount.incrementAndGet();
        } catch (MessageQueueException e) {
            logger.error(String.format("DistributeTask，TaskName:'%s'，TaskId:'%s',sendMessage fail",
                    taskContext.getTaskName(), taskContext.getTaskId()), e);
            throw e;
        }
    }

    @Override
    public void stop() {
        super.stop();
        onTerminated();
    }

    /**
     * 终止的时候，写缓存状态
     */
    protected void onTerminated() {
        // try-with-resources closes the cache service; any failure, including one on close, is
        // only logged and does not skip the log and count update below.
        try (CacheService cacheService = getCacheService()) {
            // Stored under the key built by makeStateKey, "msplan_distribute_task_state_" followed
            // by the task id.
            cacheService.put(makeStateKey(), "normal_terminated");
        } catch (Exception e) {
            logger.error(String.format("DistributeTask，TaskName:'%s'，TaskId:'%s',onTerminated exception",
                    taskContext.getTaskName(), taskContext.getTaskId()), e);
        }

        logger.info(String.format("DistributeTask，TaskName:'%s'，TaskId:'%s', masterNode terminated。",
                taskContext.getTaskName(), taskContext.getTaskId()));
        // Writes the final handled count, since the aggregation timer may not have reached its
        // next 5000 ms write.
        TaskUtil.updateTaskLogHandleTaskCount(taskLogService, taskContext, handledTaskCount.get());
    }

    @Override
    protected void close() {
        // The inherited close cancels every timer, including this class's two, and clears
        // heartbeat and result data before queued messages are withdrawn.
        super.close();
        // 从队列注销
        try {
            // Withdraws this task's messages from the distribute-task queue; a failure is only
            // logged as a warning.
            messageQueueService.removeSendMessageByTaskId("kd.mpscmm.msplan.mservice.framework.distributeTask_queue", taskContext.getTaskId());
        } catch (MessageQueueException e) {
            logger.warn("unregisterMessageQueue exception: {}", e.getMessage());
        }
    }
}
