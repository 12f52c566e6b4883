/*
 * Reads bill field mappings (entity sbs_billfieldmapping) from the platform cache and turns their
 * column rows into lookup maps. Mappings are found by id, by one or many source bills with
 * msplan_allocmodel as target, or by a source and target pair. getFieldMapById and
 * getFieldMapByObj share the same row conversion. It keeps only rows with a non-blank source
 * column and selectvalue "0", and yields a map keyed by target column or by source column
 * depending on the direct argument. isNull is a general emptiness test.
 */
package kd.mpscmm.msplan.mservice.service.alloc.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 域:配额
 * 说明:配额字段映射帮助类
 */
public class AllocFieldMapHelper {

    /**
     * 根据字段映射id获取字段映射实体单据
     */
    public static DynamicObject getFieldMapObjById(Long fieldMappingId) {
        // Only a mapping with this id that is also enabled matches; a disabled one is treated as
        // not found, and callers check the result for null.
        QFilter idFltr = new QFilter("id", "=", fieldMappingId);
        QFilter enableFltr = new QFilter("isenable", "=", Boolean.TRUE);
        return BusinessDataServiceHelper.loadSingleFromCache("sbs_billfieldmapping",
                new QFilter[]{idFltr.and(enableFltr)});
    }

    /**
     * 根据映射id获取配额源单据
     *
     * @param fieldMappingId 配额字段映射id
     * @return 配额源单据
     */
    public static String getSrcEntityById(Long fieldMappingId) {
        // Null comes back when the mapping is missing or disabled.
        DynamicObject bfMapping = getFieldMapObjById(fieldMappingId);
        if (bfMapping != null) {
            return bfMapping.getString("sourcebill");
        }

        return null;
    }
    /**
     * 根据字段映射ID获取字段映射关系
     *
     * @param fieldMappingId 字段映射ID
     * @param direct         目标实体或源实体
     * @return tgtColName->srcColName
     */
    public static Map<String, String> getFieldMapById(Long fieldMappingId, String direct) {
        DynamicObject fieldMap = getFieldMapObjById(fieldMappingId);
        if (fieldMap == null) {
            // A missing or disabled mapping yields an empty, mutable map rather than null, so
            // callers can use the result without a null check.
            return new LinkedHashMap<>(4);
        }
        DynamicObjectCollection rows = fieldMap.getDynamicObjectCollection("colsmap");
        String keyCol = "targetobjcol";
        String valCol = "sourcebillcol";

        // Both directions are built in one pass and one is returned, with LinkedHashMap keeping
        // row order. For a row with target column a and source column b, the target map gets a→b
        // and the source map b→a. A repeated key keeps the last row's value.
        Map<String, String> tempSrcColMap = new LinkedHashMap<>(16);
        Map<String, String> tempTgtColMap = new LinkedHashMap<>(16);
        for (DynamicObject row : rows) {
            String val = row.getString(valCol);
            // Rows with a blank source column, or a selectvalue other than "0", are skipped in
            // both maps.
            if (!StringUtils.isBlank(val) && "0".equals(row.getString("selectvalue"))) {
                tempTgtColMap.put(row.getString(keyCol), val);
                tempSrcColMap.put(val, row.getString(keyCol));
            }
        }

        // Only "target", in any letter case, selects the target-keyed map; null or any other value
        // gives the source-keyed one.
        if (null != direct && direct.equalsIgnoreCase("target")) {
            return tempTgtColMap;
        }
        return tempSrcColMap;
    }

    /**
     * 根据源单据获取字段映射关系
     *
     * @param srcEntity 源单据
     * @return tgtColName->srcColName
     */
    public static Map<String, String> getFieldMapBySrcEntity(String srcEntity) {
        //目标单据
        QFilter targetobj = new QFilter("targetobj", "=", "msplan_allocmodel");
        //数据源
        QFilter sourcebill = new QFilter("sourcebill", "=", srcEntity);
        //字段映射关系启用
        QFilter enable = new QFilter("isenable", "=", "1");
        QFilter[] filters = new QFilter[]{targetobj, sourcebill, enable};
        //返回字段映射数据集
        Map<Object, DynamicObject> fieldMapObjs = BusinessDataServiceHelper.loadFromCache("sbs_billfieldmapping", filters);
        //查出启用的一条字段映射关系
        for (Map.Entry<?, DynamicObject> mapObj : fieldMapObjs.entrySet()) {
            Map<String, String> fldMap = getFieldMapByObj(mapObj.getValue(), "target");
            if (fldMap != null && !fldMap.isEmpty()) {
                return fldMap;
            }
        }
        return null;
    }

    /**
     * 根据来源单据编码获取单据与模型的字段映射关系
     *
     * @param srcEntitys 来源单据编码集合
     * @return 字段映射关系
     */
    public static Map<String, Map<String, String>> getFieldMapBySrcEntitys(Set<String> srcEntitys) {
        //目标单据
        QFilter targetobj = new QFilter("targetobj", "=", "msplan_allocmodel");
        //数据源
        QFilter sourcebill = new QFilter("sourcebill", "in", srcEntitys);
        //字段映射关系启用
        QFilter enable = new QFilter("isenable", "=", "1");
        // The "in" filter lets one load cover every source bill in the set.
        QFilter[] filters = new QFilter[]{targetobj, sourcebill, enable};
        //返回字段映射数据集
        Map<Object, DynamicObject> fieldMapObj = BusinessDataServiceHelper.loadFromCache("sbs_billfieldmapping", filters);

        Map<String, Map<String, String>> srcEntityFieldMap = new HashMap<>(8);
        for (Map.Entry<?, DynamicObject> obj : fieldMapObj.entrySet()) {
            // Entries without a source bill are skipped, since the result key is that bill's
            // number.
            if (obj.getValue() == null || obj.getValue().getDynamicObject("sourcebill") == null) {
                continue;
            }

            Map<String, String> fieldMap = getFieldMapByObj(obj.getValue(), "target");
            String srcEntityName = obj.getValue().getDynamicObject("sourcebill").getString("number");
            // If two enabled mappings share a source bill, the one iterated last replaces the
            // other. The stored map may be empty when no row qualifies.
            srcEntityFieldMap.put(srcEntityName, fieldMap);
        }

        return srcEntityFieldMap;
    }

    /**
     * 根据字段映射动态对象获取字段映射关系
     *
     * @param fieldMapObj  字段映射对象
     * @param direct       目标实体或源实体
     * @return tgtColName->srcColName
     */
    public static Map<String, String> getFieldMapByObj(DynamicObject fieldMapObj, String direct) {
        if (fieldMapObj == null) {
            // Unlike getFieldMapById, this builds HashMaps, so the column order of the rows is not
            // kept.
            return new HashMap<>(4);
        }
        DynamicObjectCollection rows = fieldMapObj.getDynamicObjectCollection("colsmap");
        String keyCol = "targetobjcol";
        String valCol = "sourcebillcol";

        Map<String, String> tempSrcColMap = new HashMap<>(16);
        Map<String, String> tempTgtColMap = new HashMap<>(16);
        for (DynamicObject row : rows) {
            String val = row.getString(valCol);
            if (!StringUtils.isBlank(val) && "0".equals(row.getString("selectvalue"))) {
                tempTgtColMap.put(row.getString(keyCol), val);
                tempSrcColMap.put(val, row.getString(keyCol));
            }
        }

        if (null != direct && direct.equalsIgnoreCase("target")) {
            return tempTgtColMap;
        }
        return tempSrcColMap;
    }

    /**
     * 根据目标实体获取源实体
     *
     * @param targetEntity 目标实体
     * @param srcEntitys  源实体number集合
     * @return 获取源实体
     */
    public static Set<String> getSrcEntityByTargetEntity(String targetEntity, Set<String> srcEntitys) {

        // Only the target number is filtered; the enabled flag is not checked, so disabled
        // mappings also contribute source bills.
        Map<Object, DynamicObject> referAllocMapping = BusinessDataServiceHelper.loadFromCache(
                "sbs_billfieldmapping",
                new QFilter[]{new QFilter("targetobj.number", "=", targetEntity)}
        );
        // Numbers go into the caller's set, which must be non-null and mutable. That same set is
        // returned, so the call both fills and returns it.
        for (DynamicObject value : referAllocMapping.values()) {
            String number = value.getString("sourcebill.number");
            if (kd.bos.util.StringUtils.isNotEmpty(number)) {
                srcEntitys.add(number);
            }
        }
        return srcEntitys;
    }

    /**
     * 配额字段映射关系
     *
     * @param srcEntity    源单据来源
     * @param targetEntity 目标单据
     * @return 字段映射关系
     */
    public static DynamicObject getFieldMapObj(String srcEntity, String targetEntity) {
        DynamicObject fldMapObj = null;
        //目标单据
        QFilter targetobj = new QFilter("targetobj", "=", targetEntity);
        //数据源
        QFilter sourcebill = new QFilter("sourcebill", "=", srcEntity);
        //字段映射关系启用
        QFilter enable = new QFilter("isenable", "=", "1");
        QFilter[] filters = new QFilter[]{targetobj, sourcebill, enable};
        //返回字段映射数据集
        Map<Object, DynamicObject> fieldMapObjs = BusinessDataServiceHelper.loadFromCache("sbs_billfieldmapping", filters);

        // More than one enabled mapping for the pair yields null, the same as none, so a caller
        // gets a mapping only when it is unique.
        if (fieldMapObjs == null || fieldMapObjs.size() == 0 || fieldMapObjs.size() > 1) {
            return null;
        }

        for (Map.Entry<?, DynamicObject> obj : fieldMapObjs.entrySet()) {
            // With exactly one entry, the loop just takes it; a null value leaves the result null.
            if (obj.getValue() != null) {
                fldMapObj = obj.getValue();
                break;
            }
        }

        return fldMapObj;
    }

    public static boolean isNull(Object o) {
        if (o == null) {
            return true;
        }
        // An empty string counts as null, but a blank one such as " " does not.
        if (o instanceof String) {
            return ((String) o).length() == 0;
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).size() == 0;
        }
        // Only object arrays are checked. A primitive array such as int[] is not an Object[] and
        // falls through to false even when empty.
        if (o instanceof Object[]) {
            return ((Object[]) o).length == 0;
        }
        return false;
    }
}
