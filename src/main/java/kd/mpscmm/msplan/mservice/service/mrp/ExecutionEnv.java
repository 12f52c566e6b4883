/*
 * Identifies one calculation run by its context id and gives every step a shared status check. The
 * stop and failure flags are read from a distributed cache hash keyed by the context id, while
 * workerStopped belongs to this instance only. testEnvStatus aborts a run that was stopped by
 * hand, whose worker failed, or whose master liveness key has expired. refreshCache extends the
 * hash's lifetime after writes.
 */
package kd.mpscmm.msplan.mservice.service.mrp;

import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.mpscmm.msplan.mservice.service.mrp.runner.CacheManager;
import kd.mpscmm.msplan.mservice.service.mrp.runner.CalcStateManager;
import kd.mpscmm.msplan.mservice.service.mrp.runner.ExecuteLogRecorder;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;

/**
 * 运算环境: 运算上下文id与日志实体. 运算的共享状态(手工终止标记、失败信息)在分布式缓存中,
 * 任何节点按 ctxId 恢复的环境都能看到; 运行日志由本环境唯一的记录器写入.
 */
public class ExecutionEnv {

    // The shared state lives this long after the last refresh.
    private static final int CACHE_HOURS = 24;

    private final Long ctxId;

    private final String logEntityNumber;

    /**
     * One recorder per env: createLogRecorder returns this same instance on each call, so all
     * steps using this env share one log header.
     */
    private final IExecuteLogRecorder logRecorder = new ExecuteLogRecorder(this);

    /**
     * Volatile so that a flag set by one thread is seen by step threads calling testEnvStatus. It
     * is never written to the cache, so other nodes do not see it.
     */
    private volatile boolean workerStopped;

    public ExecutionEnv(Long ctxId, String logEntityNumber) {
        this.ctxId = ctxId;
        this.logEntityNumber = logEntityNumber;
    }

    public Long getCtxId() {
        return ctxId;
    }

    public String getLogEntityNumber() {
        return logEntityNumber;
    }

    /** 缓存中本次运算状态的 hash 类型 */
    public String getCacheType() {
        // For ctxId 42 this yields mrp_calcenv_42.
        return "mrp_calcenv_" + ctxId;
    }

    public IExecuteLogRecorder createLogRecorder() {
        return logRecorder;
    }

    /**
     * Throws once the run was stopped by hand, a worker of this env failed, or the master of the run has ended.
     */
    public void testEnvStatus() {
        if (isManuStopped()) {
            throw new KDBizException(ResManager.loadKDString("运算已手工终止。", "ExecutionEnv_0", "mpscmm-msplan-mservice"));
        }
        // Each call builds a CalcStateManager and looks up the master key in the cache.
        if (workerStopped || new CalcStateManager(this).isMasterLost()) {
            throw new KDBizException(ResManager.loadKDString("运算已终止。", "ExecutionEnv_1", "mpscmm-msplan-mservice"));
        }
    }

    public boolean isManuStopped() {
        // Only the presence of the field counts; the stored value is ignored.
        return CacheManager.getCache().contains(getCacheType(), "manustop");
    }

    public void setManuStopped() {
        CacheManager.getCache().put(getCacheType(), "manustop", "true");
        // Extends the hash to 24 hours after this write, so the flag outlives a long run.
        refreshCache();
    }

    public void setWorkerStopped() {
        workerStopped = true;
    }

    public void refreshCache() {
        CacheManager.getCache().expireAfter(getCacheType(), CACHE_HOURS, TimeUnit.HOURS);
    }
}
