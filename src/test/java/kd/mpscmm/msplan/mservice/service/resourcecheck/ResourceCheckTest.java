package kd.mpscmm.msplan.mservice.service.resourcecheck;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.ScriptRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecDataService;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

class ResourceCheckTest {

    @BeforeAll
    static void load() throws Exception {
        ScriptRunner.run("{\"data\":{\"entities\":" + new String(ResourceCheckTest.class.getResourceAsStream("/resourcecheck/data.json")
                .readAllBytes(), StandardCharsets.UTF_8) + "}}");
    }

    /** Runs one item on a new result record of its own run and returns the record. */
    static DynamicObject exec(long schemeId) {
        Long tag = ResourceCheckUtils.buildResultData(new Object[]{schemeId}, new HashSet<>(), new HashMap<>());
        Object id = QueryServiceHelper.queryOne("msplan_checkresult", "id", new QFilter("tagid", "=", tag).toArray()).get("id");
        ExecDataService.getInstance().execSingleData(Map.of("resourceCheckId", schemeId, "resultTableId", id,
                "resultTableEntityNumber", "msplan_checkresult"));
        return BusinessDataServiceHelper.loadSingle(id, "msplan_checkresult");
    }

    /** The record's rows as bill:status, by bill. */
    static String rows(DynamicObject result) {
        Map<Long, String> rows = new TreeMap<>();
        for (DynamicObject row : result.getDynamicObjectCollection("entryentity")) {
            rows.put(row.getLong("bizbillid") % 1000, row.getString("datastatus"));
        }
        return rows.toString();
    }

    @Test
    void exploreGroup() {
        Long tag = ResourceCheckUtils.buildResultData(new Object[]{910004L}, new HashSet<>(), new HashMap<>());
        Map<Long, Object> ids = new HashMap<>();
        for (DynamicObject r : QueryServiceHelper.query("msplan_checkresult", "id, resourcecheck", new QFilter("tagid", "=", tag).toArray())) {
            ids.put(r.getLong("resourcecheck"), r.get("id"));
        }
        for (long c : new long[]{910002, 910003}) {
            ExecDataService.getInstance().execSingleData(Map.of("resourceCheckId", c, "resultTableId", ids.get(c), "resultTableEntityNumber", "msplan_checkresult"));
        }
        ExecDataService.getInstance().execGroupCheckData(Map.of("resourceCheckObj", BusinessDataServiceHelper.loadSingle(910004L, "msplan_resourcecheck"), "resultTableId", ids.get(910004L), "resultTableEntityNumber", "msplan_checkresult"));
        DynamicObject r = BusinessDataServiceHelper.loadSingle(ids.get(910004L), "msplan_checkresult");
        System.out.println("GRP " + r.getString("checkstatus") + " " + r.getInt("errorcount") + " " + r.getString("errormsg_tag"));
        for (DynamicObject row : r.getDynamicObjectCollection("sumentry")) System.out.println("   " + row);
    }

    @Test
    void exploreValid() throws Exception {
        ScriptRunner.run("{\"data\":{\"sql\":[\"CREATE TABLE IF NOT EXISTS t_bas_privacycolumn (fcolumn VARCHAR, ftable VARCHAR)\", \"INSERT INTO t_bas_privacycolumn VALUES ('fbillno', 't_test_rcbill')\"]}}");
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(910001L, "msplan_resourcecheck");
        System.out.println("CFG " + new kd.mpscmm.msplan.mservice.service.resourcecheck.exec.ConfigResourceCheckExecService().validData(cfg));
        DynamicObject sql = BusinessDataServiceHelper.loadSingle(910002L, "msplan_resourcecheck");
        for (String q : new String[]{"select fid from t_test_rcbill", "select fid, fbillno from t_test_rcbill", "select fid, fbillno || 'x' from t_test_rcbill", "select fbillno || 'x' from t_test_rcbill", "select nothing from t_test_rcbill"}) {
            sql.set("txtsql_tag", q);
            System.out.println("SQL " + q + " -> " + String.valueOf(new kd.mpscmm.msplan.mservice.service.resourcecheck.exec.SqlResourceCheckExecService().validData(sql)).replaceAll("(?s)\\n.*", ""));
        }
        DynamicObject java = BusinessDataServiceHelper.loadSingle(910003L, "msplan_resourcecheck");
        System.out.println("JAVA " + new kd.mpscmm.msplan.mservice.service.resourcecheck.exec.JavaResourceCheckExecService().validData(java));
        java.set("javapluginclass", "java.lang.Object");
        System.out.println("JAVA " + new kd.mpscmm.msplan.mservice.service.resourcecheck.exec.JavaResourceCheckExecService().validData(java));
    }

    @Test
    void explore() {
        for (long id : new long[]{910001, 910002, 910003}) {
            DynamicObject r = exec(id);
            System.out.println(id + " " + r.getString("checkstatus") + " " + r.getInt("errorcount") + " " + rows(r) + " " + r.getString("errormsg_tag"));
            for (DynamicObject row : r.getDynamicObjectCollection("entryentity")) System.out.println("   " + row);
        }
    }
}
