/*
 * Builds request parameters for forward BOM expansion and turns its replies into check results.
 * Cycle text becomes grouped CycleReferenceInfo rows. Expanded tree nodes are filed under their
 * top BOM, with non-enabled or non-"C" BOMs and nobom entries recorded per tree. BOM numbers
 * referenced by nodes are resolved to basic BOM data. JSON nodes are copied into plain maps with
 * Integer values widened to Long, so the Long casts in the grouping code hold.
 */
package kd.mpscmm.msplan.business.resoucecheck;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.resourcecheck.consts.CycleReferenceInfo;

/**
 * BOM正向查询（BOMSearchService）的参数构造与结果解析。
 * <p>树节点行：bomid/number/createorg/enable/status/materialId 为所在BOM，entry_Id、entrymaterialId、entrymaterialInfo、
 * entrymaterialattr、level 为分录，longnumber 为分录物料自身BOM的编码，nobom 表示自制物料缺BOM。</p>
 */
public class BomForwardSearchBusiness {

    /** 循环引用文本：每行一个循环，"路径 [分录ID,...]" */
    private static final Pattern CYCLE = Pattern.compile("(.+) \\[([\\d,]+)]");

    /**
     * 构造单个BOM的展开参数，调用方参数先放入，固定参数覆盖同名项；查询日期为空时取当前时间。
     */
    public static JSONObject getBomFilterJson(Long bomId, Long orgId, Long materialId, BigDecimal num, Long expandConfig,
            Date searchDate, String showType, Long configCode, Map<String, Object> paramMap) {
        JSONObject paramObject = new JSONObject(16);
        if (paramMap != null) {
            // Caller entries go in first so the fixed keys below overwrite any entries of the same
            // name.
            paramObject.putAll(paramMap);
        }
        paramObject.put("bomId", bomId);
        paramObject.put("materialid", materialId);
        // A null date means the current time at the moment of the call.
        paramObject.put("searchDate", searchDate == null ? new Date() : searchDate);
        paramObject.put("configcode", configCode);
        paramObject.put("expandConfig", expandConfig);
        paramObject.put("org", orgId);
        paramObject.put("num", num);
        paramObject.put("showtype", showType);
        paramObject.put("purexpand", false);
        paramObject.put("model", "model_pdm");
        return paramObject;
    }

    /**
     * 解析BOM嵌套检查返回的循环引用文本，每个循环自groupNo起依次编组，循环中的每个分录一条。
     */
    public List<CycleReferenceInfo> parseCycleReference(String msg, int groupNo) {
        List<CycleReferenceInfo> list = new ArrayList<>(8);
        Matcher matcher = CYCLE.matcher(msg == null ? "" : msg);
        // Group 1 is the path before the last " [" on a line and group 2 the comma-separated entry
        // ids; since . does not cross line breaks, each line gives at most one match.
        while (matcher.find()) {
            // Each matched cycle takes the next number. For example, with groupNo 3, "X>Y>X
            // [11,12]" gives rows 11 and 12 in group "3", and the next cycle uses "4".
            String group = String.valueOf(groupNo++);
            for (String entryId : matcher.group(2).split(",")) {
                list.add(new CycleReferenceInfo(entryId, group, matcher.group(1).trim()));
            }
        }
        return list;
    }

    /**
     * 按树节点的longnumber（分录物料BOM编码）查询BOM：编码 → id、number、enable、status。
     */
    public static Map<String, Map<String, String>> getALLbomID(Map<Long, List<Map<String, Object>>> allBomTree) {
        Set<String> numbers = new HashSet<>(16);
        // Only the longnumber of each node is collected; duplicates collapse in the set.
        allBomTree.values().forEach(tree -> tree.forEach(node -> {
            if (node.get("longnumber") != null) {
                numbers.add((String) node.get("longnumber"));
            }
        }));
        Map<String, Map<String, String>> bomMap = new HashMap<>(16);
        // No numbers means no query and an empty map.
        if (numbers.isEmpty()) {
            return bomMap;
        }
        for (DynamicObject bom : QueryServiceHelper.query("pdm_mftbom", "id,number,enable,status",
                new QFilter[]{new QFilter("number", "in", numbers)})) {
            Map<String, String> map = new HashMap<>(8);
            for (String field : new String[]{"id", "number", "enable", "status"}) {
                map.put(field, bom.getString(field));
            }
            // Keyed by number; if two rows share a number, the later one wins.
            bomMap.put(bom.getString("number"), map);
        }
        return bomMap;
    }

    /**
     * 完整性检查不通过的一棵树：节点按顶层BOM归入allBomTree，未启用或未审核的BOM记入unUnauditBomMap，
     * 缺BOM的自制物料记入errorBomTreeMap。无BOM的物料（无bomid）归入0；给出materialIds（工艺路线检查）时不归入，
     * 而把树上的物料补入materialIds。
     */
    public static void buildCompletenessResult(JSONArray nodes, Map<Long, List<Map<String, Object>>> allBomTree,
            Map<Long, Set<Long>> errorBomTreeMap, Map<Long, Set<Long>> unUnauditBomMap, Set<Long> materialIds) {
        // The first node carrying a bomid fixes the tree's key, and every later node with a bomid
        // is filed under it.
        Long topBomId = null;
        for (int i = 0; i < nodes.size(); i++) {
            Map<String, Object> node = toNode(nodes.getJSONObject(i));
            Long bomId = (Long) node.get("bomid");
            if (bomId == null) {
                // Nodes without a bomid go to key 0 only when no materialIds set is given;
                // otherwise they are skipped, and so is their material.
                if (materialIds == null) {
                    allBomTree.computeIfAbsent(0L, k -> new ArrayList<>(8)).add(node);
                }
                continue;
            }
            topBomId = topBomId == null ? bomId : topBomId;
            allBomTree.computeIfAbsent(topBomId, k -> new ArrayList<>(8)).add(node);
            // Recorded unless enable is the string "1" and status is "C". The node's own BOM id is
            // added, not the top id.
            if (!"1".equals(node.get("enable")) || !"C".equals(node.get("status"))) {
                unUnauditBomMap.computeIfAbsent(topBomId, k -> new HashSet<>(8)).add(bomId);
            }
            Long entryMaterialId = (Long) node.get("entrymaterialId");
            if (Boolean.TRUE.equals(node.get("nobom"))) {
                // The entry's own material id is recorded, and it may be null.
                errorBomTreeMap.computeIfAbsent(topBomId, k -> new HashSet<>(8)).add(entryMaterialId);
            }
            if (materialIds != null && entryMaterialId != null && !materialIds.contains(entryMaterialId)) {
                materialIds.add(entryMaterialId);
            }
        }
    }

    /**
     * BOM展开嵌套时的结果：该物料作为无树物料归入0，异常信息为msg。
     */
    public static void buildCompletenessResult(Map<String, Object> bomData, Map<Long, List<Map<String, Object>>> allBomTree,
            Map<Long, Set<Long>> errorBomTreeMap, Map<Long, Set<Long>> unUnauditBomMap, Set<Long> materialIds, String msg) {
        // Only the node is recorded; the error map, the unaudited map and materialIds are left
        // untouched.
        if (bomData == null) {
            return;
        }
        Map<String, Object> node = toNode(bomData);
        // The message is kept on the node under bizexceinfo, and the node joins key 0 even when
        // materialIds is given.
        node.put("bizexceinfo", msg);
        allBomTree.computeIfAbsent(0L, k -> new ArrayList<>(8)).add(node);
    }

    /** JSON节点转为Map，整数统一为Long */
    private static Map<String, Object> toNode(Map<String, Object> json) {
        Map<String, Object> node = new HashMap<>(16);
        // Only top-level values are widened; nested objects are copied as they are.
        json.forEach((key, value) -> node.put(key, value instanceof Integer ? Long.valueOf((Integer) value) : value));
        return node;
    }
}
