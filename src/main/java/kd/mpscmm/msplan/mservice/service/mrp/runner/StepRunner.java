/*
 * Runs a list of calculation steps in order on the calling thread, logging each one and raising
 * the run's progress percentage as it goes. For each step it creates a step log entry, saves it as
 * running, executes the step, removes it from the list and then marks it finished with its
 * timings. Any Throwable ends the loop, and an EndStep is then logged after the last started index
 * with a manual-stop or error-stop status. The state manager's master check thread starts before
 * the loop and is stopped in the finally block, so it is stopped whether the run succeeds or
 * fails.
 */
package kd.mpscmm.msplan.mservice.service.mrp.runner;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.NetAddressUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecuteStatus;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.EndStep;
import kd.mpscmm.msplan.mservice.service.mrp.step.MSStep;
import kd.mpscmm.msplan.mservice.service.mrp.step.ParallelMSStep;

/**
 * 运算步骤执行器
 */
public class StepRunner implements Runnable {

    /**
     * Local IP address, looked up on the first getIP call and reused after that.
     */
    private String ipAddress;

    private ExecutionEnv ctx;

    private List<MSStep> steps;

    private static final Log logger = LogFactory.getLog(StepRunner.class);

    /**
     * Built from the same ctx in the constructor; its master check thread lives only for the
     * length of run.
     */
    private CalcStateManager stateManager;

    public StepRunner(ExecutionEnv ctx, List<MSStep> steps) {
        this.ctx = ctx;
        this.steps = steps;
        this.stateManager = new CalcStateManager(ctx);
    }

    public CalcStateManager getStateManager() {
        return stateManager;
    }

    @Override
    public void run() {
        int percent = 0;
        int i = 0;
        IExecuteLogRecorder lr = ctx.createLogRecorder();
        logger.warn(String.format("ctxid: %s, mrprunner-main-inst, ip: %s", ctx.getCtxId(), getIP()));
        try {
            stateManager.startMasterCheckThread();
            // Each step's share of 100, rounded up: 3 steps give 34 and 7 give 15. An empty list
            // makes this divide throw ArithmeticException, which the catch below handles like a
            // step failure.
            int stepPercent = new BigDecimal("100").divide(new BigDecimal(steps.size()), 0, RoundingMode.UP).intValue();
            // Only a single step gives a share of 100; it is lowered to 90.
            if (stepPercent >= 100){
                stepPercent  = 90;
            }
            //日志表记录头
            lr.initMRPRunLog();
            int stepSize = steps.size();
            Iterator<MSStep> iter = steps.iterator();
            while (iter.hasNext()) {
                i = i + 1;
                percent += stepPercent;
                MSStep step = iter.next();
                // Progress is capped at 100, and only the last step may show 100. With 11 steps
                // the share is 10, so the tenth step reaches 100 and is shown as 99, and the
                // eleventh gives 110 and is capped at 100.
                if (percent > 100) {
                    percent = 100;
                }
                if (percent == 100 && i != stepSize) {
                    percent = 99;
                }
                // Start time for the step's duration, which curStepEnd computes.
                long stepStartTime = System.currentTimeMillis();
                //创建步骤日志
                step.createStepLog(i, percent);
                lr.updateStepLog("entryresult", ExecuteStatus.RUNNING.getAlias());//进入时先保存一份
                lr.saveStepLog(false);
                ctx.testEnvStatus();
                if (step instanceof ParallelMSStep) {//并行作业
                    // The inner steps take the indexes from i on, so the index moves past them. The
                    // number of steps left, stepSize - i, stays the same: stepSize 5, i 2 and 4
                    // inner steps give stepSize 8 and i 5.
                    int innerCount = ((ParallelMSStep) step).getInnerStepCount() - 1;
                    stepSize = stepSize + innerCount;
                    i = i + innerCount;
                }
                //执行计算

                step.execute();
                iter.remove();//删除已经执行的步骤，抛异常后可以保留失败步骤
                ctx.testEnvStatus();
                //计算日志
                curStepEnd(stepStartTime);
            }
        } catch (Throwable e) {
            logger.error("MRPRunner:", e);
            //记录异常
            ExecuteStatus status;
            // A manual stop flagged on ctx is logged as MANU_STOP, and any other failure as
            // ERROR_STOP.
            if (ctx.isManuStopped()) {
                status = ExecuteStatus.MANU_STOP;
            }else {
                status = ExecuteStatus.ERROR_STOP;
            }
            EndStep step = new EndStep(ctx, e, status);
            // A failure while recording the end step is only logged, so onTerminated still runs.
            try {
                // The end step takes the index after the last one started and reports progress
                // 100.
                step.createStepLog(i+1, 100);
                step.execute();
                //计算日志
                lr.saveStepLog(true);
            } catch (Throwable t) {
                logger.error("MRPRunner", t);
            }
        } finally {
            onTerminated();
        }
    }

    /**
     * Marks the current step finished and stores its time in minutes to 4 places, rounded up:
     * 90,000 ms gives 1.5000. The run total, measured from the log start date, uses 2 places:
     * 61,000 ms gives 1.02.
     */
    private void curStepEnd(long stepStartTime) {
        IExecuteLogRecorder lr = ctx.createLogRecorder();
        ExecuteStatus status = ExecuteStatus.FINISHED;
        lr.updateStepLog("entryresult", status.getAlias());
        long endTime = System.currentTimeMillis();
        BigDecimal stepTime = BigDecimal.valueOf(endTime - stepStartTime).divide(BigDecimal.valueOf(60000), 4, RoundingMode.CEILING);
        lr.updateStepLog("entryoperatmin", stepTime);//步骤执行时间
        Date startDate = lr.getLogStartDate();
        BigDecimal time = BigDecimal.valueOf(endTime - startDate.getTime()).divide(BigDecimal.valueOf(60000), 2, RoundingMode.CEILING);
        lr.updateRunLog("summin", time);
        // 计算日志
        lr.saveStepLog(true);
    }

    /**
     * Marks the master as terminated before stopping its worker.
     */
    private void onTerminated() {
        stateManager.setMasterTerminated();//排除终止线程的引用
        stateManager.stopMasterWorker();
        logger.info("MRPRunner (ctxId=" + ctx.getCtxId() + ") terminated");
    }

    /**
     * Lazy lookup of the local IP address, cached in ipAddress.
     */
    public String getIP() {
        if (ipAddress != null) {
            return ipAddress;
        }
        ipAddress = NetAddressUtils.getLocalIpAddress();
        return ipAddress;
    }
}
