package kd.mpscmm.msplan.mservice.service.mrp.runner;

import java.util.Timer;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.mpscmm.msplan.mservice.framework.consts.RuntimeConst;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 运算状态管理: 主控与步骤工作线程的存活键(检查线程每秒续期, 停止续期后过期即视为丢失), 以及失败信息, 都在分布式缓存中.
 */
public class CalcStateManager {

    // A liveness key lives this long after its last renewal.
    private static final int ALIVE_SECONDS = 3;

    private static final long CHECK_PERIOD_MS = 1000L;

    private final ExecutionEnv ctx;

    private Timer masterTimer;

    private Timer workerTimer;

    public CalcStateManager(ExecutionEnv ctx) {
        this.ctx = ctx;
    }

    public void startMasterCheckThread() {
        masterTimer = keepAlive(masterKey());
    }

    public void setMasterTerminated() {
        CacheManager.getCache().remove(masterKey());
    }

    public void stopMasterWorker() {
        masterTimer.cancel();
    }

    public boolean isMasterLost() {
        return !CacheManager.getCache().contains(masterKey());
    }

    public void startWorkerCheckThread(String runStepId) {
        workerTimer = keepAlive(workerKey(runStepId));
    }

    public void stopWorkerThread() {
        workerTimer.cancel();
    }

    public boolean isWorkerLost(String runStepId) {
        return !CacheManager.getCache().contains(workerKey(runStepId));
    }

    public void setTerminated(String exception) {
        CacheManager.getCache().put(ctx.getCacheType(), "exception", exception);
        ctx.refreshCache();
    }

    public String getTerminatedException() {
        return (String) CacheManager.getCache().get(ctx.getCacheType(), "exception");
    }

    public void setShortTerminatedException(String exception) {
        CacheManager.getCache().put(ctx.getCacheType(), "shortexception", exception);
    }

    public String getShortTerminatedException() {
        return (String) CacheManager.getCache().get(ctx.getCacheType(), "shortexception");
    }

    private String masterKey() {
        return ctx.getCacheType() + "_master";
    }

    private String workerKey(String runStepId) {
        return ctx.getCacheType() + "_worker_" + runStepId;
    }

    private Timer keepAlive(String key) {
        DistributeSessionlessCache cache = CacheManager.getCache();
        cache.put(key, RuntimeConst.NODE_ID);
        Timer timer = new Timer(key, true);
        timer.scheduleAtFixedRate(ThreadLifeCycleManager.wrapTimerTask(
                () -> cache.expireAfter(key, ALIVE_SECONDS, TimeUnit.SECONDS)), 0, CHECK_PERIOD_MS);
        return timer;
    }
}
