/*
 * Default implementation for PlanOrderExtUtil's proxy; planOrderEntryscraprateNoCheck returns
 * true.
 */
package kd.mpscmm.msplan.ext.planOrder;

import kd.sdk.mmc.mrp.IPlanOrderServiceSdkExt;

public class PlanOrderServiceSdkExt implements IPlanOrderServiceSdkExt {

	@Override
	public boolean planOrderEntryscraprateNoCheck() {
		return true;
	}
}
