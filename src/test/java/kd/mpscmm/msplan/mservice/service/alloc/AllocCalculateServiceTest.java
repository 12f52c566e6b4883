/*
 * Runs the allocation services through ScriptRunner. Each run loads the entity fixtures from
 * /alloc/data.json and executes steps in order. A step is a dispatched service call, a direct
 * static call or an SQL update, and each step yields a map with "result" or "error". alloc reduces
 * an allocation result to compact text, so the outcome for each strategy, level and supplier can
 * be compared as strings. Other tests check batch results, date parsing, serialization, reported
 * failures, production quota, category dimensions and the parameters of the pages the helpers
 * show.
 */
package kd.mpscmm.msplan.mservice.service.alloc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.runner.ScriptRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.msplan.mservice.service.alloc.helper.AllocCategoryHelper;
import kd.mpscmm.msplan.mservice.service.alloc.helper.AllocPageShowHelper;
import kd.mpscmm.msplan.mservice.service.alloc.pojo.AllocRecordDetailInfo;
import kd.mpscmm.msplan.mservice.service.alloc.pojo.AllocRecordInfo;
import kd.mpscmm.msplan.mservice.service.alloc.pojo.FilterParams;
import kd.mpscmm.msplan.mservice.service.alloc.pojo.TreeNodeParams;

@SuppressWarnings({"unchecked", "rawtypes"})
class AllocCalculateServiceTest {

    // SVC opens a dispatched IAllocCalculateService step, and callers append the quoted method
    // name. K1 requests one data key, "k1", with a base quantity of 100 under one scheme.
    private static final String SVC = "{\"service\":\"IAllocCalculateService\",\"method\":";
    private static final String K1 = "{\"allocSchemeID\":500000000081,\"dataInfos\":{\"k1\":{\"material\":500000000011,"
            + "\"validdate\":\"2024-06-01 00:00:00\",\"baseQty\":100.0}}}";
    private static final String CAL_K1 = SVC + "\"allocCalculateService\",\"args\":[" + K1 + "]}";
    // Opens a direct call to AllocService.allocCal. The request object and the closing "]}" are
    // appended by the caller.
    private static final String ALLOC_CAL = "{\"call\":\"kd.mpscmm.msplan.mservice.service.alloc.service.AllocService\","
            + "\"method\":\"allocCal\",\"args\":[";
    // Opens an execute call on the order-dynamic strategy with a base quantity of 50 and the
    // source entity's field paths. It is left unclosed so that callers can add the material,
    // scene, product model or batch data and then "}]}".
    private static final String QUOTA = "{\"call\":\"kd.mpscmm.msplan.mservice.service.alloc.algorithm.OrderDynamicProportionAllocStrategy\","
            + "\"method\":\"execute\",\"args\":[{\"planOrg\":500000000031,\"baseQty\":50.0,\"baseDataSourceEntity\":\"test_purorder\","
            + "\"baseDataQtyField\":\"entryentity.baseqty\",\"baseDataPlanOrgField\":\"org\",\"baseDataSupplyOrgField\":"
            + "\"entryentity.supplier\",\"baseDataMaterialField\":\"entryentity.material\",";
    private static final String QUOTA_SCENE = QUOTA + "\"material\":500000000011,\"sceneTypeId\":500000000091";

    private static JSONObject data() throws Exception {
        // OrderedField keeps the fixture's field order when it is embedded into the script.
        return JSON.parseObject(new String(AllocCalculateServiceTest.class.getResourceAsStream("/alloc/data.json").readAllBytes(),
                StandardCharsets.UTF_8), Feature.OrderedField);
    }

    private static List<Object> run(JSONObject data, String... steps) throws Exception {
        // The fixture becomes data.entities, and the steps are joined into one array. The returned
        // list holds one entry per step in the same order.
        return ScriptRunner.run("{\"data\":{\"entities\":" + data + "},\"steps\":[" + String.join(",", steps) + "]}");
    }

    // A step that reports an error fails the assertion, with the error text as its message.
    private static Object result(List<Object> results, int i) {
        Map<String, Object> step = (Map<String, Object>) results.get(i);
        assertNull(step.get("error"), String.valueOf(step.get("error")));
        return step.get("result");
    }

    // Rewrites every rule row. The algorithm number is appended to a fixed prefix, so 61 gives
    // falgorithmid=500000000061.
    private static String rule(int algorithm, boolean adjust) {
        return "{\"sql\":\"UPDATE t_msplan_alloccalrule SET falgorithmid=5000000000" + algorithm + ", fresultadjust=" + adjust + "\"}";
    }

    /** The details that got rows, as "level:supplier=qty,..." (suppliers by their last two digits), joined by " | ". */
    private static String alloc(Object result) {
        StringJoiner details = new StringJoiner(" | ");
        for (Map<String, Object> detail : (List<Map<String, Object>>) ((Map) result).get("allocRecordDetails")) {
            // Calculation results carry allocCalculateResultInfos, while query results carry
            // allocQueryResultInfos.
            Object infos = detail.containsKey("allocCalculateResultInfos") ? detail.get("allocCalculateResultInfos")
                    : detail.get("allocQueryResultInfos");
            StringJoiner levels = new StringJoiner(";");
            // The TreeMap puts the levels in ascending order, and a detail with no infos
            // contributes nothing.
            new TreeMap<>(infos == null ? Map.of() : (Map<Integer, List<Map<String, Object>>>) infos).forEach((level, rows) -> {
                StringJoiner row = new StringJoiner(",", level + ":", "");
                for (Map<String, Object> r : rows) {
                    // Query rows have no adjusted quantity, so only the supplier is printed for
                    // them.
                    Object qty = r.get("srcAdjustBaseQty");
                    // A supplier id ending in 21 with quantity 60.00 prints as "21=60".
                    row.add(((Long) r.get("supplier")) % 100 + (qty == null ? "" : "=" + ((BigDecimal) qty).stripTrailingZeros().toPlainString()));
                }
                levels.add(row.toString());
            });
            // Details without any rows are left out, so "" means no detail was allocated.
            if (levels.length() > 0) {
                details.add(levels.toString());
            }
        }
        return details.toString();
    }

    @Test
    void jobsThroughTheDispatch() throws Exception {
        List<Object> r = run(data(), SVC + "\"allocQueryMatchKey\",\"args\":[500000000081]}",
                SVC + "\"allocQueryService\",\"args\":[" + K1 + "]}", CAL_K1);
        // The scheme's match key is the material alone.
        assertEquals(Set.of("material"), new HashSet<>((Collection<?>) result(r, 0)));
        // only the newest source bill's rows, by priority
        assertEquals("1:21,22;2:23", alloc(result(r, 1)));
        assertEquals("1:21=60,22=40", alloc(result(r, 2)));

        // J4: a batch hands its earlier results to the next call until it is cleared
        List<Map<String, Object>> calls = new ArrayList<>();
        // Three calls share batch id "b1", and the batch is cleared just before the third. The
        // assertions read batchAllocatedData back from the maps that were passed in. The first
        // call sees nothing, the second sees the one result of the first, and the third sees
        // nothing after the clear.
        for (int i = 0; i < 3; i++) {
            Map<String, Object> cal = JSON.parseObject(K1);
            cal.put("batchId", "b1");
            calls.add(cal);
            if (i == 2) {
                DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IAllocCalculateService", "clearBatchResult", "b1");
            }
            DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IAllocCalculateService", "allocCalculateService", cal);
        }
        assertFalse(calls.get(0).containsKey("batchAllocatedData"));
        assertEquals(1, ((List<?>) calls.get(1).get("batchAllocatedData")).size());
        assertFalse(calls.get(2).containsKey("batchAllocatedData"));
    }

    @Test
    void eachStrategyWithAndWithoutSourceListAdjustment() throws Exception {
        List<String> steps = new ArrayList<>();
        // Each algorithm from 61 to 64 adds four steps: the rule without adjustment, a
        // calculation, the rule with adjustment, and a calculation. That makes 16 steps.
        for (int algorithm = 61; algorithm <= 64; algorithm++) {
            steps.add(rule(algorithm, false));
            steps.add(CAL_K1);
            steps.add(rule(algorithm, true));
            steps.add(CAL_K1);
        }
        List<Object> r = run(data(), steps.toArray(new String[0]));
        // fixed: 60/40, adjusted S1 to whole packs of 40 and S2 within min 5/max 30; highest: S1 takes all; dynamic: S2
        // (10% of history against 40%) first, the remainder past its max to S1; order-dynamic: one key, never adjusted
        String[] expected = {"1:21=60,22=40", "1:21=80,22=20", "1:21=100", "1:21=120", "1:22=100", "1:22=30,21=80",
                "1:22=100", "1:22=100"};
        for (int i = 0; i < expected.length; i++) {
            // Calculations sit at the odd indexes, so case 0 is step 1 (61 unadjusted) and case 1
            // is step 3 (61 adjusted).
            assertEquals(expected[i], alloc(result(r, 2 * i + 1)), "case " + i);
        }
    }

    @Test
    void fixedStrategyPassesTheRemainderToTheNextLevel() throws Exception {
        // The rows whose maximum was 0 get a maximum of 50 and no packing size. Supplier 21 is
        // capped at 50 and supplier 22 takes 30, so the remaining 20 of the 100 pass to level 2's
        // supplier 23.
        List<Object> r = run(data(), rule(61, true),
                "{\"sql\":\"UPDATE t_pm_sourcelistentry SET fpackingbaseqty=0, fmaxbillbaseqty=50 WHERE fmaxbillbaseqty=0\"}", CAL_K1);
        assertEquals("1:21=50,22=30;2:23=20", alloc(result(r, 2)));
    }

    @Test
    void dynamicStrategyCountsTheBatchAndGivenSupplierTotals() throws Exception {
        // "two" adds a second key with the same material and quantity. "given" adds an existing
        // total of 500 for the supplier whose id ends in 22.
        String two = K1.replace("}}}", "},\"k2\":{\"material\":500000000011,\"validdate\":\"2024-06-02 00:00:00\",\"baseQty\":100.0}}}");
        String given = K1.replace("100.0}", "100.0,\"supplierBaseQty\":{\"500000000022\":500.0}}");
        List<Object> r = run(data(), rule(63, false), SVC + "\"allocCalculateService\",\"args\":[" + two + "]}",
                SVC + "\"allocCalculateService\",\"args\":[" + given + "]}");
        // The order of details is not fixed, so they are compared as a set: one key goes to each
        // supplier.
        assertEquals(Set.of("1:21=100", "1:22=100"), Set.of(alloc(result(r, 1)).split(" \\| ")));
        assertEquals("1:21=100", alloc(result(r, 2)));
    }

    @Test
    void dynamicStrategyLeavesADateAmongTheResultKeysOutOfTheHistoryGrouping() throws Exception {
        // The result keys become supplier plus validdate.
        List<Object> r = run(data(), rule(63, false),
                "{\"sql\":\"UPDATE t_msplan_allocschemeentry SET fquotacalresultjson='[\\\"supplier\\\",\\\"validdate\\\"]'\"}", CAL_K1);
        assertEquals("1:22=100", alloc(result(r, 2)));
    }

    @Test
    void anEntryWithAnEmptyResultJsonIsLoaded() throws Exception {
        // An empty result JSON still loads the entry, which gives the same split as the default
        // fixed rule.
        List<Object> r = run(data(), "{\"sql\":\"UPDATE t_msplan_allocschemeentry SET fquotacalresultjson=''\"}", CAL_K1);
        assertEquals("1:21=60,22=40", alloc(result(r, 1)));
    }

    @Test
    void sourceListAdjustmentTakesADateOnlyValidDate() throws Exception {
        // the source list rows hold in 2024 only
        List<Object> r = run(data(), rule(61, true), CAL_K1.replace(" 00:00:00", ""));
        assertEquals("1:21=80,22=20", alloc(result(r, 1)));
    }

    @Test
    void validDatesWithATimeOrInMillisecondsAreReadWhole() throws Exception {
        String row = "{\"material\":500000000011,\"baseQty\":100.0,\"validdate\":";
        // Three keys give the same kind of validdate as text with a "T" separator, as a run of
        // digits with no separators, and as epoch milliseconds.
        AllocRecordInfo record = (AllocRecordInfo) result(run(data(), ALLOC_CAL + "{\"allocSchemeID\":500000000081,\"dataInfos\":{"
                + "\"t\":" + row + "\"2024-06-01T10:30:00\"},\"c\":" + row + "\"20240601103000\"},\"m\":" + row + "\"1717236000000\"}}}]}"), 0);
        Map<String, Date> dates = new TreeMap<>();
        for (AllocRecordDetailInfo detail : record.getAllocRecordDetails()) {
            dates.put(detail.getDataKey(), detail.getAllocDate());
        }
        Date at = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-06-01 10:30");
        // Keys "c" and "t" must give the same minute, and "m" must equal its millisecond value
        // exactly.
        assertEquals(Map.of("c", at, "m", new Date(1717236000000L), "t", at), dates);
    }

    @Test
    void aRecordWithItsDetailsIsSerializable() throws Exception {
        AllocRecordInfo record = (AllocRecordInfo) result(run(data(), ALLOC_CAL + K1 + "]}"), 0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A Java serialization round trip must keep the details, compared through their toString.
        new ObjectOutputStream(bytes).writeObject(record);
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(record.getAllocRecordDetails().toString(), ((AllocRecordInfo) copy).getAllocRecordDetails().toString());
    }

    @Test
    void rowPathBoundsTheSourceRowsByBothDates() throws Exception {
        // matched by supplier alone: S1's 2023 row of another material has expired by the allocation date
        List<Object> r = run(data(), "{\"sql\":\"UPDATE t_msplan_allocschemeentry SET fmatchconditionjson='[\\\"supplier\\\"]'\"}",
                CAL_K1.replace("\"material\"", "\"supplier\":500000000021,\"material\""));
        assertEquals("1:21=100", alloc(result(r, 1)));
    }

    @Test
    void rowAllocatedByOneEntryIsNotAllocatedAgainByLaterEntries() throws Exception {
        JSONObject data = data();
        JSONArray entries = data.getJSONArray("msplan_allocscheme").getJSONObject(0).getJSONArray("calsettingentity");
        JSONObject first = entries.getJSONObject(0);
        // Two copies of the first entry are added with priorities 2 and 3 before the first entry
        // is changed.
        for (int priority = 2; priority <= 3; priority++) {
            JSONObject later = (JSONObject) first.clone();
            later.put("priority", priority);
            entries.add(later);
        }
        // the first entry's rule gives an empty result
        first.put("quotacalrule", 500000000072L);
        first.put("quotacalresultjson", "[]");
        assertEquals("1:21=60,22=40", alloc(result(run(data, CAL_K1), 0)));
        // the query: the first entry matches by a supplier that has no source rows
        first.put("matchconditionjson", "[\"supplier\"]");
        String query = SVC + "\"allocQueryService\",\"args\":[" + K1.replace("\"material\"", "\"supplier\":500000000029,\"material\"") + "]}";
        assertEquals("1:21,22;2:23", alloc(result(run(data, query), 0)));
    }

    @Test
    void failuresAreReported() throws Exception {
        // The steps are, in order: an unknown scheme id, another material, a direct allocCal with
        // that unknown scheme and no data, disabling every algorithm, and CAL_K1 again. Step 3 is
        // the SQL update, so the assertions skip index 3.
        List<Object> r = run(data(), CAL_K1.replace("500000000081", "500000000089"),
                CAL_K1.replace("500000000011", "500000000012"),
                "{\"call\":\"kd.mpscmm.msplan.mservice.service.alloc.service.AllocService\",\"method\":\"allocCal\","
                        + "\"args\":[{\"allocSchemeID\":500000000089,\"dataInfos\":{}}]}",
                "{\"sql\":\"UPDATE t_msplan_allocalgorithm SET fenable='0'\"}", CAL_K1);
        // The detail must match the fixed message text for the unknown scheme.
        assertEquals("传入参数中分配应用方案“500000000089”未查找或不可用。", ((Map) result(r, 0)).get("detail"));
        // M2's source row has expired by the allocation date
        Map<String, Object> none = (Map<String, Object>) result(r, 1);
        Map<String, Object> detail = ((List<Map<String, Object>>) none.get("allocRecordDetails")).get(0);
        assertEquals(List.of(false, false, "分配条件不符合或者分配来源中未查询到分配信息。"),
                List.of(none.get("success"), detail.get("dataSuccess"), detail.get("recordDetail")));
        assertFalse(((AllocRecordInfo) result(r, 2)).getSuccess());
        // After the algorithms are disabled, the detail must end with the text reporting row 1.
        assertTrue(((String) ((Map) result(r, 4)).get("detail")).endsWith("第1行中“分配计算规则中分配算法未找到或未启用。”。"));
    }

    @Test
    void productionQuotaGoesToTheOrgFurthestBelowItsTarget() throws Exception {
        // Quota steps: with a scene, then the same with a batch already giving 50 to org 33, then
        // another material with a product model, and then that material without one.
        List<Object> r = run(data(), QUOTA_SCENE + "}]}",
                QUOTA_SCENE + ",\"batchAllocatedData\":[{\"planOrg\":500000000031,\"material\":500000000011,\"supplyOrg\":500000000033,"
                        + "\"allocQty\":50.0}]}]}",
                QUOTA + "\"material\":500000000012,\"productmodel\":500000000095}]}", QUOTA + "\"material\":500000000012}]}");
        // history gives org 32 44.44% of its 70% and org 33 none of its 30%; this batch's 100% for 33 turns it round
        String[] expected = {"33:30", "32:25.56", "33:100", null};
        for (int i = 0; i < expected.length; i++) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) result(r, i);
            // Each case is written "org:difference" with the org id taken mod 100; an empty list
            // maps to null.
            assertEquals(expected[i], list.isEmpty() ? null : ((Long) list.get(0).get("supplyOrg")) % 100 + ":"
                    + ((BigDecimal) list.get(0).get("difference")).stripTrailingZeros().toPlainString(), "case " + i);
        }
    }

    @Test
    void productionQuotaLeavesOutAnExpiredEntry() throws Exception {
        // Index 1 is the quota step. With org 33's entry expired, org 32 comes first.
        List<Object> r = run(data(), "{\"sql\":\"UPDATE t_msplan_productionquotaentry SET fexpirydate='2001-01-01' "
                + "WHERE fsupplyorgid=500000000033\"}", QUOTA_SCENE + "}]}");
        assertEquals(500000000032L, ((List<Map<String, Object>>) result(r, 1)).get(0).get("supplyOrg"));
    }

    @Test
    void categoryDimensionsLeaveOutTheFixedFields() throws Exception {
        // A run with no steps only loads the fixtures, so loadSingle can find the category.
        run(data());
        Map<String, Object> dims = AllocCategoryHelper.getAllocDimension(Set.of(BusinessDataServiceHelper.loadSingle(
                500000000141L, "test_alloccategory"))).get(500000000141L);
        assertEquals(List.of("entryentity.material"), dims.get("conditiondimension"));
        assertEquals(List.of("entryentity.supplier"), dims.get("resultdimension"));
        assertEquals(3, ((List<?>) dims.get("resultdimensionall")).size());
        assertEquals(List.of("entryentity.effectdate", "entryentity.expdate"), List.of(dims.get("validdate"), dims.get("invaliddate")));
    }

    @Test
    void pagesAreShownWithTheirParameters() throws Exception {
        // The helpers hand each page they would show to this consumer, and the list keeps them in
        // call order.
        List<FormShowParameter> shown = new ArrayList<>();
        TreeNodeParams params = new TreeNodeParams();
        params.setIncludeNodes(Set.of("entryentity.material", "entryentity.supplier", "entryentity.priority"));
        params.setExcludeNodes(Set.of("entryentity.priority"));
        // Priority is both included and excluded. It is missing from the tree's children but still
        // appears in selectParams.
        AllocPageShowHelper.showAttributeTreePage(shown::add, "test_quotasource", params, null, "Fields");
        AllocPageShowHelper.showDataFilterPage(shown::add, "test_quotasource", new FilterParams("{}", "all"), null, "Range");

        FormShowParameter tree = shown.get(0);
        assertEquals(List.of("msplan_attributetree", "Fields", ShowType.Modal), List.of(tree.getFormId(), tree.getCaption(),
                tree.getOpenStyle().getShowType()));
        JSONObject entry = JSON.parseObject((String) tree.getCustomParams().get("treeNodes")).getJSONArray("children").getJSONObject(0);
        assertEquals("entryentity", entry.getString("id"));
        assertEquals(List.of("entryentity.material", "entryentity.supplier"), entry.getJSONArray("children").stream()
                .map(c -> ((JSONObject) c).getString("id")).toList());
        assertTrue(((String) tree.getCustomParams().get("selectParams")).contains("entryentity.priority"));

        FormShowParameter filter = shown.get(1);
        assertEquals(List.of("msplan_datarange", "Range", ShowType.Modal), List.of(filter.getFormId(), filter.getCaption(),
                filter.getOpenStyle().getShowType()));
        // The filter page receives the entity, the filter description and the filter JSON as its
        // custom parameters.
        assertEquals(Map.of("entity", "test_quotasource", "filterDesc", "all", "filterJson", "{}"), filter.getCustomParams());
    }
}
