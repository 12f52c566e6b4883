/*
 * Runs plan-order service scripts from the planorder resources through ScriptRunner and compares
 * each step's result, flattened by text(), with expected strings. run() merges the named script's
 * entities over the base entities, rebuilds the script's data from them, runs it, and checks which
 * step indexes carry an "error" key. out, result and rows cast a step's result, column pulls one
 * key from every row, and sorted orders the success ids so their order does not matter.
 */
package kd.mpscmm.msplan.mservice.service.mrp.planorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.runner.ScriptRunner;

/** The plan-order services through the dispatch; scripts and data in src/test/resources/planorder. */
class PlanOrderServicesTest {

    @Test
    void autoGenerateBacksDatesOffTheCalendarAndExpandsTheBom() throws Exception {
        // No failing indexes are passed, so every step of the generate script must finish without
        // an error.
        List<Object> r = run("generate");
        Map<?, ?> result = result(r, 0);
        assertEquals(2, ((List<?>) result.get("success")).size());
        // TreeSet sorts the reasons, so the order in which orders fail does not matter.
        assertEquals("[物料ID[6014]不存在或未启用, 生成异常：物料属性为虚拟件，不支持通过接口生成计划订单, 生成异常：订单数量必须大于0]",
                new TreeSet<>(column(result.get("failed"), "reason")).toString());
        // available 05-20 back on the calendar: end -1, start -3 (fixed lead time), order -1; purchased: natural days
        assertEquals("10030,A,218.5,2024-05-13,2024-05-14,2024-05-17,2024-05-20,6071,6051,6041; "
                + "10010,A,150,2024-05-10,2024-05-10,2024-05-13,2024-05-13,6071,0,0", text(out(r, 1)));
        assertEquals("6012,484,2024-05-15; 6015,3,2024-05-14", text(out(r, 2)));
    }

    @Test
    void modifyQtyRecomputesOnlySavedOrders() throws Exception {
        List<Object> r = run("modify");
        // Only the saved orders succeed; the failed list also includes a row with no id, shown as
        // null.
        assertEquals("[6101, 6103]", result(r, 0).get("success").toString());
        assertEquals("[null, 6103, 6102, 6199]", column(result(r, 0).get("failed"), "id").toString());
        assertEquals("150.46,135.414; 100,0; 20,18", text(out(r, 1)));
        // 150.46 × 2, loss 10 % of the quantity reached (formula B); the replace-plan row and the locked order keep theirs
        assertEquals("334.3555555556,15.046,2024-05-10; 0,0,2024-05-10; 7,0,null", text(out(r, 2)));
        assertEquals("75.23", text(out(r, 3)));
    }

    @Test
    void dropPushesSavesInBatchesAndWritesBack() throws Exception {
        // handled is static and filled by every drop, so it is cleared first; otherwise records
        // from an earlier run could satisfy the loop below.
        RecordingDropCtrl.handled.clear();
        List<Object> r = run("drop");
        // sorted() orders only the success list; the error map prints in its own order.
        assertEquals("{error={6203=计划订单投放下游单据时失败：计划订单编码“D3”不存在匹配的转换规则，或者原始转换规则被禁用。}, success=[6201, 6202]}",
                sorted(result(r, 0)));
        assertEquals("{error={}, success=[6241]}", sorted(result(r, 1)));
        assertTrue(result(r, 2).get("error").toString().contains("未设置来源字段"));
        assertEquals("6201,C,40,C,true; 6202,D,50,B,true; 6203,C,0,,false; 6241,D,5,B,true", text(out(r, 3)));
        assertEquals("80", text(out(r, 4)));
        List<Map<String, Object>> targets = rows(r, 5);
        // Removes two 12-or-more-digit generated ids and the trailing true from each row, leaving
        // source id, quantity and material, e.g. "6201,40,6011".
        assertEquals("6201,40,6011; 6202,50,6011; 6241,5,6015", text(targets).replaceAll(",\\d{12,},\\d{12,},true", ""));
        for (Map<String, Object> target : targets) {
            // Each target's fid must match the id the drop control recorded for its source bill.
            assertEquals(target.get("fid"), RecordingDropCtrl.handled.get(target.get("fsrcbillid")));
        }
    }

    @Test
    void dropFailuresAreReportedLoggedAndNeverCountedAsSuccess() throws Exception {
        List<Object> r = run("dropfail");
        // Keys go into a TreeSet so the failed orders are compared in id order.
        assertEquals("[6211, 6213, 6214]", new TreeSet<>(((Map<?, ?>) result(r, 1).get("error")).keySet()).toString());
        assertEquals("[6212]", result(r, 1).get("success").toString());
        assertEquals("[6211, 6212]", result(r, 2).get("failed").toString());
        assertEquals("{error=[6215], success=[]}", "{error=" + ((Map<?, ?>) result(r, 3).get("error")).keySet()
                + ", success=" + result(r, 3).get("success") + "}");
        String orders = text(out(r, 4));
        // (?s) lets .* cross line breaks inside the save error messages.
        assertTrue(orders.matches("(?s)6211,0,计划订单（编号：BAD）投放下游单据保存失败：.*; 6212,10, ; "
                + "6213,0,计划订单（编号：G3）投放pom_mftorder失败：只能投放已审核的计划订单.*; 6214,0,.*不超过未投放数量10。; 6215,10,"), orders);
        assertEquals("6211,B; 6212,D; 6213,B; 6214,B; 6215,B", text(out(r, 5)));
    }

    @Test
    void cancelUndoesTheDropFromTheLogsAndRollsBackAndReportsAFailure() throws Exception {
        // Step 2 must end in an error and every other step must not.
        List<Object> r = run("cancel", 2);
        // 6222's target was cancelled before; 6231's save breaks a constraint, so nothing of it is kept and the caller is told
        assertTrue(((Map<?, ?>) r.get(2)).get("error").toString().contains("ck_d6_cancel"));
        assertEquals("C,0,A, ; C,30,C,; C,50,C,", text(out(r, 3)));
        assertEquals("6221,6901; 6221,6902", text(out(r, 4)));
    }

    /** Runs the script over the base data; the steps named in failing must end in an error, the others must not. */
    private static List<Object> run(String name, Integer... failing) throws Exception {
        // OrderedField keeps each object's key order, which text() relies on because it joins a
        // row's values in map order.
        JSONObject script = JSON.parseObject(read(name), Feature.OrderedField);
        JSONObject entities = JSON.parseObject(read("base"), Feature.OrderedField);
        JSONObject data = script.getJSONObject("data");
        if (data != null) {
            // Entities in the script replace base entities of the same name; a script with no data
            // keeps the base unchanged.
            entities.putAll(data.getJSONObject("entities"));
        }
        // Data is rebuilt with only the merged entities, so any other key the script's data held
        // is dropped.
        script.put("data", new JSONObject().fluentPut("entities", entities));
        List<Object> results = ScriptRunner.run(script.toJSONString());
        for (int i = 0; i < results.size(); i++) {
            // A step index listed in failing must carry "error" and any other must not; the step's
            // output is the failure message.
            assertEquals(List.of(failing).contains(i), ((Map<?, ?>) results.get(i)).containsKey("error"), results.get(i).toString());
        }
        return results;
    }

    private static String read(String name) throws Exception {
        // getResourceAsStream gives null for a missing file, so readAllBytes then throws
        // NullPointerException.
        return new String(PlanOrderServicesTest.class.getResourceAsStream("/planorder/" + name + ".json").readAllBytes(),
                StandardCharsets.UTF_8);
    }

    private static Object out(List<Object> results, int step) {
        return ((Map<?, ?>) results.get(step)).get("result");
    }

    private static Map<?, ?> result(List<Object> results, int step) {
        return (Map<?, ?>) out(results, step);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(List<Object> results, int step) {
        return (List<Map<String, Object>>) out(results, step);
    }

    private static List<Object> column(Object rows, String key) {
        List<Object> values = new ArrayList<>();
        ((List<?>) rows).forEach(row -> values.add(((Map<?, ?>) row).get(key)));
        return values;
    }

    private static String sorted(Map<?, ?> result) {
        return "{error=" + result.get("error") + ", success=" + new TreeSet<>((List<?>) result.get("success")) + "}";
    }

    /** Rows as "v,v; v,v": numbers plain, dates as days. */
    private static String text(Object rows) {
        List<String> lines = new ArrayList<>();
        for (Object row : (List<?>) rows) {
            List<String> values = new ArrayList<>();
            for (Object v : ((Map<?, ?>) row).values()) {
                // BigDecimal drops trailing zeros without an exponent (150.4600 becomes "150.46",
                // 100.00 becomes "100"), a Date prints as yyyy-MM-dd, and a null value prints
                // "null".
                values.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString()
                        : v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(v) : String.valueOf(v));
            }
            lines.add(String.join(",", values));
        }
        return String.join("; ", lines);
    }
}
