/*
 * Reads three retry counts for calculation tasks through an extension proxy built around
 * CalcRunningTaskSdkExt. Each getter takes the first value from callReplace and falls back to 1.
 */
package kd.mpscmm.msplan.ext.calcrunning;

import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.sdk.mmc.mrp.ICalcRunningTaskSdkExt;

/**
 * 计算服务运行
 */
public class CalcRunningTaskExtUtil {


    /**
     * Builds a fresh proxy on every call, using the default implementation and the extension key
     * MRP_CALC_RUNNING_TASK_SDK_EXT.
     */
    private static PluginProxy<ICalcRunningTaskSdkExt> genExtPlugin() {
        ICalcRunningTaskSdkExt extPluginClass = new CalcRunningTaskSdkExt();
        return PluginProxy.create(extPluginClass,
                ICalcRunningTaskSdkExt.class, "MRP_CALC_RUNNING_TASK_SDK_EXT",
                null);
    }

    public static int getCalEcnEstimateFailRetryCount() {
        PluginProxy<ICalcRunningTaskSdkExt> extPlugin = genExtPlugin();
        if (extPlugin != null) {
            List<Integer> result = extPlugin.callReplace(plugin -> plugin.calEcnEstimateFailRetryCount());
            // Only the first result counts; a null or empty list drops through to the fallback.
            if (result != null && !result.isEmpty()) {
                return result.get(0);
            }
        }
        // Matches the value the default implementation returns.
        return 1;
    }



    /**
     * 获取基于需求源计算异常重试次数
     */
    public static int getCalMrpByBizPlanFailRetryCount() {
        PluginProxy<ICalcRunningTaskSdkExt> extPlugin = genExtPlugin();
        if (extPlugin != null) {
            List<Integer> result = extPlugin.callReplace(plugin -> plugin.calMrpByBizPlanFailRetryCount());
            if (result != null && !result.isEmpty()) {
                return result.get(0);
            }
        }
        return 1;
    }

	/**
	 * Follows the same pattern as the two getters above, for the send retry count.
	 */
	public static int getSendFailRetryCount() {
		PluginProxy<ICalcRunningTaskSdkExt> extPlugin = genExtPlugin();
		if (extPlugin != null) {
			List<Integer> result = extPlugin.callReplace(plugin -> plugin.getSendFailRetryCount());
			if (result != null && !result.isEmpty()) {
				return result.get(0);
			}
		}
		return 1;
	}
}
