/*
 * Handles the parameters of a resource check run. It turns scope parameters into per-entity
 * queries for business ids and saves the run's parameters onto the plan. It also resolves dotted
 * field paths through entity metadata and reads combo option names for route and material
 * production fields; getComboMap relies on getIDataEntityProperty to find each combo property.
 */
package kd.mpscmm.msplan.resourcecheck.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 资源检查的运行参数。一个参数为 {pluginpara, entity, field, value, type}：pluginpara 为 "1" 时是交给检查插件的参数，否则是
 * 检查范围的条件（实体 entity 上字段 field 等于 value）；type 为 "I" 时 value 是日期的毫秒数。
 */
public class ResourceCheckParaUtils {

    /**
     * 按范围条件查出的业务单据id：同一实体的条件同时满足。
     */
    public static Set<Long> getBizIds(List<Map<String, String>> params) {
        // LinkedHashMap keeps entities in first-seen order; merge ANDs each new condition onto
        // that entity's earlier ones.
        Map<String, QFilter> filters = new LinkedHashMap<>(8);
        for (Map<String, String> param : params) {
            // Plugin parameters, and parameters missing an entity or field, are not scope
            // conditions.
            if ("1".equals(param.get("pluginpara")) || StringUtils.isEmpty(param.get("entity"))
                    || StringUtils.isEmpty(param.get("field"))) {
                continue;
            }
            QFilter filter = new QFilter(param.get("field"), "=", getValue(param));
            // For two params on entity e with a=1 and b=2, e gets the filter a = 1 and b = 2.
            filters.merge(param.get("entity"), filter, QFilter::and);
        }
        // Ids from different entities are united, not intersected.
        Set<Long> bizIds = new HashSet<>(16);
        for (Map.Entry<String, QFilter> entry : filters.entrySet()) {
            for (DynamicObject row : QueryServiceHelper.query(entry.getKey(), "id", entry.getValue().toArray())) {
                bizIds.add(row.getLong("id"));
            }
        }
        return bizIds;
    }

    private static Object getValue(Map<String, String> param) {
        String value = param.get("value");
        return "I".equals(param.get("type")) && !StringUtils.isEmpty(value) ? new Date(Long.parseLong(value)) : value;
    }

    /**
     * 本次运行的参数保存为方案的插件参数分录（plugincheckparaentry），替换原有参数。
     */
    public static void saveParamsToResourceCheck(DynamicObject resourceCheck, List<Map<String, String>> params) {
        DynamicObjectCollection paraEntries = resourceCheck.getDynamicObjectCollection("plugincheckparaentry");
        // Cleared first, so the plan keeps only this run's parameters; an empty list leaves the
        // entry empty.
        paraEntries.clear();
        for (Map<String, String> param : params) {
            DynamicObject paraEntry = paraEntries.addNew();
            paraEntry.set("checkparajavaentity", param.get("entity"));
            paraEntry.set("checkparafieldjavanumber", param.get("field"));
            paraEntry.set("checkparajavfieldvalue_tag", param.get("value"));
            paraEntry.set("checkparajavafieldtype", param.get("type"));
        }
        // Saves the whole plan object.
        SaveServiceHelper.save(new DynamicObject[]{resourceCheck});
    }

    /**
     * 实体上字段路径（如 entryentity.material.materialtype）所指的属性，不存在时返回 null。
     */
    public static IDataEntityProperty getIDataEntityProperty(String entityNumber, String fieldPath) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityNumber);
        // Null on the first pass, so the first segment is looked up on the entity itself.
        IDataEntityProperty prop = null;
        for (String field : fieldPath.split("\\.")) {
            // A basedata property moves the lookup to its base entity and a collection to its item
            // type; any other property keeps the current type. For
            // entryentity.material.materialtype, the walk goes from the entry type to the material
            // entity, where materialtype is read.
            if (prop instanceof BasedataProp) {
                type = EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getBaseEntityId());
            } else if (prop instanceof DynamicCollectionProperty) {
                type = ((DynamicCollectionProperty) prop).getItemType();
            }
            prop = type.getProperty(field);
            // Any missing segment ends the walk with null.
            if (prop == null) {
                return null;
            }
        }
        return prop;
    }

    /**
     * 工艺路线的下拉字典：字段（enable、status）→ 值 → 名称。
     */
    public static Map<String, Map<String, String>> getRouteStatusMap() {
        return getComboMap("pdm_route", "enable", "status");
    }

    /**
     * 物料生产信息的下拉字典：字段（materialattr）→ 值 → 名称。
     */
    public static Map<String, Map<String, String>> getMaterialmftinfoMap() {
        return getComboMap("bd_materialmftinfo", "materialattr");
    }

    private static Map<String, Map<String, String>> getComboMap(String entityNumber, String... fields) {
        Map<String, Map<String, String>> comboMap = new HashMap<>(4);
        for (String field : fields) {
            Map<String, String> items = new HashMap<>(8);
            // Cast to ComboProp: a field that is missing or is not a combo fails here.
            for (ValueMapItem item : ((ComboProp) getIDataEntityProperty(entityNumber, field)).getComboItems()) {
                items.put(item.getValue(), item.getName().toString());
            }
            comboMap.put(field, items);
        }
        return comboMap;
    }
}
