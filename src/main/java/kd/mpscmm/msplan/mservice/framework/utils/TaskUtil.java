/*
 * Keeps a task's log row and its per-message entry rows in step with the task's progress through a
 * TaskLogService. Before a message is published, its entry is created or reset to pending. Before
 * handling, the entry is marked processing with this instance's id, and afterwards it is marked
 * completed with its outcome. The task row gets the end status, counts and duration. Entry helpers
 * do nothing unless the context records detail logs, and a TaskLogException from any log write is
 * logged rather than rethrown.
 */
package kd.mpscmm.msplan.mservice.framework.utils;

import com.alibaba.fastjson.JSON;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msplan.business.framework.context.TaskContext;
import kd.mpscmm.msplan.business.framework.enums.MessageStatus;
import kd.mpscmm.msplan.business.framework.enums.MessageType;
import kd.mpscmm.msplan.business.framework.enums.TaskRunStatus;
import kd.mpscmm.msplan.business.framework.exception.TaskLogException;
import kd.mpscmm.msplan.business.framework.log.TaskLogService;
import kd.mpscmm.msplan.business.framework.task.TaskMessage;

public class TaskUtil {

    private static final Log log = LogFactory.getLog(TaskUtil.class);

    /**
     * Puts the trace id saved in the context back on the current thread's request context; returns
     * quietly if either is missing.
     */
    public static void restoreTraceId(TaskContext taskContext) {
        RequestContext requestContext = RequestContext.get();
        if (requestContext == null || taskContext == null) {
            return;
        }
        requestContext.setTraceId(taskContext.getTraceId());
    }

    public static void createTaskEntryLogBeforePublish(TaskLogService taskLogService, TaskContext taskContext, TaskMessage message, AtomicInteger seq) {
        if (taskContext.isRecordDetailLog()) {
            try {
                long entryId = 0L;
                // Only a retried message looks for an existing entry; for all others entryId stays
                // 0 and a new entry is created.
                if (message.getType() == MessageType.RETRY) {
                    entryId = taskLogService.getLogEntryId(taskContext.getLogId(), message.getMessageId());
                }

                if (entryId <= 0L) { // no existing entry log
                    // The sequence number is taken only when a new entry is created, so a reset
                    // retry uses none; with seq at 5, the entry gets 5 and seq becomes 6.
                    taskLogService.createTaskEntryLog(taskContext.getLogId(), message, seq.getAndIncrement());
                } else {
                    //re pending
                    Map<String, Object> entryParams = new HashMap<>(8);
                    entryParams.put("entryinstanceid", "");
                    entryParams.put("entryoperatms", 0L);
                    entryParams.put("entrystatus", MessageStatus.PENDING.name());
                    entryParams.put("entryresult", "");
                    entryParams.put("entryresult_tag", "");
                    try {
                        taskLogService.updateTaskEntryLog(taskContext.getLogId(), message.getMessageId(), entryParams);
                    } catch (TaskLogException e) {
                        log.error("TaskUtil:updateTaskEntryLogAfterFinish error", e);
                    }
                }

            } catch (TaskLogException e) {
                log.error(String.format("TaskUtil:createTaskEntryLogBeforePublish-fail，taskId：%s，messageId：%s", taskContext.getTaskId(), message.getMessageId()), e);
            }
        }
    }

    public static void updateTaskEntryLogAfterFinish(TaskLogService taskLogService, TaskContext taskContext, TaskMessage produceMessage, TaskMessage resultMessage, long operateMs) {
        if (taskContext.isRecordDetailLog()) {
            Map<String, Object> entryParams = new HashMap<>(8);
            entryParams.put("entryinstanceid", Instance.getInstanceId());
            entryParams.put("entryoperatms", operateMs);
            // Status is COMPLETED for success and error alike; only entryresult tells them apart.
            entryParams.put("entrystatus", MessageStatus.COMPLETED.name());
            // A null resultMessage counts as success and writes no result tag.
            if (resultMessage != null && resultMessage.getType() == MessageType.ERROR) {
                entryParams.put("entryresult", "FAIL");

                Object exObj = resultMessage.getContent();
                Throwable ex = null;
                try {
                    if (exObj != null) {
                        // Error content is read as JSON for a Throwable; when it is null or fails
                        // to parse, ex stays null and the raw content text is stored instead.
                        ex = JSON.parseObject(exObj.toString(), Throwable.class);
                    }
                } catch (Exception e) {
                    log.error("TaskUtil:updateTaskEntryLogAfterFinish error", e);
                }

                if (ex != null) {
                    // The full printed stack trace of the parsed Throwable becomes the result tag.
                    String exception = getExceptionString(ex);
                    entryParams.put("entryresult_tag", exception);
                } else {
                    entryParams.put("entryresult_tag", (resultMessage.getContent() == null) ? "" : resultMessage.getContent().toString());
                }
            } else {
                entryParams.put("entryresult", "SUCCESS");
                if (resultMessage != null) {
                    entryParams.put("entryresult_tag", (resultMessage.getContent() == null) ? "" : resultMessage.getContent().toString());
                }
            }
            try {
                taskLogService.updateTaskEntryLog(taskContext.getLogId(), produceMessage.getMessageId(), entryParams);
            } catch (TaskLogException e) {
                log.error("TaskUtil:updateTaskEntryLogAfterFinish error", e);
            }
        }
    }

    public static void updateTaskEntryLogBeforeHandle(TaskLogService taskLogService, TaskContext taskContext, TaskMessage message) {
        if (taskContext.isRecordDetailLog()) {
            Map<String, Object> entryParams = new HashMap<>(8);
            // Records which instance is handling the message, along with the PROCESSING status.
            entryParams.put("entryinstanceid", Instance.getInstanceId());
            entryParams.put("entrystatus", MessageStatus.PROCESSING.name());

            try {
                taskLogService.updateTaskEntryLog(taskContext.getLogId(), message.getMessageId(), entryParams);
            } catch (TaskLogException e) {
                log.error("TaskUtil:updateTaskEntryLogBeforeHandle error", e);
            }
        }
    }

    public static void updateTaskLogByEnd(TaskLogService taskLogService, TaskContext taskContext, TaskRunStatus status, long duration) {
        // Progress is set to 100 and the end time to now whatever the status, with the duration
        // stored as passed in.
        Map<String, Object> params = new HashMap<>(8);
        params.put("status", status.name());
        params.put("endtime", new Date());
        params.put("duration", duration);
        params.put("progress", 100);

        try {
            taskLogService.updateTaskLog(taskContext.getLogId(), params);
        } catch (TaskLogException e) {
            log.error("TaskUtil:updateTaskLogByStatus error", e);
        }
    }

    public static void updateTaskLogCount(TaskLogService taskLogService, TaskContext taskContext, int taskCount) {
        // Sends only the taskcount column to updateTaskLog.
        Map<String, Object> params = new HashMap<>(2);
        params.put("taskcount", taskCount);
        try {
            taskLogService.updateTaskLog(taskContext.getLogId(), params);
        } catch (TaskLogException e) {
            log.error("TaskUtil:updateTaskLogCount error", e);
        }
    }

    public static void updateTaskLogHandleTaskCount(TaskLogService taskLogService, TaskContext taskContext, int handleTaskCount) {
        // Same single-column pattern, for handletaskcount.
        Map<String, Object> params = new HashMap<>(2);
        params.put("handletaskcount", handleTaskCount);
        try {
            taskLogService.updateTaskLog(taskContext.getLogId(), params);
        } catch (TaskLogException e) {
            log.error("TaskUtil:updateTaskLogHandleTaskCount error", e);
        }
    }

    public static String getExceptionString(Throwable ex) {
        // printStackTrace writes the exception, its stack and any causes into the StringWriter,
        // which is returned as one string.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        return sw.toString(); // stack trace as a string
    }
}
