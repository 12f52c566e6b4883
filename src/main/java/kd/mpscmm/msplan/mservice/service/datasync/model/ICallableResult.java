/*
 * Defines the result contract for a sync task, so callers can read and set row counts, table
 * names, sync rows, the linked history entry and an error without depending on BasedataSyncResult,
 * which implements it.
 */
package kd.mpscmm.msplan.mservice.service.datasync.model;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICallableResult {

    Map<String, Integer> getRowCounts();

    void setRowCounts(Map<String, Integer> rowCounts);

    Map<String, String> getTableNames();

    void setTableNames(Map<String, String> tableNames);

    DynamicObject getHisEntry();

    void setHisEntry(DynamicObject hisEntry);

    Throwable getError();

    void setError(Throwable error);

    Map<Long, BigDecimal> getSyncRows();

    void setSyncRows(Map<Long, BigDecimal> syncRows);
}
