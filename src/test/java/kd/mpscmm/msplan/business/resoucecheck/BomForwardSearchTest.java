/*
 * Loads fixture entities from plugins.json and then calls the BOM search service through
 * DispatchServiceHelper. It checks how BomForwardSearchBusiness builds the request filters and
 * reads the replies. Expansion results are fetched from a distributed cache by the data key the
 * reply carries. Loop messages are parsed into CycleReferenceInfo rows, one per BOM entry.
 * Completeness replies are folded into per-top-BOM trees plus maps of missing and unaudited BOMs.
 * The tests read replies by position, one reply per request in request order.
 */
package kd.mpscmm.msplan.business.resoucecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.runner.ScriptRunner;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.msplan.resourcecheck.consts.CycleReferenceInfo;

/** The BOM search service's expansion, loop and completeness answers as the resource checks read them. */
@SuppressWarnings("unchecked")
class BomForwardSearchTest {

    // materials P (self-made) -> A (self-made, BOM unaudited) x2, C (bought) x3/2, D (self-made, no BOM); X <-> Y loop
    private static final long P = 600000000011L, A = 600000000012L, B = 600000000013L, C = 600000000014L, D = 600000000015L,
            X = 600000000016L, BP = 600000000031L, BA = 600000000032L, BX = 600000000033L;

    /**
     * Runs once before all tests. The resource's JSON is wrapped as data.entities so ScriptRunner
     * creates the fixture records that every service call reads.
     */
    @BeforeAll
    static void load() throws Exception {
        ScriptRunner.run("{\"data\":{\"entities\":" + new String(BomForwardSearchTest.class
                .getResourceAsStream("/resourcecheck/plugins.json").readAllBytes(), StandardCharsets.UTF_8) + "}}");
    }

    /**
     * Each request is either a ready filter JSONObject or a material id. An id becomes a filter
     * with quantity 1 and status "A". Any other type fails the Long cast.
     */
    private static JSONArray call(String method, Object... requests) {
        JSONArray filters = new JSONArray();
        for (Object r : requests) {
            filters.add(r instanceof JSONObject ? r : BomForwardSearchBusiness.getBomFilterJson(null, null, (Long) r,
                    BigDecimal.ONE, null, null, "A", 0L, null));
        }
        // The filters go to the service as one JSON text, and the reply string is parsed back into
        // an array.
        return JSON.parseArray((String) DispatchServiceHelper.invokeBizService("mmc", "pdm", "BOMSearchService", method,
                filters.toJSONString()));
    }

    @Test
    void expansionLeavesUsagePerParentQuantityInTheCacheUnderItsKey() {
        // P is requested with quantity 2, so every usage below P is doubled.
        JSONObject p = BomForwardSearchBusiness.getBomFilterJson(null, 600000000001L, P, new BigDecimal(2), null, null, "A", 0L, null);
        // Three requests, for P, X and B; the replies come back at indexes 0, 1 and 2.
        JSONArray reply = call("bomExpandForMulType", p, X, B);
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch");
        Map<Long, String> used = new TreeMap<>();
        // The first reply does not carry the rows. Its dataKey names a cache entry holding them as
        // a JSON array, and they are collected by material id.
        for (Object row : JSON.parseArray((String) cache.get(reply.getJSONObject(0).getString("dataKey")))) {
            used.put(((JSONObject) row).getLong("entrymaterialId"), ((JSONObject) row).getBigDecimal("commonused").toPlainString());
        }
        // A's BOM is not audited, so A is not expanded further
        assertEquals(Map.of(A, "4", C, "3", D, "2"), used);
        // X's loop is reported as the path followed by the ids of the BOM entries that form it.
        assertEquals("X -> Y -> X [600000000331,600000000341]", reply.getJSONObject(1).getString("msg"));
        assertFalse(reply.getJSONObject(1).getBoolean("success"));
        assertFalse(reply.getJSONObject(2).getBoolean("success"));
    }

    @Test
    void loopsAreGroupedPerCycleWithTheirEntriesAndPassedBomsNamed() {
        // BX and BP are passed as BOM ids. Only X's BOM loops, so reply 0 fails and reply 1
        // passes.
        JSONArray reply = call("bomDeadLoopCheck", BomForwardSearchBusiness.getBomFilterJson(BX, null, X, BigDecimal.ONE, 1L, null, "A", 0L, null),
                BomForwardSearchBusiness.getBomFilterJson(BP, null, P, BigDecimal.ONE, 1L, null, "A", 0L, null));
        List<String> infos = new ArrayList<>();
        // The message is split into one CycleReferenceInfo per bracketed entry id. Each gets the
        // path and the group number given here, 3.
        for (CycleReferenceInfo info : new BomForwardSearchBusiness().parseCycleReference(reply.getJSONObject(0).getString("msg"), 3)) {
            infos.add(info.getEntryId() + "/" + info.getGroupNo() + "/" + info.getReferencePath());
        }
        assertEquals(List.of("600000000331/3/X -> Y -> X", "600000000341/3/X -> Y -> X"), infos);
        assertEquals("true", reply.getJSONObject(1).getString("success"));
        // A passing request returns the BOM id it was given in its data map.
        assertEquals(BP, SerializationUtils.fromJsonString(reply.getJSONObject(1).getString("data"), Map.class).get("bomId"));
        // A message without a bracketed entry list yields no rows.
        assertTrue(new BomForwardSearchBusiness().parseCycleReference("no BOM 1", 1).isEmpty());
    }

    @Test
    void completenessMarksMissingAndUnauditedBomsPerTopBom() {
        // Requests for P, C, D and X. Reply 1 (C) succeeds, and the other three are read below.
        JSONArray reply = call("bomCompletenessCheck", P, C, D, X);
        assertEquals("true", reply.getJSONObject(1).getString("success"));
        Map<Long, List<Map<String, Object>>> trees = new HashMap<>();
        Map<Long, Set<Long>> missing = new HashMap<>();
        Map<Long, Set<Long>> unaudited = new HashMap<>();
        // P's (0) and D's (2) results arrive as an array in msg. X's (3) arrives as an object in
        // data and goes through the overload whose last argument, "nested", ends up in the row's
        // bizexceinfo.
        for (int i : new int[]{0, 2}) {
            BomForwardSearchBusiness.buildCompletenessResult(JSON.parseArray(reply.getJSONObject(i).getString("msg")), trees, missing, unaudited, null);
        }
        BomForwardSearchBusiness.buildCompletenessResult((Map<String, Object>) JSON.parseObject(reply.getJSONObject(3).getString("data")),
                trees, missing, unaudited, null, "nested");
        // P's tree under BP holds 4 rows.
        assertEquals(4, trees.get(BP).size());
        // D has no BOM below BP, and A's BOM BA is unaudited.
        assertEquals(Map.of(BP, Set.of(D)), missing);
        assertEquals(Map.of(BP, Set.of(BA)), unaudited);
        // Rows without a top BOM are kept under key 0: D's row first, then X's.
        assertEquals("D/Dn/600000000001 | X/nested", trees.get(0L).get(0).get("number") + "/" + trees.get(0L).get(0).get("name") + "/"
                + trees.get(0L).get(0).get("org") + " | " + trees.get(0L).get(1).get("number") + "/" + trees.get(0L).get(1).get("bizexceinfo"));
        // Maps each BOM number found in the trees to its id, number, enable flag and status. Only
        // BOM-A appears.
        assertEquals(Map.of("BOM-A", Map.of("id", String.valueOf(BA), "number", "BOM-A", "enable", "1", "status", "A")),
                BomForwardSearchBusiness.getALLbomID(trees));
        // the route check: no tree for a material without a BOM, and the trees' materials join the route look-up
        Map<Long, List<Map<String, Object>>> routeTrees = new HashMap<>();
        // The set must be mutable because buildCompletenessResult adds the materials of each tree
        // to it.
        Set<Long> materials = new HashSet<>(Set.of(P, D));
        BomForwardSearchBusiness.buildCompletenessResult(JSON.parseArray(reply.getJSONObject(2).getString("msg")), routeTrees,
                new HashMap<>(), new HashMap<>(), materials);
        BomForwardSearchBusiness.buildCompletenessResult(JSON.parseArray(reply.getJSONObject(0).getString("msg")), routeTrees,
                new HashMap<>(), new HashMap<>(), materials);
        assertNull(routeTrees.get(0L));
        // P's tree adds A, B and C to the P and D already present.
        assertEquals(Set.of(P, A, B, C, D), materials);
        // one level only: the top BOM alone is judged
        assertEquals("true", call("bomCompletenessCheck", BomForwardSearchBusiness.getBomFilterJson(null, null, P, BigDecimal.ONE,
                null, null, "A", 0L, Map.of("levellevelcount", 1))).getJSONObject(0).getString("success"));
    }
}
