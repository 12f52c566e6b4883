/*
 * Runs a list of steps at once on pooled threads and blocks until all are done. The k-th inner
 * step gets step number stepIdx plus k. Each inner step writes its own log entry from its own
 * thread through the shared recorder, and checks the env status before and after its work.
 */
package kd.mpscmm.msplan.mservice.service.mrp.step;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.threads.ThreadPools;
import kd.mpscmm.msplan.mservice.service.mrp.ExecuteStatus;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;

/**
 * 并行步骤: 内部步骤同时执行, 各占一个步骤序号(从本步骤序号起), 各自在线程中记录自己的步骤日志
 */
public class ParallelMSStep extends MSStep {

    private final List<MSStep> innerSteps;

    private int percent;

    public ParallelMSStep(ExecutionEnv ctx, List<MSStep> innerSteps) {
        super(ctx, null, null, null);
        this.innerSteps = innerSteps;
    }

    public int getInnerStepCount() {
        return innerSteps.size();
    }

    @Override
    public void createStepLog(int stepIdx, int percent) {
        // No entry is written for the wrapper; the index and percent are kept for the inner steps.
        this.stepIdx = stepIdx;
        this.percent = percent;
    }

    /**
     * Waits for all inner steps; the first failure is thrown then.
     */
    @Override
    public void execute() {
        // Counted down in finally, so a failing inner step still releases the wait.
        CountDownLatch done = new CountDownLatch(innerSteps.size());
        AtomicReference<Throwable> error = new AtomicReference<>();
        for (int k = 0; k < innerSteps.size(); k++) {
            MSStep step = innerSteps.get(k);
            // With stepIdx 5 and three inner steps, the steps get 5, 6 and 7.
            int idx = stepIdx + k;
            ThreadPools.executeOnceIncludeRequestContext("mrp-parallel-step-" + ctx.getCtxId() + "-" + idx, () -> {
                try {
                    runInner(step, idx);
                } catch (Throwable t) {
                    // Only the first failure is kept; later ones are dropped.
                    error.compareAndSet(null, t);
                } finally {
                    done.countDown();
                }
            });
        }
        try {
            done.await();
        } catch (InterruptedException e) {
            // An interrupt while waiting becomes an unchecked exception; inner steps may still be
            // running.
            throw new RuntimeException(e);
        }
        if (error.get() != null) {
            throw new RuntimeException(error.get());
        }
    }

    private void runInner(MSStep step, int idx) {
        IExecuteLogRecorder lr = ctx.createLogRecorder();
        long start = System.currentTimeMillis();
        step.createStepLog(idx, percent);
        lr.updateStepLog("entryresult", ExecuteStatus.RUNNING.getAlias());
        lr.saveStepLog(false);
        // A failed check throws before the step runs, which leaves its entry at running.
        ctx.testEnvStatus();
        step.execute();
        ctx.testEnvStatus();
        lr.updateStepLog("entryresult", ExecuteStatus.FINISHED.getAlias());
        // Elapsed ms divided by 60000 and rounded up to 4 places: 90500 ms gives 1.5084 minutes.
        lr.updateStepLog("entryoperatmin", BigDecimal.valueOf(System.currentTimeMillis() - start)
                .divide(BigDecimal.valueOf(60000), 4, RoundingMode.CEILING));
        lr.saveStepLog(true);
    }
}
