// Stand-in for the platform's push arguments: the rule and the selected rows (the rule names the source and target
// entities; rights are not checked and the per-bill report is always built).
package kd.bos.entity.botp.runtime;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

public class PushArgs {

    private String ruleId;
    private List<ListSelectedRow> selectedRows;

    public void setSourceEntityNumber(String sourceEntityNumber) {
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(List<ListSelectedRow> selectedRows) {
        this.selectedRows = selectedRows;
    }

    public void setHasRight(boolean hasRight) {
    }

    public void setBuildConvReport(boolean buildConvReport) {
    }
}
