/*
 * Upgrade hook presetting control-org use-range data for one mrp_priority_type id in
 * t_mrp_priority, returning the helper's result unchanged.
 */
package kd.mpscmm.msplan.mservice.service.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class OrderPoolPriorityTypeUpgradeService implements IUpgradeService {

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		
		String entity = "mrp_priority_type";
		String tableName = "t_mrp_priority";
		Map<Long, Long> dataOrgMap = new HashMap<Long, Long>(1);
		// The single id maps to 100000, as non-tree data; ver, iteration and sqlFileName are
		// ignored.
		dataOrgMap.put(2388446770691716096L, 100000L);
		
		boolean isTreeType = false;

		return BaseDataServiceHelper.presetCtrlOrgUseRangData(dbKey, entity, tableName, dataOrgMap, isTreeType);
	}

}
