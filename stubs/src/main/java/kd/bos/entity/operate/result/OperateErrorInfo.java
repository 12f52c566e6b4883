// Stand-in for the platform's operation message: its code, level, the bill (and entry row) it is about and its text.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {

    private final String errorCode;
    private final ErrorLevel level;
    private final Object pkValue;
    private final Object entryPkValue;
    private String message;
    private String entityKey;
    private int rowIndex;

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
        this(errorCode, level, pkValue, null);
    }

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue, Object entryPkValue) {
        this.errorCode = errorCode;
        this.level = level;
        this.pkValue = pkValue;
        this.entryPkValue = entryPkValue;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public Object getEntryPkValue() {
        return entryPkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }
}
