/*
 * Contract for writing a run's log header and its per-step entries; steps reach it through
 * ExecutionEnv.createLogRecorder.
 */
package kd.mpscmm.msplan.mservice.service.mrp.runner;

import java.util.Date;

/**
 * 运算日志记录: 日志头与步骤分录. 步骤分录是当前线程最近创建的一条, 保存时 stepEnd 为 true 则该步骤记录结束.
 */
public interface IExecuteLogRecorder {

    void initMRPRunLog();

    void createStepLog(int stepIdx, String stepDesc);

    void updateStepLog(String field, Object value);

    void updateRunLog(String field, Object value);

    void saveStepLog(boolean stepEnd);

    Date getLogStartDate();
}
