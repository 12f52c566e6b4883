package kd.mpscmm.msplan.business.framework.log;

import java.util.Map;

import kd.mpscmm.msplan.business.framework.context.TaskContext;
import kd.mpscmm.msplan.business.framework.enums.TaskRunStatus;
import kd.mpscmm.msplan.business.framework.exception.TaskLogException;
import kd.mpscmm.msplan.business.framework.task.TaskMessage;

/**
 * 任务日志服务: a header per run and an entry per message; params are field name to value.
 */
public interface TaskLogService {

    /**
     * Returns the id of the new header, 0 when nothing was logged.
     */
    long createTaskLog(TaskContext taskContext) throws TaskLogException;

    void updateTaskLog(long logId, Map<String, Object> params) throws TaskLogException;

    long createTaskEntryLog(long logId, TaskMessage taskMessage, int sequence) throws TaskLogException;

    void updateTaskEntryLog(long logId, String messageId, Map<String, Object> entryParams) throws TaskLogException;

    long getLogEntryId(Long logId, String messageId) throws TaskLogException;

    /**
     * CLEAR when the task has no log.
     */
    TaskRunStatus getTaskRunStatus(String taskId);
}
