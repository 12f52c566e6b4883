/*
 * Tests a batch task that sends its child events to a shared work queue and collects their reports
 * on a control queue of its own. Each test builds a task with task(), which registers TestEvent
 * and adds one event for each mode. run() starts the task, turns any failure into its message, and
 * always terminates the task. The tests then check the task's row in msplan_batchtask_log, which
 * is found by the task's calc id. DONE is shared by every test and records the keys of the
 * children that finished.
 */
package kd.mpscmm.msplan.mservice.service.batchtask;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.mservice.service.batchtask.consumer.BatchConsumer;
import kd.mpscmm.msplan.mservice.service.batchtask.context.CalcContext;
import kd.mpscmm.msplan.mservice.service.batchtask.util.CacheManager;
import kd.mpscmm.msplan.mservice.service.batchtask.util.JedisManager;
import kd.mpscmm.msplan.mservice.service.batchtask.util.MQManager;
import kd.mpscmm.msplan.mservice.service.batchtask.util.MQUtils;

class BatchTaskTest {

    /**
     * Work queue used by every task here; two tests also publish to it directly to check what the
     * worker does with stray messages.
     */
    static final String QUEUE = "kd.mpscmm.msplan.mservice.service.batchtask.consumer.BatchTaskConsumer_queue";
    /**
     * Concurrent because events run on consumer threads; it is never cleared, so each test checks
     * only keys that begin with its own task name.
     */
    static final Set<Object> DONE = ConcurrentHashMap.newKeySet();

    /** A child's work: "ok" records its key, "fail" throws, "hang" outlasts the test. */
    public static class TestEvent implements BatchTaskEvent {
        @Override
        public void execute(Map params) {
            // The failure test expects this message back from run, e.g. "no stock for fail0" for
            // the first child of task "fail".
            if ("fail".equals(params.get("mode"))) {
                throw new IllegalStateException("no stock for " + params.get("key"));
            }
            if ("hang".equals(params.get("mode"))) {
                try {
                    // 20 seconds is longer than the 1-second timeout and the 15-second waits in
                    // the failure test, so the task must end by timeout, stop or a sibling's
                    // failure rather than by this child finishing.
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; execution then falls through and still records
                    // the key.
                    Thread.currentThread().interrupt();
                }
            }
            DONE.add(params.get("key"));
        }
    }

    static BatchTask task(String name, String... modes) {
        BatchTask task = BatchTask.create(name);
        task.setQueueName(QUEUE);
        task.registBizClass(TestEvent.class);
        for (int i = 0; i < modes.length; i++) {
            // Key is the task name plus the event index: task("mq", "ok", "ok", "ok") gives mq0,
            // mq1 and mq2.
            task.addEvent(Map.of("mode", modes[i], "key", name + i));
        }
        return task;
    }

    static DynamicObject log(BatchTask task) {
        return QueryServiceHelper.queryOne("msplan_batchtask_log", "status, progress, evntcount, controlqueue",
                new QFilter[]{new QFilter("jobid", "=", task.getCalcId())});
    }

    static List<String> childStatus(BatchTask task) {
        // Ordered by child id; the failure test reads index 0 as the status of the "fail" child.
        return QueryServiceHelper.query("msplan_batchtask_log", "entryentity.entrystatus",
                new QFilter[]{new QFilter("jobid", "=", task.getCalcId())}, "entryentity.entrychildid").stream()
                .map(r -> r.getString("entryentity.entrystatus")).toList();
    }

    /** Runs the task to its end; returns the message it failed with, or null. */
    static String run(BatchTask task) {
        try {
            task.startTask();
            return null;
        } catch (Exception e) {
            return e.getMessage();
        } finally {
            // In finally so that a failed, stopped or timed-out task is still dropped from
            // BatchTasks and its control queue unbound, which the first test checks.
            task.terminate();
        }
    }

    @Test
    void childrenRunOnTheWorkQueueAndReportOnTheMQControlQueue() {
        BatchTask task = task("mq", "ok", "ok", "ok");
        assertNull(run(task));
        assertTrue(DONE.containsAll(List.of("mq0", "mq1", "mq2")));
        DynamicObject log = log(task);
        // "A" with progress 100 and an event count of 3 is what a run with three successful
        // children leaves in the log.
        assertEquals("A", log.getString("status"));
        assertEquals(100, log.getInt("progress"));
        assertEquals(3, log.getInt("evntcount"));
        assertEquals(List.of("A", "A", "A"), childStatus(task));
        // terminate forgets the task and unbinds its control queue
        assertNull(BatchTasks.getBatchTask(task.getCalcId()));
        // Once the control queue is unbound, publishing to the queue name kept in the log throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> MQFactory.get().createSimplePublisher("mmc", log.getString("controlqueue")).publish(new CalcContext()));
    }

    @Test
    void controlQueueOnRedis() {
        // Switches the control queue to Redis for this test only; finally clears the property so
        // the other tests stay on MQ.
        System.setProperty("mmc.mrp.BatchTask.ctrlQueueType", "REDIS");
        try {
            BatchTask task = task("redis", "ok", "ok");
            assertNull(run(task));
            assertEquals("A", log(task).getString("status"));
            assertTrue(DONE.containsAll(List.of("redis0", "redis1")));
            try (JedisManager jedis = new JedisManager()) {
                // The Redis key named from the task name and calc id must be gone after terminate.
                assertFalse(jedis.get().exists(MQUtils.buildQueueName("redis", task.getCalcId())));
            }
        } finally {
            System.clearProperty("mmc.mrp.BatchTask.ctrlQueueType");
        }
    }

    @Test
    void failureStopAndTimeout() throws Exception {
        BatchTask failing = task("fail", "fail", "hang");
        BatchTask stopped = task("stop", "hang");
        BatchTask slow = task("slow", "hang");
        // A 1000 ms limit, far below the 20-second hang of its only child.
        slow.setTimeOut(1000);
        CompletableFuture<String> failed = CompletableFuture.supplyAsync(() -> run(failing));
        CompletableFuture<String> stop = CompletableFuture.supplyAsync(() -> run(stopped));
        CompletableFuture<String> timeout = CompletableFuture.supplyAsync(() -> run(slow));
        // a stop is asked for through the task's shared cache, as any node can
        Thread.sleep(500);
        new CacheManager(stopped.getCalcId()).put("interrupt_msg_key", "1");
        // The timeout ends its task with status "B"; the failure below also gives "B", while the
        // stop gives "C".
        assertEquals("BatchTask timeout。", timeout.get(5, TimeUnit.SECONDS));
        assertEquals("B", log(slow).getString("status"));
        // The first child's exception ends the whole task while its "hang" sibling is still
        // sleeping; its message comes back through run.
        assertEquals("no stock for fail0", failed.get(15, TimeUnit.SECONDS));
        assertEquals("B", log(failing).getString("status"));
        assertEquals("B", childStatus(failing).get(0));
        assertEquals("BatchTask shutdown。", stop.get(15, TimeUnit.SECONDS));
        assertEquals("C", log(stopped).getString("status"));
        // a task without a queue or an event class does not start
        BatchTask bad = BatchTask.create("bad");
        // create with only a name sets no queue and no event class; run catches the start error
        // and returns its message.
        assertTrue(run(bad).contains("启动失败"));
    }

    @Test
    void workerDropsMessagesOfNoLiveTask() throws Exception {
        CalcContext ctx = new CalcContext();
        ctx.setCalcId("gone");
        ctx.setBizClazzName(TestEvent.class.getName());
        ctx.setParams(Map.of("mode", "ok", "key", "gone"));
        // The worker answers "discard" for a context whose calc id has no live task, and also for
        // a payload that is not a CalcContext.
        assertEquals("discard", MQFactory.get().createSimplePublisher("mmc", QUEUE).publish(ctx).get());
        assertEquals("discard", MQFactory.get().createSimplePublisher("mmc", QUEUE).publish("text").get());
        assertFalse(DONE.contains("gone"));
    }

    @Test
    void controlQueueDropsReportsOfAClearedTask() throws Exception {
        // Binds a control queue for calc id "gone", which has no task; finally unbinds it even if
        // the assertion fails.
        String queue = MQManager.registControlQueue("late", "gone", BatchConsumer.class);
        try {
            CalcContext ctx = new CalcContext();
            ctx.setCalcId("gone");
            ctx.setChildId(1L);
            // A child report for a calc id with no registered task is discarded.
            assertEquals("discard", MQFactory.get().createSimplePublisher("mmc", queue).publish(ctx).get(5, TimeUnit.SECONDS));
        } finally {
            MQManager.unregistControlQueue(queue);
        }
    }
}
