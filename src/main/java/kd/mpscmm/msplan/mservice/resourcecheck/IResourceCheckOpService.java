/*
 * Declares how a resource check is started by number, either from parameter maps or from a set of
 * ids, each with and without an explicit useOrg. It also covers job creation from a tag id, check
 * ids and a source map, plus two builders of the result map that carries a log id.
 */
package kd.mpscmm.msplan.mservice.resourcecheck;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDException;

/**
 * 资源检查方案操作服务：启动检查方案并创建后台任务。
 */
public interface IResourceCheckOpService {

    Map<String, Object> start(String resourceCheckNumber, List<Map<String, String>> params) throws KDException;

    Map<String, Object> start(String resourceCheckNumber, List<Map<String, String>> params, long useOrg) throws KDException;

    Map<String, Object> startForIds(String resourceCheckNumber, Set<Long> ids);

    Map<String, Object> startForIds(String resourceCheckNumber, Set<Long> ids, long useOrg);

    /**
     * srcMap maps each Long key to a set of Long ids; the job is returned as a String.
     */
    String createJob(Long tagId, Set<Long> allResourceCheckIdSet, Map<Long, Set<Long>> srcMap);

    String createJob(Long tagId, Set<Long> allResourceCheckIdSet, Map<Long, Set<Long>> srcMap, long useOrg);

    Map<String, Object> buildResult(String msg, boolean resultValue, String logid);

    Map<String, Object> buildErrrorResult(String errorMsg, String logid);
}
