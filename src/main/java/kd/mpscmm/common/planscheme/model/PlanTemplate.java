/*
 * Holds one detail row for a key indicator as a map from dimension key to raw value, with typed
 * getters that convert on read.
 */
package kd.mpscmm.common.planscheme.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 计划明细：一个关键数据的一行数据源明细，按计划维度取值。
 */
public class PlanTemplate {

    private Long keyindicator;
    private final Map<String, Object> detailValues = new HashMap<>(8);

    public Long getKeyindicator() {
        return keyindicator;
    }

    public void setKeyindicator(Long keyindicator) {
        this.keyindicator = keyindicator;
    }

    public Object getDetailValue(String dimKey) {
        return detailValues.get(dimKey);
    }

    public void setDetailValue(String dimKey, Object value) {
        detailValues.put(dimKey, value);
    }

    public Long getDetailValueLong(String dimKey) {
        Object v = detailValues.get(dimKey);
        // Numbers are narrowed with longValue, so 12.9 gives 12; other values are parsed from
        // their text, and text like "abc" throws NumberFormatException.
        return v == null ? null : v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString());
    }

    public Date getDetailValueDate(String dimKey) {
        // A plain cast, so a stored value that is not a Date throws ClassCastException.
        return (Date) detailValues.get(dimKey);
    }

    public BigDecimal getDetailValueBigDecimal(String dimKey) {
        Object v = detailValues.get(dimKey);
        // Other values go through toString, so a Double 0.1 becomes BigDecimal 0.1.
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }
}
