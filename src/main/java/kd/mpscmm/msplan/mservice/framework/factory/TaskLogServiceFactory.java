package kd.mpscmm.msplan.mservice.framework.factory;

import kd.mpscmm.msplan.business.framework.log.TaskLogService;
import kd.mpscmm.msplan.mservice.framework.log.DefaultTaskLogService;

/**
 * 任务日志服务工厂类。
 * 该类负责创建任务日志服务的实例。
 */
public class TaskLogServiceFactory {

    /**
     * 获取任务日志服务实例。
     * 此方法用于根据指定的日志表名创建一个任务日志服务实例。
     *
     * @param logTableName 日志表名。用于标识具体的日志存储位置或进行日志操作时的表参考。
     * @return 返回一个新的任务日志服务实例。
     */
    public static TaskLogService getTaskLogService(String logTableName) {
        // 创建一个默认的任务日志服务实例，使用提供的日志表名作为参数。
        return new DefaultTaskLogService(logTableName);
    }

}
