/*
 * Stores task heartbeats per node as rows in a database table. The first send for a task and node
 * pair inserts a row and keeps its generated id in an in-memory map; later sends on the same
 * instance update that row by id. Reads judge health by comparing the stored last-heartbeat time
 * with the caller's timeout. Removal deletes the rows and drops the cached id, so the next send
 * inserts a new row.
 */
package kd.mpscmm.msplan.mservice.framework.heartbeat;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msplan.business.framework.enums.HealthStatus;
import kd.mpscmm.msplan.business.framework.enums.HeartbeatServiceType;
import kd.mpscmm.msplan.business.framework.exception.HeartbeatException;
import kd.mpscmm.msplan.business.framework.heartbeat.HeartbeatService;
import kd.mpscmm.msplan.mservice.framework.utils.DBUtil;

/**
 * 基于数据库持久化记录的心跳服务实现
 * DatabaseHeartbeatStoreService
 */
public class DatabaseHeartbeatStoreService implements HeartbeatService {

    private static final Log logger = LogFactory.getLog(DatabaseHeartbeatStoreService.class);
    private static final String TABLE_NAME = "t_msplan_node_heartbeats";

    // 定义数据库路由
    private final String route;
    // <taskId>_<nodeId> -> heartbeatId
    private final Map<String, Long> task_NodeId2HeartbeatId;

    /**
     * The id map belongs to this instance only, so another instance sending for the same pair
     * inserts a row of its own.
     */
    public DatabaseHeartbeatStoreService(String route) {
        this.task_NodeId2HeartbeatId = new ConcurrentHashMap<>(2);
        this.route = route;
    }

    @Override
    public void sendHeartbeat(String nodeId, String taskId, HealthStatus status) throws HeartbeatException {
        try {
            String key = getTask_NodeIdKey(taskId, nodeId);
            // computeIfAbsent runs the insert at most once per key, even under concurrent sends.
            // If the insert throws, no id is recorded and the next send tries the insert again.
            Long heartbeatId = task_NodeId2HeartbeatId.computeIfAbsent(key, k -> {
                String sql = "INSERT INTO " + TABLE_NAME + " (fid, fnode_id, ftask_id, fstatus, flast_heartbeat) VALUES (?, ?, ?, ?, ?)";
                Long hId = ID.genLongId();
                DBUtil.execute(DBRoute.of(route), sql, hId, nodeId, taskId, status.name(), new Date());
                return hId;
            });

            // On the first send this update runs straight after the insert and rewrites the same
            // status with a fresh time.
            if (heartbeatId > 0) {
                String updateSql = "UPDATE " + TABLE_NAME + " SET fstatus = ?, flast_heartbeat = ? WHERE fid = ?";
                DBUtil.execute(DBRoute.of(route), updateSql, status.name(), new Date(), heartbeatId);
            }
            logger.debug("DistributeTask-sendHeartbeat-success: nodeId={}, taskId={}, status={}", nodeId, taskId, status);
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-sendHeartbeat-fail: nodeId=%s, taskId=%s", nodeId, taskId), e);
            throw new HeartbeatException("Database store heartbeat failed", e);
        }
    }

    @Override
    public HealthStatus getHeartbeat(String nodeId, String taskId, long timeoutMs) throws HeartbeatException {
        try {
            String sql = "SELECT fstatus, flast_heartbeat FROM " + TABLE_NAME + " WHERE fnode_id = ? AND ftask_id = ?";
            // Only the first returned row is read, with no ORDER BY, so when several rows match
            // the pair, the row the query happens to return first decides the result.
            try (DataSet dataSet = DBUtil.queryDataSet(this.getClass().getSimpleName(), DBRoute.of(route), sql, new Object[]{nodeId, taskId})) {
                if (dataSet.hasNext()) {
                    Row rs = dataSet.next();
                    Timestamp lastHeartbeat = rs.getTimestamp("flast_heartbeat");

                    // 检查是否超时
                    long timeDiff = System.currentTimeMillis() - lastHeartbeat.getTime();
                    // With a 30000 ms timeout, a heartbeat written 45000 ms ago is UNHEALTHY
                    // whatever status is stored. A gap of exactly 30000 ms still counts as in
                    // time.
                    if (timeDiff > timeoutMs) {
                        return HealthStatus.UNHEALTHY;
                    }

                    String statusStr = rs.getString("fstatus");
                    return HealthStatus.valueOf(statusStr);
                }
                // A pair with no row gives UNKNOWN rather than an error.
                return HealthStatus.UNKNOWN;
            }
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-getHeartbeat-fail: nodeId=%s, taskId=%s", nodeId, taskId), e);
            throw new HeartbeatException("Database get heartbeat failed", e);
        }
    }

    @Override
    public Map<String, HealthStatus> getTaskHeartbeats(String taskId, long timeoutMs) throws HeartbeatException {
        Map<String, HealthStatus> heartbeats = new HashMap<>();
        try {
            String sql = "SELECT fnode_id, fstatus, flast_heartbeat FROM " + TABLE_NAME + " WHERE ftask_id = ?";
            try (DataSet dataSet = DBUtil.queryDataSet(this.getClass().getSimpleName(), DBRoute.of(route), sql, new Object[]{taskId})) {
                // One reference time is taken for the whole scan, so every row is judged against
                // the same instant.
                long currentTime = System.currentTimeMillis();
                while (dataSet.hasNext()) {
                    Row rs = dataSet.next();
                    String nodeId = rs.getString("fnode_id");
                    Timestamp lastHeartbeat = rs.getTimestamp("flast_heartbeat");

                    // 检查是否超时
                    long timeDiff = currentTime - lastHeartbeat.getTime();
                    // Timed-out nodes are left out of the map instead of being marked UNHEALTHY,
                    // so the result lists only nodes with a fresh heartbeat. If two fresh rows
                    // share a node id, the last one read wins.
                    if (timeDiff > timeoutMs) {
                        continue;
                    }

                    String statusStr = rs.getString("fstatus");
                    HealthStatus status = HealthStatus.valueOf(statusStr);
                    heartbeats.put(nodeId, status);
                }
            }
            return heartbeats;
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-getTaskHeartbeats-fail: taskId=%s", taskId), e);
            throw new HeartbeatException("Database get task heartbeats failed", e);
        }
    }

    @Override
    public void removeHeartbeat(String nodeId, String taskId) throws HeartbeatException {
        try {
            String sql = "DELETE FROM " + TABLE_NAME + " WHERE fnode_id = ? AND ftask_id = ?";
            // If the delete throws, the map entry is kept and later sends keep updating the old
            // id.
            DBUtil.execute(DBRoute.of(route), sql, nodeId, taskId);

            // 删除缓存中的记录
            task_NodeId2HeartbeatId.remove(getTask_NodeIdKey(taskId, nodeId));
            logger.debug("DistributeTask-removeHeartbeat-success: nodeId={}, taskId={}", nodeId, taskId);
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-removeHeartbeat-fail: nodeId=%s, taskId=%s", nodeId, taskId), e);
            throw new HeartbeatException("Database remove heartbeat failed", e);
        }
    }

    /**
     * For task T1 and node N1 the key is "T1_N1".
     */
    private String getTask_NodeIdKey(String taskId, String nodeId) {
        return taskId + "_" + nodeId;
    }


    /**
     * Always reports the database-backed type.
     */
    public HeartbeatServiceType getType() {
        return HeartbeatServiceType.DATABASE;
    }
}
