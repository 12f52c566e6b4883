package kd.mpscmm.msplan.business.framework.enums;

/**
 * 消息类型: 任务消息, 结果消息, 错误结果, 重发的任务消息
 */
public enum MessageType {
    TASK, RESULT, ERROR, RETRY
}
