/*
 * Upgrade hook that presets control-org use-range data for three mrp_billfieldtransfer ids in
 * t_mrp_bftransfer and returns the helper's result as is.
 */
package kd.mpscmm.msplan.mservice.service.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BftransferMpsUpgradeService implements IUpgradeService {

	
	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		String entity = "mrp_billfieldtransfer";
		String tableName = "t_mrp_bftransfer";
		Map<Long, Long> dataOrgMap = new HashMap<Long, Long>(4);
		// Each id maps to 100000; BillfieldtransferUpgradeService and
		// PmtsDeliveryBftransferUpgradeService preset other ids in the same entity and table.
		dataOrgMap.put(2432779923996285952L, 100000L);
		dataOrgMap.put(2432780398145699840L, 100000L);
		dataOrgMap.put(2432781307235802112L, 100000L);
		boolean isTreeType = false;

		return BaseDataServiceHelper.presetCtrlOrgUseRangData(dbKey, entity, tableName, dataOrgMap, isTreeType);
	}
	
}
