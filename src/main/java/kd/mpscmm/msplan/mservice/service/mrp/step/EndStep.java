/*
 * Writes a run's ending status and error detail into the current thread's step entry, without
 * saving it.
 */
package kd.mpscmm.msplan.mservice.service.mrp.step;

import kd.bos.dataentity.resource.ResManager;
import kd.mpscmm.msplan.mservice.service.datasync.utils.DataSyncUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecuteStatus;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;

/**
 * 结束步骤: 记录运算的终止状态与异常, 由调用方保存
 */
public class EndStep extends MSStep {

    private final Throwable e;

    private final ExecuteStatus status;

    public EndStep(ExecutionEnv ctx, Throwable e, ExecuteStatus status) {
        super(ctx, null, ResManager.loadKDString("运算终止", "EndStep_0", "mpscmm-msplan-mservice"), null);
        this.e = e;
        this.status = status;
    }

    @Override
    public void execute() {
        IExecuteLogRecorder lr = ctx.createLogRecorder();
        lr.updateStepLog("entryresult", status.getAlias());
        // The full stack trace goes to the tag field; the message field holds at most 125
        // characters.
        lr.updateStepLog("entrydetailmsg_tag", DataSyncUtils.getStackTrace(e));
        // String.valueOf turns a null message into the text null; calling e.getMessage() needs a
        // non-null e.
        String msg = String.valueOf(e.getMessage());
        // A 300-character message is cut to its first 125 characters.
        lr.updateStepLog("entrydetailmsg", msg.length() > 125 ? msg.substring(0, 125) : msg);
    }
}
