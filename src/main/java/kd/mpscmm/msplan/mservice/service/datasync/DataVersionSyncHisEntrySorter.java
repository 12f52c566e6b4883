/*
 * Orders history entries by their startdatetime long value, larger first; Long.compare(o2, o1)
 * swaps the operands, so 200 sorts before 100.
 */
package kd.mpscmm.msplan.mservice.service.datasync;

import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 同步历史排序：按开始时间倒序，最新的同步在前
 */
public class DataVersionSyncHisEntrySorter implements Comparator<DynamicObject> {

    @Override
    public int compare(DynamicObject o1, DynamicObject o2) {
        return Long.compare(o2.getLong("startdatetime"), o1.getLong("startdatetime"));
    }
}
