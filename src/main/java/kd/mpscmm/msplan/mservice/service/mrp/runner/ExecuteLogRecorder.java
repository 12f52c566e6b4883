/*
 * Keeps one in-memory run log object and saves it whole on each save. initMRPRunLog must run
 * first, because every other method uses runLog. createStepLog adds an entry and remembers it for
 * the calling thread. updateStepLog edits only that thread's entry, and saveStepLog with stepEnd
 * true forgets it.
 */
package kd.mpscmm.msplan.mservice.service.mrp.runner;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 运算日志记录器: 日志头 id 即运算上下文 id, 每个步骤一条分录(entryindex 为步骤序号).
 * 并行步骤在各自线程中记录, 故当前步骤分录按线程区分; 日志整单保存, 操作互斥.
 */
public class ExecuteLogRecorder implements IExecuteLogRecorder {

    private final ExecutionEnv ctx;

    /**
     * Current entry per thread. A thread that has created no entry makes updateStepLog do nothing.
     */
    private final ThreadLocal<DynamicObject> stepLog = new ThreadLocal<>();

    /**
     * Set only by initMRPRunLog; null before that call.
     */
    private DynamicObject runLog;

    public ExecuteLogRecorder(ExecutionEnv ctx) {
        this.ctx = ctx;
    }

    @Override
    public synchronized void initMRPRunLog() {
        runLog = BusinessDataServiceHelper.newDynamicObject(ctx.getLogEntityNumber());
        runLog.set("id", ctx.getCtxId());
        runLog.set("starttime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{runLog});
    }

    @Override
    public synchronized void createStepLog(int stepIdx, String stepDesc) {
        DynamicObject entry = runLog.getDynamicObjectCollection("entryentity").addNew();
        entry.set("entryindex", stepIdx);
        entry.set("entrystep", stepDesc);
        stepLog.set(entry);
    }

    @Override
    public synchronized void updateStepLog(String field, Object value) {
        if (stepLog.get() != null) {
            stepLog.get().set(field, value);
        }
    }

    @Override
    public synchronized void updateRunLog(String field, Object value) {
        runLog.set(field, value);
    }

    @Override
    public synchronized void saveStepLog(boolean stepEnd) {
        // Saves the whole log, so entries changed by other threads are persisted too.
        SaveServiceHelper.save(new DynamicObject[]{runLog});
        if (stepEnd) {
            stepLog.remove();
        }
    }

    @Override
    public synchronized Date getLogStartDate() {
        return runLog.getDate("starttime");
    }
}
