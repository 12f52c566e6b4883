/*
 * Pairs a dimension key with that group's per-indicator daily series. The map is stored as passed
 * in, and the calculation adds and replaces series in it directly.
 */
package kd.mpscmm.msplan.business.planworkbench.orchestrate.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.NavigableMap;

/**
 * 一个维度组合的日数据：关键数据编码 → 日期 → 数量。
 */
public class DimGroupData {

    private final String dimKey;
    private final Map<String, NavigableMap<Date, BigDecimal>> dailyData;

    public DimGroupData(String dimKey, Map<String, NavigableMap<Date, BigDecimal>> dailyData) {
        this.dimKey = dimKey;
        this.dailyData = dailyData;
    }

    public String getDimKey() {
        return dimKey;
    }

    /** 日数据本身（非副本），修改即影响后续计算 */
    public Map<String, NavigableMap<Date, BigDecimal>> getDailyData() {
        return dailyData;
    }
}
