// Stand-in for the platform's operation result: the pks of the objects the operation went through, and one message per
// object it failed on.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public void addError(Object pkValue, String message) {
        errors.add(new Info(pkValue, message));
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        errors.add(errorInfo);
    }

    /** The first failure's text, or null. */
    public String getMessage() {
        return errors.isEmpty() ? null : errors.get(0).getMessage();
    }

    private record Info(Object getPkValue, String getMessage) implements IOperateInfo {
    }
}
