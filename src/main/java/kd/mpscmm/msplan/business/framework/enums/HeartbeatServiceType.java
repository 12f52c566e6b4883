/*
 * TaskContext defaults to CACHE for this setting.
 */
package kd.mpscmm.msplan.business.framework.enums;

/**
 * 心跳服务类型: 缓存或数据库
 */
public enum HeartbeatServiceType {
    CACHE, DATABASE
}
