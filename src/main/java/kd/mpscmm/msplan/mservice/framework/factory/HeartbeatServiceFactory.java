/*
 * Chooses the heartbeat store for a task: a database-backed store on the fixed database route when
 * the context asks for DATABASE, otherwise a cache-backed store for the context's region. Each
 * call creates a new instance.
 */
package kd.mpscmm.msplan.mservice.framework.factory;

import static kd.mpscmm.msplan.mservice.framework.consts.RuntimeConst.MMC_DB_ROUTE;

import kd.mpscmm.msplan.business.framework.context.TaskContext;
import kd.mpscmm.msplan.business.framework.enums.HeartbeatServiceType;
import kd.mpscmm.msplan.business.framework.heartbeat.HeartbeatService;
import kd.mpscmm.msplan.mservice.framework.heartbeat.CacheHeartbeatStoreService;
import kd.mpscmm.msplan.mservice.framework.heartbeat.DatabaseHeartbeatStoreService;

/**
 * 心跳服务工厂类，根据任务上下文中的心跳服务类型，创建相应的心跳服务实例。
 */
public class HeartbeatServiceFactory {

    /**
     * 根据给定的任务上下文获取心跳服务实例。
     *
     * @param taskContext 任务上下文，包含心跳服务类型信息。
     * @return 返回相应类型的心跳服务实例，如果 taskContext 为 null，则行为未定义。
     */
    public static HeartbeatService getHeartbeatService(TaskContext taskContext) {
        // Any other type, null included, takes the cache branch; a null taskContext throws
        // NullPointerException on this call.
        if (taskContext.getHeartbeatServiceType() == HeartbeatServiceType.DATABASE) {
            // 如果心跳服务类型为 DATABASE，则创建基于数据库的心跳服务实例
            return new DatabaseHeartbeatStoreService(MMC_DB_ROUTE);
        } else {
            // 默认情况下，创建基于缓存的心跳服务实例
            return new CacheHeartbeatStoreService(taskContext.getRegion());
        }
    }

}
