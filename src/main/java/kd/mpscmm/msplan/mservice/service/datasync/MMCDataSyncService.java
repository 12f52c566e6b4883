/*
 * Keeps per-version state in one shared distributed cache named mmc-datasync under two key
 * prefixes. running_ plus the version id holds the registration time in milliseconds, and steplog_
 * plus the id holds the latest progress text.
 */
package kd.mpscmm.msplan.mservice.service.datasync;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 数据版本同步登记：登记运行中的版本（分布式缓存，远程的快照插入任务也可见），登记被清除即视为取消；同步进度文本供界面展示
 */
public class MMCDataSyncService {

    private static final DistributeSessionlessCache CACHE =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-datasync");

    private static final String RUNNING = "running_";
    private static final String STEP_LOG = "steplog_";

    /** 登记版本同步开始 */
    public static void regist(Long verId) {
        CACHE.put(RUNNING + verId, String.valueOf(System.currentTimeMillis()));
    }

    /** 版本同步是否仍在运行（未被取消） */
    public static boolean exist(Long verId) {
        // Only the presence of the key counts; the stored time is not read here.
        return CACHE.contains(RUNNING + verId);
    }

    /** 同步结束，释放登记 */
    public static void releasLock(Long verId) {
        // Only the running entry is removed; the step log entry stays in the cache.
        CACHE.remove(RUNNING + verId);
    }

    /** 刷新同步进度 */
    public static void refreshStepLogString(Long verId, String msg) {
        CACHE.put(STEP_LOG + verId, msg);
    }
}
