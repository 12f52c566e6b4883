/*
 * Tests the plan workbench detail service by running the step script in
 * planworkbench/workbench.json once and checking each step's result by its position in that
 * script. The grid checks find rows by material, org and indicator. Period values are compared
 * with BigDecimal.compareTo, so scale only matters where a test uses toPlainString. The last test
 * skips the script and calls the service directly with a filter provider.
 */
package kd.mpscmm.msplan.mservice.service.planworkbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.orm.query.QFilter;
import kd.bos.runner.ScriptRunner;

@SuppressWarnings("unchecked")
class WorkBenchDetailServiceTest {

    /**
     * One entry per script step, in script order, each a map with a "result" key; filled once by
     * runScript and shared read-only by every test.
     */
    private static List<Object> steps;

    @BeforeAll
    static void runScript() throws Exception {
        // The resource is read whole and decoded as UTF-8 before it is handed to ScriptRunner.run,
        // which returns the step results.
        steps = ScriptRunner.run(new String(WorkBenchDetailServiceTest.class.getResourceAsStream("/planworkbench/workbench.json")
                .readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * The index is the step's position in workbench.json, so inserting or reordering steps there
     * shifts what every test reads.
     */
    private static Object result(int step) {
        return ((Map<String, Object>) steps.get(step)).get("result");
    }

    /** The grid row of material/org/indicator; its period values compared with the expected ones (null = no data). */
    private static void assertRow(List<Object> values, Long org, long ki, String... expected) {
        // Cells 0, 1 and 2 are material, org and indicator; Objects.equals lets a null org match
        // the orgless group, and findFirst().get() throws NoSuchElementException when no row
        // matches.
        List<Object> row = (List<Object>) values.stream().filter(r -> ((List<Object>) r).get(0).equals(1001L)
                && java.util.Objects.equals(((List<Object>) r).get(1), org) && ((List<Object>) r).get(2).equals(ki)).findFirst().get();
        for (int i = 0; i < expected.length; i++) {
            Object v = row.get(3 + i);
            // Values start at cell 3; compareTo ignores scale, so "15" matches 15.00, and a null
            // expected value demands an empty cell.
            assertTrue(expected[i] == null ? v == null : v != null && new BigDecimal(expected[i]).compareTo((BigDecimal) v) == 0,
                    "indicator " + ki + " period " + i + ": " + v);
        }
    }

    @Test
    void detailsBySchemeNumberListEachFetchedRow() {
        List<List<Object>> table = (List<List<Object>>) JSON.parse((String) result(0));
        assertEquals(List.of("keyindicator", "material", "org", "datetime", "qty"), table.get(0));
        // A header row plus 6 × 3 data rows.
        assertEquals(1 + 6 * 3, table.size());
    }

    @Test
    void gridSumsOrTakesLastPerPeriodAndComputesFormulas() {
        Map<String, Object> grid = (Map<String, Object>) result(1);
        assertEquals(true, grid.get("success"));
        // Three key columns plus four period columns.
        assertEquals(3 + 4, ((List<Object>) grid.get("columns")).size());
        List<Object> values = (List<Object>) grid.get("values");
        assertEquals(4 * 5, values.size());
        assertRow(values, 100L, 31, "15", "0", "11", null);
        assertRow(values, 100L, 34, "-15.00", "30.00", "-3.00", null);
        assertRow(values, 100L, 33, "-1.00", null, "-1.00", null);
        // the stock source has no org: its group gets an empty org instead of failing the grid
        assertRow(values, null, 35, "50", "0", "40", null);
        Map<String, Object> unknown = (Map<String, Object>) result(2);
        assertEquals(false, unknown.get("success"));
        // Step 2 asks for a scheme that does not exist, so the map carries success false and the
        // message.
        assertEquals("计划方案不存在。", unknown.get("message"));
    }

    @Test
    void refreshAppliesChangesAndNewOrdersThenRecomputes() {
        Map<String, Object> refresh = (Map<String, Object>) result(3);
        Map<String, Map<String, BigDecimal>> cols = new java.util.HashMap<>();
        for (Object u : (List<Object>) refresh.get("rowUpdates")) {
            cols.put((String) ((Map<String, Object>) u).get("indicatorNumber"), (Map<String, BigDecimal>) ((Map<String, Object>) u).get("cols"));
        }
        assertEquals(0, new BigDecimal("11").compareTo(cols.get("demand").get("D20240508")));
        assertEquals(0, new BigDecimal("10").compareTo(cols.get("supply").get("W20240510")));
        // toPlainString also checks the scale, so 3.0 or 3.000 would fail here, unlike the
        // compareTo checks above.
        assertEquals("3.00", cols.get("net").get("W20240510").toPlainString());
        assertEquals("1.00", cols.get("rate").get("W20240510").toPlainString());
    }

    @Test
    void filterProviderNarrowsEveryFetch() throws Exception {
        // The provider is called with each indicator and returns the same material filter every
        // time, so each fetch is narrowed.
        Map<String, Object> grid = new WorkBenchDetailServiceImpl().getDetailsByPlanPeriod("WB", 41L,
                new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-08"), ki -> new QFilter("material", "=", 1002L));
        Object[][] values = (Object[][]) grid.get("values");
        // Ten rows remain, all of material 1002; the direct call returns values as an Object[][],
        // not a List.
        assertEquals(2 * 5, values.length);
        assertTrue(java.util.Arrays.stream(values).allMatch(r -> r[0].equals(1002L)));
    }
}
