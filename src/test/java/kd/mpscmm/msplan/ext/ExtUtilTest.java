/*
 * Checks that the extension helpers return defaults when no plugin is registered under their
 * extension keys, and the plugin's answers once one is. Registrations are cleared after each test,
 * so one test's plugins never reach the next.
 */
package kd.mpscmm.msplan.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.extplugin.PluginProxy;
import kd.mpscmm.msplan.ext.calcrunning.CalcRunningTaskExtUtil;
import kd.mpscmm.msplan.ext.planOrder.PlanOrderExtUtil;
import kd.sdk.mmc.mrp.ICalcRunningTaskSdkExt;
import kd.sdk.mmc.mrp.IPlanOrderServiceSdkExt;

class ExtUtilTest {

    /**
     * Returns a different count from each method, so each getter can be matched to the method it
     * reads.
     */
    public static class ThreeRetries implements ICalcRunningTaskSdkExt {
        public int calEcnEstimateFailRetryCount() {
            return 3;
        }

        public int calMrpByBizPlanFailRetryCount() {
            return 4;
        }

        public int getSendFailRetryCount() {
            return 5;
        }
    }

    /**
     * Answers false, the opposite of the default true, so the assertion can only pass if the
     * plugin was consulted.
     */
    public static class CheckScrapRate implements IPlanOrderServiceSdkExt {
        public boolean planOrderEntryscraprateNoCheck() {
            return false;
        }
    }

    /**
     * Without this, the plugins registered in registeredPluginsAnswer would still answer in
     * defaultsWithoutAPlugin.
     */
    @AfterEach
    void clear() {
        PluginProxy.unregisterAll("MRP_CALC_RUNNING_TASK_SDK_EXT");
        PluginProxy.unregisterAll("MRP_PLANORDER_SERVICE_SDK_EXT");
    }

    @Test
    void defaultsWithoutAPlugin() {
        assertEquals(1, CalcRunningTaskExtUtil.getCalEcnEstimateFailRetryCount());
        assertEquals(1, CalcRunningTaskExtUtil.getSendFailRetryCount());
        assertTrue(PlanOrderExtUtil.getEntryscraprateNoCheck());
    }

    @Test
    void registeredPluginsAnswer() {
        PluginProxy.register("MRP_CALC_RUNNING_TASK_SDK_EXT", ThreeRetries.class.getName());
        PluginProxy.register("MRP_PLANORDER_SERVICE_SDK_EXT", CheckScrapRate.class.getName());
        assertEquals(3, CalcRunningTaskExtUtil.getCalEcnEstimateFailRetryCount());
        assertEquals(4, CalcRunningTaskExtUtil.getCalMrpByBizPlanFailRetryCount());
        assertEquals(5, CalcRunningTaskExtUtil.getSendFailRetryCount());
        assertFalse(PlanOrderExtUtil.getEntryscraprateNoCheck());
    }
}
