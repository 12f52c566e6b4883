/*
 * Upgrade hook presetting control-org use-range data for one msplan_priority_model id in
 * t_msplan_primodel, returning the helper's result unchanged.
 */
package kd.mpscmm.msplan.mservice.service.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class OrderPoolPriModelUpgradeService implements IUpgradeService {

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		
		String entity = "msplan_priority_model";
		String tableName = "t_msplan_primodel";
		Map<Long, Long> dataOrgMap = new HashMap<Long, Long>(1);
		// MsplanPriModelUpgradeServiceImpl presets this same id in the same table, but under
		// entity msplan_primodel.
		dataOrgMap.put(2388456521643209728L, 100000L);
		
		boolean isTreeType = false;

		return BaseDataServiceHelper.presetCtrlOrgUseRangData(dbKey, entity, tableName, dataOrgMap, isTreeType);
	}

}
