/*
 * Runs lists of MSStep through StepRunner for one ExecutionEnv and reads the resulting mrp_runlog
 * back as "progress|index result message|…". The nested ICalcStep classes script each step's
 * behaviour: Ok returns "ok" plus its index, Fail throws, Stop asks for a manual stop, Meet waits
 * for its parallel partner, and Die throws an Error. local() and remote() read the env field, so
 * each test assigns a fresh env before building its steps. run() also checks that the finished run
 * set summin.
 */
package kd.mpscmm.msplan.mservice.service.mrp;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.mservice.service.mrp.runner.StepRunner;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;
import kd.mpscmm.msplan.mservice.service.mrp.step.MSStep;
import kd.mpscmm.msplan.mservice.service.mrp.step.ParallelMSStep;

/** The MRP step runner: steps run here (lookupLocal) or through IMRPCalcRuntimeService, in parallel, stopped, failing. */
class StepRunnerTest {

    public static class Ok implements ICalcStep {
        public String doWork(ExecutionEnv ctx, int stepIdx) {
            return "ok" + stepIdx;
        }
    }

    public static class Fail implements ICalcStep {
        public String doWork(ExecutionEnv ctx, int stepIdx) {
            throw new IllegalStateException("boom" + stepIdx);
        }
    }

    public static class Stop implements ICalcStep {
        public String doWork(ExecutionEnv ctx, int stepIdx) {
            ctx.setManuStopped();
            return "stopping";
        }
    }

    /** Meets the other parallel step: both must be running at once. */
    public static class Meet implements ICalcStep {
        /**
         * Static latch with count 2, shared by both Meet steps of the one parallel run; once it
         * reaches zero it stays open.
         */
        static final CountDownLatch BOTH = new CountDownLatch(2);

        public String doWork(ExecutionEnv ctx, int stepIdx) {
            BOTH.countDown();
            try {
                // Returns "met" plus the index only if both steps counted down within 5 s; steps
                // run one after the other would give "alone".
                return BOTH.await(5, TimeUnit.SECONDS) ? "met" + stepIdx : "alone";
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The worker's thread dies without a report. */
    public static class Die implements ICalcStep {
        public String doWork(ExecutionEnv ctx, int stepIdx) {
            // An Error rather than an Exception; the log expects "worker lost: …" for this step
            // instead of its message.
            throw new Error("worker died");
        }
    }

    /**
     * Assigned by each test before its steps are built, so the steps and the log share that run's
     * id.
     */
    private ExecutionEnv env;

    private MSStep local(Class<?> c) {
        // The trailing true selects running in this process; remote() passes an app id instead,
        // and null is allowed.
        return new MSStep(env, c.getName(), c.getSimpleName(), null, true);
    }

    private MSStep remote(Class<?> c, String appId) {
        return new MSStep(env, c.getName(), c.getSimpleName(), appId);
    }

    /** Runs the steps and gives the log as "progress|index result message|…"; the steps left stay in the list. */
    private String run(List<MSStep> steps) {
        new StepRunner(env, steps).run();
        DynamicObject log = BusinessDataServiceHelper.loadSingle(env.getCtxId(), "mrp_runlog");
        assertNotNull(log.get("summin"));
        // Entries are sorted by entryindex and printed as "index result message", e.g. "1 B ok1".
        return log.getInt("calculatepro") + "|" + log.getDynamicObjectCollection("entryentity").stream()
                .sorted((a, b) -> a.getInt("entryindex") - b.getInt("entryindex"))
                .map(e -> e.getInt("entryindex") + " " + e.getString("entryresult") + " " + e.getString("entrydetailmsg"))
                .collect(Collectors.joining("|"));
    }

    @Test
    void runsStepsHereRemoteAndInParallel() {
        DynamicObject cloud = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizcloud");
        cloud.set("id", "C1");
        cloud.set("number", "MMC");
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("id", "A1");
        app.set("number", "mrp");
        app.set("bizcloud", cloud);
        // Saves cloud C1 ("MMC") and app A1 ("mrp") so that remote(Ok.class, "A1") can resolve its
        // app.
        SaveServiceHelper.save(new DynamicObject[]{cloud, app});
        env = new ExecutionEnv(ID.genLongId(), "mrp_runlog");
        List<MSStep> steps = new ArrayList<>(Arrays.asList(local(Ok.class), remote(Ok.class, "A1"),
                new ParallelMSStep(env, Arrays.asList(local(Meet.class), remote(Meet.class, null))), local(Ok.class)));
        // The two parallel children take indexes 3 and 4, so the last Ok is 5; "B" marks success,
        // and the runner empties the list.
        assertEquals("100|1 B ok1|2 B ok2|3 B met3|4 B met4|5 B ok5", run(steps));
        assertTrue(steps.isEmpty());
    }

    @Test
    void failureAndManualStopEndTheRun() {
        env = new ExecutionEnv(ID.genLongId(), "mrp_runlog");
        List<MSStep> steps = new ArrayList<>(Arrays.asList(local(Ok.class),
                new ParallelMSStep(env, Arrays.asList(local(Ok.class), local(Fail.class))), local(Ok.class)));
        String log = run(steps);
        // With startsWith, more entries may follow; the parallel step's local Ok gets "D" with no
        // message while the failing one carries the wrapped exception.
        assertTrue(log.startsWith("100|1 B ok1|2 B ok2|3 D |4 D java.lang.RuntimeException: java.lang.IllegalStateException: boom3"), log);
        assertEquals(2, steps.size(), "the failed step and the one after it stay");

        env = new ExecutionEnv(ID.genLongId(), "mrp_runlog");
        // A remote failure logs its own message ("boom1"), and the following step is marked "D" as
        // terminated.
        assertEquals("100|1 D boom1|2 D 运算已终止。", run(new ArrayList<>(Arrays.asList(remote(Fail.class, null), local(Ok.class)))));

        env = new ExecutionEnv(ID.genLongId(), "mrp_runlog");
        // The stopping step itself is logged "A"; the step after it gets "C" with the manual-stop
        // message.
        assertEquals("100|1 B ok1|2 A stopping|3 C 运算已手工终止。",
                run(new ArrayList<>(Arrays.asList(local(Ok.class), local(Stop.class), local(Ok.class)))));
    }

    @Test
    void lostWorkerFailsItsStep() {
        env = new ExecutionEnv(ID.genLongId(), "mrp_runlog");
        String log = run(new ArrayList<>(Arrays.asList(remote(Die.class, null), local(Ok.class))));
        // \w+ matches whatever identifies the lost worker.
        assertTrue(log.matches("100\\|1 D worker lost: \\w+\\|2 D 运算已终止。"), log);
    }
}
