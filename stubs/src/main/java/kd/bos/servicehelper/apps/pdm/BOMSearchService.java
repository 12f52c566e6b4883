// Stand-in for the PDM application's BOM search service: expands BOMs over pdm_mftbom (a material's BOM is its enabled and
// audited one, for the completeness check else any; expansion config, version, config code, WBS and date are not modelled),
// finds loops, and checks that every self-made ("10030") material of a tree has a BOM and every BOM is enabled and audited.
package kd.bos.servicehelper.apps.pdm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BOMSearchService {

    private final Map<String, JSONObject> boms = new HashMap<>();
    private final Map<Long, JSONObject> materials = new HashMap<>();

    /** Each request's rows go to the cache region mmc-fmm-bomsearch; the answer is {success, dataKey} or {success, msg}. */
    public String bomExpandForMulType(String params) {
        JSONArray reply = new JSONArray();
        for (Object p : JSON.parseArray(params)) {
            Tree t = new Tree((JSONObject) p, true);
            JSONObject r = new JSONObject();
            r.put("success", t.root != null && t.cycles.isEmpty());
            if (t.root == null) {
                r.put("msg", "no BOM for material " + ((JSONObject) p).get("materialid"));
            } else if (!t.cycles.isEmpty()) {
                r.put("msg", String.join("\n", t.cycles));
            } else {
                String key = UUID.randomUUID().toString();
                CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch").put(key, t.items.toJSONString());
                r.put("dataKey", key);
            }
            reply.add(r);
        }
        return reply.toJSONString();
    }

    /** Per request {success: "false", msg: one loop a line, "path [entry ids]"} or {success: "true", data: {bomId}}. */
    public String bomDeadLoopCheck(String params) {
        JSONArray reply = new JSONArray();
        for (Object p : JSON.parseArray(params)) {
            Tree t = new Tree((JSONObject) p, true);
            JSONObject r = new JSONObject();
            r.put("success", String.valueOf(t.root != null && t.cycles.isEmpty()));
            if (t.root == null || !t.cycles.isEmpty()) {
                r.put("msg", t.root == null ? "no BOM " + ((JSONObject) p).get("bomId") : String.join("\n", t.cycles));
            } else {
                r.put("data", new JSONObject(Map.of("bomId", t.root.getLong("id"))).toJSONString());
            }
            reply.add(r);
        }
        return reply.toJSONString();
    }

    /**
     * Per request {success: "true"} for a complete tree (or a material that needs no BOM); else {success: "false", msg}:
     * the tree rows as a JSON array, a material without a BOM as one row {number, name, org, bizexceinfo}, or the loops
     * as text with data {bomId, number, name, org}.
     */
    public String bomCompletenessCheck(String params) {
        JSONArray reply = new JSONArray();
        for (Object p : JSON.parseArray(params)) {
            JSONObject req = (JSONObject) p;
            Tree t = new Tree(req, false);
            JSONObject r = new JSONObject();
            Long materialId = t.root != null ? t.root.getLong("materialId") : req.getLong("materialid");
            JSONObject m = material(materialId);
            JSONObject top = new JSONObject();
            top.put("number", m.getString("number"));
            top.put("name", m.getString("name"));
            top.put("org", t.org != null ? t.org : t.root != null ? t.root.getLong("createorg") : m.getLong("createorg"));
            if (t.root == null && "10030".equals(m.getString("attr"))) {
                top.put("bizexceinfo", "no BOM for material " + m.getString("number"));
                r.put("msg", new JSONArray(List.of(top)).toJSONString());
            } else if (t.root != null && !t.cycles.isEmpty()) {
                top.put("bomId", t.root.getLong("id"));
                r.put("msg", String.join("\n", t.cycles));
                r.put("data", top.toJSONString());
            } else if (t.root != null && !t.complete) {
                r.put("msg", t.items.toJSONString());
            }
            r.put("success", String.valueOf(!r.containsKey("msg")));
            reply.add(r);
        }
        return reply.toJSONString();
    }

    /** One request's tree: the rows of every entry, depth first, and the loops met. */
    private final class Tree {
        final Long org;
        final int levels;
        final boolean usableOnly;
        final JSONObject root;
        final JSONArray items = new JSONArray();
        final Set<String> cycles = new LinkedHashSet<>();
        boolean complete = true;

        Tree(JSONObject req, boolean usableOnly) {
            Long o = req.getLong("org");
            org = o == null || o == 0 ? null : o;
            levels = req.getInteger("levellevelcount") == null ? Integer.MAX_VALUE : req.getInteger("levellevelcount");
            this.usableOnly = usableOnly;
            root = bom(req.getLong("bomId") != null && req.getLong("bomId") != 0 ? req.getLong("bomId") : null,
                    req.getLong("materialid"), org, usableOnly);
            if (root != null) {
                List<Long> path = new ArrayList<>(List.of(root.getLong("materialId")));
                expand(root, path, new ArrayList<>(), req.getBigDecimal("num") == null ? BigDecimal.ONE : req.getBigDecimal("num"), 1);
            }
        }

        private void expand(JSONObject bom, List<Long> path, List<Long> entries, BigDecimal qty, int level) {
            complete &= usable(bom);
            for (Object o : bom.getJSONArray("entries")) {
                JSONObject e = (JSONObject) o;
                Long mat = e.getLong("material");
                int at = path.indexOf(mat);
                if (at >= 0) {
                    StringBuilder text = new StringBuilder();
                    for (Long id : path.subList(at, path.size())) {
                        text.append(material(id).getString("number")).append(" -> ");
                    }
                    List<Long> ids = new ArrayList<>(entries.subList(at, entries.size()));
                    ids.add(e.getLong("id"));
                    cycles.add(text.append(material(mat).getString("number")).append(" ").append(ids.toString().replace(" ", "")).toString());
                    continue;
                }
                JSONObject m = material(mat);
                BigDecimal den = e.getBigDecimal("den") == null || e.getBigDecimal("den").signum() == 0 ? BigDecimal.ONE : e.getBigDecimal("den");
                BigDecimal used = qty.multiply(e.getBigDecimal("num") == null ? BigDecimal.ONE : e.getBigDecimal("num"))
                        .divide(den, 10, RoundingMode.HALF_UP).stripTrailingZeros();
                JSONObject item = new JSONObject();
                item.put("entry_Id", e.getLong("id"));
                item.put("entrymaterialId", mat);
                item.put("entrymaterialInfo", m.getLong("info"));
                item.put("entrymaterialattr", m.getString("attr"));
                item.put("commonused", used);
                item.put("level", "-".repeat(level - 1) + level);
                for (String k : new String[]{"materialId", "number", "createorg", "enable", "status"}) {
                    item.put(k, bom.get(k));
                }
                item.put("bomid", bom.getLong("id"));
                items.add(item);
                if (level < levels) {
                    JSONObject sub = bom(null, mat, org, usableOnly);
                    if (sub != null) {
                        item.put("longnumber", sub.getString("number"));
                        path.add(mat);
                        entries.add(e.getLong("id"));
                        expand(sub, path, entries, used, level + 1);
                        path.remove(path.size() - 1);
                        entries.remove(entries.size() - 1);
                    } else if ("10030".equals(m.getString("attr"))) {
                        item.put("nobom", true);
                        complete = false;
                    }
                }
            }
        }
    }

    private static boolean usable(JSONObject bom) {
        return "1".equals(bom.getString("enable")) && "C".equals(bom.getString("status"));
    }

    /** The BOM of that id, else the material's (an enabled and audited one first) in the org: header and entries. */
    private JSONObject bom(Long bomId, Long materialId, Long org, boolean usableOnly) {
        return boms.computeIfAbsent(bomId + "/" + materialId + "/" + org + "/" + usableOnly, k -> {
            QFilter f = bomId != null ? new QFilter("id", "=", bomId) : new QFilter("materialid", "=", materialId);
            if (bomId == null && org != null) {
                f.and(new QFilter("createorg", "=", org));
            }
            Map<Long, JSONObject> found = new java.util.LinkedHashMap<>();
            for (DynamicObject row : QueryServiceHelper.query("pdm_mftbom", "id,number,createorg,materialid,enable,status,"
                    + "entry.id,entry.entrymaterial,entry.entryqtynumerator,entry.entryqtydenominator", new QFilter[]{f})) {
                JSONObject b = found.computeIfAbsent(row.getLong("id"), id -> {
                    JSONObject h = new JSONObject();
                    h.put("id", id);
                    h.put("number", row.getString("number"));
                    h.put("createorg", row.getLong("createorg"));
                    h.put("materialId", row.getLong("materialid"));
                    h.put("enable", row.getString("enable"));
                    h.put("status", row.getString("status"));
                    h.put("entries", new JSONArray());
                    return h;
                });
                if (row.getLong("entry.id") != 0) {
                    JSONObject e = new JSONObject();
                    e.put("id", row.getLong("entry.id"));
                    e.put("material", row.getLong("entry.entrymaterial"));
                    e.put("num", row.get("entry.entryqtynumerator"));
                    e.put("den", row.get("entry.entryqtydenominator"));
                    b.getJSONArray("entries").add(e);
                }
            }
            return found.values().stream().filter(BOMSearchService::usable).findFirst()
                    .orElse(bomId != null || !usableOnly ? found.values().stream().findFirst().orElse(null) : null);
        });
    }

    /** A material's number and name, and its manufacturing info's id, attribute and org. */
    private JSONObject material(Long id) {
        return materials.computeIfAbsent(id, k -> {
            JSONObject m = new JSONObject();
            for (DynamicObject row : QueryServiceHelper.query("bd_material", "number,name", new QFilter[]{new QFilter("id", "=", id)})) {
                m.put("number", row.getString("number"));
                m.put("name", row.getString("name"));
            }
            for (DynamicObject row : QueryServiceHelper.query("bd_materialmftinfo", "id,materialattr,createorg",
                    new QFilter[]{new QFilter("masterid", "=", id)})) {
                m.put("info", row.getLong("id"));
                m.put("attr", row.getString("materialattr"));
                m.put("createorg", row.getLong("createorg"));
            }
            return m;
        });
    }
}
