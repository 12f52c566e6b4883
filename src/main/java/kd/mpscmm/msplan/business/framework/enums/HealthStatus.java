/*
 * Three states a node's heartbeat can be reported as.
 */
package kd.mpscmm.msplan.business.framework.enums;

/**
 * 节点健康状态
 */
public enum HealthStatus {
    HEALTHY, UNHEALTHY, UNKNOWN
}
