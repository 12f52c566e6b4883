/*
 * Batch task event that hands its whole parameter map to ExecDataService to run a single check
 * item.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.task.batch;

import java.util.Map;

import kd.mpscmm.msplan.mservice.service.batchtask.BatchTaskEvent;
import kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecDataService;

/**
 * 分布式执行一个单个检查项点：参数为 resourceCheckId、joblogid、resultTableId、resultTableEntityNumber、useOrg、execSize。
 */
public class BatchComputeTaskEvent implements BatchTaskEvent {

    @Override
    public void execute(Map params) {
        // The parameters are passed on unchanged and untyped.
        ExecDataService.getInstance().execSingleData(params);
    }
}
