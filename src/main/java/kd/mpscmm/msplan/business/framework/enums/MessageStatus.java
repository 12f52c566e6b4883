/*
 * Three processing stages a message can be in.
 */
package kd.mpscmm.msplan.business.framework.enums;

/**
 * 消息处理状态
 */
public enum MessageStatus {
    PENDING, PROCESSING, COMPLETED
}
