// Stand-in for the platform's MRP calculation-run extension interface: the members the module calls.
package kd.sdk.mmc.mrp;

public interface ICalcRunningTaskSdkExt {

    int calEcnEstimateFailRetryCount();

    int calMrpByBizPlanFailRetryCount();

    int getSendFailRetryCount();
}
