package kd.mpscmm.msplan.mservice.service.resourcecheck.bizplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.ScriptRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecDataService;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/** Each check plugin run by the Java check item of a scheme (msplan_resourcecheck 6000000001xx) over plugins.json. */
class ResourceCheckPluginTest {

    @BeforeAll
    static void load() throws Exception {
        ScriptRunner.run("{\"data\":{\"entities\":" + new String(ResourceCheckPluginTest.class
                .getResourceAsStream("/resourcecheck/plugins.json").readAllBytes(), StandardCharsets.UTF_8) + "}}");
    }

    private static List<DynamicObject> run(int scheme) {
        return run(scheme, 0L);
    }

    /** Runs the scheme as one item of a run of its own, for the use-org given (0 for none), and returns the result rows. */
    private static List<DynamicObject> run(int scheme, long useOrg) {
        DynamicObject r = exec(scheme, useOrg);
        assertEquals("C", r.getString("checkstatus"), r.getString("errormsg_tag"));
        return r.getDynamicObjectCollection("entryentity");
    }

    /** Runs the scheme as one item of a run of its own and returns its result record. */
    private static DynamicObject exec(int scheme, long useOrg) {
        long id = 600000000000L + scheme;
        Long tag = ResourceCheckUtils.buildResultData(new Object[]{id}, new HashSet<>(), new HashMap<>());
        Object result = QueryServiceHelper.queryOne("msplan_checkresult", "id", new QFilter("tagid", "=", tag).toArray()).get("id");
        ExecDataService.getInstance().execSingleData(Map.of("resourceCheckId", id, "resultTableId", result,
                "resultTableEntityNumber", "msplan_checkresult", "useOrg", useOrg));
        return BusinessDataServiceHelper.loadSingle(result, "msplan_checkresult");
    }

    /** The rows whose first field is set, as their fields joined by "|" (ids by their last three digits), sorted. */
    private static List<String> rows(List<DynamicObject> rows, String... fields) {
        List<String> list = new ArrayList<>();
        for (DynamicObject row : rows) {
            StringJoiner s = new StringJoiner("|");
            for (String f : fields) {
                Object v = row.get(f);
                s.add(v instanceof Long ? String.valueOf((Long) v % 1000) : v instanceof DynamicObject
                        ? String.valueOf((Long) ((DynamicObject) v).getPkValue() % 1000) : String.valueOf(v));
            }
            Object first = row.get(fields[0]);
            if (first != null && !"".equals(first) && !Long.valueOf(0).equals(first)) {
                list.add(s.toString());
            }
        }
        Collections.sort(list);
        return list;
    }

    @Test
    void bomComponentQuantityOutOfBounds() {
        assertEquals(List.of("分子1 < 下限1.5|BOM-P|313", "分子1 < 下限1.5|BOM-X|331", "分子1 < 下限1.5|BOM-Y|341", "分子4 > 上限3|BOM-A|321"),
                rows(run(101), "bizexceinfo", "bizbillno", "bizbillentryid"));
    }

    @Test
    void bomComponentsWithoutBoundsAllPass() {
        assertEquals(List.of("31|A", "32|A", "33|A", "34|A"), rows(run(114), "bizbillid", "datastatus"));
    }

    @Test
    void routeActivityBaseQuantityOutOfBounds() {
        assertEquals(List.of("工时 0 < 下限0.5|R-P|411|10"), rows(run(102), "bizexceinfo", "bizbillno", "bizbillentryid", "reserve1"));
    }

    @Test
    void materialPlanLeadTimeSumOutOfBounds() {
        assertEquals(List.of("提前期总和=12，超出允许范围[1, 10]|MP-A|12"), rows(run(103), "bizexceinfo", "bizbillno", "bizmaterial"));
    }

    @Test
    void theParametersAfterABadOneStillCount() {
        // searchdate is no number of milliseconds; the bounds [1, 10] after it hold
        assertEquals(List.of("提前期总和=12，超出允许范围[1, 10]|MP-A|12"), rows(run(115), "bizexceinfo", "bizbillno", "bizmaterial"));
    }

    @Test
    void aPlanTheRowsReportGetsNoPassRow() {
        // MP-C is not audited, so not checked, and passes as MP-P does
        assertEquals(List.of("61|A", "62|B", "63|A"), rows(run(103), "bizbillid", "datastatus"));
    }

    @Test
    void issuedQuantityPerProducedAgainstTheExpandedBom() {
        // order MO-1 made 10 P; issued 20 A (2 a piece), 18 C (1.5), 15 D (1)
        assertEquals(List.of("0.00%|A|12|2|2", "20.00%|B|14|1.5|1.8", "50.00%|B|15|1|1.5"),
                rows(run(104), "bizexceinfo", "datastatus", "bizmaterial", "reserve2", "reserve3"));
    }

    @Test
    void usageRowsStopAtTheErrorLimit() {
        assertEquals(1, rows(run(113), "bizexceinfo").size());
    }

    @Test
    void reportedActivityQuantityAgainstThePlan() {
        assertEquals(List.of("0.00%|PP-1|RP-1|10|10|ACT-3|A", "20.00%|PP-1|RP-1|10|12|ACT-1|B"),
                rows(run(105), "bizexceinfo", "reserve1", "reserve2", "reserve3", "reserve4", "reserve5", "datastatus"));
    }

    @Test
    void anOrderWithAFailingActivityFailsInTheBusinessResults() throws Exception {
        // the task's business result of MO-1 (ACT-1 fails, ACT-3 passes after it)
        Set<Long> all = new HashSet<>();
        Map<Long, Set<Long>> srcMap = new HashMap<>();
        Long tag = ResourceCheckUtils.buildResultData(new Object[]{600000000105L}, all, srcMap);
        ScriptRunner.run("{\"steps\":[{\"task\":\"kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecResourceCheckTask\",\"params\":"
                + JSON.toJSONString(Map.of("tagid", tag, "resourcecheckids", all.toString(), "srcmap", srcMap)) + "}]}");
        DynamicObject result = QueryServiceHelper.queryOne("msplan_bizbillcheckresult", "bizbillno, checkresult", new QFilter("tagid", "=", tag).toArray());
        assertEquals("MO-1 B", result.getString("bizbillno") + " " + result.getString("checkresult"));
    }

    @Test
    void bomLoopsByEntryAndGroup() {
        List<DynamicObject> rows = run(106);
        assertEquals(List.of("X -> Y -> X|1|331", "X -> Y -> X|1|341", "Y -> X -> Y|2|331", "Y -> X -> Y|2|341"),
                rows(rows, "reserve4", "reserve3", "bizbillentryid"));
        assertEquals(List.of("600000000031|A"), rows(rows, "bizbillno", "datastatus"));
    }

    @Test
    void aUseOrgLeavesTheEntriesOfAnEntryItem() {
        // the BOMs are all of org ...001; a use-org narrows a range of bill ids only
        assertEquals(List.of("311|A", "312|A", "313|A", "321|A", "331|B", "331|B", "341|B", "341|B"),
                rows(run(106, 600000000001L), "bizbillentryid", "datastatus"));
    }

    @Test
    void bomTreeCompleteness() {
        List<DynamicObject> rows = run(107);
        assertEquals(List.of("A|不完整|不完整|BOM未审核，当前不可用，请先完成审核操作。", "D|不完整|不完整|no BOM for material D", "P|完整|不完整|",
                "X|不完整|不完整|BOM展开嵌套", "Y|不完整|不完整|BOM展开嵌套"), rows(rows, "reserve1", "reserve6", "reserve7", "bizexceinfo"));
        assertEquals(List.of("311|1|不完整|BOM-A", "312|1|完整|", "313|1|不完整|", "321|1|完整|", "321|2|完整|", "331|||", "341|||"),
                rows(rows, "bizbillentryid", "reserve8", "reserve6", "bizbillno"));
    }

    @Test
    void selfMadeMaterialsHaveAnAuditedRoute() {
        assertEquals(List.of("A|R-A|不完整|工艺路线未审核，当前不可用，请先完成审核操作。", "B||完整|", "C||完整|", "D||不完整|未找到工艺路线数据，请维护工艺路线。",
                "P|R-P|完整|", "X||不完整|未找到工艺路线数据，请维护工艺路线。", "Y||不完整|未找到工艺路线数据，请维护工艺路线。"),
                rows(run(108), "reserve1", "reserve9", "reserve6", "bizexceinfo"));
    }

    @Test
    void routesAtEveryNodeOfTheBomTree() {
        // top P, then A (route not audited), C (bought), D (no route) and, below A, B
        assertEquals(List.of("0|0|R-P|完整|不完整", "1|22|R-A|不完整|不完整", "1|24||完整|不完整", "1|25||不完整|不完整", "2|23||完整|不完整"),
                rows(run(109), "reserve8", "bizbillid", "reserve9", "reserve6", "reserve7"));
    }

    @Test
    void aBomTreeTheRouteCheckCannotReadFailsTheCheck() {
        // the BOM of X loops (X -> Y -> X), so the search answers with the loop, not a tree
        assertEquals("D", exec(116, 0L).getString("checkstatus"));
    }

    @Test
    void forwardedToTheOtherApplication() {
        for (int scheme = 110; scheme <= 112; scheme++) {
            assertEquals(List.of("71|A"), rows(run(scheme), "bizbillid", "datastatus"));
        }
    }
}
