/*
 * Upgrade hook presetting control-org use-range data for one mrp_businessplan id in
 * t_mrp_businessplan, returning the helper's result unchanged.
 */
package kd.mpscmm.msplan.mservice.service.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class OrderPoolBusinessplanUpgradeService implements IUpgradeService {
	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		
		String entity = "mrp_businessplan";
		String tableName = "t_mrp_businessplan";
		Map<Long, Long> dataOrgMap = new HashMap<Long, Long>(1);
		// BusinessplanUpgradeService presets this same id with the same value 100000; only dbKey
		// is taken from the arguments.
		dataOrgMap.put(2355243106321836032L, 100000L);
		
		boolean isTreeType = false;

		return BaseDataServiceHelper.presetCtrlOrgUseRangData(dbKey, entity, tableName, dataOrgMap, isTreeType);
	}


}
