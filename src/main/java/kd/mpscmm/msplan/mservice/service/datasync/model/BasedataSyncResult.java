/*
 * Holds what one sync task returns: row counts and table names keyed by string, a map from Long
 * keys to BigDecimal values, the history entry the task belongs to, and any error it hit. Each
 * field starts null and is only read or replaced through its getter and setter, and the setters
 * keep the passed map or object itself rather than a copy.
 */
package kd.mpscmm.msplan.mservice.service.datasync.model;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 任务返回结果
 */
public class BasedataSyncResult implements ICallableResult {

    private Map<String, Integer> rowCounts;

    private Map<Long, BigDecimal> syncRows;

    private Map<String, String> tableNames;

    // 与本线程任务关联的同步历史版本
    private DynamicObject hisEntry;


    /**
     * Stays null unless setError is called, so a null value tells the caller no failure was
     * recorded.
     */
    private Throwable error;

    public Map<String, Integer> getRowCounts() {
        return rowCounts;
    }

    public void setRowCounts(Map<String, Integer> rowCounts) {
        this.rowCounts = rowCounts;
    }

    public Map<String, String> getTableNames() {
        return tableNames;
    }

    public void setTableNames(Map<String, String> tableNames) {
        this.tableNames = tableNames;
    }


    public DynamicObject getHisEntry() {
        return hisEntry;
    }

    public void setHisEntry(DynamicObject hisEntry) {
        this.hisEntry = hisEntry;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public Map<Long, BigDecimal> getSyncRows() {
        return syncRows;
    }

    public void setSyncRows(Map<Long, BigDecimal> syncRows) {
        this.syncRows = syncRows;
    }
}
