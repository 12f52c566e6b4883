/*
 * Keeps one node per task id in a static map shared by the whole process. Its static methods are
 * synchronized, so the existence check and the creation in getWorkerNode act as one step against
 * the remove and put calls.
 */
package kd.mpscmm.msplan.mservice.framework.node;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.mpscmm.msplan.business.framework.context.TaskContext;
import kd.mpscmm.msplan.business.framework.enums.TaskRunStatus;
import kd.mpscmm.msplan.business.framework.log.TaskLogService;
import kd.mpscmm.msplan.mservice.framework.consts.RuntimeConst;
import kd.mpscmm.msplan.mservice.framework.factory.TaskLogServiceFactory;

public class NodeManager {

	private static final Map<String, TaskWorkerNode> nodes = new ConcurrentHashMap<>();
	
	/**
	 * A new worker node is created only while the task log reports RUNNING; an existing node is
	 * returned whatever that status is.
	 */
	public static synchronized TaskWorkerNode getWorkerNode(TaskContext taskContext) {
		if(nodes.get(taskContext.getTaskId()) == null) {
			TaskLogService taskLogService = TaskLogServiceFactory.getTaskLogService(taskContext.getLogEntity());
			if(TaskRunStatus.RUNNING != taskLogService.getTaskRunStatus(taskContext.getTaskId())) {
				return null;
			}
		}
		return nodes.computeIfAbsent(taskContext.getTaskId(), k -> {
			return new TaskWorkerNode(RuntimeConst.NODE_ID,taskContext);
		});
	}
	
	public static synchronized void removeWorkerNode(String taskId) {
		nodes.remove(taskId);
	}
	
	public static synchronized void putMasterNode(String taskId, TaskMasterNode masterNode) {
		// The map holds TaskWorkerNode values, so a master node stored here replaces any worker
		// node for the same id.
		nodes.put(taskId, masterNode);
	}

}
