/*
 * Returns the first planOrderEntryscraprateNoCheck result from an extension proxy built around
 * PlanOrderServiceSdkExt, defaulting to true.
 */
package kd.mpscmm.msplan.ext.planOrder;

import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.sdk.mmc.mrp.IPlanOrderServiceSdkExt;

public class PlanOrderExtUtil {
	private static PluginProxy<IPlanOrderServiceSdkExt> genExtPlugin() {
		IPlanOrderServiceSdkExt extPluginClass = new PlanOrderServiceSdkExt();
		return PluginProxy.create(extPluginClass, IPlanOrderServiceSdkExt.class,
				"MRP_PLANORDER_SERVICE_SDK_EXT", null);
	}

	public static boolean getEntryscraprateNoCheck() {
		PluginProxy<IPlanOrderServiceSdkExt> extPlugin = genExtPlugin();
		if (extPlugin != null) {
			List<Boolean> result = extPlugin.callReplace(
					(plugin) -> plugin.planOrderEntryscraprateNoCheck());
			if (result != null && !result.isEmpty()) {
				// A null or empty result list falls through to true, the same value the default
				// implementation gives.
				return result.get(0);
			}
		}
		return true;
	}
}
