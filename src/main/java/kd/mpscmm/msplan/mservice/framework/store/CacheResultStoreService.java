/*
 * Keeps the per-task data of the distributed task framework in a named cache region, under three
 * keys built from the task id: a map from message id to result JSON, a set of processed message
 * ids, and a completion flag. Each method that reaches the cache opens its own CacheService from
 * CacheServiceFactory for the region and closes it through try-with-resources. It logs any failure
 * and rethrows it as ResultException. Methods that add data reset a one-hour expiry on the key
 * they wrote, and clear deletes all three keys at once; the region name is the only state held
 * between calls.
 */
package kd.mpscmm.msplan.mservice.framework.store;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msplan.business.framework.cache.CacheService;
import kd.mpscmm.msplan.business.framework.exception.ResultException;
import kd.mpscmm.msplan.business.framework.store.ResultStoreService;
import kd.mpscmm.msplan.mservice.framework.factory.CacheServiceFactory;

/**
 * 分布式任务框架 - 基于Cache的结果存储服务实现
 * <p>分布式缓存的高速键值存储。<code><br>
 *  1、利用CacheService缓存计算结果信息。<br>
 * </code></p>
 */
public class CacheResultStoreService implements ResultStoreService {
    
    private static final Log logger = LogFactory.getLog(CacheResultStoreService.class);
    
    /**
     * 缓存区域名称
     */
    private String region;
    
    /**
     * 任务结果缓存key前缀
     */
    private static final String RESULT_KEY_PREFIX = "mpscmm_msplan_task_result:";
    
    /**
     * 已处理消息缓存key前缀
     */
    private static final String PROCESSED_MESSAGES_KEY_PREFIX = "mpscmm_msplan_task_processed:";
    
    /**
     * 任务完成状态缓存key前缀
     */
    private static final String TASK_COMPLETED_KEY_PREFIX = "mpscmm_msplan_task_completed:";
    
    /**
     * 缓存过期时间（秒）
     */
    private static final int DEFAULT_EXPIRY_SECONDS = 3600;
    
    /**
     * 构造函数
     * @param region 缓存区域
     */
    public CacheResultStoreService(String region) {
        // The region is passed to CacheServiceFactory on every call, so all methods of one
        // instance read and write the same cache region; the shown code never reassigns it.
        this.region = region;
    }
    
    @Override
    public void storeResult(String taskId, String messageId, String resultJson) throws ResultException {
        // A fresh service is obtained per call and closed when the block ends, even on failure, so
        // no connection is shared between methods or threads through this object.
        try (CacheService cacheService = CacheServiceFactory.getCacheService(this.region)) {
            // With taskId "T1" the key becomes "mpscmm_msplan_task_result:T1", and messageId is
            // the entry inside it, so all results of one task share a single cache key.
            String key = RESULT_KEY_PREFIX + taskId;
            cacheService.put(key, messageId, resultJson);
            // The expiry applies to the whole task key, not to one entry, so each store pushes the
            // lifetime of every result of the task to 3600 seconds after this latest write.
            cacheService.expire(key, DEFAULT_EXPIRY_SECONDS);

            logger.debug("DistributeTask-storeResult-success: taskId={}, messageId={}", taskId, messageId);
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-storeResult-fail: taskId=%s, messageId=%s", taskId, messageId), e);
            // The catch covers Exception, so failures from the factory, the cache calls or the
            // close all reach the caller as ResultException carrying the original cause.
            throw new ResultException("Cache store result failed", e);
        }
    }

    @Override
    public String getResult(String taskId, String messageId) throws ResultException {
        try (CacheService cacheService = CacheServiceFactory.getCacheService(this.region)) {
            String key = RESULT_KEY_PREFIX + taskId;
            // Reading does not touch the expiry, so a result that is only read still disappears an
            // hour after the last write to this task key.
            return cacheService.get(key, messageId);
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-getResult-fail: taskId=%s, messageId=%s", taskId, messageId), e);
            throw new ResultException("Cache get result failed", e);
        }
    }

    public Map<String, String> getAllResults(String taskId) throws ResultException {
        try (CacheService cacheService = CacheServiceFactory.getCacheService(this.region)) {
            String key = RESULT_KEY_PREFIX + taskId;
            // Returns every message result stored under the task's result key, whether it was
            // written by storeResult or by batchStoreResults.
            return cacheService.getAllByType(key);
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-getAllResults-fail: taskId=%s", taskId), e);
            throw new ResultException("Cache get all results failed", e);
        }
    }

    public void removeResult(String taskId, String messageId) throws ResultException {
        try (CacheService cacheService = CacheServiceFactory.getCacheService(this.region)) {
            String key = RESULT_KEY_PREFIX + taskId;
            // Only the one entry is deleted and the expiry is not reset, so the remaining results
            // of the task keep their earlier lifetime.
            cacheService.remove(key, new String[]{messageId});

            logger.debug("DistributeTask-removeResult-success: taskId={}, messageId={}", taskId, messageId);
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-removeResult-fail: taskId=%s, messageId=%s", taskId, messageId), e);
            throw new ResultException("Cache remove result failed", e);
        }
    }
    
    @Override
    public void markMessageProcessed(String taskId, String messageId) throws ResultException {
        try (CacheService cacheService = CacheServiceFactory.getCacheService(this.region)) {
            String key = PROCESSED_MESSAGES_KEY_PREFIX + taskId;
            // Processed ids live under a separate key from the results, so marking a message does
            // not depend on a result having been stored for it.
            cacheService.addToSet(key, new String[]{messageId});
            cacheService.expire(key, DEFAULT_EXPIRY_SECONDS);

            logger.debug("DistributeTask-markMessageProcessed-success: taskId={}, messageId={}", taskId, messageId);
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-markMessageProcessed-fail: taskId=%s, messageId=%s", taskId, messageId), e);
            throw new ResultException("Cache mark message processed failed", e);
        }
    }

    public boolean isMessageProcessed(String taskId, String messageId) throws ResultException {
        try (CacheService cacheService = CacheServiceFactory.getCacheService(this.region)) {
            String key = PROCESSED_MESSAGES_KEY_PREFIX + taskId;
            // Checks membership in the processed set written by markMessageProcessed and
            // batchMarkMessagesProcessed.
            return cacheService.containsInSet(key, messageId);
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-isMessageProcessed-fail: taskId=%s, messageId=%s", taskId, messageId), e);
            throw new ResultException("Cache check message processed failed", e);
        }
    }

    @Override
    public Set<String> getProcessedMessages(String taskId) throws ResultException {
        try (CacheService cacheService = CacheServiceFactory.getCacheService(this.region)) {
            String key = PROCESSED_MESSAGES_KEY_PREFIX + taskId;
            String[] values = cacheService.getSetValues(key);

            // When the cache returns null, the caller gets an empty immutable set; otherwise it
            // gets a new HashSet that can be changed, and repeated ids in the array collapse into
            // one.
            return values == null ? Collections.emptySet() : new HashSet<>(Arrays.asList(values));
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-getProcessedMessages-fail: taskId=%s", taskId), e);
            throw new ResultException("Cache get processed messages failed", e);
        }
    }

    public int getProcessedMessageCount(String taskId) throws ResultException {
        try (CacheService cacheService = CacheServiceFactory.getCacheService(this.region)) {
            String key = PROCESSED_MESSAGES_KEY_PREFIX + taskId;
            Integer length = cacheService.getSetLength(key);

            // A missing length is reported as 0, so a task that has never marked a message counts
            // as having no processed messages.
            return length != null ? length : 0;
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-getProcessedMessageCount-fail: taskId=%s", taskId), e);
            throw new ResultException("Cache get processed message count failed", e);
        }
    }

    @Override
    public void removeProcessedMessages(String taskId, Set<String> messageIds) throws ResultException {
        try (CacheService cacheService = CacheServiceFactory.getCacheService(this.region)) {
            String key = PROCESSED_MESSAGES_KEY_PREFIX + taskId;
            // A null messageIds fails on toArray inside the try block, so it surfaces as
            // ResultException rather than escaping as a bare exception.
            cacheService.removeSetValues(key, messageIds.toArray(new String[0]));

            logger.debug("DistributeTask-removeProcessedMessages-success: taskId={}, messageIds={}", taskId, messageIds);
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-removeProcessedMessages-fail: taskId=%s", taskId), e);
            throw new ResultException("Cache remove processed message failed", e);
        }
    }
    
    @Override
    public void markTaskCompleted(String taskId) throws ResultException {
        try (CacheService cacheService = CacheServiceFactory.getCacheService(this.region)) {
            String key = TASK_COMPLETED_KEY_PREFIX + taskId;
            // The flag is stored as the string "true", the only value that isTaskCompleted
            // accepts.
            cacheService.put(key, "true");
            cacheService.expire(key, DEFAULT_EXPIRY_SECONDS);

            logger.debug("DistributeTask-markTaskCompleted-success: taskId={}", taskId);
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-markTaskCompleted-fail: taskId=%s", taskId), e);
            throw new ResultException("Cache mark task completed failed", e);
        }
    }

    public boolean isTaskCompleted(String taskId) throws ResultException {
        try (CacheService cacheService = CacheServiceFactory.getCacheService(this.region)) {
            String key = TASK_COMPLETED_KEY_PREFIX + taskId;
            // Putting the constant first makes a missing key, where the get returns null, read as
            // false; any stored value other than exactly "true" also reads as false.
            return "true".equals(cacheService.get(key));
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-isTaskCompleted-fail: taskId=%s", taskId), e);
            throw new ResultException("Cache check task completed failed", e);
        }
    }

    public void batchStoreResults(String taskId, Map<String, String> results) throws ResultException {
        // A null or empty map returns before any cache is opened, so nothing is written and the
        // key's expiry is left untouched.
        if (results == null || results.isEmpty()) {
            return;
        }
        try (CacheService cacheService = CacheServiceFactory.getCacheService(this.region)) {
            String key = RESULT_KEY_PREFIX + taskId;
            // The entries go under the same result key that storeResult uses, so getResult and
            // getAllResults see them the same way as single writes.
            cacheService.put(key, results);
            cacheService.expire(key, DEFAULT_EXPIRY_SECONDS);

            logger.debug("DistributeTask-batchStoreResults-success: taskId={}, size={}", taskId, results.size());
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-batchStoreResults-fail: taskId=%s", taskId), e);
            throw new ResultException("Cache batch store results failed", e);
        }
    }

    public void batchMarkMessagesProcessed(String taskId, Set<String> messageIds) throws ResultException {
        // A null or empty set returns at once without opening the cache or refreshing the expiry
        // of the processed-set key.
        if (messageIds == null || messageIds.isEmpty()) {
            return;
        }
        try (CacheService cacheService = CacheServiceFactory.getCacheService(this.region)) {
            String key = PROCESSED_MESSAGES_KEY_PREFIX + taskId;
            String[] messageIdArray = messageIds.toArray(new String[0]);
            cacheService.addToSet(key, messageIdArray);
            // As with single marks, the one-hour lifetime restarts for the whole processed set of
            // the task.
            cacheService.expire(key, DEFAULT_EXPIRY_SECONDS);

            logger.debug("DistributeTask-batchMarkMessagesProcessed-success: taskId={}, size={}", taskId, messageIds.size());
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-batchMarkMessagesProcessed-fail: taskId=%s", taskId), e);
            throw new ResultException("Cache batch mark messages processed failed", e);
        }
    }

    @Override
    public void clear(String taskId) throws ResultException {
        try (CacheService cacheService = CacheServiceFactory.getCacheService(this.region)) {
            String resultKey = RESULT_KEY_PREFIX + taskId;
            String processedKey = PROCESSED_MESSAGES_KEY_PREFIX + taskId;
            String completedKey = TASK_COMPLETED_KEY_PREFIX + taskId;

            // The three removals run in order, and an exception stops at the failing one, so keys
            // removed before it stay gone while later ones remain until they expire.
            cacheService.remove(resultKey);
            cacheService.remove(processedKey);
            cacheService.remove(completedKey);

            logger.info("DistributeTask-clear-success: taskId={}", taskId);
        } catch (Exception e) {
            logger.error(String.format("DistributeTask-clear-fail: taskId=%s", taskId), e);
            throw new ResultException("Cache clear task data failed", e);
        }
    }
}
