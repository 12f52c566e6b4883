/*
 * Holds two maps that callers fill in step, date string to index and index back to date; nothing
 * here keeps them consistent.
 */
package kd.mpscmm.common.entity.planorder;

import java.util.HashMap;
import java.util.Map;

/**
 * 组织的工作日：工作日（yyyy-MM-dd 00:00:00）与其顺序号的双向映射
 */
public class WorkDayResult {

    private final Map<String, Integer> dateIndexMap = new HashMap<>();
    private final Map<Integer, String> indexdateMap = new HashMap<>();

    public Map<String, Integer> getDateIndexMap() {
        return dateIndexMap;
    }

    public Map<Integer, String> getIndexdateMap() {
        return indexdateMap;
    }
}
