/*
 * Checked exception that only wraps the cause of a task log failure.
 */
package kd.mpscmm.msplan.business.framework.exception;

/**
 * 任务日志异常
 */
public class TaskLogException extends Exception {

    public TaskLogException(Throwable cause) {
        super(cause);
    }
}
