/*
 * Upgrade hook that runs two control-org use-range presets in turn. First come ten
 * msplan_algoregister ids in t_msplan_algoregister, then two msplan_businessplan ids in
 * t_msplan_businessplan, every id mapped to 100000 with isTreeType false.
 */
package kd.mpscmm.msplan.mservice.service.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class PfcsCustomCfgUpgradeServiceImpl implements IUpgradeService{

	/**
	 * Capacity hint for the first map, which receives ten entries.
	 */
	private static final int COUNT = 10;

	/**
	 * Capacity hint for the second map, which receives only two entries.
	 */
	private static final int COUNT1 = 10;

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		
		String entity = "msplan_algoregister";
		String tableName = "t_msplan_algoregister";
		Map<Long, Long> dataOrgMap = new HashMap<Long, Long>(COUNT);
		dataOrgMap.put(2475687704801696768L, 100000L);
		dataOrgMap.put(2475687898821934080L, 100000L);
		dataOrgMap.put(2475688186525899776L, 100000L);
		dataOrgMap.put(2475688564130700288L, 100000L);
		dataOrgMap.put(2475688778870676480L, 100000L);
		dataOrgMap.put(2475689022240971776L, 100000L);
		dataOrgMap.put(2475689208988163072L, 100000L);
		dataOrgMap.put(2475689435480579072L, 100000L);
		dataOrgMap.put(2475689746823764992L, 100000L);
		dataOrgMap.put(2475689935533890560L, 100000L);
		boolean isTreeType = false;

		UpgradeResult result = BaseDataServiceHelper.presetCtrlOrgUseRangData(dbKey, entity, tableName, dataOrgMap, isTreeType);
		
		// The second preset runs even when the first has failed; entity and tableName are reused
		// for it.
		entity = "msplan_businessplan";
		tableName = "t_msplan_businessplan";
		// A separate map is used, so the first preset's ids are not sent again.
		Map<Long, Long> dataOrgMaps = new HashMap<Long, Long>(COUNT1);
		dataOrgMaps.put(2475690551299783680L, 100000L);
		dataOrgMaps.put(2475691030507404288L, 100000L);
		
		// A failed first preset is returned, with its log, even when the second one succeeds;
		// otherwise the outcome of the second preset is returned.
		UpgradeResult businessplanResult = BaseDataServiceHelper.presetCtrlOrgUseRangData(dbKey, entity, tableName, dataOrgMaps, isTreeType);
		if (result.isSuccess()) {
			result = businessplanResult;
		}
		
		return result;
	}




}
