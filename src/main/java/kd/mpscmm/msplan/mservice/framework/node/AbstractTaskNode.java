/*
 * Runs a task node that pulls task messages from an in-memory queue, runs each through a handler
 * class named in the message's task context, and turns the outcome into a result or error message.
 * Publishers record each message under their own thread id before sending it. A result handler
 * later removes it and counts down a latch that the publishing thread waits on in waitTaskFinish.
 * Worker loops check a cache-held state key every few seconds and stop on a manual or normal
 * termination mark there. The first error stops the loop and interrupts waiting threads, and
 * throwError reports the recorded error to them.
 */
package kd.mpscmm.msplan.mservice.framework.node;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.mpscmm.msplan.business.framework.cache.CacheService;
import kd.mpscmm.msplan.business.framework.context.TaskContext;
import kd.mpscmm.msplan.business.framework.enums.MessageType;
import kd.mpscmm.msplan.business.framework.exception.MessageQueueException;
import kd.mpscmm.msplan.business.framework.exception.ResultException;
import kd.mpscmm.msplan.business.framework.handler.TaskMessageHandler;
import kd.mpscmm.msplan.business.framework.result.DataAmountResult;
import kd.mpscmm.msplan.business.framework.task.TaskMessage;
import kd.mpscmm.msplan.mservice.framework.concurrent.ConcurrentByParam;
import kd.mpscmm.msplan.mservice.framework.consts.RuntimeConst;

public abstract class AbstractTaskNode implements Runnable {

	protected static final Log logger = LogFactory.getLog(AbstractTaskNode.class);
	
	protected static final String CONCURRENT_MSG_HANDLE_KEY = "concurrent_msg_handle_key";

	/**
	 * Overall result wait in seconds: it is passed with TimeUnit.SECONDS and multiplied by 1000
	 * when compared with elapsed milliseconds.
	 */
	protected long mqWaitTimeout = 3600;

	/**
	 * Milliseconds between reads of the termination state from the cache.
	 */
	protected long checkTerminatedIntervalTime = 5000;

	/**
	 * Ids of messages that are queued or being processed; an id is removed once processing
	 * finishes, so the same id can be queued again after that.
	 */
	protected final Set<String> messageIdSet = Collections.synchronizedSet(new HashSet<>());

	protected LinkedBlockingQueue<TaskMessage> taskMessageQueue = new LinkedBlockingQueue<TaskMessage>();

	/**
	 * Threads blocked in waitTaskFinish, interrupted when the node terminates so they stop waiting
	 * at once.
	 */
	protected final Set<Thread> waiters = ConcurrentHashMap.newKeySet(1);
	
	protected boolean isContinue = true;

	protected final Object terminalLock = new Object();
	
	protected volatile boolean isTerminated = false;

	protected volatile boolean isManuTerminated = false;

	protected volatile Throwable errorException = null;
	
	protected DataAmountResult dataAmountResult = new DataAmountResult();
	
	protected volatile int taskRemainCount = 0;
	
	protected long lastCheckStateTime = 0L;
	
	/**
	 * The first pass only stamps lastCheckStateTime, so the cache is first read about 5 seconds
	 * after the loop starts. The 3-second poll timeout brings an idle loop back to the state check
	 * regularly. The finally block stops the node whether the loop ends normally or throws.
	 */
	public void run() {
		try {
			while (this.isContinue) {
				if (this.lastCheckStateTime == 0L) {
					this.lastCheckStateTime = System.currentTimeMillis();
				}
				if (System.currentTimeMillis() > this.lastCheckStateTime + this.checkTerminatedIntervalTime) {
					checkTerminated();
					this.lastCheckStateTime = System.currentTimeMillis();
				}
				if (this.isTerminated) {
					return;
				}
				// An InterruptedException from poll is wrapped, so it reaches processMessage's
				// outer catch and terminates the node.
				processMessage(() -> {
					try {
						return this.taskMessageQueue.poll(3L,TimeUnit.SECONDS);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				});
			}
		} finally {
			stop();
		}
	}

	protected void checkTerminated() {
		try (CacheService cacheService = getCacheService()) {
			String value = cacheService.get(makeStateKey());
			if ("manu_terminated".equals(value)) {
				manuTerminated();	
			}else if ("normal_terminated".equals(value)) {
				masterTerminated();	
			}
		}
	}


	protected abstract CacheService getCacheService();

	protected abstract String makeStateKey();

	/**
	 * Handler failures become error result messages and leave the node running. Failures outside
	 * the handler, such as in poll or in afterMessageProcessCompleted, terminate the node.
	 */
	void processMessage(Supplier<TaskMessage> msgCreator) {
		TaskMessage taskMessage = null;
		long startTime = System.currentTimeMillis();
		try {
			taskMessage = msgCreator.get();
			if (taskMessage != null) {
				try {
					startTime = System.currentTimeMillis();
					TaskContext taskContext = taskMessage.getTaskContext();
					String handleClassName = taskContext.getTaskMessageHandlerClassName();
					TaskMessage resultMessage;
					try {
						TaskMessageHandler taskMessageHandler =
								(TaskMessageHandler) Class.forName(handleClassName).newInstance();
						Object content = handleTaskMessage(taskMessageHandler, taskMessage);
						resultMessage = TaskMessage.createResultMessage(RuntimeConst.NODE_ID,
								taskMessage.getTaskId(),
								content);
					} catch (Throwable e) {
						MessageQueueException messageQueueException = new MessageQueueException(e.getMessage(),
								e.getCause() != null ? e.getCause().getStackTrace() : e.getStackTrace());
						logger.error( e);
						resultMessage = TaskMessage.createErrorMessage(RuntimeConst.NODE_ID, taskMessage.getTaskId(),
								JSON.toJSONString(messageQueueException));
					}
					afterMessageProcessCompleted(taskMessage, resultMessage, System.currentTimeMillis() - startTime);
				} finally {
					messageIdSet.remove(taskMessage.getMessageId());
				}
			}
		} catch (Throwable ex) {
			MessageQueueException messageQueueException = new MessageQueueException(ex.getMessage(),
					ex.getCause() != null ? ex.getCause().getStackTrace() : ex.getStackTrace());
			logger.error("TaskWorkerNode got exception, taskId:" + (taskMessage != null ? taskMessage.getTaskId() : "null"), ex);
			if (taskMessage != null) {
				TaskMessage resultMessage = TaskMessage.createErrorMessage(RuntimeConst.NODE_ID,
						taskMessage.getTaskId(), JSON.toJSONString(messageQueueException));
				afterMessageProcessCompleted(taskMessage, resultMessage, System.currentTimeMillis() - startTime);
			}
			terminatedByException(messageQueueException);
		}
	}
	
	protected Object handleTaskMessage(TaskMessageHandler taskMessageHandler, TaskMessage taskMessage) throws Exception {
		// Wrapping every Throwable in a RuntimeException lets the lambda pass on checked
		// exceptions from handle. Subclasses change the key and the limit of 2 by overriding the
		// two methods below.
		return ConcurrentByParam.execute(getConcurrentKey(),getMaxConcurrentCount(), () -> {
			try {
				return taskMessageHandler.handle(taskMessage);
			} catch (Throwable e) {
				throw new RuntimeException(e);
			} 
		});
	}

	protected int getMaxConcurrentCount() {
		return 2;
	}

	protected String getConcurrentKey() {
		return CONCURRENT_MSG_HANDLE_KEY;
	}

	protected abstract void afterMessageProcessCompleted(TaskMessage taskMessage, TaskMessage resultMessage, long executeTime);

	protected abstract void afterReceiveTaskMessage(TaskMessage taskMessage);

	/**
	 * A message whose id is already present is acked but not queued again. start() runs on every
	 * accepted call, so subclasses must make it safe to call repeatedly. The hook runs before the
	 * message is queued, so it sees the message before any worker can take it.
	 */
	public void receiveTaskMessage(TaskMessage taskMessage, String messageId, boolean resend, MessageAcker acker) {
		if (taskMessage == null || this.isTerminated) {
			acker.ack(messageId);
			return;
		}
		synchronized (this.terminalLock) {
			if (!this.isTerminated) {
				if (this.messageIdSet.add(taskMessage.getMessageId())) {
					afterReceiveTaskMessage(taskMessage);
					this.taskMessageQueue.add(taskMessage);
				}
				start();
				acker.ack(messageId);
			}
		}
	}

	
	
	/**
	 * The message id is mapped back to its publishing thread's map. Ids that are unknown or
	 * already removed return without counting down any latch. Error content is parsed from JSON as
	 * a Throwable, and a parse failure becomes the error itself. Other content is merged into
	 * dataAmountResult, either directly or parsed from JSON, and parse failures there are only
	 * logged.
	 */
	protected void resultMessageHandler(String messageId, TaskMessage resultMessage,
			final Map<Long, Map<String, TaskMessage>> thread2taskMessageMap, final Map<String, Long> msg2Thread,
			final Map<Long, CountDownLatch> thread2Latch) {
		Long tId = msg2Thread.get(messageId);
		Map<String, TaskMessage> taskMessageMap;
		// Locked on the same monitor that beforePublishRecordTaskMessage uses, so the lookup never
		// sees a map that is still being created.
		synchronized (thread2taskMessageMap) {
			taskMessageMap = tId != null ? thread2taskMessageMap.get(tId) : null;
		}
		if (taskMessageMap == null) {
			return;
		}
		synchronized (taskMessageMap) {
			TaskMessage taskMessage = taskMessageMap.remove(messageId);
			// Taken after the removal, so the count excludes this result.
			taskRemainCount = taskMessageMap.size();
	        if (taskMessage == null) {
	          return;
	        }
	        boolean isFail = false;
	        Throwable ex = null;
	        try {
	        	if(resultMessage != null) {
	        		Object content = resultMessage.getContent();
	        		if(resultMessage.getType() == MessageType.ERROR) {
	        			isFail = true;
	        			if(content != null) {
		        			try {
		        				ex = JSON.parseObject(content.toString(),Throwable.class);
		        			}catch (Exception e) {
		        				ex = e;
		        				logger.error( e);
		        			}
	        			}
	        		}else if(content instanceof DataAmountResult) {
	        			this.dataAmountResult.merge((DataAmountResult)content);
	        		}else if(content != null) {
	        		    DataAmountResult dResult = null;
    					try {
    						dResult = JSON.parseObject(content.toString(),DataAmountResult.class);
    					}catch (Exception e) {
    						logger.error(e);
    					}
    					if(dResult != null) {
    						this.dataAmountResult.merge(dResult);
    					}
	        		}
	        	}
	        	if (taskMessage.getTaskMessageResponse() != null) {
	        		taskMessage.getTaskMessageResponse().response(taskMessage,resultMessage,isFail, taskMessageMap.size());
	        	}
	        }finally {
	        	// Terminated only after the response callback, so a waiter woken by the error finds
	        	// it has run. Terminates even when content is null; the recorded error is then left
	        	// as it was.
	        	if (isFail) {
	        		terminatedByException(ex);
	        	}
	        	// Counted down in finally, so a response callback that throws still releases one
	        	// waiting slot.
	        	CountDownLatch latch = thread2Latch.get(tId);
	        	if(latch != null) {
	        		latch.countDown();
	        	}
	        }
		}
	}

	

	public abstract void start();

	public void stop() {
		this.isContinue = false;
		this.isTerminated = true;
	}

	
	/**
	 * Entries are keyed by the calling thread's id, so the same thread must later call
	 * waitTaskFinish to wait for these messages.
	 */
	protected void beforePublishRecordTaskMessage(final TaskMessage taskMessage,
			final Map<Long, Map<String, TaskMessage>> thread2taskMessageMap, Map<String, Long> msg2Thread) {
		if(thread2taskMessageMap == null || msg2Thread == null) {
			return;
		}
		Long tId = Thread.currentThread().getId();
		synchronized (thread2taskMessageMap) {
			Map<String, TaskMessage> taskMessageMap = thread2taskMessageMap.computeIfAbsent(tId, k->{
				return new ConcurrentHashMap<>();
			});
			
			taskMessageMap.put(taskMessage.getMessageId(), taskMessage);
			msg2Thread.put(taskMessage.getMessageId(), tId);
		}
	}

	
	protected void waitTaskFinish(String taskId, final Map<Long, Map<String, TaskMessage>> thread2taskMessageMap, final Map<Long, CountDownLatch> thread2Latch, boolean isEndTask) throws MessageQueueException {
		if (isTerminated()) {
			// A node stopped without a recorded error still reports that it has ended.
			throwError(this.errorException != null ? this.errorException : new MessageQueueException(
					ResManager.loadKDString("任务已终止。", "AbstractTaskNode_1", "mpscmm-msplan-mservice", new Object[0])));
		}
		try {
			Long tId = Thread.currentThread().getId();
			Map<String, TaskMessage> taskMessageMap = thread2taskMessageMap.get(tId);
			// No map means this thread published nothing, so the task can end at once.
			if (taskMessageMap == null) {
				endTask(isEndTask, taskId);
				return;
			}
			CountDownLatch latch;
			// Sized under the lock that removals also take, so the latch counts only results still
			// pending. For example, with 5 published and 2 already handled, the latch starts at 3
			// and results from before this point are not counted twice.
			synchronized (taskMessageMap) {
				latch = new CountDownLatch(taskMessageMap.size());
				thread2Latch.put(tId, latch);
			}
			this.waiters.add(Thread.currentThread());
			long lastResponseTime = System.currentTimeMillis();
			boolean isWait = latch.await(this.mqWaitTimeout, TimeUnit.SECONDS);
			// keep polling in short steps until all results arrived or the overall timeout is reached
			if (!isWait) {
				do {
					if(System.currentTimeMillis() - lastResponseTime < this.mqWaitTimeout * 1000) {
						isWait = latch.await(10, TimeUnit.SECONDS);
						if(latch.getCount() == 0) {
							isWait = true;
							break;
						}
					}else {
						break;
					}
				}while(true);
			}
			if (!isWait) {
				long remainEvtCnt = latch.getCount();
				logger.warn(String.format("TaskMasterNode-wait-timeout-count:%s,taskId:%s", remainEvtCnt, taskId));
				// Removed before leaving so a later termination does not interrupt this thread
				// after it has stopped waiting; other threads still waiting stay registered.
				this.waiters.remove(Thread.currentThread());
				throw new RuntimeException("TaskMasterNode-wait-timeout");
			}
			this.waiters.remove(Thread.currentThread());
			endTask(isEndTask, taskId);
		}catch(Throwable e) {
			// An interrupt from termination lands here, and throwError then reports the recorded
			// termination error rather than the InterruptedException.
			throwError(e);
		}
	}

	
	protected void endTask(boolean isEndTask, String taskId) throws ResultException {
		if (!isEndTask) {
			return;
		}
		markTaskCompleted(taskId);
	}

	
	protected void markTaskCompleted(String taskId) throws ResultException {
	}

	
	/**
	 * With a recorded error on a terminated node, the manual flag selects the constructor taking
	 * true; otherwise the recorded error is wrapped as the cause. With no recorded error, the
	 * given throwable is wrapped.
	 */
	protected void throwError(Throwable e) throws MessageQueueException {
		if(this.errorException != null && isTerminated()) {
			if(this.isManuTerminated) {
				throw new MessageQueueException(this.errorException.getMessage(), true);
			}else {
				throw new MessageQueueException(this.errorException.getMessage(),this.errorException);
			}
		}else if(this.errorException == null) {
			throw new MessageQueueException(e.getMessage(),e);
		}
	}

	
	public boolean isTerminated() {
		return this.isTerminated;
	}

	
	/**
	 * Only the first error is kept; later calls still stop the loop and interrupt waiters again.
	 */
	protected void terminatedByException(Throwable ex) {
		this.isContinue = false;
		this.isTerminated = true;
		if(this.errorException == null) {
			this.errorException = ex;
		}
		interrupt();
	}
	

	protected void interrupt() {
		for (Thread waiter : this.waiters) {
			waiter.interrupt();
		}
	}

	
	public void manuTerminated() {
		// Set before terminating, so throwError already sees the manual flag when woken waiters
		// report.
		this.isManuTerminated = true;
		terminatedByException(new MessageQueueException(ResManager.loadKDString("手工终止。", "AbstractTaskNode_0", "mpscmm-msplan-mservice", new Object[0])));
	}
	
	protected abstract void masterTerminated();

	public DataAmountResult getDataAmountResult(){
		return dataAmountResult;
	}
}
