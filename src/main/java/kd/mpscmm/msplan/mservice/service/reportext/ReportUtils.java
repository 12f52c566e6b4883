/*
 * Null-or-empty checks for maps and sets, and a field lookup on a DataSet's row metadata.
 */
package kd.mpscmm.msplan.mservice.service.reportext;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;

/**
 * 报表扩展的通用判断。
 */
public class ReportUtils {

    public static boolean isNullMap(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNullSet(Set<?> set) {
        return set == null || set.isEmpty();
    }

    /**
     * 数据集是否含有该字段（不区分大小写），数据集为空时返回 false。
     */
    public static boolean isContainsField(String field, DataSet dataSet) {
        // A negative index means the field is absent.
        return dataSet != null && dataSet.getRowMeta().getFieldIndex(field, false) >= 0;
    }
}
