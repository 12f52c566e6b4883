package kd.mpscmm.msplan.business.framework.enums;

/**
 * 消息队列类型: 平台MQ, 缓存队列, 数据库队列, 调度作业
 */
public enum MessageQueueType {
    MQ, CACHE, DATABASE, SCHEDULE_JOB
}
