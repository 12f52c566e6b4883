/*
 * Upgrade hook presetting control-org use-range data for eight mrp_algoregister ids in
 * t_mrp_algoregister, returning BaseDataServiceHelper's UpgradeResult unchanged.
 */
package kd.mpscmm.msplan.mservice.service.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class OrderPoolAlgoregisterUpgradeService implements IUpgradeService{

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		
		String entity = "mrp_algoregister";
		String tableName = "t_mrp_algoregister";
		Map<Long, Long> dataOrgMap = new HashMap<Long, Long>(8);
		// All eight ids map to 100000. Two of them also appear in AlgoregisterUpgradeService's
		// map, so both hooks preset those ids.
		dataOrgMap.put(2458280785283889152L, 100000L);
		dataOrgMap.put(2458281306954642432L, 100000L);
		dataOrgMap.put(2458281562303869952L, 100000L);
		dataOrgMap.put(2487001238009400320L, 100000L);
		dataOrgMap.put(2452420287099055104L, 100000L);
		dataOrgMap.put(2462511877868075008L, 100000L);
		dataOrgMap.put(2485072229012876288L, 100000L);
		dataOrgMap.put(2355239353745156096L, 100000L);

		boolean isTreeType = false;

		// Of the hook's arguments only dbKey reaches the helper, along with isTreeType false.
		return BaseDataServiceHelper.presetCtrlOrgUseRangData(dbKey, entity, tableName, dataOrgMap, isTreeType);
	}


}
