/*
 * Each call issues one UPDATE on t_msplan_batchtask_log for the row whose fid is the id given at
 * construction. The update sets either progress, a terminal status with end time and duration, or
 * the control queue name. Duration is measured from the start millis passed to the constructor.
 */
package kd.mpscmm.msplan.mservice.service.batchtask.log;

import java.util.Date;

import kd.bos.db.DBRoute;
import kd.mpscmm.msplan.mservice.framework.utils.DBUtil;

/**
 * Writes the progress and the end of a batch task to its msplan_batchtask_log row. Status: D running, A finished,
 * B failed or timed out, C stopped.
 */
public class BatchTaskMainRecorder {

    private final long id;
    private final long startMillis;

    public BatchTaskMainRecorder(long id, long startMillis) {
        this.id = id;
        this.startMillis = startMillis;
    }

    public long getId() {
        return id;
    }

    public void updateResultLog(int progress) {
        update("fprogress = ?", progress);
    }

    public void errResultLog(String status) {
        // Duration is wall-clock milliseconds since startMillis; for example, a task started at
        // 1000 that fails at 6000 records 5000.
        update("fstatus = ?, fendtime = ?, fduration = ?", status, new Date(), System.currentTimeMillis() - startMillis);
    }

    public void endResultLog() {
        // Finishing forces progress to 100 regardless of the last value reported.
        update("fstatus = ?, fprogress = ?, fendtime = ?, fduration = ?", "A", 100, new Date(),
                System.currentTimeMillis() - startMillis);
    }

    public void setControlQueue(String controlQueue) {
        update("fcontrolqueue = ?", controlQueue);
    }

    /**
     * values bind to the placeholders in set in order, and id is appended last for fid; for
     * example, update("fprogress = ?", 40) runs with parameters [40, id].
     */
    private void update(String set, Object... values) {
        Object[] params = new Object[values.length + 1];
        System.arraycopy(values, 0, params, 0, values.length);
        params[values.length] = id;
        DBUtil.execute(new DBRoute("scm"), "UPDATE t_msplan_batchtask_log SET " + set + " WHERE fid = ?", params);
    }
}
