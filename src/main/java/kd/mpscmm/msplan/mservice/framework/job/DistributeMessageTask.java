/*
 * Delivers one task message, received by a scheduled broadcast task, to a TaskConsumer on
 * whichever node claims it first. Each node sleeps for a random time scaled by its own in-flight
 * load, then races to set a cache key for the message id. The winner parses the JSON into a
 * TaskMessage, counts it against its task id in a JVM-wide load map and hands it to the consumer
 * with an acker. That map feeds the next delay and is lowered by the acker's deny and discard, by
 * a failed hand-off or by the public static helpers.
 */
package kd.mpscmm.msplan.mservice.framework.job;

import com.alibaba.fastjson.JSON;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.schedule.api.BroadcastTask;
import kd.bos.schedule.api.ShardingUtil;
import kd.bos.schedule.api.StopTask;
import kd.bos.schedule.executor.AbstractTask;
import kd.mpscmm.msplan.business.framework.cache.CacheService;
import kd.mpscmm.msplan.business.framework.task.TaskMessage;
import kd.mpscmm.msplan.mservice.framework.consumer.TaskConsumer;
import kd.mpscmm.msplan.mservice.framework.factory.CacheServiceFactory;

public class DistributeMessageTask extends AbstractTask implements BroadcastTask, StopTask {

    private static final Log log = LogFactory.getLog(DistributeMessageTask.class);

    private static final String LOCK_PREFIX = "msplan:competing_lock:";
    /**
     * The claim key lives 600 seconds, so within that window every later delivery of the same id
     * is skipped on every node.
     */
    private static final long LOCK_EXPIRE_SEC = 600L;

    /**
     * Each in-flight message adds 50 ms to the upper bound of the delay, capped at 500 ms: a load
     * of 3 gives a sleep in [0,150) ms, and a load of 12 gives [0,500) ms.
     */
    private static final int DELAY_PER_TASK_MS = 50;

    private static final int MAX_DELAY_MS = 500;

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Static and shared by every instance in the JVM; maps a task id to the count of messages
     * handed to the consumer and not yet released.
     */
    private static final ConcurrentHashMap<String, AtomicLong> TASK_LOAD_MAP = new ConcurrentHashMap<>();

    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        executeImpl(map);
    }

    /**
     * The broadcast VO is ignored, so both entry points behave the same.
     */
    public void execute(RequestContext requestContext,
            Map<String, Object> map,
            ShardingUtil.BroadcastVO broadcastVO) throws KDException {
        executeImpl(map);
    }

    private void executeImpl(Map<String, Object> params) {
        if (params == null) {
            return;
        }
        Object messageJsonObj = params.get("messageJson");
        String id = params.get("id") != null ? String.valueOf(params.get("id")) : null;
        // A missing payload or a blank id ends the run silently, before any delay or claim.
        if (messageJsonObj == null || StringUtils.isBlank(id)) {
            return;
        }

        // Busier nodes wait a random, load-dependent time so that idler nodes tend to claim the message first
        long currentLoad = getTotalLoad();
        if (currentLoad > 0) {
            int maxDelay = (int) Math.min(currentLoad * DELAY_PER_TASK_MS, MAX_DELAY_MS);
            // A positive load makes maxDelay at least 50, so nextInt always gets a positive bound.
            int delay = SECURE_RANDOM.nextInt(maxDelay);
            try {
                Thread.sleep(delay);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag and leaves without claiming, so another node can
                // still take the message.
                Thread.currentThread().interrupt();
                return;
            }
        }

        // Only the node that first sets the lock key processes the message
        String lockKey = LOCK_PREFIX + id;
        String lockValue = "1";
        try (CacheService cacheService = CacheServiceFactory.getCacheService("mmc")) {
            // The cache service is closed right after the claim; the key is not deleted here and
            // stays until it expires.
            boolean acquired = cacheService.putIfAbsent(lockKey, lockValue, LOCK_EXPIRE_SEC);
            if (!acquired) {
                log.info("DistributeMessageTask: skip, already claimed. id={}", id);
                return;
            }
        }

        TaskMessage msg;
        try {
            // The claim is taken before parsing, so a message whose JSON cannot be parsed stays
            // claimed and is dropped on all nodes until the key expires.
            msg = JSON.parseObject(messageJsonObj.toString(), TaskMessage.class);
        } catch (Exception parseEx) {
            log.error("DistributeMessageTask: parse failed. id=" + id, parseEx);
            return;
        }

        String taskId = msg.getTaskId();
        // Counted before the hand-off so that an acker call made during onMessage finds an entry
        // to decrement.
        incrementLoad(taskId);

        try {
            TaskConsumer taskConsumer = new TaskConsumer();
            ScheduleMessageAcker acker = new ScheduleMessageAcker(taskId);
            taskConsumer.onMessage(msg, msg.getMessageId(), false, acker);
            log.info("DistributeMessageTask: accepted. id={}", id);
        } catch (Exception ex) {
            // Only a thrown exception releases the load here; after a normal return it stays until
            // the acker or a static helper lowers it.
            decrementLoad(taskId);
            log.error("DistributeMessageTask: failed. id=" + id, ex);
        }
    }

    private static long getTotalLoad() {
        long total = 0;
        for (AtomicLong count : TASK_LOAD_MAP.values()) {
            total += count.get();
        }
        return total;
    }

    private static void incrementLoad(String taskId) {
        TASK_LOAD_MAP.computeIfAbsent(taskId, k -> new AtomicLong(0)).incrementAndGet();
    }

    /**
     * An unknown task id is ignored; a count at zero or below drops the entry, so getTotalLoad
     * sums only tasks still in flight.
     */
    private static void decrementLoad(String taskId) {
        AtomicLong count = TASK_LOAD_MAP.get(taskId);
        if (count != null) {
            long val = count.decrementAndGet();
            if (val <= 0) {
                TASK_LOAD_MAP.remove(taskId);
            }
        }
    }

    public static void decrementNodeLoad(String taskId) {
        decrementLoad(taskId);
    }

    /**
     * Drops the whole count for the task at once, whereas decrementNodeLoad lowers it by one.
     */
    public static void releaseTaskLoad(String taskId) {
        TASK_LOAD_MAP.remove(taskId);
    }

    /**
     * Bound to the task id of the message it was created for; ack leaves the load untouched, while
     * deny and discard each lower it by one.
     */
    static class ScheduleMessageAcker implements MessageAcker {

        final String taskId;

        ScheduleMessageAcker(String taskId) {
            this.taskId = taskId;
        }

        @Override
        public void ack(String messageId) {
        }

        public void deny(String messageId) {
            DistributeMessageTask.decrementLoad(taskId);
        }

        @Override
        public void discard(String messageId) {
            DistributeMessageTask.decrementLoad(taskId);
        }
    }
}
