/*
 * Builds, for each quota category, a map of its condition and result dimension fields.
 * getAllocDimension first collects the source-bill numbers of all categories and loads their field
 * mappings to the alloc model in one call through AllocFieldMapHelper. Then, for each category
 * that has a mapping, it stores several values under the category's primary key: the full
 * dimension lists, the lists with fixed fields removed by the two private helpers, the dimension
 * names, and the mapped validity-date fields.
 */
package kd.mpscmm.msplan.mservice.service.alloc.helper;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 域:配额
 * 说明:配额类别帮助类
 */
public class AllocCategoryHelper {

    /**
     * Returns null when none of the categories' source bills has an enabled mapping. Otherwise a
     * category with no source bill, or with no mapping for its source bill, is left out, so the
     * result may be empty but is not null.
     */
    public static Map<Long, Map<String, Object>> getAllocDimension(Set<DynamicObject> allocCategorys) {
        Map<Long, Map<String, Object>> allocDimensionMap = new HashMap<>(8);
        Set<String> srcEntitys = new HashSet<>(8);
        //收集所有的来源单据号
        for (DynamicObject allocCategory : allocCategorys) {
            // The Set removes source bills shared by several categories, so each number goes into
            // the query once.
            if (allocCategory.getDynamicObject("quotasrcentity") != null) {
                srcEntitys.add(allocCategory.getDynamicObject("quotasrcentity").getString("number"));
            }
        }
        //获取来源单据与模型的字段映射关系
        Map<String, Map<String, String>> allocFieldMap = AllocFieldMapHelper.getFieldMapBySrcEntitys(srcEntitys);
        if (allocFieldMap == null || allocFieldMap.isEmpty()) {
            return null;
        }

        for (DynamicObject allocCategory : allocCategorys) {
            //来源单据
            DynamicObject srcEntity = allocCategory.getDynamicObject("quotasrcentity");
            Map<String, String> fldMap = new HashMap<>(8);
            if (srcEntity != null) {
                fldMap = allocFieldMap.get(srcEntity.getString("number"));
            }
            if (srcEntity == null || fldMap == null || fldMap.size() == 0) {
                continue;
            }

            //条件维度字段（多选）
            String conDimensionAllJson = allocCategory.getString("condimensionjson");
            // The full list is parsed apart from the trimmed list built next, because the helpers
            // call remove on their own parsed list. Sharing one list would strip the fixed fields
            // from the "all" entry too.
            List<String> conDimensionAllFlds = (List<String>) JSON.parseObject(conDimensionAllJson, List.class);
            //条件维度-去除条件维度中的固定字段
            List<String> condDimension = getConditionDimensionFields(allocCategory, fldMap);
            //条件维度（名称）
            String condimensionallName = allocCategory.getString("condimension");

            //结果维度字段（多选）
            String resultDimensionAllJson = allocCategory.getString("resultdimensionjson");
            List<String> rsltDimensionAllFlds = (List<String>) JSON.parseObject(resultDimensionAllJson, List.class);
            //结果维度-去除结果维度中的固定字段
            List<String> resultDimension = getResultDimensionFields(allocCategory, fldMap);
            //结果维度（名称）
            String rsltDimensionAllName = allocCategory.getString("resultdimension");

            // The primary key must be a Long or the cast fails. computeIfAbsent reuses the inner
            // map if the same id comes up again, and later puts replace earlier ones.
            Long allocCategoryId = (Long) allocCategory.getPkValue();
            Map<String, Object> dimensionMap = allocDimensionMap.computeIfAbsent(allocCategoryId, k -> new HashMap<>(8));
            dimensionMap.put("conditiondimensionall", conDimensionAllFlds);
            dimensionMap.put("conditiondimension", condDimension);
            dimensionMap.put("condimensionallname", condimensionallName);
            dimensionMap.put("resultdimensionall", rsltDimensionAllFlds);
            dimensionMap.put("resultdimension", resultDimension);
            dimensionMap.put("rsltdimensionallname", rsltDimensionAllName);
            // validdate and invaliddate hold the source-bill field names mapped to those model
            // fields. Each is null when the mapping has no such row.
            dimensionMap.put("validdate", fldMap.get("validdate"));
            dimensionMap.put("invaliddate", fldMap.get("invaliddate"));
        }

        return allocDimensionMap;
    }

    /**
     * 获取配额条件维度字段
     * 去除 配额比例、优先级
     *
     * @param allocCategory 类别数据
     * @param allocFieldMap 字段映射关系
     * @return 去除固定字段
     */
    private static List<String> getConditionDimensionFields(DynamicObject allocCategory, Map<String, String> allocFieldMap) {
        // Parses a fresh list from the category's JSON each call. With a null or empty mapping,
        // the untrimmed list is returned.
        String conDimensionJson = allocCategory.getString("condimensionjson");
        List<String> dimensionFields = (List<String>) JSON.parseObject(conDimensionJson, List.class);
        if (allocFieldMap == null || allocFieldMap.isEmpty()) {
            return dimensionFields;
        }
        //分配率，移除
        dimensionFields.remove(allocFieldMap.get("quotarate"));
        //优先级
        dimensionFields.remove(allocFieldMap.get("priority"));

        // List.remove(Object) drops only the first match, so a field listed twice keeps one copy.
        // A key absent from the mapping passes null, which removes the first null element if there
        // is one.
        return dimensionFields;

    }

    /**
     * 获取配额结果维度字段
     * 去除 生效日期、失效日期、配额比例、优先级
     *
     * @param allocCategory 类别数据
     * @param allocFieldMap 字段映射关系
     * @return 去除固定字段
     */
    private static List<String> getResultDimensionFields(DynamicObject allocCategory, Map<String, String> allocFieldMap) {
        //结果维度字段（多选）
        String resultDimensionJson = allocCategory.getString("resultdimensionjson");
        List<String> dimensionFields = (List<String>) JSON.parseObject(resultDimensionJson, List.class);
        if (allocFieldMap == null || allocFieldMap.isEmpty()) {
            return dimensionFields;
        }
        //去除固定属性：生效日期、失效日期、分配率、优先级
        dimensionFields.remove(allocFieldMap.get("validdate"));
        dimensionFields.remove(allocFieldMap.get("invaliddate"));
        dimensionFields.remove(allocFieldMap.get("quotarate"));
        dimensionFields.remove(allocFieldMap.get("priority"));

        return dimensionFields;

    }


}
