/*
 * Allocation service contract: match keys per scheme, quota query and calculation via maps, and
 * clearing stored results by batch id.
 */
package kd.mpscmm.msplan.mservice.alloc.api;

import java.util.Map;
import java.util.Set;

/**
 * 分配计算微服务接口：匹配条件、配额查询、配额计算及批次结果清理
 */
public interface IAllocCalculateService {

    Set<String> allocQueryMatchKey(Long allocSchemeId);

    Map<String, Object> allocQueryService(Map<String, Object> queryMap);

    Map<String, Object> allocCalculateService(Map<String, Object> calMap);

    void clearBatchResult(String batchId);
}
