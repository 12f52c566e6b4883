/*
 * Removes entries from a shared distributed cache region; callers pass a type string, such as the
 * drop-status type, and the plan order ids to evict.
 */
package kd.mpscmm.common.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 计划订单缓存：按类型（如投放状态）存放以计划订单id为键的值
 */
public class PlanOrderCacheMrg {

    private static final String REGION = "mpscmm_planorder";

    private static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }

    /** 投放状态缓存类型，键为计划订单id */
    public static String getType4PlanOrderDropStatus() {
        return "planorder_dropstatus";
    }

    public static void clearCaches(String type, String[] keys) {
        // A null or empty key array skips the cache call entirely.
        if (keys != null && keys.length > 0) {
            getCache().remove(type, keys);
        }
    }
}
