/*
 * Integration tests for resource check schemes loaded from resourcecheck/data.json: configured,
 * SQL, Java and group items. Each run first gets result records under a new tag from
 * ResourceCheckUtils.buildResultData. ExecDataService then fills a record for one item or sums a
 * group's children. Runs can also go through the dispatched op service, the scheduled task or the
 * batch task. Records are summarised as strings such as "C 2 {1=B, 2=B, 3=A, 4=A}", with bills
 * keyed by the last digit of their id.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.ScriptRunner;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mpscmm.msplan.mservice.resourcecheck.IResourceCheckExecService;
import kd.mpscmm.msplan.mservice.service.resourcecheck.exec.ConfigResourceCheckExecService;
import kd.mpscmm.msplan.mservice.service.resourcecheck.exec.JavaResourceCheckExecService;
import kd.mpscmm.msplan.mservice.service.resourcecheck.exec.SqlResourceCheckExecService;
import kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecDataService;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

@SuppressWarnings({"unchecked", "rawtypes"})
class ResourceCheckTest {

    // Scheme ids from data.json; starting GRP creates records for SQL and JAVA too, and GRP's
    // summary rows follow them in that order.
    private static final long CFG = 910001, SQL = 910002, JAVA = 910003, GRP = 910004;
    private static final String RESULT = "msplan_checkresult";
    // Opening of a script step naming a task class in the task package; callers append the class
    // suffix, its closing quote and the params.
    private static final String TASK = "{\"task\":\"kd.mpscmm.msplan.mservice.service.resourcecheck.task.";

    @BeforeAll
    static void load() throws Exception {
        // Registers fbillno of t_test_rcbill as a privacy column before loading the entities,
        // which the direct-show and SQL validation tests depend on.
        ScriptRunner.run("{\"data\":{\"sql\":[\"CREATE TABLE IF NOT EXISTS t_bas_privacycolumn (fcolumn VARCHAR, ftable VARCHAR)\","
                + "\"INSERT INTO t_bas_privacycolumn VALUES ('fbillno', 't_test_rcbill')\"],\"entities\":"
                + new String(ResourceCheckTest.class.getResourceAsStream("/resourcecheck/data.json").readAllBytes(),
                StandardCharsets.UTF_8) + "}}");
    }

    static DynamicObject scheme(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "msplan_resourcecheck");
    }

    /** The result records of a new run of the scheme, by scheme id. */
    static Map<Long, Object> prepare(long schemeId) {
        // Fresh, empty id set and source map; the returned tag keys every result record of this
        // run.
        Long tag = ResourceCheckUtils.buildResultData(new Object[]{schemeId}, new HashSet<>(), new HashMap<>());
        return records(tag);
    }

    static Map<Long, Object> records(Long tag) {
        // Keyed by scheme id, so with one record per scheme under a tag, a lookup by scheme gives
        // its record id; a TreeMap keeps key order stable.
        Map<Long, Object> ids = new TreeMap<>();
        for (DynamicObject r : QueryServiceHelper.query(RESULT, "id, resourcecheck", new QFilter("tagid", "=", tag).toArray())) {
            ids.put(r.getLong("resourcecheck"), r.get("id"));
        }
        return ids;
    }

    /** Runs the item (as given, maybe changed in memory) on a new result record and returns the record. */
    static DynamicObject exec(DynamicObject scheme) {
        // The scheme object is passed in rather than its id, so tests can change it in memory and
        // run it without saving; of the new records, only the scheme's own is used.
        Object id = prepare((Long) scheme.getPkValue()).get(scheme.getPkValue());
        ExecDataService.getInstance().execSingleData(Map.of("resourceCheckObj", scheme, "resultTableId", id,
                "resultTableEntityNumber", RESULT));
        return BusinessDataServiceHelper.loadSingle(id, RESULT);
    }

    /** A record as "status errorcount {bill:rowstatus}" (bills by their last digit). */
    static String rows(DynamicObject result) {
        Map<Long, String> rows = new TreeMap<>();
        for (DynamicObject row : result.getDynamicObjectCollection("entryentity")) {
            // Keeping the last digit turns 920002 into 2; ids differing only above that digit
            // would overwrite each other.
            rows.put(row.getLong("bizbillid") % 10, row.getString("datastatus"));
        }
        return result.getString("checkstatus") + " " + result.getInt("errorcount") + " " + rows;
    }

    /** The business-object results of a run as {bill: head result [entry results by scheme]}. */
    static String bizResults(Long tag) {
        Map<Long, String> map = new TreeMap<>();
        for (DynamicObject b : BusinessDataServiceHelper.load("msplan_bizbillcheckresult", "id", new QFilter("tagid", "=", tag).toArray())) {
            Map<Long, String> entries = new TreeMap<>();
            b.getDynamicObjectCollection("entryentity").forEach(e -> entries.put(e.getLong("entryresourcecheck") % 10, e.getString("entrycheckresult")));
            // Gives, for example, "BB1[B, A]": head result B, bill number B1, then the entry
            // results ordered by the last digit of their scheme id.
            map.put(b.getLong("bizbillid") % 10, b.getString("checkresult") + b.getString("bizbillno") + entries.values());
        }
        return map.toString();
    }

    static Map<String, Object> start(String method, Object... args) {
        // Calls IResourceCheckOpService through the dispatch helper; the returned map holds
        // "result" and "logid".
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IResourceCheckOpService", method, args);
    }

    /** Waits for the background job last started for the scheme. */
    static Map<String, Object> awaitJob(long schemeId) throws Exception {
        // joblogid is read from the stored scheme, so this waits for the most recently started
        // job; the returned map carries "progress".
        return JobClient.await(scheme(schemeId).getString("joblogid"));
    }

    @Test
    void startThroughTheDispatch() throws Exception {
        Map<String, Object> r = start("start", "RC_GRP", null);
        assertEquals(true, r.get("result"));
        // logid is the run tag as a string; it keys the records of this start.
        Long tag = Long.valueOf((String) r.get("logid"));
        assertEquals(Set.of(SQL, JAVA, GRP), records(tag).keySet());
        // A finished job reports progress 98.
        assertEquals(98, awaitJob(GRP).get("progress"));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(records(tag).get(GRP), RESULT).getString("checkstatus"));

        // a range parameter narrows the check to the bills it finds, and is kept on the scheme for the plugins
        r = start("start", "RC_SQL", List.of(Map.of("entity", "test_rcbill", "field", "billno", "value", "B2")));
        awaitJob(SQL);
        DynamicObject result = BusinessDataServiceHelper.loadSingle(records(Long.valueOf((String) r.get("logid"))).get(SQL), RESULT);
        // The execdatas_tag field stores the ids of the bills the range found; only B2 matches,
        // giving 920002.
        assertEquals("[920002]", result.getString("execdatas_tag"));
        assertEquals("C 1 {2=B}", rows(result));
        // The range value is copied onto the first plugin parameter row of the stored scheme.
        assertEquals("B2", scheme(SQL).getDynamicObjectCollection("plugincheckparaentry").get(0).getString("checkparajavfieldvalue_tag"));
        // only plugin parameters: the whole main entity
        r = start("start", "RC_SQL", List.of(Map.of("pluginpara", "1", "field", "limit", "value", "3")));
        awaitJob(SQL);
        result = BusinessDataServiceHelper.loadSingle(records(Long.valueOf((String) r.get("logid"))).get(SQL), RESULT);
        // A plugin-only parameter does not narrow anything, so the stored range resolves to all
        // four bills.
        assertEquals(4, ResourceCheckUtils.getDataRangeIdSet(result.getString("execdatas_tag"), "id", "test_rcbill").size());

        // The list is built first, so all four starts run before any assertion: an unknown number,
        // a draft scheme, a range that finds no bill, and startForIds with an empty id set.
        for (Map<String, Object> error : List.of(start("start", "NOPE", null), start("start", "RC_DRAFT", null),
                start("start", "RC_SQL", List.of(Map.of("entity", "test_rcbill", "field", "billno", "value", "none"))),
                start("startForIds", "RC_SQL", Set.of(), 0L))) {
            assertEquals(false, error.get("result"));
            assertEquals("", error.get("logid"));
        }
    }

    @Test
    void aUseOrgNarrowsTheRangeToItsBills() throws Exception {
        // The fourth argument is the use-org.
        Map<String, Object> r = start("start", "RC_SQL", null, 940002L);
        awaitJob(SQL);
        assertEquals("C 0 {3=A, 4=A}", rows(BusinessDataServiceHelper.loadSingle(records(Long.valueOf((String) r.get("logid"))).get(SQL), RESULT)));
    }

    @Test
    void scheduledStart() throws Exception {
        // Two scheduled-task steps; the script returns one entry per step, and the second names
        // the draft scheme.
        List<Object> r = ScriptRunner.run("{\"steps\":[" + TASK + "batch.ExecResourceCheckJobTask\",\"params\":{\"number\":\"RC_SQL\"}},"
                + TASK + "batch.ExecResourceCheckJobTask\",\"params\":{\"number\":\"RC_DRAFT\"}}]}");
        assertEquals(98, awaitJob(SQL).get("progress"));
        // Newest result record of SQL, by descending id, limit 1.
        DynamicObject last = BusinessDataServiceHelper.load(RESULT, "id", new QFilter("resourcecheck", "=", SQL).toArray(), "id desc", 1)[0];
        assertEquals("C 2 {1=B, 2=B, 3=A, 4=A}", rows(last));
        assertTrue(String.valueOf(((Map) r.get(1)).get("error")).contains("RC_DRAFT"));
    }

    @Test
    void taskRunsTheItemsInlineAndDistributed() throws Exception {
        // A head result is B when any entry is B: bills 1 and 2 fail the SQL item, bill 3 fails
        // the Java one, and bill 4 passes both.
        String expected = "{1=BB1[B, A], 2=BB2[B, A], 3=BB3[A, B], 4=AB4[A, A]}";
        for (boolean distributed : new boolean[]{false, true}) {
            // Every paramset row is updated; the first pass runs the items inline and the second
            // distributed, and the flag is set back to false after the loop.
            DB.execute(DBRoute.of("scm"), "UPDATE t_msplan_rc_paramset SET fisbatchcompute = ?", new Object[]{distributed});
            Set<Long> all = new HashSet<>();
            Map<Long, Set<Long>> srcMap = new HashMap<>();
            // The scheme set and source map filled here are passed on unchanged as the task's
            // parameters.
            Long tag = ResourceCheckUtils.buildResultData(new Object[]{GRP}, all, srcMap);
            Map<String, Object> params = Map.of("tagid", tag, "resourcecheckids", all.toString(), "srcmap", srcMap);
            // The task's output is the result of step 0.
            Map<String, Object> fed = (Map<String, Object>) ((Map) ScriptRunner.run("{\"steps\":[" + TASK + "ExecResourceCheckTask\",\"params\":"
                    + JSON.toJSONString(params) + "}]}").get(0)).get("result");
            assertEquals(98, fed.get("progress"));
            assertEquals(true, ((Map) fed.get("customData")).get("success"));
            assertEquals(expected, bizResults(tag));
            // Three log rows, one per record under the tag (group and two children), each "B".
            assertEquals(List.of("B", "B", "B"), QueryServiceHelper.query("msplan_rc_log", "execstatus", new QFilter("tagid", "=", tag).toArray())
                    .stream().map(d -> d.getString("execstatus")).toList());
        }
        DB.execute(DBRoute.of("scm"), "UPDATE t_msplan_rc_paramset SET fisbatchcompute = FALSE");
    }

    @Test
    void eachKindOfItem() {
        // configured: bills joined to the stock of their material; more than in stock, or flagged, fails
        assertEquals("C 2 {1=A, 2=B, 3=B, 4=A}", rows(exec(scheme(CFG))));
        // The SQL item fails bills 1 and 2; errorcount equals the number of B rows.
        DynamicObject sql = exec(scheme(SQL));
        assertEquals("C 2 {1=B, 2=B, 3=A, 4=A}", rows(sql));
        // a field by condition: the first condition that holds gives the value
        assertEquals(List.of("B1", "many", "B3", "B4"), sql.getDynamicObjectCollection("entryentity").stream()
                .sorted(java.util.Comparator.comparing(e -> e.getLong("bizbillid"))).map(e -> e.getString("reserve2")).toList());
        DynamicObject java = exec(scheme(JAVA));
        assertEquals("C 1 {1=A, 2=A, 3=B, 4=A}", rows(java));
        // the plugin's fields on its row; a drop-down source field shown by its item name
        Map<String, String> shown = new TreeMap<>();
        // The key joins the bill digit and its bizexceinfo; only bill 3 carries "flag set", the
        // text FlagCheckPlugin writes.
        java.getDynamicObjectCollection("entryentity").forEach(e -> shown.put(e.getLong("bizbillid") % 10 + e.getString("bizexceinfo"), e.getString("reserve1")));
        assertEquals("{1=已审核, 2=已审核, 3flag set=暂存, 4=已审核}", shown.toString());
    }

    @Test
    void rowsAreCappedAndAnItemErrorEndsItsRecord() {
        DynamicObject sql = scheme(SQL);
        // With a limit of 1, errorcount stops at 1 while the record keeps two rows.
        sql.set("errcountlimit", 1);
        DynamicObject capped = exec(sql);
        assertEquals(1, capped.getInt("errorcount"));
        assertEquals(2, capped.getDynamicObjectCollection("entryentity").size());
        // An unknown column with a five-second timeout makes the item fail: status D, no rows, and
        // an error message that names the column.
        sql.set("txtsql_tag", "select nothing from t_test_rcbill");
        sql.set("sqltimeout", 5);
        DynamicObject failed = exec(sql);
        assertEquals("D 0 {}", rows(failed));
        assertTrue(failed.getString("errormsg").contains("nothing"));
        DynamicObject cfg = scheme(CFG);
        // Mapping the match to target field qty makes the configured item fail too.
        cfg.getDynamicObjectCollection("fieldmatchentry").get(0).set("targetfieldnumber", "qty");
        assertEquals("D", exec(cfg).getString("checkstatus"));
        DynamicObject java = scheme(JAVA);
        // A class that is not a check plugin fails the Java item.
        java.set("javapluginclass", "java.lang.Object");
        assertEquals("D", exec(java).getString("checkstatus"));
    }

    @Test
    void anItemsRetentionPurgesOnlyItsOwnBusinessResults() throws Exception {
        // Two old business results, one from the SQL scheme and one from the Java scheme.
        ScriptRunner.run("{\"data\":{\"entities\":{\"msplan_bizbillcheckresult\":["
                + "{\"id\":960001,\"createtime\":\"2020-01-01 00:00:00\",\"srcresourcecheck\":910002},"
                + "{\"id\":960002,\"createtime\":\"2020-01-01 00:00:00\",\"srcresourcecheck\":910003}]}}}");
        DynamicObject sql = scheme(SQL);
        // With one day of retention, running SQL purges only 960001, its own old result, and
        // leaves 960002 from the Java scheme.
        sql.set("checklogsavedays", 1);
        exec(sql);
        assertEquals(List.of(960002L), QueryServiceHelper.query("msplan_bizbillcheckresult", "id",
                new QFilter("id", "in", List.of(960001L, 960002L)).toArray()).stream().map(d -> d.getLong("id")).toList());
    }

    @Test
    void sqlShownDirectlyHidesPrivacyColumns() {
        DynamicObject sql = scheme(SQL);
        sql.set("isdirshowresult", true);
        sql.set("txtsql_tag", "select fid, fbillno from t_test_rcbill where fqty > 4 order by fid");
        Object id = prepare(SQL).get(SQL);
        DynamicObject record = BusinessDataServiceHelper.loadSingle(id, RESULT);
        // Called directly on the record, bypassing ExecDataService; the registered privacy column
        // comes back masked in dataList.
        Map<String, Object> r = new SqlResourceCheckExecService().exec(sql, record);
        assertEquals("[[1, 1, 920001, ******], [2, 2, 920002, ******]]", r.get("dataList").toString());
        // Shown directly, failing rows are counted but not stored as entry rows.
        assertEquals(2, record.getInt("errorcount"));
        assertEquals(0, record.getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void combinedItemSumsItsChildren() {
        // One record each for GRP, SQL and JAVA under a new tag.
        Map<Long, Object> ids = prepare(GRP);
        for (long child : new long[]{SQL, JAVA}) {
            // Children run by id, so their stored schemes are loaded, each on its own record.
            ExecDataService.getInstance().execSingleData(Map.of("resourceCheckId", child, "resultTableId", ids.get(child),
                    "resultTableEntityNumber", RESULT));
        }
        DynamicObject grp = group(ids);
        // 3 = 2 errors from SQL + 1 from JAVA.
        assertEquals("C 3", grp.getString("checkstatus") + " " + grp.getInt("errorcount"));
        assertEquals(List.of(2, 1), grp.getDynamicObjectCollection("sumentry").stream().map(e -> e.getInt("detialitemerrcount")).toList());
        // The group's total is also saved on the scheme as lasterrorcount.
        assertEquals(3, scheme(GRP).getInt("lasterrorcount"));

        // a failed child fails the group with its message; a missing one too
        ids = prepare(GRP);
        DynamicObject java = scheme(JAVA);
        java.set("javapluginclass", "java.lang.Object");
        ExecDataService.getInstance().execSingleData(Map.of("resourceCheckObj", java, "resultTableId", ids.get(JAVA),
                "resultTableEntityNumber", RESULT));
        // Deleting SQL's record leaves the group nothing to read for that child.
        DeleteServiceHelper.delete(RESULT, new Object[]{ids.get(SQL)});
        grp = group(ids);
        assertEquals("D 0", grp.getString("checkstatus") + " " + grp.getInt("errorcount"));
        assertTrue(grp.getString("errormsg_tag").contains("java.lang.Object"));
        // Remarks follow the child order: the first is for the deleted SQL record, the second for
        // the failed JAVA run.
        assertEquals(List.of("未找到子项执行记录。", "子项执行发生错误。"), grp.getDynamicObjectCollection("sumentry").stream()
                .map(e -> e.getString("detialitemremark")).toList());
    }

    // The group scheme is loaded from the store and summed onto its own record.
    static DynamicObject group(Map<Long, Object> ids) {
        ExecDataService.getInstance().execGroupCheckData(Map.of("resourceCheckObj", scheme(GRP), "resultTableId", ids.get(GRP),
                "resultTableEntityNumber", RESULT));
        return BusinessDataServiceHelper.loadSingle(ids.get(GRP), RESULT);
    }

    @Test
    void validData() {
        IResourceCheckExecService config = new ConfigResourceCheckExecService();
        assertEquals(true, config.validData(scheme(CFG)).get("result"));
        DynamicObject cfg = scheme(CFG);
        // A source field that does not exist fails validation.
        cfg.getDynamicObjectCollection("fieldmatchentry").get(0).set("srcfieldnumber", "nofield");
        assertEquals(false, config.validData(cfg).get("result"));

        DynamicObject sql = scheme(SQL);
        assertEquals(true, new SqlResourceCheckExecService().validData(sql).get("result"));
        // Selecting the private fbillno plainly or in an expression is refused, with a message
        // naming fbillno; an unknown column is refused with a message naming that column.
        for (String bad : new String[]{"select fid, fbillno from t_test_rcbill", "select fbillno || 'x' from t_test_rcbill",
                "select nothing from t_test_rcbill"}) {
            sql.set("txtsql_tag", bad);
            Map<String, Object> r = new SqlResourceCheckExecService().validData(sql);
            assertEquals(false, r.get("result"), bad);
            assertTrue(String.valueOf(r.get("msg")).contains(bad.contains("nothing") ? "nothing" : "fbillno"), bad);
        }

        DynamicObject java = scheme(JAVA);
        assertEquals(true, new JavaResourceCheckExecService().validData(java).get("result"));
        java.set("javapluginclass", "java.lang.Object");
        assertEquals(false, new JavaResourceCheckExecService().validData(java).get("result"));
    }
}
