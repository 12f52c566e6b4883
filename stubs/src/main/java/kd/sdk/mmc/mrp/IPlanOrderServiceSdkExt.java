// Stand-in for the platform's plan-order service extension interface: the member the module calls.
package kd.sdk.mmc.mrp;

public interface IPlanOrderServiceSdkExt {

    boolean planOrderEntryscraprateNoCheck();
}
