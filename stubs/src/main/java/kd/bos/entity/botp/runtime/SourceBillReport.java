// Stand-in for the platform's push report of one source bill: fully successful when the rule gave it a target row.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {

    private final Object billId;
    private final boolean fullSuccess;

    public SourceBillReport(Object billId, boolean fullSuccess) {
        this.billId = billId;
        this.fullSuccess = fullSuccess;
    }

    public Object getBillId() {
        return billId;
    }

    public boolean isFullSuccess() {
        return fullSuccess;
    }

    public String getRowInfo() {
        return "bill " + billId;
    }

    public String buildSummary() {
        return fullSuccess ? "" : "the rule selects no row of it";
    }
}
