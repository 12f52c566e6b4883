/*
 * Aggregates one indicator's dated values over an inclusive date window, either by summing them or
 * by taking the latest one.
 */
package kd.mpscmm.msplan.business.planworkbench.aggregate;

import java.math.BigDecimal;
import java.util.Date;
import java.util.NavigableMap;

import kd.mpscmm.common.enums.KeyIndicatorAggTypeEnum;

public class DateRangeAggregator {

    /**
     * 把日数据汇总到 [startDate, endDate]（均含）：SUM 求和，LAST 取最后一个有数日期的值；期间内无数时返回null。
     */
    public static BigDecimal aggregate(NavigableMap<Date, BigDecimal> dailyData, Date startDate, Date endDate,
                                       KeyIndicatorAggTypeEnum aggType) {
        // Both bounds are inclusive; a start after the end makes subMap throw
        // IllegalArgumentException.
        NavigableMap<Date, BigDecimal> range = dailyData.subMap(startDate, true, endDate, true);
        if (range.isEmpty()) {
            return null;
        }
        if (aggType == KeyIndicatorAggTypeEnum.LAST) {
            return range.lastEntry().getValue();
        }
        // Any type other than LAST sums. Null values are skipped, so a range holding only nulls
        // yields zero, not null.
        BigDecimal sum = BigDecimal.ZERO;
        for (BigDecimal value : range.values()) {
            sum = value == null ? sum : sum.add(value);
        }
        return sum;
    }
}
