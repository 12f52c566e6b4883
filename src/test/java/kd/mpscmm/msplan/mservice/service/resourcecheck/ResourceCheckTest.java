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
    void explore() {
        for (long id : new long[]{910001, 910002, 910003}) {
            DynamicObject r = exec(id);
            System.out.println(id + " " + r.getString("checkstatus") + " " + r.getInt("errorcount") + " " + rows(r) + " " + r.getString("errormsg_tag"));
            for (DynamicObject row : r.getDynamicObjectCollection("entryentity")) System.out.println("   " + row);
        }
    }
}
