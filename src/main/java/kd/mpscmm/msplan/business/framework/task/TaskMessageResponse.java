package kd.mpscmm.msplan.business.framework.task;

/**
 * 任务消息回调: called on the publishing node when the result of a message has come back.
 */
public interface TaskMessageResponse {

    /**
     * @param result the result message, null when it could not be read
     * @param remaining messages of the publishing thread still without result
     */
    void response(TaskMessage msg, TaskMessage result, boolean isFail, int remaining);
}
