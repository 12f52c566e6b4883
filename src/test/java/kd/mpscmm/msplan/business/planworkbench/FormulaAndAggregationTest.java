/*
 * Checks the plan workbench calculation. prepare orders key indicators so each formula comes after
 * the indicators it references, and it rejects cycles and bad syntax. calculateOne then evaluates
 * each formula per day inside the plan periods, rounding to the indicator's precision.
 * DateRangeAggregator folds a daily series over a date range by SUM or LAST.
 */
package kd.mpscmm.msplan.business.planworkbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.mpscmm.common.enums.KeyIndicatorAggTypeEnum;
import kd.mpscmm.common.planscheme.model.Keyindicator;
import kd.mpscmm.common.planscheme.model.PlanPeriod;
import kd.mpscmm.msplan.business.planworkbench.aggregate.DateRangeAggregator;
import kd.mpscmm.msplan.business.planworkbench.formula.precision.DefaultUnitPrecisionResolver;
import kd.mpscmm.msplan.business.planworkbench.orchestrate.PlanWorkbenchCalculationOrchestrator;
import kd.mpscmm.msplan.business.planworkbench.orchestrate.model.DimGroupData;
import kd.mpscmm.msplan.business.planworkbench.orchestrate.model.PreparedContext;

class FormulaAndAggregationTest {

    /**
     * Each step is 86,400,000 ms, one day, so D1, D2 and D3 are three consecutive midnights (UTC)
     * counted from the epoch.
     */
    private static final Date D1 = new Date(86400000L * 19000), D2 = new Date(86400000L * 19001), D3 = new Date(86400000L * 19002);

    private static Keyindicator ki(String number, String type, String formula, Integer precision) {
        Keyindicator ki = new Keyindicator();
        ki.setNumber(number);
        ki.setType(type);
        ki.setFormula(formula);
        ki.setPrecision(precision);
        return ki;
    }

    /**
     * Takes alternating date and value pairs; an odd count throws ArrayIndexOutOfBoundsException.
     * Values go through toString, so ints and strings both work. Map equality compares BigDecimal
     * scale too, so passing "16.5" pins the expected scale.
     */
    private static NavigableMap<Date, BigDecimal> days(Object... dayValue) {
        NavigableMap<Date, BigDecimal> map = new TreeMap<>();
        for (int i = 0; i < dayValue.length; i += 2) {
            map.put((Date) dayValue[i], new BigDecimal(dayValue[i + 1].toString()));
        }
        return map;
    }

    /**
     * Builds a single period from start to end, which bounds the days calculateOne produces.
     */
    private static List<PlanPeriod> periods(Date start, Date end) {
        PlanPeriod p = new PlanPeriod();
        p.setStartDate(start);
        p.setEndDate(end);
        return List.of(p);
    }

    @Test
    void formulasFollowPrecedenceReferencesAndPrecision() {
        // The list is given out of order: d needs c and b, and c needs a and b. Only c has a
        // precision, 1 digit.
        List<Keyindicator> kis = List.of(ki("d", "B", "-c / b", null), ki("a", "A", null, null), ki("b", "A", null, null),
                ki("c", "B", "a + b * 2 - (a - b) / 4", 1));
        PreparedContext prepared = PlanWorkbenchCalculationOrchestrator.prepare(kis, periods(D1, D2));
        assertEquals(List.of("a", "b", "c", "d"), prepared.getSortedNumbers());
        Map<String, NavigableMap<Date, BigDecimal>> data = new HashMap<>();
        // a has three days but b has only D1, so on D2 b counts as zero.
        data.put("a", days(D1, 10, D2, 3, D3, 1));
        data.put("b", days(D1, 4));
        // Evaluates one dimension group, keyed "k", holding the raw series for a and b.
        Map<String, NavigableMap<Date, BigDecimal>> result = PlanWorkbenchCalculationOrchestrator.calculateOne(prepared,
                new DimGroupData("k", data), new DefaultUnitPrecisionResolver(kis));
        // 10 + 8 - 1.5 = 16.5; 3 + 0 - 0.75 = 2.25 -> 2.3 (HALF_UP); D3 lies outside the periods
        assertEquals(days(D1, "16.5", D2, "2.3"), result.get("c"));
        // -16.5 / 4; on D2 the divisor is 0: no value
        assertEquals(days(D1, "-4.125"), result.get("d"));
    }

    @Test
    void cyclesAndMalformedFormulasAreRejected() {
        // p references q and q references p, so no evaluation order exists.
        assertThrows(KDBizException.class, () -> PlanWorkbenchCalculationOrchestrator.prepare(
                List.of(ki("p", "B", "q + 1", null), ki("q", "B", "p", null)), periods(D1, D1)));
        // The parenthesis is never closed, so parsing fails.
        assertThrows(KDBizException.class, () -> PlanWorkbenchCalculationOrchestrator.prepare(
                List.of(ki("p", "B", "(a +", null)), periods(D1, D1)));
    }

    @Test
    void sumAddsThePeriodAndLastTakesItsLatestDay() {
        NavigableMap<Date, BigDecimal> daily = days(D1, 1, D2, 2, D3, 5);
        // The range D1 to D2 includes both ends, so SUM is 1 + 2 = 3 and D3's 5 is left out.
        assertEquals(new BigDecimal(3), DateRangeAggregator.aggregate(daily, D1, D2, KeyIndicatorAggTypeEnum.SUM));
        // LAST takes the value of the latest day in the range, D2, which is 2.
        assertEquals(new BigDecimal(2), DateRangeAggregator.aggregate(daily, D1, D2, KeyIndicatorAggTypeEnum.LAST));
        // No day falls between D2 and D3, so the result is null rather than zero.
        assertNull(DateRangeAggregator.aggregate(days(D1, 1), D2, D3, KeyIndicatorAggTypeEnum.SUM));
    }
}
