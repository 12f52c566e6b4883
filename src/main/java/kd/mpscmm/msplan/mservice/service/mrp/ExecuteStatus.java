/*
 * Execution states of a calculation step, each mapped to the one-letter code stored in the log
 * entry.
 */
package kd.mpscmm.msplan.mservice.service.mrp;

/**
 * 运算步骤执行状态, alias 为日志分录 entryresult 的下拉值
 */
public enum ExecuteStatus {

    RUNNING("A"), FINISHED("B"), MANU_STOP("C"), ERROR_STOP("D");

    private final String alias;

    ExecuteStatus(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
