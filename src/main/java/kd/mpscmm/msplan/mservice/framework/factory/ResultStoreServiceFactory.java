/*
 * Picks the result store for a task context: database-backed on the fixed database route when the
 * context's type is DATABASE, otherwise cache-backed for the context's region. Each call builds a
 * new instance.
 */
package kd.mpscmm.msplan.mservice.framework.factory;

import static kd.mpscmm.msplan.mservice.framework.consts.RuntimeConst.MMC_DB_ROUTE;

import kd.mpscmm.msplan.business.framework.context.TaskContext;
import kd.mpscmm.msplan.business.framework.enums.ResultStoreServiceType;
import kd.mpscmm.msplan.business.framework.store.ResultStoreService;
import kd.mpscmm.msplan.mservice.framework.store.CacheResultStoreService;
import kd.mpscmm.msplan.mservice.framework.store.DatabaseResultStoreService;

/**
 * 结果存储服务工厂类，根据任务上下文返回不同类型的结果存储服务。
 * 该工厂类主要用于根据任务上下文中定义的结果存储服务类型，创建并提供相应的结果存储服务实例。
 */
public class ResultStoreServiceFactory {

    /**
     * 根据任务上下文获取结果存储服务实例。
     *
     * @param taskContext 任务上下文，包含有关任务的信息，如结果存储服务类型。
     * @return 返回一个结果存储服务实例，可能是数据库存储服务或缓存存储服务，取决于任务上下文中定义的类型。
     */
    public static ResultStoreService getResultStoreService(TaskContext taskContext) {
        // 根据任务上下文中定义的结果存储服务类型，创建并提供相应的存储服务实例。
        if (taskContext.getResultStoreServiceType() == ResultStoreServiceType.DATABASE) {
            // Every DATABASE task uses the same route constant, whatever region its context
            // carries.
            return new DatabaseResultStoreService(MMC_DB_ROUTE);
        } else {
            // Any type other than DATABASE, null included, ends here; a null region is passed
            // through unchanged.
            return new CacheResultStoreService(taskContext.getRegion());
        }

    }

}
