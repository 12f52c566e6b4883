package kd.mpscmm.msplan.business.framework.heartbeat;

import java.util.Map;

import kd.mpscmm.msplan.business.framework.enums.HealthStatus;
import kd.mpscmm.msplan.business.framework.exception.HeartbeatException;

/**
 * 节点心跳服务: one heartbeat per task and node.
 */
public interface HeartbeatService {

    void sendHeartbeat(String nodeId, String taskId, HealthStatus status) throws HeartbeatException;

    /**
     * UNKNOWN when the node has no heartbeat, UNHEALTHY when it is older than timeoutMs.
     */
    HealthStatus getHeartbeat(String nodeId, String taskId, long timeoutMs) throws HeartbeatException;

    /**
     * Node id to status, for every node of the task.
     */
    Map<String, HealthStatus> getTaskHeartbeats(String taskId, long timeoutMs) throws HeartbeatException;

    void removeHeartbeat(String nodeId, String taskId) throws HeartbeatException;
}
