// Stand-in for the MPDM application's order process-route check: a plain answer, nothing found (the check itself would outgrow its one caller).
package kd.bos.servicehelper.apps.mpdm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CheckOrderProcessRoute {

    public Map<Object, Object> getBizQueryBizIdMap(Map<String, Object> paramMap) {
        return new HashMap<>();
    }

    public Set<Object> getBizQueryBizIdSet(Map<String, Object> paramMap) {
        return new HashSet<>();
    }
}
