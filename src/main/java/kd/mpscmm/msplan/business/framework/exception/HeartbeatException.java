/*
 * Checked exception wrapping a heartbeat failure with its message and cause.
 */
package kd.mpscmm.msplan.business.framework.exception;

/**
 * 心跳服务异常
 */
public class HeartbeatException extends Exception {

    public HeartbeatException(String message, Throwable cause) {
        super(message, cause);
    }
}
