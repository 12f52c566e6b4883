/*
 * Keeps one CacheService per region string, creating a CommonCacheService the first time a region
 * is requested and returning that same instance afterwards.
 */
package kd.mpscmm.msplan.mservice.framework.factory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.mpscmm.msplan.business.framework.cache.CacheService;
import kd.mpscmm.msplan.mservice.framework.cache.CommonCacheService;

/**
 * 缓存服务工厂类，用于根据区域获取对应的缓存服务实例。
 * 使用单例模式确保每个区域只有一个缓存服务实例。
 */
public class CacheServiceFactory {

    private static final ConcurrentMap<String, CacheService> CACHE = new ConcurrentHashMap<>();

    /**
     * 根据给定的区域获取对应的缓存服务实例。
     *
     * @param region 区域标识符，用于区分不同区域的缓存服务
     * @return 返回对应区域的缓存服务实例
     */
    public static CacheService getCacheService(String region) {
        // 确保region为非null值，避免后续操作出现空指针异常
        if (region == null) {
            // ConcurrentHashMap rejects null keys, so a null region is mapped to the empty key and
            // shares that region's instance.
            region = "";
        }
        // 使用ConcurrentHashMap的原子性操作，确保多线程环境下缓存服务的获取也是线程安全的
        return CACHE.computeIfAbsent(region, CommonCacheService::new);
    }

}
