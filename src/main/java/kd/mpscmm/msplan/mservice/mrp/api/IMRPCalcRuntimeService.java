package kd.mpscmm.msplan.mservice.mrp.api;

/**
 * 运算步骤运行服务: 在本节点异步执行步骤, 返回 runStepId; 结果("true"/"false")与信息(runStepId + "msg")写入运算缓存
 */
public interface IMRPCalcRuntimeService {

    String runStep(String className, int stepIdx, String logEntityNumber, Long ctxId);
}
