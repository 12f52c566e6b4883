/*
 * A calculation step that runs its implementation class either remotely through a dispatched
 * business service or locally by reflection, then writes the resulting message into the step log.
 * The remote path calls runStep on the "IMRPCalcRuntimeService" of the cloud and app resolved from
 * appId, then waits on the distributed cache for the outcome. The local path needs className to
 * implement ICalcStep and runs it while a worker check thread is active, which is stopped in every
 * case. createStepLog must run before execute, because it sets stepIdx, which both paths pass on.
 */
package kd.mpscmm.msplan.mservice.service.mrp.step;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.datasync.utils.DataSyncUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecuteStatus;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.runner.CacheManager;
import kd.mpscmm.msplan.mservice.service.mrp.runner.CalcStateManager;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;

/**
 * 运算步骤
 */
public class MSStep {

    private static final Log logger = LogFactory.getLog(MSStep.class);

    /**
     * Fully qualified name of the step implementation; when it is empty, execute only logs an
     * empty message.
     */
    protected String className;

    protected String stepDesc;

    /**
     * Picks the cloud and app for remote dispatch; when it is empty or unknown, "mmc" and "mrp"
     * are used.
     */
    protected String appId;

    protected ExecutionEnv ctx;

    protected DynamicObject runLog;

    protected int stepIdx;

    /**
     * True runs the step inside this process; the four-argument constructor leaves it false, so
     * the step is dispatched remotely.
     */
    protected boolean lookupLocal;

    public MSStep(ExecutionEnv ctx, String className, String stepDesc, String appId) {
        this.ctx = ctx;
        this.className = className;
        this.stepDesc = stepDesc;
        this.appId = appId;
    }

    public MSStep(ExecutionEnv ctx, String className, String stepDesc, String appId, boolean lookupLocal) {
        this.ctx = ctx;
        this.className = className;
        this.stepDesc = stepDesc;
        this.appId = appId;
        this.lookupLocal = lookupLocal;
    }

    public String getClassName() {
        return className;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Stores the index, creates the step's log entry and writes the overall progress to the run
     * log field "calculatepro".
     */
    public void createStepLog(int stepIdx, int percent) {
        this.stepIdx = stepIdx;
        IExecuteLogRecorder lr = ctx.createLogRecorder();
        //创建步骤日志,预置步骤信息
        lr.createStepLog(stepIdx, stepDesc);
        // 开始执行后,跟新日志整体参数
        lr.updateRunLog("calculatepro", percent);
    }

    public void execute() {
        String msg = "";
        if (StringUtils.isNotEmpty(className)) {
            if (!lookupLocal) {
                String cloud = findCloudIdByAppId(appId);
                String app = findAppByAppId(appId);
                // The remote service returns the id under which the step's outcome is later
                // written to the cache.
                String runStepId = (String) DispatchServiceHelper.invokeBizService(cloud, app, "IMRPCalcRuntimeService",
                        "runStep", new Object[]{className, stepIdx, ctx.getLogEntityNumber(), ctx.getCtxId()});
                // A separate manager on the same ctx, used here only to check whether the remote
                // worker for runStepId is still alive.
                CalcStateManager manager = new CalcStateManager(ctx);
                DistributeSessionlessCache cache = CacheManager.getCache();
                // Polls the distributed cache every 200 ms for the result stored under runStepId.
                // Any non-empty value ends the wait, and the text under runStepId + "msg" becomes
                // the message. A value of "false" turns the message into "error". The loop also
                // ends when the worker is reported lost; with no result the step then fails.
                do {
                    String success = getCache(cache, runStepId);
                    if (StringUtils.isNotEmpty(success)) {
                        msg = getCache(cache, runStepId + "msg");
                        if ("false".equals(success)) {
                            msg = "error";
                        }
                        break;
                    }
                    try {
                        Thread.sleep(200);
                        logger.info("isWorkerliving Thread.sleep");
                    } catch (InterruptedException e) {
                        // An interrupt is rethrown unchecked, so it reaches StepRunner's catch as
                        // a step failure.
                        throw new RuntimeException(e);
                    }
                } while (!manager.isWorkerLost(runStepId));
                // A result that arrived in the cache takes precedence over a lost worker; only a
                // lost worker with no result marks the run terminated.
                if (manager.isWorkerLost(runStepId) && StringUtils.isEmpty(getCache(cache, runStepId))) {
                    logger.info("isWorkerLost");
                    manager.setTerminated("worker lost: " + runStepId);
                    msg = "error";
                }
            } else {
                // The local path returns whatever message the implementation's doWork produced.
                msg = runStep(this.className, stepIdx, ctx.getLogEntityNumber(), ctx.getCtxId(), ctx);
            }
        }
        this.stepLog(msg);
    }

    private String runStep(String stepImplClass, int stepIdx, String logEntityNumber, Long envId, ExecutionEnv ctx) {
        // A fresh id keys the worker check thread for this single local run.
        String runStepId = ID.genStringId();
        CalcStateManager manager = new CalcStateManager(ctx);
        manager.startWorkerCheckThread(runStepId);
        return doRunStep(manager, ctx, stepImplClass, stepIdx, logEntityNumber, envId, runStepId);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private String doRunStep(CalcStateManager manager, ExecutionEnv ctx, String stepImplClass, int stepIdx, String logEntityNumber, Long envId, String runStepId) {
        try {
            // The class must be loadable and have an accessible no-argument constructor; any
            // failure here goes to the catch below.
            Class localStepClass = Class.forName(stepImplClass);
            Object inst = localStepClass.newInstance();
            if (!(inst instanceof ICalcStep)) {
                throw new KDBizException("wrong impl");
            }
            ICalcStep localStep = (ICalcStep) inst;
            String calcMsg = localStep.doWork(ctx, stepIdx);
            // The environment cache is refreshed only after doWork succeeds.
            ctx.refreshCache();
            return calcMsg;
        } catch (Throwable e) {
            logger.error("--------mrprunner-remote-ms-call-failed----------", e);
            // Stores the full stack trace and the short message on the state manager and marks the
            // step entry as error stop. It then rethrows, so execute ends without calling stepLog.
            manager.setTerminated(DataSyncUtils.getStackTrace(e));
            manager.setShortTerminatedException(e.getMessage() != null ? e.getMessage() : "null");
            //更新状态
            IExecuteLogRecorder logRecorder = ctx.createLogRecorder();
            logRecorder.updateStepLog("entryresult", ExecuteStatus.ERROR_STOP.getAlias());
            logRecorder.saveStepLog(false);
            throw new RuntimeException(e);
        } finally {
            // Stops the worker check thread on success and on failure alike.
            manager.stopWorkerThread();
        }
    }

    private String getCache(DistributeSessionlessCache cache, String runStepId) {
        return (String) cache.get(runStepId);
    }

    /**
     * On "error", in any letter case, it flags the worker stopped on ctx and replaces the message
     * with the state manager's full and short exception text. The full text goes to
     * "entrydetailmsg_tag" and the short text to "entrydetailmsg".
     */
    private void stepLog(String msg) {
        IExecuteLogRecorder lr = ctx.createLogRecorder();
        String msgShort = msg;
        if ("error".equalsIgnoreCase(msg)) {
            ctx.setWorkerStopped();
            CalcStateManager manager = new CalcStateManager(ctx);
            msg = manager.getTerminatedException();
            msgShort = manager.getShortTerminatedException();
            lr.updateStepLog("entryresult", ExecuteStatus.ERROR_STOP.getAlias());
        }
        // When the manager has no short text, the full message is used instead.
        if (msgShort == null && StringUtils.isNotEmpty(msg)) {
            msgShort = msg;
        }
        // A 300-character message keeps its first 125 characters; one of exactly 125 characters is
        // unchanged.
        if (msgShort != null && msgShort.length() >= 125) {//截断过长的提示
            msgShort = msgShort.substring(0, 125);
        }
        lr.updateStepLog("entrydetailmsg_tag", msg);
        lr.updateStepLog("entrydetailmsg", msgShort);
        //计算日志
        lr.saveStepLog(false);
    }

    /**
     * Returns the cloud number in lower case, or "mmc" when appId is empty or no cloud is found.
     */
    private String findCloudIdByAppId(String appId) {
        String cloudNumber = "mmc";
        if (StringUtils.isNotEmpty(appId)) {
            DynamicObject cloud = BizCloudServiceHelp.getBizCloudByAppID(appId);
            if (cloud != null) {
                cloudNumber = cloud.getString("number").toLowerCase();
            }
        }
        return cloudNumber;
    }

    /**
     * Returns the app number for appId, or "mrp" when it is empty or none is found.
     */
    private String findAppByAppId(String appId) {
        String appNumber = "mrp";
        if (StringUtils.isNotEmpty(appId)) {
            String appNum = BizAppServiceHelp.getAppNumByAppId(appId);
            if (!StringUtils.isEmpty(appNum)) {
                appNumber = appNum;
            }
        }
        return appNumber;
    }
}
