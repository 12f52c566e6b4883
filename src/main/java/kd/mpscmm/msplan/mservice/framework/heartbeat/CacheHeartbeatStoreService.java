package kd.mpscmm.msplan.mservice.framework.heartbeat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msplan.business.framework.cache.CacheService;
import kd.mpscmm.msplan.business.framework.enums.HealthStatus;
import kd.mpscmm.msplan.business.framework.exception.HeartbeatException;
import kd.mpscmm.msplan.business.framework.heartbeat.HeartbeatService;
import kd.mpscmm.msplan.mservice.framework.factory.CacheServiceFactory;

/**
 * 基于缓存的心跳存储服务
 */
public class CacheHeartbeatStoreService implements HeartbeatService {

    private static final Log logger = LogFactory.getLog(CacheHeartbeatStoreService.class);

    // regions 分区
    private final String region;
    private static final String HEARTBEAT_KEY_PREFIX = "mpscmm_msplan_task_heartbeat:";
    // 心跳缓存的过期时长
    private static final long DEFAULT_HEARTBEAT_EXPIRY_SECONDS = 300L;

    public CacheHeartbeatStoreService(String region) {
        this.region = region;
    }


    @Override
    public void sendHeartbeat(String nodeId, String taskId, HealthStatus status) throws HeartbeatException {
        try (CacheService cacheService = CacheServiceFactory.getCacheService(region)) {
            String key = HEARTBEAT_KEY_PREFIX + taskId + ":" + nodeId;
            String value = String.format("%s\u0001%s", status.name(), System.currentTimeMillis());
            cacheService.put(key, value);
            // 设置心跳过期时间
            cacheService.expire(key, DEFAULT_HEARTBEAT_EXPIRY_SECONDS);
            logger.debug("DistributeTask-sendHeartbeat-success: nodeId={}, taskId={}, status={}", nodeId, taskId, status);
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-sendHeartbeat-fail: nodeId=%s, taskId=%s", nodeId, taskId), e);
            throw new HeartbeatException("Cache store heartbeat failed", e);
        }
    }

    @Override
    public HealthStatus getHeartbeat(String nodeId, String taskId, long timeoutMs) throws HeartbeatException {
        try (CacheService cacheService = CacheServiceFactory.getCacheService(region)) {
            String key = HEARTBEAT_KEY_PREFIX + taskId + ":" + nodeId;
            String heartbeatData = cacheService.get(key);
            long currentTime = System.currentTimeMillis();
            return getHealthStatusByHeartbeatData(heartbeatData, currentTime, timeoutMs);
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-getHeartbeat-fail: nodeId=%s, taskId=%s", nodeId, taskId), e);
            throw new HeartbeatException("Cache get heartbeat failed", e);
        }
    }

    private HealthStatus getHealthStatusByHeartbeatData(String heartbeatData, long currentTime, long timeoutMs) {
        if (heartbeatData == null) {
            return HealthStatus.UNKNOWN;
        }
        // 解析心跳数据：状态与时间戳
        String[] strs = heartbeatData.split("\u0001");
        if (strs.length < 2) {
            return HealthStatus.UNKNOWN;
        }
        long timestamp = Long.parseLong(strs[1]);
        if (currentTime - timestamp > timeoutMs) {
            return HealthStatus.UNHEALTHY;
        }
        return HealthStatus.valueOf(strs[0]);
    }

    @Override
    public Map<String, HealthStatus> getTaskHeartbeats(String taskId, long timeoutMs) throws HeartbeatException {
        try (CacheService cacheService = CacheServiceFactory.getCacheService(region)) {
            String pattern = HEARTBEAT_KEY_PREFIX + taskId + ":";
            List<String> keys = cacheService.getTypesWithPrefix(pattern);
            Map<String, HealthStatus> heartbeats = new HashMap<>(keys.size());
            long currentTime = System.currentTimeMillis();

            for (String key : keys) {
                String heartbeatData = cacheService.get(key);
                String nodeId = key.substring(key.lastIndexOf(":") + 1);
                HealthStatus healthStatus = getHealthStatusByHeartbeatData(heartbeatData, currentTime, timeoutMs);
                heartbeats.put(nodeId, healthStatus);
            }
            return heartbeats;
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-getTaskHeartbeats-fail: taskId=%s", taskId), e);
            throw new HeartbeatException("Cache get task heartbeats failed", e);
        }
    }

    @Override
    public void removeHeartbeat(String nodeId, String taskId) throws HeartbeatException {
        try (CacheService cacheService = CacheServiceFactory.getCacheService(region)) {
            String key = HEARTBEAT_KEY_PREFIX + taskId + ":" + nodeId;
            cacheService.remove(key);
            logger.debug("DistributeTask-removeHeartbeat-success: nodeId={}, taskId={}", nodeId, taskId);
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-removeHeartbeat-fail: nodeId=%s, taskId=%s", nodeId, taskId), e);
            throw new HeartbeatException("Cache remove heartbeat failed", e);
        }
    }
}
