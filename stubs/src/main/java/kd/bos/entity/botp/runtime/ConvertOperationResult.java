// Stand-in for the platform's push result: the target objects built (not saved), a report per source bill and a message.
package kd.bos.entity.botp.runtime;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {

    private final List<DynamicObject> targets;
    private final List<SourceBillReport> billReports;
    private final String message;

    public ConvertOperationResult(List<DynamicObject> targets, List<SourceBillReport> billReports, String message) {
        this.targets = targets;
        this.billReports = billReports;
        this.message = message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public String getMessage() {
        return message;
    }

    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType targetType) {
        provider.fillReferenceData(targets.toArray(), targetType);
        return targets;
    }
}
