/*
 * Supplies the distributed sessionless cache of the task region, looked up on each call, which
 * holds a run's shared state and liveness keys.
 */
package kd.mpscmm.msplan.mservice.service.mrp.runner;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.mpscmm.msplan.mservice.framework.consts.RuntimeConst;

/**
 * 运算使用的分布式缓存(任务执行地机房 region)
 */
public class CacheManager {

    public static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(RuntimeConst.TASK_REGION);
    }
}
