/*
 * Delegates both resource-check queries to the mpdm service of the same name through
 * DispatchServiceHelper.invokeService. It passes the parameter map unchanged and casts the
 * returned object to the map or set type of the interface.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.bizplugin;

import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.msplan.mservice.resourcecheck.IResourceCheckGetDataService;

public class CheckMaterialInvBeforeOrderIssue implements IResourceCheckGetDataService {

    @Override
    public Map<Object, Object> getBizQueryBizIdMap(Map<String, Object> paramMap) throws KDException {
        // A null result from the remote call is returned as null.
        return (Map<Object, Object>) DispatchServiceHelper.invokeService("kd.bd.mpdm.servicehelper", "mpdm", "CheckMaterialInvBeforeOrderIssue", "getBizQueryBizIdMap", new Object[]{paramMap});
    }

    @Override
    public Set<Object> getBizQueryBizIdSet(Map<String, Object> paramMap) throws KDException {
        return (Set<Object>) DispatchServiceHelper.invokeService("kd.bd.mpdm.servicehelper", "mpdm", "CheckMaterialInvBeforeOrderIssue", "getBizQueryBizIdSet", new Object[]{paramMap});
    }
}
