/*
 * Returns a DistributeTask initialised with the given id and name, using the distributed
 * implementation only when the JVM property "mpscmm.msplan.distributetask.enable" equals "true"
 * exactly, and the single-machine task in every other case, including when the property is unset.
 */
package kd.mpscmm.msplan.mservice.framework;

import kd.mpscmm.msplan.business.framework.task.DistributeTask;
import kd.mpscmm.msplan.mservice.framework.task.DistributeTaskImpl;
import kd.mpscmm.msplan.mservice.framework.task.StandAloneDTaskImpl;

public class DistributeTaskService {

    public static DistributeTask getDistributeTask(String taskId, String taskName){

        String enableDistribute = System.getProperty("mpscmm.msplan.distributetask.enable");
        if ("true".equals(enableDistribute)){
            return new DistributeTaskImpl().init(taskId, taskName);
        }

        //未启用分布式时使用单机任务
        return new StandAloneDTaskImpl().init(taskId, taskName);
    }
}
