/*
 * Upgrade hook that reports success with a fixed log message, without reading its arguments or
 * touching any data.
 */
package kd.mpscmm.msplan.mservice.service.upgrade;

import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class ScheduleplanDJUpgradeService implements IUpgradeService {

	private static final String ALGO_KEY = ScheduleplanDJUpgradeService.class.getName();

	private static final DBRoute DB_ROUTE = DBRoute.of("scm");
	private static final DBRoute DB_SYS_ROUTE = DBRoute.of("sys");

	/**
	 * The same successful result comes back for every ver, iteration, dbKey and sqlFileName, so
	 * this step cannot report a failure.
	 */
	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
	
		UpgradeResult result = new UpgradeResult();
    	//返回更新结果，更新成功
    	result.setSuccess(true);
    	//日志记录
    	result.setLog("ScheduleplanDJUpgradeService upgrade success");
		return result;
	}
	

	private void upgrade() {

	}

	private void handleBatch(Object[] planOrderIdSet) {

	}
}
