/*
 * A step created from its class name and run through doWork with the run env and its step index.
 */
package kd.mpscmm.msplan.mservice.service.mrp.step;

import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 运算步骤实现, 需有公共无参构造; 返回的文本记入步骤日志
 */
public interface ICalcStep {

    String doWork(ExecutionEnv ctx, int stepIdx);
}
