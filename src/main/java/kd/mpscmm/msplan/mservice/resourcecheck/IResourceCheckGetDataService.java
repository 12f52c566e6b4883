/*
 * Declares two queries over the same parameter map: one returns each business id with its
 * information, the other returns only the set of ids.
 */
package kd.mpscmm.msplan.mservice.resourcecheck;

import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDException;

/**
 * 资源检查Java插件接口：参数含 qfilter、errorlimitcount、idtag、mainentity、srcentity、resourceCheckId、useOrg；
 * 返回检查不通过的业务id及其信息（键 0L 为整行结果）。
 */
public interface IResourceCheckGetDataService {

    Map<Object, Object> getBizQueryBizIdMap(Map<String, Object> paramMap) throws KDException;

    Set<Object> getBizQueryBizIdSet(Map<String, Object> paramMap) throws KDException;
}
