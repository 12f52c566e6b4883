package kd.mpscmm.msplan.mservice.service.batchtask.log;

import java.util.Date;

import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.mpscmm.msplan.mservice.framework.utils.DBUtil;

/**
 * The row of one child task in the entries of its msplan_batchtask_log: written by the master with the params, then
 * by the worker with its start, end, status (as the main row's) and error.
 */
public class BatchTaskEventRecorder {

    private final Long logId;
    private final Long childId;
    private final long startMillis;

    public BatchTaskEventRecorder(Long logId, Long childId, long startMillis) {
        this.logId = logId;
        this.childId = childId;
        this.startMillis = startMillis;
    }

    public void mainInitLog(String paramsJson) {
        DBUtil.execute(new DBRoute("scm"), "INSERT INTO t_msplan_batchtask_log_e (fid, fentryid, fseq, fentrychildid,"
                + " fentryparams_tag, fentrystatus) VALUES (?, ?, ?, ?, ?, ?)", logId, ID.genLongId(), childId, childId,
                paramsJson, "D");
    }

    public void endLog() {
        update("A", null);
    }

    public void errLog(String errMsg) {
        update("B", errMsg);
    }

    private void update(String status, String errMsg) {
        DBUtil.execute(new DBRoute("scm"), "UPDATE t_msplan_batchtask_log_e SET fentrystatus = ?, fentrystarttime = ?,"
                + " fentryendtime = ?, fentryerrmsg_tag = ? WHERE fid = ? AND fentrychildid = ?", status,
                new Date(startMillis), new Date(), errMsg, logId, childId);
    }
}
