/*
 * Runs the distributed task framework end to end. The shared run helper gets a DistributeTask and
 * registers AmountHandler, then starts the task, publishes every content with a callback that
 * records the outcome, waits, and always calls taskEnd. It then returns the merged amount or the
 * MessageQueueException details, the sorted callback lines and the task log rows read back through
 * rows. Tests use it in this JVM and in a child JVM per queue type, and also feed worker messages
 * straight to a job, the task queue and the queue services.
 */
package kd.mpscmm.msplan.mservice.framework;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.executor.JobClient;
import kd.mpscmm.msplan.business.framework.context.TaskContext;
import kd.mpscmm.msplan.business.framework.enums.HeartbeatServiceType;
import kd.mpscmm.msplan.business.framework.enums.ResultStoreServiceType;
import kd.mpscmm.msplan.business.framework.enums.TaskRunStatus;
import kd.mpscmm.msplan.business.framework.exception.MessageQueueException;
import kd.mpscmm.msplan.business.framework.handler.TaskMessageHandler;
import kd.mpscmm.msplan.business.framework.mq.MessageQueueService;
import kd.mpscmm.msplan.business.framework.result.DataAmountResult;
import kd.mpscmm.msplan.business.framework.task.DistributeTask;
import kd.mpscmm.msplan.business.framework.task.TaskMessage;
import kd.mpscmm.msplan.mservice.framework.consts.RuntimeConst;
import kd.mpscmm.msplan.mservice.framework.factory.CacheServiceFactory;
import kd.mpscmm.msplan.mservice.framework.job.DistributeMessageTask;
import kd.mpscmm.msplan.mservice.framework.log.DefaultTaskLogService;
import kd.mpscmm.msplan.mservice.framework.mq.CacheMQService;
import kd.mpscmm.msplan.mservice.framework.mq.DatabaseMQService;
import kd.mpscmm.msplan.mservice.framework.store.CacheResultStoreService;
import kd.mpscmm.msplan.mservice.framework.task.StandAloneDTaskImpl;

public class DistributeTaskTest {

    /**
     * Log entity for the worker contexts and for DefaultTaskLogService. It matches the
     * t_msplan_distribute_tasklog tables that the queries read.
     */
    private static final String LOG = "msplan_distribute_tasklog";
    /**
     * Per-message entry status and result for one task id, one row per entry. The poll in run uses
     * it to wait until no entry reads "PROCESSING null".
     */
    private static final String ENTRY_STATUS = "SELECT e.fentrystatus, e.fentryresult FROM t_msplan_distribute_tasklog h"
            + " JOIN t_msplan_distribute_tasklog_e e ON e.fid = h.fid WHERE h.ftaskid = ?";

    /** Adds the number in the message; "fail" throws, "slow" takes a second. */
    public static class AmountHandler implements TaskMessageHandler {
        @Override
        public Object handle(TaskMessage msg) throws Exception {
            // String.valueOf lets Integer and String contents share one comparison, so content 3
            // parses as the amount 3.
            String content = String.valueOf(msg.getContent());
            if ("fail".equals(content)) {
                throw new IllegalStateException("handler failed");
            }
            if ("slow".equals(content)) {
                Thread.sleep(1000);
                return new DataAmountResult(1);
            }
            return new DataAmountResult(Long.parseLong(content));
        }
    }

    /** Runs a task over the message contents: the merged amount or the error, the callbacks and the task log. */
    public static Map<String, Object> run(String taskId, List<Object> contents, boolean dbStores) throws Exception {
        DistributeTask task = DistributeTaskService.getDistributeTask(taskId, "test");
        task.registerTaskMessageHandlerClass(AmountHandler.class);
        // The stores are switched before startTask. The child JVM for the DATABASE queue passes
        // true here; every other caller passes false.
        if (dbStores) {
            task.getContext().setHeartbeatServiceType(HeartbeatServiceType.DATABASE);
            task.getContext().setResultStoreServiceType(ResultStoreServiceType.DATABASE);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        // Callbacks can complete on threads other than the caller, so the list must take
        // concurrent adds.
        List<String> responses = new CopyOnWriteArrayList<>();
        task.startTask();
        try {
            for (Object content : contents) {
                // Each callback appends the content and its outcome, so content 2 gives "2 ok" and
                // content "fail" gives "fail fail".
                task.publishTaskMessage(TaskMessage.createTaskMessage(taskId, content,
                        (msg, result, isFail, remaining) -> responses.add(msg.getContent() + (isFail ? " fail" : " ok"))));
            }
            // Returns once all published messages are handled. A handler failure or a manual stop
            // throws MessageQueueException instead, and its message and isManuTerminated flag are
            // stored.
            task.waitTaskFinish();
            out.put("amount", task.getDataAmountResult().getDataAmount());
        } catch (MessageQueueException e) {
            out.put("error", e.getMessage());
            out.put("manu", e.isManuTerminated());
        } finally {
            // Ending in finally runs taskEnd after success and after failure alike, before the log
            // rows are read.
            task.taskEnd();
        }
        // Sorting removes the completion order, so results can be compared to fixed lists such as
        // "1 ok", "2 ok", "3 ok".
        Collections.sort(responses);
        out.put("responses", responses);
        // the entries of the last messages are written just after their results are handed back
        for (int i = 0; i < 10 && rows(ENTRY_STATUS, taskId).contains("PROCESSING null"); i++) {
            Thread.sleep(100);
        }
        // Each row reads "header status, task count, entry status, entry result" in entry
        // sequence, such as "SUCCESS 3 COMPLETED SUCCESS".
        out.put("log", rows("SELECT h.fstatus, h.ftaskcount, e.fentrystatus, e.fentryresult FROM t_msplan_distribute_tasklog h"
                + " JOIN t_msplan_distribute_tasklog_e e ON e.fid = h.fid WHERE h.ftaskid = ? ORDER BY e.fseq", taskId));
        return out;
    }

    /**
     * Joins the columns of each row with spaces. The first column goes to the StringBuilder
     * constructor and so must not be null, while later null columns are appended as "null".
     */
    private static List<String> rows(String sql, Object... params) {
        return DB.query(DBRoute.of("scm"), sql, params, rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                StringBuilder row = new StringBuilder(rs.getString(1));
                for (int c = 2; c <= rs.getMetaData().getColumnCount(); c++) {
                    row.append(' ').append(rs.getString(c));
                }
                rows.add(row.toString());
            }
            return rows;
        });
    }

    @Test
    void standaloneTaskMergesResultsAndLogs() throws Exception {
        // 1 + 2 + 3 gives 6, and each of the three entries carries the header task count 3.
        Map<String, Object> out = run("J1-alone", List.of(1, 2, 3), false);
        assertEquals(6L, out.get("amount"));
        assertEquals(List.of("1 ok", "2 ok", "3 ok"), out.get("responses"));
        assertEquals(Collections.nCopies(3, "SUCCESS 3 COMPLETED SUCCESS"), out.get("log"));
    }

    @Test
    void failingHandlerFailsTheTask() throws Exception {
        // The handler throws for "fail", so the error ends with its message and the task is not
        // flagged as manually terminated. The header then reads FAIL with 2 messages.
        Map<String, Object> out = run("J1-fail", List.of(2, "fail"), false);
        assertTrue(out.get("error").toString().endsWith("handler failed"));
        assertEquals(false, out.get("manu"));
        assertTrue(((List<?>) out.get("responses")).contains("fail fail"));
        assertTrue(((List<?>) out.get("log")).contains("FAIL 2 COMPLETED FAIL"));
    }

    @Test
    void distributedTaskInEachQueueType() throws Exception {
        // The child JVM gets the test classpath that surefire reports, or the current JVM's
        // classpath when that property is absent.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        for (String type : new String[]{"SCHEDULE_JOB", "MQ", "CACHE", "DATABASE"}) {
            Path script = Files.createTempFile("j1", ".json");
            // The script calls run in the child with task id "J1-" plus the type, contents 1 to 4,
            // and database stores only for the DATABASE type.
            Files.writeString(script, "{\"steps\": [{\"call\": \"" + DistributeTaskTest.class.getName()
                    + "\", \"method\": \"run\", \"args\": [\"J1-" + type + "\", [1, 2, 3, 4], " + type.equals("DATABASE") + "]}]}");
            // The child is started with the framework enabled and the queue type set. Its stderr
            // is discarded and its stdout must be one JSON object whose "result" is run's map.
            Process run = new ProcessBuilder("java", "-XX:TieredStopAtLevel=1", "-cp", cp, "-Dmpscmm.msplan.distributetask.enable=true",
                    "-Dmpscmm.msplan.distributetask.mqtype=" + type, "kd.bos.runner.ScriptRunner", script.toString())
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // All of stdout is read before waitFor, so a child that fills the pipe is not left
            // blocked while the test waits.
            String line = new String(run.getInputStream().readAllBytes()).trim();
            assertTrue(run.waitFor(60, TimeUnit.SECONDS), type);
            JSONObject result = JSON.parseObject(line).getJSONObject("result");
            // 1 + 2 + 3 + 4 gives 10 for every queue type.
            assertEquals(10L, result.getLongValue("amount"), type + ": " + line);
            assertEquals(Collections.nCopies(4, "SUCCESS 4 COMPLETED SUCCESS"), result.getJSONArray("log").toJavaList(String.class));
        }
    }

    /**
     * Builds a message whose context names another master node and the handler class, as a worker
     * would receive it. A task log is created unless the id ends in "none", and that is what makes
     * "J2-none" a task that is not running.
     */
    private static TaskMessage workerMessage(String taskId, Object content) throws Exception {
        TaskContext ctx = new TaskContext(taskId, "worker");
        ctx.setRegion("mmc");
        ctx.setLogEntity(LOG);
        ctx.setMasterNodeId("another-node");
        ctx.setTaskMessageHandlerClassName(AmountHandler.class.getName());
        if (!taskId.endsWith("none")) {
            ctx.setLogId(new DefaultTaskLogService(LOG).createTaskLog(ctx));
        }
        TaskMessage msg = TaskMessage.createTaskMessage(taskId, content, null);
        msg.setTaskContext(ctx);
        return msg;
    }

    /**
     * Polls the cache result store up to 100 times, 50 ms apart, then parses the stored
     * TaskMessage. Its content is the handler's DataAmountResult as JSON.
     */
    private static long storedAmount(TaskMessage msg) throws Exception {
        CacheResultStoreService store = new CacheResultStoreService("mmc");
        for (int i = 0; i < 100 && store.getResult(msg.getTaskId(), msg.getMessageId()) == null; i++) {
            Thread.sleep(50);
        }
        TaskMessage result = JSON.parseObject(store.getResult(msg.getTaskId(), msg.getMessageId()), TaskMessage.class);
        return JSON.parseObject(result.getContent().toString(), DataAmountResult.class).getDataAmount();
    }

    @Test
    void workerHandlesMessageFromJobOrQueue() throws Exception {
        TaskMessage msg = workerMessage("J2-job", 5);
        JobInfo job = new JobInfo();
        job.setTaskClassname(DistributeMessageTask.class.getName());
        job.setRouteMode(RouteMode.SHARDINGBROADCAST);
        // The job carries the whole message as JSON plus its id, and DistributeMessageTask is the
        // class that handles it on the worker side.
        job.setParams(Map.of("messageJson", JSON.toJSONString(msg), "id", msg.getMessageId()));
        JobClient.await(JobClient.dispatch(job));
        assertEquals(5, storedAmount(msg));

        TaskMessage queued = workerMessage("J2-mq", 7);
        // The publish future gives the consumer's verdict: "ack" once it has taken the message.
        assertEquals("ack", MQFactory.get().createSimplePublisher("mmc", RuntimeConst.TASK_QUEUE).publish(queued).get());
        assertEquals(7, storedAmount(queued));
        // a message of a task that is not running is discarded
        assertEquals("discard", MQFactory.get().createSimplePublisher("mmc", RuntimeConst.TASK_QUEUE)
                .publish(workerMessage("J2-none", 1)).get());
    }

    @Test
    void manualTerminationStopsTheTask() throws Exception {
        // Stops the task through the task log rather than through the task object. It waits until
        // the log says RUNNING, so the stop cannot come before the task has started.
        CompletableFuture.runAsync(() -> {
            try {
                DefaultTaskLogService logs = new DefaultTaskLogService(LOG);
                while (logs.getTaskRunStatus("J3") != TaskRunStatus.RUNNING) {
                    Thread.sleep(50);
                }
                logs.manuTerminatedTask("J3");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Ten slow messages take about a second each, which leaves time for the log-based stop.
        // The header then reads TERMINATE with a task count of 10.
        Map<String, Object> out = run("J3", Collections.nCopies(10, "slow"), false);
        assertEquals(true, out.get("manu"));
        assertTrue(((List<?>) out.get("log")).get(0).toString().startsWith("TERMINATE 10"));
        // in the same JVM the task stops at once
        DistributeTask task = DistributeTaskService.getDistributeTask("J3-direct", "test");
        task.registerTaskMessageHandlerClass(AmountHandler.class);
        task.startTask();
        task.publishTaskMessage(TaskMessage.createTaskMessage("J3-direct", "slow", null));
        task.publishTaskMessage(TaskMessage.createTaskMessage("J3-direct", "slow", null));
        // The stop runs while both slow messages are still in flight, so waitTaskFinish throws
        // with the manual flag set instead of returning.
        CompletableFuture.runAsync(task::manuTerminated);
        assertTrue(assertThrows(MessageQueueException.class, task::waitTaskFinish).isManuTerminated());
        task.taskEnd();
        assertEquals("TERMINATE", rows("SELECT fstatus FROM t_msplan_distribute_tasklog WHERE ftaskid = ?", "J3-direct").get(0));
    }

    @Test
    void waitersLearnThatTheTaskEnded() throws Exception {
        // a second publishing thread still waiting when the first is done is woken by a manual stop
        StandAloneDTaskImpl task = (StandAloneDTaskImpl) DistributeTaskService.getDistributeTask("J1-waiters", "test");
        task.registerTaskMessageHandlerClass(AmountHandler.class);
        task.startTask();
        task.publishTaskMessage(TaskMessage.createTaskMessage("J1-waiters", 1, null));
        CompletableFuture<Object> other = new CompletableFuture<>();
        Thread waiter = new Thread(() -> {
            try {
                task.publishTaskMessage(TaskMessage.createTaskMessage("J1-waiters", "slow", null));
                task.waitTaskFinish(false);
                other.complete("returned");
            } catch (MessageQueueException e) {
                other.complete(e.isManuTerminated());
            }
        });
        waiter.start();
        // Spins until the waiter thread is in a timed wait, so the main thread's wait and stop
        // happen while the waiter is still blocked.
        while (waiter.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        task.waitTaskFinish(false);
        task.manuTerminated();
        // The waiter must complete with the manual flag true rather than "returned".
        assertEquals(true, other.get(5, TimeUnit.SECONDS));
        task.taskEnd();
        // waiting on a task that has ended reports it as such
        DistributeTask ended = DistributeTaskService.getDistributeTask("J1-ended", "test");
        ended.registerTaskMessageHandlerClass(AmountHandler.class);
        ended.startTask();
        // The task is started and ended with nothing published, so a later wait throws.
        ended.taskEnd();
        assertThrows(MessageQueueException.class, ended::waitTaskFinish);
    }

    /** Records the content of each message; "boom" throws. */
    public static class RecordingConsumer implements MessageConsumer {
        /**
         * The list is static and shared by every consumer instance the queues create, so it
         * gathers messages from both queue types in one place.
         */
        static final List<String> received = new CopyOnWriteArrayList<>();

        @Override
        public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
            Object content = ((TaskMessage) message).getContent();
            if ("boom".equals(content)) {
                throw new IllegalStateException("consumer failed");
            }
            received.add(String.valueOf(content));
        }
    }

    @Test
    void unreadableDatabaseRowIsSkipped() throws Exception {
        // A row whose content cannot be parsed is queued first. receiveMessage must pass over it
        // and, within 2000 ms, return the valid message of task "B".
        DB.execute(DBRoute.of("scm"), "INSERT INTO t_msplan_message_queue VALUES (?, 'q-bad', 'B', 'TASK', 'not json',"
                + " TIMESTAMP '2020-01-01 00:00:00', 'PENDING')", new Object[]{ID.genLongId()});
        DatabaseMQService queue = new DatabaseMQService("scm");
        queue.sendMessage("q-bad", TaskMessage.createTaskMessage("B", 1, null));
        assertEquals("B", queue.receiveMessage("q-bad", 2000).getTaskId());
    }

    @Test
    void queueListenersSurviveAFailingMessage() throws Exception {
        // An unparsable raw entry sits in the cache list before the listener starts.
        CacheServiceFactory.getCacheService("mmc").addList("q-listen", "not json");
        List<MessageQueueService> queues = List.of(new CacheMQService("mmc"), new DatabaseMQService("scm"));
        for (MessageQueueService queue : queues) {
            queue.registerQueue("q-listen", RecordingConsumer.class);
            // Each queue gets a "boom" message whose consumer throws, followed by a message
            // carrying the queue's class name. Only the two names may be recorded, so the
            // listeners have carried on past the failures.
            queue.sendMessage("q-listen", TaskMessage.createTaskMessage("L", "boom", null));
            queue.sendMessage("q-listen", TaskMessage.createTaskMessage("L", queue.getClass().getSimpleName(), null));
        }
        // Waits up to 100 polls of 50 ms for both names to arrive.
        for (int i = 0; i < 100 && RecordingConsumer.received.size() < 2; i++) {
            Thread.sleep(50);
        }
        ((CacheMQService) queues.get(0)).unregisterQueue("q-listen");
        ((DatabaseMQService) queues.get(1)).unregisterQueue("q-listen");
        List<String> received = new ArrayList<>(RecordingConsumer.received);
        Collections.sort(received);
        assertEquals(List.of("CacheMQService", "DatabaseMQService"), received);
    }
}
