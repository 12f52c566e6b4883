/*
 * Runs one calculation step on this node for the run identified by ctxId and returns at once with
 * a new runStep id. The worker liveness key is written before the task is queued, so the key
 * exists as soon as the caller holds the id. The outcome goes to the cache under the runStep id:
 * true, with the step message under the id plus msg, or false, with the run's failure text set.
 */
package kd.mpscmm.msplan.mservice.service.mrp.runner;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.mpscmm.msplan.mservice.mrp.api.IMRPCalcRuntimeService;
import kd.mpscmm.msplan.mservice.service.datasync.utils.DataSyncUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

/**
 * 运算步骤运行服务: 恢复运算环境, 带存活检查异步执行步骤. 步骤线程意外死亡(Error)时不写结果, 存活键过期后主控视为工作节点丢失.
 */
public class MRPCalcRuntimeServiceImpl implements IMRPCalcRuntimeService {

    private static final Log logger = LogFactory.getLog(MRPCalcRuntimeServiceImpl.class);

    @Override
    public String runStep(String className, int stepIdx, String logEntityNumber, Long ctxId) {
        ExecutionEnv ctx = new ExecutionEnv(ctxId, logEntityNumber);
        String runStepId = ID.genStringId();
        CalcStateManager manager = new CalcStateManager(ctx);
        manager.startWorkerCheckThread(runStepId);
        ThreadPools.executeOnceIncludeRequestContext("mrp-runstep-" + runStepId, () -> {
            DistributeSessionlessCache cache = CacheManager.getCache();
            try {
                // The class needs a public no-argument constructor. A missing class or constructor
                // lands in the catch like any other step failure.
                ICalcStep step = (ICalcStep) Class.forName(className).getDeclaredConstructor().newInstance();
                String msg = step.doWork(ctx, stepIdx);
                ctx.refreshCache();
                cache.put(runStepId + "msg", msg == null ? "" : msg);
                // Written after the message, so a reader that sees true can already read the
                // message.
                cache.put(runStepId, "true");
            } catch (Exception e) {
                logger.error("--------mrprunner-runstep-failed----------", e);
                manager.setTerminated(DataSyncUtils.getStackTrace(e));
                // A null exception message is stored as the text null.
                manager.setShortTerminatedException(e.getMessage() != null ? e.getMessage() : "null");
                cache.put(runStepId, "false");
            } finally {
                // Renewals stop in every case, so the worker key expires about three seconds
                // later. An Error skips both result writes and leaves that expiry as the only
                // signal.
                manager.stopWorkerThread();
            }
        });
        return runStepId;
    }
}
