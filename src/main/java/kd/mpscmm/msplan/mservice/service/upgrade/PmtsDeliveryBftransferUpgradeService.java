/*
 * Upgrade hook presetting control-org use-range data for five mrp_billfieldtransfer ids in
 * t_mrp_bftransfer, returning BaseDataServiceHelper's UpgradeResult unchanged.
 */
package kd.mpscmm.msplan.mservice.service.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class PmtsDeliveryBftransferUpgradeService implements IUpgradeService {

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		
		String entity = "mrp_billfieldtransfer";
		String tableName = "t_mrp_bftransfer";
		Map<Long, Long> dataOrgMap = new HashMap<Long, Long>(5);
		// All five ids map to 100000. They share the entity and table of the other two
		// bill-field-transfer hooks, but none of their ids.
		dataOrgMap.put(2427031704033165312L, 100000L);
		dataOrgMap.put(2453676913672300544L, 100000L);
		dataOrgMap.put(2448808801881681920L, 100000L);
		dataOrgMap.put(2449481705682223104L, 100000L);
		dataOrgMap.put(2449443460676080640L, 100000L);
		
		boolean isTreeType = false;

		return BaseDataServiceHelper.presetCtrlOrgUseRangData(dbKey, entity, tableName, dataOrgMap, isTreeType);
	}


}
