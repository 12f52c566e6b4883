/*
 * Runs a task entirely in one process, writing task logs at each step. publishTaskMessage records
 * the message under the calling thread, writes an entry log and passes it to receiveTaskMessage
 * with a no-op acker. That queues the message and starts threadCount copies of this node's run
 * loop on a fixed pool. Each finished message goes to a separate result pool created with size 1,
 * which calls resultMessageHandler and counts down the latch the publishing thread waits on in
 * waitTaskFinish.
 */
package kd.mpscmm.msplan.mservice.framework.node;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.mq.MessageAcker;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.mpscmm.msplan.business.framework.cache.CacheService;
import kd.mpscmm.msplan.business.framework.context.TaskContext;
import kd.mpscmm.msplan.business.framework.enums.TaskRunStatus;
import kd.mpscmm.msplan.business.framework.exception.MessageQueueException;
import kd.mpscmm.msplan.business.framework.exception.ResultException;
import kd.mpscmm.msplan.business.framework.log.TaskLogService;
import kd.mpscmm.msplan.business.framework.task.TaskMessage;
import kd.mpscmm.msplan.mservice.framework.factory.CacheServiceFactory;
import kd.mpscmm.msplan.mservice.framework.factory.TaskLogServiceFactory;
import kd.mpscmm.msplan.mservice.framework.utils.TaskUtil;

public class TaskAloneNode extends AbstractTaskNode {

    private TaskContext taskContext;

    private Map<Long, Map<String, TaskMessage>> thread2taskMessageMap = new ConcurrentHashMap<>();

    private Map<Long, CountDownLatch> thread2Latch = new ConcurrentHashMap<>();

    private Map<String, Long> msg2Thread = new ConcurrentHashMap<>();

    private TaskLogService taskLogService;

    private AtomicBoolean isStarted = new AtomicBoolean(false);

    private ThreadPool threadPool;
    
    private ThreadPool resultHandleThreadPool;

    /**
     * Counter starting at 1, passed to createTaskEntryLogBeforePublish for each published message.
     */
    private final AtomicInteger seq = new AtomicInteger(1);

    /**
     * Number of published messages, written to the task log when waiting begins.
     */
    private final AtomicInteger taskCount = new AtomicInteger(0);

    private final AtomicInteger handledTaskCount = new AtomicInteger(0);
    
    /**
     * Together with the 5000 ms check below, this limits how often the handled count is written to
     * the task log; stop() makes a final write.
     */
    private long lastHandledTaskCountUpdateTime = System.currentTimeMillis();

    private final int threadCount;

    private final long startTime = System.currentTimeMillis();

    public TaskAloneNode(TaskContext taskContext, int threadCount) {
        super();
        this.taskContext = taskContext;
        this.threadPool = ThreadPools.newFixedThreadPool("TaskAloneNode_" + this.taskContext.getTaskId(), threadCount);
        this.resultHandleThreadPool = ThreadPools.newFixedThreadPool("TaskAloneNode_ResultHandle_" + this.taskContext.getTaskId(), 1);
        this.threadCount = threadCount;
        this.taskLogService = TaskLogServiceFactory.getTaskLogService(this.taskContext.getLogEntity());
    }

    public TaskAloneNode(TaskContext taskContext) {
        this(taskContext, 1);
    }
    
    @Override
    public void run() {
        // Restores the trace id held in the task context on the pool thread before entering the
        // shared loop.
        TaskUtil.restoreTraceId(this.taskContext);
        super.run();
    }
    
    public int getThreadCount() {
		return threadCount;
	}

    @Override
    protected void afterMessageProcessCompleted(TaskMessage taskMessage, TaskMessage resultMessage, long executeTime) {
    	// Result handling is handed to the result pool, so the worker returns to polling without
    	// waiting for callbacks or latch updates.
    	resultHandleThreadPool.execute(() -> {
    		resultMessageHandler(taskMessage.getMessageId(), resultMessage, thread2taskMessageMap, msg2Thread, thread2Latch);
    	});
    	
        handledTaskCount.incrementAndGet();
        if((System.currentTimeMillis() - lastHandledTaskCountUpdateTime) >= 5000) {
        	TaskUtil.updateTaskLogHandleTaskCount(taskLogService, taskContext, handledTaskCount.get());
        	lastHandledTaskCountUpdateTime = System.currentTimeMillis();
        }
        TaskUtil.updateTaskEntryLogAfterFinish(taskLogService, taskContext, taskMessage, resultMessage, executeTime);
    }

    @Override
    protected void afterReceiveTaskMessage(TaskMessage taskMessage) {
        TaskUtil.updateTaskEntryLogBeforeHandle(taskLogService, taskContext, taskMessage);
    }

    public void publishTaskMessage(TaskMessage taskMessage) throws MessageQueueException {
        taskMessage.setTaskContext(this.taskContext);
        // Recorded before receiveTaskMessage, so a fast result cannot arrive before its message is
        // tracked. Otherwise resultMessageHandler would drop it and the latch would never count
        // it.
        beforePublishRecordTaskMessage(taskMessage, this.thread2taskMessageMap, this.msg2Thread);
        TaskUtil.createTaskEntryLogBeforePublish(taskLogService,taskContext, taskMessage, seq);
        receiveTaskMessage(taskMessage, taskMessage.getMessageId(), false, new AloneAcker());
        taskCount.incrementAndGet();
    }

    /**
     * Must run on the thread that published the messages, because pending messages and latches are
     * keyed by thread id.
     */
    public void waitTaskFinish(boolean isEndTask) throws MessageQueueException {
        TaskUtil.updateTaskLogCount(taskLogService, taskContext, taskCount.get());
        waitTaskFinish(taskContext.getTaskId(),thread2taskMessageMap, thread2Latch, isEndTask);
    }

    @Override
    public void start() {
        // compareAndSet lets the start() call made on every received message launch the workers
        // only once. Every worker runs this same node, so they all share one queue.
        if (isStarted.compareAndSet(false, true)) {
            for (int i = 0; i < threadCount; i++) {
                threadPool.execute(this);
            }
        }
    }

    @Override
    public void stop() {
    	super.stop();
        // Each worker's finally block calls stop(), so the pools are closed only by the first
        // call, while the handled count is written on every call.
        if (isStarted.compareAndSet(true, false)) {
            threadPool.close();
            resultHandleThreadPool.close();
        }
        TaskUtil.updateTaskLogHandleTaskCount(taskLogService, taskContext, handledTaskCount.get());
    }

    @Override
    protected void markTaskCompleted(String taskId) throws ResultException {
        super.markTaskCompleted(taskId);
        // Elapsed time is measured from this node's construction.
        TaskUtil.updateTaskLogByEnd(taskLogService, taskContext,TaskRunStatus.SUCCESS,System.currentTimeMillis() - this.startTime);
    }

    @Override
    protected void throwError(Throwable e) throws MessageQueueException {
        // The end status is written before delegating, even in cases where the base method does
        // not throw.
        TaskRunStatus status = TaskRunStatus.FAIL;
        if(isManuTerminated) {
            status = TaskRunStatus.TERMINATE;
        }
        TaskUtil.updateTaskLogByEnd(taskLogService, taskContext,status,System.currentTimeMillis() - this.startTime);
        super.throwError(e);
    }

    /**
     * Acks do nothing because messages are handed over in-process and no broker holds them.
     */
    static class AloneAcker implements MessageAcker {

        @Override
        public void ack(String s) {
        }

        public void deny(String s) {
        }

        @Override
        public void discard(String s) {
        }
    }

	/**
	 * A normal termination mark in the cache has no effect here; a manual mark still stops the
	 * node through manuTerminated.
	 */
	@Override
	protected void masterTerminated() {
	}

	@Override
	protected CacheService getCacheService() {
		return CacheServiceFactory.getCacheService(taskContext.getRegion());

	}

	@Override
	protected String makeStateKey() {
		// The per-task cache key whose value checkTerminated reads every 5 seconds.
		return "msplan_distribute_task_state_"+taskContext.getTaskId();
	}

}
