/*
 * Upgrade hook that presets control-org use-range data for entity mrp_algoregister in table
 * t_mrp_algoregister and returns BaseDataServiceHelper's UpgradeResult unchanged.
 */
package kd.mpscmm.msplan.mservice.service.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class AlgoregisterUpgradeService implements IUpgradeService{

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		
		String entity = "mrp_algoregister";
		String tableName = "t_mrp_algoregister";
		Map<Long, Long> dataOrgMap = new HashMap<Long, Long>(2);
		// Two ids, each mapped to 100000; of the hook's arguments only dbKey reaches the helper.
		dataOrgMap.put(2452420287099055104L, 100000L);
		dataOrgMap.put(2462511877868075008L, 100000L);
		boolean isTreeType = false;

		return BaseDataServiceHelper.presetCtrlOrgUseRangData(dbKey, entity, tableName, dataOrgMap, isTreeType);
	}


}
