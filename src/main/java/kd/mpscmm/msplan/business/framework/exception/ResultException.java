/*
 * Checked exception wrapping a result store failure with its message and cause.
 */
package kd.mpscmm.msplan.business.framework.exception;

/**
 * 结果存储异常
 */
public class ResultException extends Exception {

    public ResultException(String message, Throwable cause) {
        super(message, cause);
    }
}
