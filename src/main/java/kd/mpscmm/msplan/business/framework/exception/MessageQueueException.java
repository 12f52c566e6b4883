package kd.mpscmm.msplan.business.framework.exception;

/**
 * 分布式任务消息队列异常. manuTerminated marks a task stopped by hand rather than by an error.
 */
public class MessageQueueException extends Exception {

    private boolean manuTerminated;

    public MessageQueueException(String message) {
        super(message);
    }

    public MessageQueueException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Keeps the stack of the failure in another thread or node, so it survives being sent as JSON.
     */
    public MessageQueueException(String message, StackTraceElement[] stackTrace) {
        super(message);
        setStackTrace(stackTrace);
    }

    public MessageQueueException(String message, boolean manuTerminated) {
        super(message);
        this.manuTerminated = manuTerminated;
    }

    public boolean isManuTerminated() {
        return manuTerminated;
    }
}
