/*
 * Default implementation handed to the proxy in CalcRunningTaskExtUtil; each retry count it
 * reports is 1.
 */
package kd.mpscmm.msplan.ext.calcrunning;

import kd.sdk.mmc.mrp.ICalcRunningTaskSdkExt;

public class CalcRunningTaskSdkExt implements ICalcRunningTaskSdkExt {

	@Override
	public int calEcnEstimateFailRetryCount() {
		return 1;
	}

	@Override
	public int calMrpByBizPlanFailRetryCount() {
		return 1;
	}

	@Override
	public int getSendFailRetryCount() {
		return 1;
	}
}
