/*
 * Check plugin that fails every test_rcbill row whose flag is true within the range filter passed
 * under "qfilter". Each failing id maps to a one-item list carrying the "bizexceinfo" text, and
 * the id-set variant returns the keys of that same map.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.mservice.resourcecheck.IResourceCheckGetDataService;

/** A check plugin for the tests: the bills in range whose flag is set fail, with a message. */
public class FlagCheckPlugin implements IResourceCheckGetDataService {

    @Override
    public Map<Object, Object> getBizQueryBizIdMap(Map<String, Object> paramMap) {
        Map<Object, Object> failed = new HashMap<>();
        // The caller's range filter is ANDed onto the flag condition, so only flagged bills inside
        // the range are reported.
        QFilter filter = new QFilter("flag", "=", true).and((QFilter) paramMap.get("qfilter"));
        for (DynamicObject row : QueryServiceHelper.query("test_rcbill", "id", filter.toArray())) {
            failed.put(row.getLong("id"), List.of(Map.of("bizexceinfo", "flag set")));
        }
        return failed;
    }

    @Override
    public Set<Object> getBizQueryBizIdSet(Map<String, Object> paramMap) {
        return getBizQueryBizIdMap(paramMap).keySet();
    }
}
