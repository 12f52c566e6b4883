package kd.mpscmm.msplan.business.framework.enums;

/**
 * 任务运行状态; CLEAR: 没有任务日志
 */
public enum TaskRunStatus {
    RUNNING, SUCCESS, FAIL, TERMINATE, CLEAR
}
