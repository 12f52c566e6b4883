/*
 * Serves allocation requests by passing queries and calculations to AllocSchemeHelper and
 * AllocCalHelper, and carries results across calls that share a batch id. A static map, shared by
 * every instance, keeps the record details of each successful calculation in a batch. Each later
 * calculation in that batch receives a copy of them as batchAllocatedData. Entries stay until
 * clearBatchResult is called for the batch, so a caller runs a batch's calculations and then
 * clears it.
 */
package kd.mpscmm.msplan.mservice.service.alloc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msplan.mservice.alloc.api.IAllocCalculateService;
import kd.mpscmm.msplan.mservice.service.alloc.helper.AllocCalHelper;
import kd.mpscmm.msplan.mservice.service.alloc.helper.AllocSchemeHelper;

/**
 * 分配计算接口实现类
 */
public class AllocCalculateServiceImpl implements IAllocCalculateService {

    private static final Log log = LogFactory.getLog(AllocCalculateServiceImpl.class);

    // 静态缓存：按批次存储累计的计算结果，key为batchId，value为累计的结果列表
    // 每次计算成功后追加当前批次结果，需调用clearBatchResult清除
    private static final ConcurrentHashMap<String, List<Map<String, Object>>> BATCH_RESULT_CACHE = new ConcurrentHashMap<>();

    @Override
    public Set<String> allocQueryMatchKey(Long allocSchemeId) {
        log.info("AllocCalculateService.allocQueryMatchKey, allocSchemeId={}", allocSchemeId);
        return AllocSchemeHelper.queryMatchKey(allocSchemeId);
    }

    @Override
    public Map<String, Object> allocQueryService(Map<String, Object> queryMap) {
        log.info("AllocCalculateService.allocQueryService called");
        return AllocCalHelper.getAlloc(queryMap);
    }

    @Override
    public Map<String, Object> allocCalculateService(Map<String, Object> calMap) {
        log.info("AllocCalculateService.allocCalculateService called");

        // 从参数中获取当前批次ID
        String batchId = (String) calMap.get("batchId");

        // 如果有批次ID，将同批次之前累计的计算结果放入参数中
        if (batchId != null) {
            // Prior results are added only when the batch has a non-empty list, so the first call
            // of a batch passes calMap on without batchAllocatedData. The copy keeps the helper's
            // list apart from the cached one, which later calls keep appending to.
            List<Map<String, Object>> previousResults = BATCH_RESULT_CACHE.get(batchId);
            if (previousResults != null && !previousResults.isEmpty()) {
                // 传入累计结果的副本列表
                calMap.put("batchAllocatedData", new ArrayList<>(previousResults));
            }
        }

        // 执行本次计算
        Map<String, Object> result = AllocCalHelper.getAllocResult(calMap);

        // 计算成功后，累计本次结果到缓存中
        if (batchId != null && result != null && Boolean.TRUE.equals(result.get("success"))) {
            // Only a result whose success value is Boolean.TRUE is cached. A null result, a
            // missing or false flag, or a null detail list leaves the batch's cache unchanged.
            List<Map<String, Object>> allocRecordDetails = (List<Map<String, Object>>) result.get("allocRecordDetails");
            if (allocRecordDetails != null) {
                // computeIfAbsent 是原子操作，避免并发竞态
                BATCH_RESULT_CACHE.computeIfAbsent(batchId,
                        k -> Collections.synchronizedList(new ArrayList<>()));
                // The synchronized list keeps concurrent addAll calls on one batch from
                // interleaving inside the list.
                BATCH_RESULT_CACHE.get(batchId).addAll(allocRecordDetails);
            }
        }

        return result;
    }

    @Override
    public void clearBatchResult(String batchId) {
        if (batchId != null) {
            BATCH_RESULT_CACHE.remove(batchId);
            log.info("AllocCalculateService.clearBatchResult, batchId={}", batchId);
        }
    }
}
