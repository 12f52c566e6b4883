/*
 * Every read and write opens a cache service for the msplan_batchtask region and closes it after
 * that single operation. Each key is prefixed with msplan_batchtask_, the calcId and an
 * underscore, so calcId abc with key fail_tag_key becomes msplan_batchtask_abc_fail_tag_key.
 */
package kd.mpscmm.msplan.mservice.service.batchtask.util;

import kd.mpscmm.msplan.business.framework.cache.CacheService;
import kd.mpscmm.msplan.mservice.framework.factory.CacheServiceFactory;

/**
 * The distributed cache of one batch task, shared by the master and the workers: keys are scoped by calcId.
 */
public class CacheManager {

    private static final String REGION = "msplan_batchtask";

    private final String prefix;

    public CacheManager(String calcId) {
        this.prefix = "msplan_batchtask_" + calcId + "_";
    }

    public void put(String key, String value) {
        try (CacheService cacheService = CacheServiceFactory.getCacheService(REGION)) {
            cacheService.put(prefix + key, value);
        }
    }

    public void put(String key, String value, int timeoutSeconds) {
        try (CacheService cacheService = CacheServiceFactory.getCacheService(REGION)) {
            cacheService.put(prefix + key, value);
            // The expiry is set in a separate call after the write and is given in seconds.
            cacheService.expire(prefix + key, timeoutSeconds);
        }
    }

    public String get(String key) {
        try (CacheService cacheService = CacheServiceFactory.getCacheService(REGION)) {
            return cacheService.get(prefix + key);
        }
    }

    public void removeAll() {
        try (CacheService cacheService = CacheServiceFactory.getCacheService(REGION)) {
            // Every key that getTypesWithPrefix returns for this task's prefix is removed one by
            // one, which leaves other tasks' keys untouched.
            for (String key : cacheService.getTypesWithPrefix(prefix)) {
                cacheService.remove(key);
            }
        }
    }
}
