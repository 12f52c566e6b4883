/*
 * TaskContext defaults to CACHE for where results are stored.
 */
package kd.mpscmm.msplan.business.framework.enums;

/**
 * 结果存储服务类型: 缓存或数据库
 */
public enum ResultStoreServiceType {
    CACHE, DATABASE
}
