/*
 * Runs a resource-check step that reports whether manufactured materials have a usable process
 * route. Parameters come from the resource-check record and are kept in a ResourceCheckConfig. If
 * route-tree integrity is off, each selected material's routes are listed directly. If it is on,
 * the remote BOM completeness check expands each material's BOM tree, each tree is graded, and
 * result rows are built per top BOM and per tree entry. Rows are grouped in one map: key 0L holds
 * top-level rows and each tree row sits under its entry's id; a shared group counter numbers the
 * trees.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.bizplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.business.resoucecheck.BomForwardSearchBusiness;
import kd.mpscmm.msplan.mservice.resourcecheck.IResourceCheckGetDataService;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckParaUtils;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/**
 * Implements the resource-check data service. Only getBizQueryBizIdMap produces data; the set
 * variant returns null.
 */
public class GetLoopByRouteMaterialmftinfoCompletenessCheckPlugin implements IResourceCheckGetDataService {

    private static final Log log = LogFactory.getLog(GetLoopByRouteMaterialmftinfoCompletenessCheckPlugin.class);
    private static final String APPPARAM = "mpscmm-msplan-mservice";
    private static final String PARAM_ROUTE_TREE_INTEGRITY = "routetreeintegrity";
    private static final String PARAM_MATERIAL = "masterid";
    private static final String PARAM_ORG = "org";
    private static final String PARAM_SEARCH_DATE = "searchdate";
    private static final String PARAM_EXPAND_CONFIG = "expandconfig";
    /**
     * Key written into paramBomMap to limit BOM expansion to one level when route-tree integrity
     * is off.
     */
    private static final String PARAM_LEVEL_COUNT = "levellevelcount";
    /**
     * Field type marking a header parameter; such values are also copied as Long into paramBomMap.
     */
    private static final String FIELD_TYPE_HEADER = "H";
    private static final String VALUE_TRUE = "true";
    private static final String STATUS_AUDITED = "C";
    /**
     * Route "enable" value that counts as enabled; isRouteValid also needs STATUS_AUDITED in
     * "status".
     */
    private static final String STATUS_ENABLED = "1";
    /**
     * Key of the result-map list that holds top-level rows, as opposed to rows keyed by a BOM
     * entry id.
     */
    private static final Long TOP_LEVEL_KEY = 0L;
    private static final int DEFAULT_ERROR_LIMIT = 5000;
    private static final long DEFAULT_EXPAND_CONFIG = 1637711947497568256L;

    /**
     * Localized text "complete"; with getResult_No it is the only value written to the reserve6
     * and reserve7 grade columns.
     */
    private String getResult_Yes() {
        return ResManager.loadKDString("完整","GetLoopByRouteCompletenessCheckPlugin_1",APPPARAM);
    }

    private String getResult_No() {
        return ResManager.loadKDString("不完整","GetLoopByRouteCompletenessCheckPlugin_2",APPPARAM);
    }
    /**
     * Entry point: logs progress steps "10" and "80", builds the config, then takes the simple
     * path or the full BOM-tree path. On the full path the remote check must run before the BOM
     * ids are gathered, and the route map must be loaded before trees are graded. Returns a map
     * from 0L or a BOM entry id to lists of row maps.
     */
    @Override
    public Map<Object, Object> getBizQueryBizIdMap(Map<String, Object> paramMap) throws KDException {
        extractJavaQFilter(paramMap);
        extractErrorLimitCount(paramMap);

        // May be null, in which case loadResourceCheckConfig returns an empty config and every
        // material visible to the org filter is checked.
        Long resourceId = (Long) paramMap.get("resourceCheckId");
        ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "10", "entrydetailmsg",
                ResManager.loadKDString("查询目标工艺路线：获取需要检查的工艺路线。",
                        "GetLoopByRouteCompletenessCheckPlugin_0", APPPARAM));

        // 加载资源检查配置
        ResourceCheckConfig config = loadResourceCheckConfig(resourceId);

        // 查询物料生产信息
        Map<Long, Map<String, Object>> materialInfoMap = queryMaterialInfo(config);
        // When no materials were configured, both names refer to the key set of materialInfoMap;
        // otherwise both refer to the config's own set. They are the same object, so removing from
        // one removes from the other.
        Set<Long> materialIds = config.getMaterialMftInfoIds().isEmpty() ? materialInfoMap.keySet() :
                config.getMaterialMftInfoIds();
        Set<Long> materialAllIds = config.getMaterialMftInfoIds().isEmpty() ? materialInfoMap.keySet() :
                config.getMaterialMftInfoIds();
        // 查询工艺路线下拉字典值
        Map< String,Map<String,String> >  routeStatusMap =  ResourceCheckParaUtils.getRouteStatusMap();
        // Dictionaries from field name to a map of stored value to display text, read through
        // getComboxValue to turn route and material codes into readable text.
        Map<String,Map<String,String>>   materialmftinfoMap = ResourceCheckParaUtils.getMaterialmftinfoMap();
        // 未选择工艺路线树完整性校验，只要存在就行
        if (!config.isRouteTreeIntegrity()) {
            // Routes are loaded only for materialAllIds, so routeMap never has keys outside that
            // set.
            Map<Long, List<Map<String, Object>>> routeMap = queryRouteMap(materialAllIds, config.getOrgId());
            return buildSimpleResult(config.getOrgId(), materialIds, materialInfoMap, routeMap,routeStatusMap);
        }

        // 构建BOM过滤条件
        JSONArray filterArray = buildBomFilterArray(materialIds, config);

        // 初始化数据结构
        Map<Long, List<Map<String, Object>>> allBomTree = new HashMap<>(8);
        // Filled by BomForwardSearchBusiness.buildCompletenessResult together with allBomTree and
        // unUnauditBomMap; this method only passes them on.
        Map<Long, Set<Long>> errorBomTreeMap = new HashMap<>(8);

        Map< Long,   Set<Long> >   unUnauditBomMap = new HashMap<>(8);
        //获取所有的本品bomId，再根据bomId获取物料id和物料属性
        Set<Long> bomIds = new HashSet<>(8);

        // 执行BOM完整性检查
        executeBomCompletenessCheck(resourceId, filterArray, allBomTree, errorBomTreeMap,unUnauditBomMap, materialAllIds);


        // 处理主BOM
        for(Map.Entry<Long, List<Map<String, Object>>> entry: allBomTree.entrySet()){
            // Each key of allBomTree is a top BOM id; it is collected with every nested "bomid" so
            // one query can fetch the material properties of all BOMs involved.
            Long key  =  entry.getKey();
            bomIds.add(key);
            List<Map<String, Object>>  bomTree =  entry.getValue();
            // 处理分支BOM
            for (Map<String, Object> jsonObj : bomTree) {
                // A tree entry without "bomid" adds null to the set, and that null then goes into
                // the id "in" filter.
                Long bomId = (Long) jsonObj.get("bomid");
                bomIds.add(bomId);
            }
        }
        //查询所有的BOMId，然后获取BOM对应的物料的属性
        Map<Long, Map<String,String>>   bomMaterialPropertyMap  = queryBomMaterialProperty(bomIds);

        // Keyed by an entry's "longnumber"; addTreeEntries reads "number" and "id" from each value
        // to find the BOM that entry belongs to.
        Map<String,Map<String,String>>   longnumberMap = BomForwardSearchBusiness.getALLbomID(allBomTree);

        log.info("Bom_DeadLoopCheck_S lognumberMap:" +  longnumberMap);
        // 查询工艺路线信息并计算完整性
        Map<Long, List<Map<String, Object>>> routeMap = queryRouteMap(materialAllIds, config.getOrgId());

        // Grades each top BOM once so every row of that tree can repeat the same grade in
        // reserve7.
        Map<Long, String> bomTreeIntegrityMap = calculateBomTreeIntegrity(allBomTree, routeMap,bomMaterialPropertyMap);

        ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "80", "entrydetailmsg",
                ResManager.loadKDString("结果汇总：整合并返回自制物料的工艺路线完整性查询结果。",
                "GetLoopByRouteCompletenessCheckPlugin_3", APPPARAM));
        // Rows are grouped by top BOM, and materials missed by every tree are appended to the 0L
        // list at the end.
        return buildCompleteResult(allBomTree, errorBomTreeMap,unUnauditBomMap ,bomMaterialPropertyMap,bomTreeIntegrityMap, routeMap, config, materialInfoMap,routeStatusMap,longnumberMap,materialmftinfoMap );
    }

    /**
     * 提取Java过滤条件
     */
    private QFilter extractJavaQFilter(Map<String, Object> paramMap) {
        // A non-null value that is not a QFilter throws ClassCastException here.
        Object filterObj = paramMap.get("qfilter");
        return filterObj == null ? null : (QFilter) filterObj;
    }

    /**
     * 提取错误限制条数
     */
    private int extractErrorLimitCount(Map<String, Object> paramMap) {
        // Falls back to 5000 when absent; a non-Integer value throws ClassCastException.
        Object limitObj = paramMap.get("errorlimitcount");
        return limitObj == null ? DEFAULT_ERROR_LIMIT : (Integer) limitObj;
    }

    /**
     * 解析单个资源配置项
     */
    private void parseResourceConfig(DynamicObject resource, ResourceCheckConfig config) {
        // The three values come from one parameter entry row of the resource-check record.
        String fieldType = resource.getString("plugincheckparaentry.checkparajavafieldtype");
        String fieldNumber = resource.getString("plugincheckparaentry.checkparafieldjavanumber");
        String fieldValue = resource.getString("plugincheckparaentry.checkparajavfieldvalue_tag");

        // 排除主实体字段
        if (FIELD_TYPE_HEADER.equals(fieldType) && !isMainEntityField(resource)) {
            // Runs before the switch, so a header field whose number matches a case below is
            // handled by both.
            parseHeaderParam(fieldNumber, fieldValue, config);
        }

        // Matching is on the parameter's field number; unknown numbers are ignored.
        switch (fieldNumber) {
            case PARAM_ROUTE_TREE_INTEGRITY:
                config.setRouteTreeIntegrity(VALUE_TRUE.equals(fieldValue));
                // 没选择工艺路线树完整性，不需要达到底层，可直接指定遍历层级
                if (!config.isRouteTreeIntegrity()) {
                    // Only the text "true" enables the tree check; any other value, including
                    // null, disables it and caps expansion at one level.
                    config.getParamBomMap().put(PARAM_LEVEL_COUNT, 1);
                }
                break;
            //  masterid,  存储字符串，需要按照逗号分割
            case PARAM_MATERIAL:
                // Adds to the existing set, so several rows with this number accumulate ids.
                parseMaterialIds(fieldValue, config);
                break;
            case PARAM_ORG:
                if (StringUtils.isNotEmpty(fieldValue)) {
                    // A non-numeric org id throws NumberFormatException.
                    config.setOrgId(Long.valueOf(fieldValue));
                }
                break;
            case PARAM_SEARCH_DATE:
                if (StringUtils.isNotEmpty(fieldValue)) {
                    // The value is read as epoch milliseconds.
                    config.setSearchDate(new Date(Long.parseLong(fieldValue)));
                }
                break;
            case PARAM_EXPAND_CONFIG:
                if (StringUtils.isNotEmpty(fieldValue)) {
                    // If never set, expandConfig stays null and is passed as null to the BOM
                    // filter.
                    config.setExpandConfig(Long.parseLong(fieldValue));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns a config with defaults (no materials, tree check off, group counter 1) when no id is
     * given or no rows are found.
     */
    private ResourceCheckConfig loadResourceCheckConfig(Long resourceId) {
        ResourceCheckConfig config = new ResourceCheckConfig();
        if (resourceId == null) {
            return config;
        }
        // Each returned row carries the header fields together with one parameter entry's fields,
        // and the loop applies them in order.
        DynamicObjectCollection dyn = QueryServiceHelper.query("msplan_resourcecheck",
                "id,mainentity,"
                        + "plugincheckparaentry.checkparajavaentity,"
                        + "plugincheckparaentry.checkparafieldjavanumber,"
                        + "plugincheckparaentry.checkparajavfieldvalue_tag,"
                        + "plugincheckparaentry.checkparajavafieldtype",
                new QFilter[]{new QFilter("id", "=", resourceId)});
        for (DynamicObject resource : dyn) {
            parseResourceConfig(resource, config);
        }
        return config;
    }

    /**
     * 检查是否为主实体字段
     */
    private boolean isMainEntityField(DynamicObject resource) {
        // True when the record's main entity text equals the parameter value; a null "mainentity"
        // throws NullPointerException.
        return resource.getString("mainentity")
                .equals(resource.getString("plugincheckparaentry.checkparajavfieldvalue_tag"));
    }

    /**
     * 解析头部参数
     */
    private void parseHeaderParam(String fieldNumber, String fieldValue, ResourceCheckConfig config) {
        // Empty values are skipped so paramBomMap never holds a null for a header field.
        if (StringUtils.isEmpty(fieldValue)) {
            return;
        }
        // Header values must parse as long; a value such as "true" throws NumberFormatException.
        config.getParamBomMap().put(fieldNumber, Long.valueOf(fieldValue));
    }

    // 解析物料ID
    private void parseMaterialIds(String fieldValue, ResourceCheckConfig config) {
        if (StringUtils.isEmpty(fieldValue)) {
            return;
        }
        // Empty pieces are dropped, so "101,,202" yields {101, 202}; duplicates collapse in the
        // set, and a non-numeric piece throws NumberFormatException.
        Arrays.stream(fieldValue.split(","))
                .filter(StringUtils::isNotEmpty)
                .map(Long::valueOf)
                .forEach(config.getMaterialMftInfoIds()::add);
    }

    /**
     * 查询物料生产信息
     */
    private Map<Long, Map<String, Object>> queryMaterialInfo(ResourceCheckConfig config) {
        // Returns master material id mapped to number, name and material attribute, the source for
        // header columns reserve1 to reserve3.
        Map<Long, Map<String, Object>> materialInfoMap = new HashMap<>(8);
        QFilter filter = null;
        Set<Long> materialMftInfoIds = config.getMaterialMftInfoIds();
        // With no configured materials only the org filter applies, so every visible material
        // manufacturing record is read.
        if (!materialMftInfoIds.isEmpty()) {
            filter = new QFilter("masterid", "in", materialMftInfoIds);
        }
        // The org base-data filter is added with AND when the platform returns one.
        QFilter qFilterorg = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo",config.getOrgId());
        if(qFilterorg != null){
            // When filter is still null (no configured ids), the org filter is ANDed with null.
            filter = qFilterorg.and(filter);
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_materialmftinfo",
                "id,masterid,materialattr,masterid.number,masterid.name", new QFilter[]{filter});

        // Records sharing a master id overwrite each other, so the last row returned wins.
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long materialId = dynamicObject.getLong("masterid");
            // Rows with no master material (id 0) are skipped.
            if (materialId == 0) {
                continue;
            }
            Map<String, Object> map = new HashMap<>(16);
            map.put("materialnumber", dynamicObject.getString("masterid.number"));
            map.put("materialname", dynamicObject.getString("masterid.name"));
            map.put("materialattr", dynamicObject.getString("materialattr"));
            materialInfoMap.put(materialId, map);
        }
        return materialInfoMap;
    }

    /**
     * 查询工艺路线映射
     */
    private Map<Long, List<Map<String, Object>>> queryRouteMap(Set<Long> materialIds, Long orgId) {
        // Groups routes by material id; each route becomes a small map read later by isRouteValid,
        // getBizexceinfo and the row builders.
        Map<Long, List<Map<String, Object>>> routeMap = new HashMap<>(8);

        // Returns an empty map without querying when there are no material ids.
        if (materialIds.isEmpty()) {
            return routeMap;
        }

        // 查询组织过滤
        QFilter qFilter = new QFilter("material", "in", materialIds);
        // The org filter is built for the material manufacturing-info entity and then applied to
        // the route query.
        QFilter qFilterorg = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo",orgId);
        if(qFilterorg != null){
            qFilter = qFilterorg.and(qFilter);
        }

        log.info("GetLoopByRouteCompletenessCheckPlugin materialIds:" + materialIds);
        log.info("GetLoopByRouteCompletenessCheckPlugin createorg:" + orgId);

        DynamicObjectCollection routeDyn = QueryServiceHelper.query("pdm_route",
                "id,number,status,enable,material,material.number,material.name,createorg",
                new QFilter[]{qFilter});

        // A material with several routes gets one list entry per route, and each entry later
        // yields its own result row.
        for (DynamicObject route : routeDyn) {
            Long materialId = route.getLong("material");
            // computeIfAbsent creates the list on a material's first route and reuses it
            // afterwards.
            List<Map<String, Object>> routeList = routeMap.computeIfAbsent(materialId, k -> new ArrayList<>(8));

            Map<String, Object> map = new HashMap<>(16);
            map.put("routeid", route.getLong("id"));
            map.put("routenumber", route.getString("number"));
            map.put("routeenable", route.getString("enable"));
            map.put("routestatus", route.getString("status"));
            map.put("routecreateorg", route.getLong("createorg"));
            routeList.add(map);
        }

        return routeMap;
    }

    /**
     * 查询BOM物料信息用以后面物料属性校验
     */
    private Map<Long,Map<String,String>>  queryBomMaterialProperty(Set<Long> bomIds) {
        // Returns BOM id mapped to its material's attribute, number, name and master id; an empty
        // input returns an empty map without querying.
        Map<Long,Map<String,String>>  propertyMap = new HashMap<>(16);
        if (bomIds.isEmpty()){
            return propertyMap;
        }
        // The material attribute is read from the BOM's material, so grading uses the attribute of
        // the material the BOM produces.
        DynamicObjectCollection  bomMaterialProperty = QueryServiceHelper.query("pdm_mftbom",
                "id,material.masterid.id,material.materialattr,material.masterid.number,material.masterid.name",
                new QFilter[]{new QFilter("id","in",bomIds)});

        for( DynamicObject  dynamicObject : bomMaterialProperty){
            Map<String,String>  materialProperty = new HashMap<>(16);
            materialProperty.put("materialattr",   dynamicObject.getString("material.materialattr"));
            materialProperty.put("number",   dynamicObject.getString("material.masterid.number"));
            materialProperty.put("name",   dynamicObject.getString("material.masterid.name"));
            // Stored as text so the value map stays Map<String,String>; calculateBomTreeIntegrity
            // parses it back with Long.parseLong.
            materialProperty.put("id",   String.valueOf(dynamicObject.getLong("material.masterid.id")));
            propertyMap.put(dynamicObject.getLong("id"),  materialProperty);
        }
        return propertyMap;
    }
    /**
     * 构建BOM过滤条件数组
     */
    private JSONArray buildBomFilterArray(Set<Long> materialIds, ResourceCheckConfig config) {
        // One filter object per material, all sharing the config's org, expand config, search date
        // and paramBomMap.
        JSONArray filterArray = new JSONArray(16);
        for (Long materialId : materialIds) {
            // Each request has quantity 1 and no BOM id, so the search starts from the material.
            filterArray.add(BomForwardSearchBusiness.getBomFilterJson(
                    null, config.getOrgId(), materialId, BigDecimal.ONE,
                    config.getExpandConfig(), config.getSearchDate(), "A", 0L,
                    config.getParamBomMap()));
        }
        return filterArray;
    }

    /**
     * 执行BOM完整性检查
     */
    private void executeBomCompletenessCheck(Long resourceId, JSONArray filterArray,
                                             Map<Long, List<Map<String, Object>>> allBomTree, Map<Long, Set<Long>> errorBomTreeMap,
                                             Map<Long, Set<Long>> unUnauditBomMap,Set<Long> materialAllIds) {
        // Any exception from the remote call, the log write or the parsing fails the check, so no
        // result is built from partial or empty maps.
        try {
            // The remote service takes the serialized filter array and returns a JSON array text
            // with one result object per element.
            String bomResult = (String) DispatchServiceHelper.invokeBizService(
                    "mmc", "pdm", "BOMSearchService", "bomCompletenessCheck",
                    new Object[]{filterArray.toString()});

            ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "50", "entrydetailmsg",
                    ResManager.loadKDString("自制件检查：查询并核对自制件的工艺路线数据是否完整。",
                            "GetLoopByRouteCompletenessCheckPlugin_4", APPPARAM));

            // A null response makes parsing fail, and the failure reaches the catch below.
            JSONArray result = JSON.parseArray(bomResult);
            for (int i = 0; i < result.size(); i++) {
                JSONObject data = result.getJSONObject(i);
                processBomResult(data, allBomTree, errorBomTreeMap,unUnauditBomMap,materialAllIds);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 处理BOM检查结果
     */
    private void processBomResult(JSONObject data, Map<Long, List<Map<String, Object>>> allBomTree,
                                  Map<Long, Set<Long>> errorBomTreeMap,Map<Long, Set<Long>> unUnauditBomMap,Set<Long> materialAllIds) {
        // Elements that report success add nothing; tree data is read only from elements whose
        // "success" is "false".
        if (isSuccess(data)) {
            return;
        }
        // The "msg" field holds a JSON array text that buildCompletenessResult turns into tree
        // entries in the shared maps.
        String retArrayMsg = data.getString("msg");
        if(StringUtils.isNotEmpty(retArrayMsg)) {
            JSONArray retArray = JSONArray.parseArray(retArrayMsg);
            BomForwardSearchBusiness.buildCompletenessResult(retArray, allBomTree, errorBomTreeMap,unUnauditBomMap,materialAllIds);
        }
    }

    /**
     * 判断BOM检查结果是否成功
     */
    private boolean isSuccess(JSONObject data) {
        // Only a case-insensitive "false" counts as failure; a missing or other value counts as
        // success.
        return !"false".equalsIgnoreCase(data.getString("success"));
    }

    /**
     * 计算BOM树完整性
     */
    private Map<Long, String> calculateBomTreeIntegrity(Map<Long, List<Map<String, Object>>> allBomTree,
                                                        Map<Long, List<Map<String, Object>>> routeMap,Map<Long,Map<String,String>>  bomMaterialPropertyMap) {
        // Maps each top BOM id to the complete or incomplete text; it needs bomMaterialPropertyMap
        // filled for those ids.
        Map<Long, String> integrityMap = new HashMap<>(16);

        for (Map.Entry<Long, List<Map<String, Object>>> entry : allBomTree.entrySet()) {
            Long bomId = entry.getKey();
            boolean isComplete = true;

            List<Map<String, Object>> bomRouteTree = entry.getValue();
            //使用物料id获取物料属性
            Map<String,String>   materialMap = bomMaterialPropertyMap.get(bomId);
            // A top BOM with no property row skips its own check and is graded only by its
            // entries.
            if (materialMap != null){
                String  materialattr = materialMap.get("materialattr");
                // The check applies only to attribute "10030"; a blank or null attribute is
                // skipped here, unlike in the row builders.
                Long  id = Long.parseLong(materialMap.get("id"));
                // "10030"  自制
                if(materialattr != null && materialattr.length() >0 &&  ! isNoCheckRoute(materialattr) ){
                    if(! hasValidRoute(id, routeMap)){
                        isComplete = false;
                        log.info("Bom_DeadLoopCheck_S calculateBomTreeIntegrity: MaterialId :" + id  +" materialattr :" + materialattr);
                    };
                }
            }

            // Each entry whose attribute is "10030" needs a valid route in routeMap under its
            // entry material id.
            for (Map<String, Object> jsonObj : bomRouteTree) {
                Long entryMaterialId = (Long) jsonObj.get("entrymaterialId");
                String  entrymaterialattr =  (String) jsonObj.get("entrymaterialattr");

                // "10030"  自制
                if(entrymaterialattr!=null && entrymaterialattr.length() > 0  && ! isNoCheckRoute(entrymaterialattr) ){
                    if(!hasValidRoute(entryMaterialId, routeMap)){
                        isComplete = false;
                        log.info("Bom_DeadLoopCheck_S calculateBomTreeIntegrity: MaterialId :" + entryMaterialId +" materialattr :" + entrymaterialattr);
                        // Stops at the first failing entry, since one miss already makes the tree
                        // incomplete. Example: entries with "10030" for materials 5 and 7, where
                        // only 7 has an audited, enabled route, stop at 5 and give "incomplete".
                        break;
                    }
                }

            }
            // A tree whose top material and entries all pass, or have attributes other than
            // "10030", is graded complete.
            integrityMap.put(bomId, isComplete ? getResult_Yes() : getResult_No());
        }

        return integrityMap;
    }

    /**
     * True when no route is needed, that is when the attribute is present and is not "10030".
     */
    private boolean isNoCheckRoute(String entrymaterialattr) {
        if (entrymaterialattr != null) {
            return !"10030".equals(entrymaterialattr);
        }
        // A null attribute returns false, so the row builders treat a missing attribute as needing
        // a route.
        return false;
    }

    /**
     * 检查是否有有效的工艺路线
     */
    private boolean hasValidRoute(Long materialId, Map<Long, List<Map<String, Object>>> routeMap) {
        // A material with no routes, or no key in routeMap, has no valid route.
        List<Map<String, Object>> routeList = routeMap.get(materialId);
        if (routeList == null || routeList.isEmpty()) {
            return false;
        }

        // One qualifying route is enough even when the material has other, invalid routes.
        return routeList.stream().anyMatch(this::isRouteValid);
    }

    /**
     * 检查工艺路线是否有效
     */
    private boolean isRouteValid(Map<String, Object> route) {
        // Compares raw stored codes, not dictionary text, so this does not depend on
        // routeStatusMap.
        return STATUS_AUDITED.equals(route.get("routestatus")) &&
                STATUS_ENABLED.equals(route.get("routeenable"));
    }

    /**
     * 构建简单结果（未选择工艺路线树完整性）
     */
    private Map<Object, Object> buildSimpleResult(Long orgId, Set<Long> materialIds,
                                                  Map<Long, Map<String, Object>> materialInfoMap, Map<Long, List<Map<String, Object>>> routeMap,
                                                  Map< String, Map<String,String> >  routeStatusMap) {
        // All rows go into one list under 0L: one per route of each routed material, then one per
        // configured material that has no route.
        Map<Object, Object> bomCheckMap = new HashMap<>(16);
        List<Map<String, Object>> list = new ArrayList<>(8);

        // 处理有工艺路线的物料
        for (Map.Entry<Long, List<Map<String, Object>>> routeEntry : routeMap.entrySet()) {
            // Routes come only from materialAllIds, so each key here is also in materialIds.
            Long materialId = routeEntry.getKey();
            List<Map<String, Object>> routeList = routeEntry.getValue();

            for (Map<String, Object> route : routeList) {
                Long routeOrgId = (Long) route.get("routecreateorg");
                // Uses the route's creating org rather than the configured org.
                Map<String, Object> map = createBaseResultMap(routeOrgId, materialId, materialInfoMap);
                Map<String, Object> materialInfo = materialInfoMap.get(materialId);

                if (materialInfo != null) {
                    String materialattr = (String) materialInfo.get("materialattr");
                    // For a material with attribute "10030" or a null attribute, route number,
                    // translated enable and status texts, any problem messages and the route's own
                    // grade are added.
                    if (!isNoCheckRoute(materialattr)) {
                        String routenumber =   (String) route.get("routenumber");
                        map.put("reserve9", routenumber);
                        String  routeenable =  getComboxValue(routeStatusMap,"enable",(String) route.get("routeenable"));
                        String  routestatus =  getComboxValue(routeStatusMap,"status",(String) route.get("routestatus"));
                        map.put("reserve4", routeenable);
                        map.put("reserve5",routestatus);
                        // An empty message string means both the enable and status texts matched
                        // the expected dictionary text.
                        String   bizexceinfo  = getBizexceinfo(routeenable,routestatus,routenumber);
                        if (bizexceinfo.length() > 0){
                            map.put("bizexceinfo",bizexceinfo);
                        }
                        // The grade comes from the raw codes, so it can be complete while
                        // bizexceinfo still holds text when the dictionary lacks a mapping.
                        map.put("reserve6", isRouteValid(route) ? getResult_Yes() : getResult_No());
                    } else {
                        map.put("reserve6", getResult_Yes());
                    }
                } else {
                    // A routed material missing from materialInfoMap is always graded incomplete.
                    map.put("reserve6", getResult_No());
                }
                list.add(map);
            }

            // Removing the routed material leaves only route-less materials for the next loop;
            // this also changes the shared set described at its creation.
            materialIds.remove(materialId);
        }

        // 处理没有工艺路线的物料
        for (Long materialId : materialIds) {
            // Route-less rows use the configured org, since there is no route to give an org.
            Map<String, Object> map = createBaseResultMap(orgId, materialId, materialInfoMap);
            Map<String, Object> materialInfo = materialInfoMap.get(materialId);
            // A material missing from materialInfoMap gets a row with only bizorg and no grade.
            if (materialInfo != null) {
                String materialattr = (String) materialInfo.get("materialattr");
                if (!isNoCheckRoute(materialattr)) {
                    String bizexceinfo = getBizexceinfo(null,null,null);
                    if (bizexceinfo.length() > 0) {
                        map.put("bizexceinfo", bizexceinfo);
                    }
                    map.put("reserve6", getResult_No());
                } else {
                    map.put("reserve6", getResult_Yes());
                }
            }

            list.add(map);
        }

        // This simple result only ever has the 0L key.
        bomCheckMap.put(TOP_LEVEL_KEY, list);
        return bomCheckMap;
    }

    /**
     * Turns a stored code into display text through comboxMap[field]; if the map, the field or the
     * code is missing, the code is returned unchanged, and a null code returns null.
     */
    private String getComboxValue(Map<String, Map<String, String>> comboxMap, String field, String key) {
        if (comboxMap == null || key == null) {
            return key;
        }

        if (comboxMap.containsKey(field)) {
            Map<String, String> map = comboxMap.get(field);

            if (map.containsKey(key)) {
                return comboxMap.get(field).get(key);
            }
            return key;

        } else {
            return key;
        }
    }

    /**
     * 创建基础结果映射
     */
    private Map<String, Object> createBaseResultMap(Long orgId, Long materialId,
                                                    Map<Long, Map<String, Object>> materialInfoMap) {
        // Fills bizorg and, when the material is known, number, attribute and name in reserve1 to
        // reserve3.
        Map<String, Object> map = new HashMap<>(8);
        Map<String, Object> materialInfo = materialInfoMap.get(materialId);

        map.put("bizorg", orgId);
        if (materialInfo != null) {
            map.put("reserve1", materialInfo.get("materialnumber"));
            map.put("reserve2", materialInfo.get("materialattr"));
            map.put("reserve3", materialInfo.get("materialname"));
        }

        return map;
    }

    /**
     * 构建完整结果（选择工艺路线树完整性）
     */
    private Map<Object, Object> buildCompleteResult(Map<Long, List<Map<String, Object>>> allBomTree,
                                                    Map<Long, Set<Long>> errorBomTreeMap,Map<Long, Set<Long>> unUnauditBomMap,Map<Long,Map<String,String>>  bomMaterialPropertyMap,
                                                    Map<Long, String> bomTreeIntegrityMap, Map<Long, List<Map<String, Object>>> routeMap,
                                                    ResourceCheckConfig config, Map<Long, Map<String, Object>> materialInfoMap,
                                                    Map< String, Map<String,String> >  routeStatusMap,Map<String,Map<String,String>>    longnumberMap,Map<String,Map<String,String>> materialmftinfoMap) {
        // Walks each top BOM's entries, adds top rows once per tree and entry rows, then appends
        // materials no tree covered.
        Map<Object, Object> bomCheckMap = new HashMap<>(16);
        // Collects top and entry material ids; addRemainingMaterials skips these.
        Set<Long> processedMaterialIds = new HashSet<>();
        // Makes sure a top BOM's rows are added only for the first entry whose "bomid" equals the
        // tree key.
        Set<Long>  saveTopBomId = new HashSet<>(8);

        for (Map.Entry<Long, List<Map<String, Object>>> entry : allBomTree.entrySet()) {
            Long topBomId = entry.getKey();
            List<Map<String, Object>> bomTree = entry.getValue();

            for (Map<String, Object> jsonObj : bomTree) {
                processBomTreeItem(jsonObj, topBomId, bomCheckMap,bomMaterialPropertyMap,
                        bomTreeIntegrityMap, routeMap, config, processedMaterialIds,saveTopBomId,routeStatusMap,longnumberMap,materialmftinfoMap);
            }
            // The counter goes up once per tree after its rows are built, so the first tree's rows
            // carry 1 in reserve10, the second's 2, and so on.
            int groupCounter = config.getGroupCounter();
            groupCounter++;
            config.setGroupCounter(groupCounter);
        }

        // 添加未处理的物料
        addRemainingMaterials(bomCheckMap, config.getOrgId(), materialInfoMap, routeMap,
                processedMaterialIds,routeStatusMap);

        return bomCheckMap;
    }

    /**
     * 处理BOM树项目
     */
    private void processBomTreeItem(Map<String, Object> jsonObj, Long topBomId,
                                    Map<Object, Object> bomCheckMap,Map<Long,Map<String,String>>  bomMaterialPropertyMap, Map<Long, String> bomTreeIntegrityMap,
                                    Map<Long, List<Map<String, Object>>> routeMap, ResourceCheckConfig config,
                                    Set<Long> processedMaterialIds,Set<Long> saveTopBomId,Map<String, Map<String,String> >  routeStatusMap,Map<String,Map<String,String>>    longnumberMap,Map<String,Map<String,String>> materialmftinfoMap) {

        // Reads the fields of one tree entry; "entrymaterialInfo" becomes the result-map key for
        // this entry's rows.
        Long entrymaterialInfo = (Long) jsonObj.get("entrymaterialInfo");
        Long materialId = (Long) jsonObj.get("materialId");
        Long entryMaterialId = (Long) jsonObj.get("entrymaterialId");
        String entrymaterialattr = (String) jsonObj.get("entrymaterialattr");
        String number = (String) jsonObj.get("number");
        Long createOrg = (Long) jsonObj.get("createorg");
        String level = (String) jsonObj.get("level");
        Long bomId = (Long) jsonObj.get("bomid");
        String longnumber  = (String) jsonObj.get("longnumber");
        // 处理顶级BOM本品
        if (topBomId.equals(bomId) && saveTopBomId.add(bomId)) {
            // Reached only when this entry's "bomid" is the tree's own id and the id is new to
            // saveTopBomId; the add runs only after the equality holds.
            addTopLevelEntries(bomCheckMap, topBomId, materialId, number, createOrg,
                    bomMaterialPropertyMap,bomTreeIntegrityMap, routeMap, processedMaterialIds,routeStatusMap,config);
        }

        // 处理树层级+子件
        if (config.isRouteTreeIntegrity()) {
            // Always true here, since this path is reached only when route-tree integrity is on.
            addTreeEntries(bomCheckMap, entrymaterialInfo, entryMaterialId, level, topBomId,bomMaterialPropertyMap,
                    bomTreeIntegrityMap, routeMap, processedMaterialIds,routeStatusMap,longnumber,longnumberMap,entrymaterialattr,config,jsonObj,materialmftinfoMap);
        }
    }

    /**
     * 自制件校验
     */
    private String  getBizexceinfo(String  enable,String  status,String number){
        // Builds a row's problem text from display values: with no route number it returns only
        // the "no route found" message, otherwise it adds the not-enabled and not-audited messages
        // as needed.
        StringBuilder  bizexceinfo = new StringBuilder();
        // A null or empty number skips the enable and status checks, which is how route-less rows
        // get the "no route" text.
        if(number == null || number.length() == 0){
            bizexceinfo.append( ResManager.loadKDString("未找到工艺路线数据，请维护工艺路线。",
                    "GetLoopByRouteCompletenessCheckPlugin_5", APPPARAM));
            return   bizexceinfo.toString();
        }
        // Compares against the localized "available" text, so a code left unmapped by
        // getComboxValue always adds this message.
        if(! ResManager.loadKDString("可用","GetLoopByRouteCompletenessCheckPlugin_15",APPPARAM).equals(enable)){
            bizexceinfo.append(ResManager.loadKDString("工艺路线未启用，请启用后再使用。",
                    "GetLoopByRouteCompletenessCheckPlugin_13", APPPARAM));
        }
        // Compares against the localized "audited" text; both messages can be added to the same
        // row.
        if(!ResManager.loadKDString("已审核","GetLoopByRouteCompletenessCheckPlugin_12",APPPARAM).equals(status)){
            bizexceinfo.append(ResManager.loadKDString("工艺路线未审核，当前不可用，请先完成审核操作。", "GetLoopByRouteCompletenessCheckPlugin_14", APPPARAM));
        }
        return   bizexceinfo.toString();
    }

    /**
     * 添加顶级条目
     */
    private void addTopLevelEntries(Map<Object, Object> bomCheckMap, Long topBomId, Long materialId,
                                    String number, Long createOrg,Map<Long,Map<String,String>>  bomMaterialPropertyMap,
                                    Map<Long, String> bomTreeIntegrityMap,
                                    Map<Long, List<Map<String, Object>>> routeMap, Set<Long> processedMaterialIds,Map<String, Map<String,String> >  routeStatusMap,ResourceCheckConfig config) {
        // Adds to the list already under 0L, so top rows of every tree share one list.
        List<Map<String, Object>> list = getOrCreateList(bomCheckMap, TOP_LEVEL_KEY);
        // Needs a property entry for the top BOM; reserve1 to reserve3 come from it.
        Map<String,String>   materialProperty = bomMaterialPropertyMap.get(topBomId);
        List<Map<String, Object>> routeList = routeMap.get(materialId);

        // One row per route of the top material, or a single "no route" row when it has none.
        if (routeList != null && !routeList.isEmpty()) {
            for (Map<String, Object> rtMap : routeList) {
                Map<String, Object> newMap = new HashMap<>(8);
                newMap.put("bizorg", createOrg);
                newMap.put("reserve1", materialProperty.get("number"));
                String materialattr = materialProperty.get("materialattr");
                newMap.put("reserve2",materialattr);
                newMap.put("reserve3", materialProperty.get("name"));
                // bizbillno holds the BOM number taken from the tree entry.
                newMap.put("bizbillno", number);

                if (!isNoCheckRoute(materialattr)) {
                    String   routenumber = (String) rtMap.get("routenumber");
                    newMap.put("reserve9", routenumber);
                    String  routeenable = getComboxValue(routeStatusMap,"enable",(String) rtMap.get("routeenable"));
                    String  routestatus = getComboxValue(routeStatusMap,"status",(String) rtMap.get("routestatus"));
                    String  bizexceinfo = getBizexceinfo(routeenable,routestatus,routenumber);
                    if(bizexceinfo.length() > 0){
                        newMap.put("bizexceinfo", bizexceinfo);
                    }
                    newMap.put("reserve4", routeenable);
                    newMap.put("reserve5", routestatus);
                    // Each row is graded by its own route, while reserve7 repeats the whole tree's
                    // grade.
                    newMap.put("reserve6", isRouteValid(rtMap) ? getResult_Yes() : getResult_No());

                } else {
                    newMap.put("reserve6", getResult_Yes());
                }
                // The tree grade from calculateBomTreeIntegrity; a BOM with no grade leaves null
                // here.
                newMap.put("reserve7", bomTreeIntegrityMap.get(topBomId));
                // Level "0" marks a top row; entry rows carry their own level.
                newMap.put("reserve8", "0");
                // Tags the row with the current tree's number so the rows of one tree can be
                // grouped.
                newMap.put("reserve10",config.getGroupCounter());
                list.add(newMap);
            }
        } else {
            // A route-less top material is incomplete unless its attribute needs no route.
            Map<String, Object> map = new HashMap<>(8);
            map.put("bizorg", createOrg);
            map.put("bizbillno", number);
            map.put("reserve1", materialProperty.get("number"));
            String   materialattr = materialProperty.get("materialattr");
            map.put("reserve2",materialattr);
            map.put("reserve3", materialProperty.get("name"));
            if (! isNoCheckRoute(materialattr) ) {
                map.put("reserve6", getResult_No());
                String  bizexceinfo = getBizexceinfo(null,null,null);
                if(bizexceinfo.length() > 0){
                    map.put("bizexceinfo",bizexceinfo);
                }
            }else{
                map.put("reserve6",getResult_Yes());
            }
            map.put("reserve7", bomTreeIntegrityMap.get(topBomId));
            map.put("reserve8", "0");
            map.put("reserve10",config.getGroupCounter());
            list.add(map);
        }

        // Marks the top material as handled so addRemainingMaterials adds no second row for it.
        processedMaterialIds.add(materialId);
        // Puts back the same list instance, so the map already held these additions.
        bomCheckMap.put(TOP_LEVEL_KEY, list);
    }

    /**
     * 添加树条目
     */
    private void addTreeEntries(Map<Object, Object> bomCheckMap, Long entryId, Long entryMaterialId,
                                String level, Long topBomId,Map<Long,Map<String,String>>  bomMaterialPropertyMap,
                                Map<Long, String> bomTreeIntegrityMap,
                                Map<Long, List<Map<String, Object>>> routeMap, Set<Long> processedMaterialIds,
                                Map< String, Map<String,String> >   routeStatusMap,String longnumber,Map<String,Map<String,String>>    longnumberMap,
                                String  entrymaterialattr, ResourceCheckConfig config,Map<String, Object> jsonObj,Map<String,Map<String,String>>   materialmftinfoMap) {

        // Rows are keyed by the entry's "entrymaterialInfo" value, so entries sharing that value
        // add to one list.
        List<Map<String, Object>> list = getOrCreateList(bomCheckMap, entryId);
        List<Map<String, Object>> routeList = routeMap.get(entryMaterialId);
        // Finds the BOM for this entry's longnumber; with no match the number is empty and the BOM
        // id is 0.
        Map<String,String>   bommap = longnumberMap.get(longnumber);
        // This number fills bizbillno of every row built for this entry.
        String  number =   bommap != null ? bommap.get("number") : "";
        Long  bomid = bommap != null ? Long.parseLong(bommap.get("id")) : 0L;
        Map<String,String>   parentmaterialProperty = bomMaterialPropertyMap.get(topBomId);
        // With BOM id 0 or no property row, a stub with only the entry's own attribute is used
        // instead.
        Map<String,String>   materialProperty = bomMaterialPropertyMap.get(bomid);
        // The stub keeps the route rule working from the tree entry's attribute alone.
        if(materialProperty == null){
            materialProperty = new HashMap<>(1);
            materialProperty.put("materialattr",  entrymaterialattr);
        }
        // Routes are looked up by the entry material id; only materials in the configured set have
        // routes in routeMap.
        if (routeList != null && !routeList.isEmpty()) {
            for (Map<String, Object> rtMap : routeList) {
                Map<String, Object> newMap = new HashMap<>(8);
                newMap.put("bizbillno", number);

                String   materialattr = materialProperty.get("materialattr");

                if (!isNoCheckRoute(materialattr)) {
                    String   routenumber = (String) rtMap.get("routenumber");
                    newMap.put("reserve9", routenumber);
                    String  routeenable  =  getComboxValue(routeStatusMap,"enable",(String) rtMap.get("routeenable"));
                    String  routestatus   = getComboxValue(routeStatusMap,"status",(String) rtMap.get("routestatus"));
                    newMap.put("reserve4", routeenable);
                    newMap.put("reserve5",routestatus );

                    // bizmaterial is the entry's "materialId" and bizotherinfo the top BOM
                    // material's attribute text, both set only in the route-needed branch.
                    newMap.put("bizmaterial", (Long) jsonObj.get("materialId"));
                    // Needs a property entry for the top BOM; the parent attribute code is turned
                    // into dictionary text.
                    String   parentmaterialattr =  getComboxValue(materialmftinfoMap,"materialattr",parentmaterialProperty.get("materialattr"));
                    newMap.put("bizotherinfo", parentmaterialattr);
                    String   bizexceinfo = getBizexceinfo(routeenable,routestatus,routenumber);
                    if(bizexceinfo.length() > 0){

                        newMap.put("bizexceinfo",bizexceinfo);
                    }
                    newMap.put("reserve6", isRouteValid(rtMap) ? getResult_Yes() : getResult_No());

                } else {
                    newMap.put("reserve6", getResult_Yes());
                }
                newMap.put("reserve7", bomTreeIntegrityMap.get(topBomId));
                // All hyphens are removed from the level text before it is stored in reserve8.
                newMap.put("reserve8", level.replaceAll("-", ""));
                newMap.put("reserve10",config.getGroupCounter());
                list.add(newMap);
            }
        } else {
            // Unlike the routed branch, the route-less row always sets bizmaterial and
            // bizotherinfo, whatever the attribute.
            Map<String, Object> map = new HashMap<>(8);
            String   materialattr = materialProperty.get("materialattr");
            map.put("bizbillno", number);
            if ( ! isNoCheckRoute(materialattr)) {
                map.put("reserve6", getResult_No());
                String  bizexceinfo = getBizexceinfo(null,null,null);
                if(bizexceinfo.length() > 0){

                    map.put("bizexceinfo",bizexceinfo);
                }
            }else{
                map.put("reserve6",getResult_Yes());
            }
            map.put("reserve7", bomTreeIntegrityMap.get(topBomId));
            map.put("reserve8", level.replaceAll("-", ""));
            map.put("reserve10",config.getGroupCounter());
            map.put("bizmaterial", (Long) jsonObj.get("materialId"));
            String   parentmaterialattr =  getComboxValue(materialmftinfoMap,"materialattr",parentmaterialProperty.get("materialattr"));
            map.put("bizotherinfo", parentmaterialattr);
            list.add(map);
        }

        // Marks the entry material as handled so addRemainingMaterials skips it.
        processedMaterialIds.add(entryMaterialId);
        // Puts back the same list for this entry id.
        bomCheckMap.put(entryId, list);
    }

    /**
     * 添加剩余的结果
     */
    private void addRemainingMaterials(Map<Object, Object> bomCheckMap, Long orgId,
                                       Map<Long, Map<String, Object>> materialInfoMap, Map<Long, List<Map<String, Object>>> routeMap,
                                       Set<Long> processedMaterialIds,Map< String, Map<String,String> >  routeStatusMap) {

        // Materials that no top or entry row covered; ids come from materialInfoMap keys, so each
        // has an info entry.
        Set<Long> remainingIds = materialInfoMap.keySet().stream()
                .filter(id -> !processedMaterialIds.contains(id))
                .collect(Collectors.toSet());

        if (remainingIds.isEmpty()) {
            return;
        }

        // Appends to the 0L list so leftover materials appear with the top rows.
        List<Map<String, Object>> list = getOrCreateList(bomCheckMap, TOP_LEVEL_KEY);

        // Set iteration order is not defined, so the order of leftover rows can vary between runs.
        for (Long materialId : remainingIds) {
            List<Map<String, Object>> routeList = routeMap.get(materialId);
            if (routeList != null && !routeList.isEmpty()) {
                for (Map<String, Object> rtMap : routeList) {
                    Map<String, Object> map = new HashMap<>(8);
                    map.put("bizorg", orgId);

                    // Leftover rows use the configured org and the info from queryMaterialInfo,
                    // since no BOM supplied an org.
                    Map<String, Object> materialInfo = materialInfoMap.get(materialId);
                    String   materialattr = (String) materialInfo.get("materialattr");
                    map.put("reserve1", materialInfo.get("materialnumber"));
                    map.put("reserve2", materialattr);
                    map.put("reserve3", materialInfo.get("materialname"));
                    if ( ! isNoCheckRoute(materialattr)) {
                        String   routenumber = (String) rtMap.get("routenumber");
                        map.put("reserve9", routenumber);
                        String   routeenable =  getComboxValue(routeStatusMap,"enable",(String) rtMap.get("routeenable"));
                        String   routestatus =  getComboxValue(routeStatusMap,"status",(String) rtMap.get("routestatus"));
                        String   bizexceinfo = getBizexceinfo(routeenable,routestatus,routenumber);
                        map.put("reserve4", routeenable);
                        map.put("reserve5",routestatus);
                        if(bizexceinfo.length() > 0){

                            map.put("bizexceinfo",bizexceinfo);
                        }
                        map.put("reserve6", isRouteValid(rtMap) ? getResult_Yes() : getResult_No());
                    } else {
                        map.put("reserve6", getResult_Yes());
                        // reserve7 is set only here and in the route-less branch; a leftover
                        // material that needs a route and has routes keeps it empty.
                        map.put("reserve7",getResult_Yes());
                    }
                    list.add(map);
                }
            } else {
                // A leftover material with no route is marked incomplete in both reserve6 and
                // reserve7 when it needs a route.
                Map<String, Object> map = new HashMap<>(16);
                Map<String, Object> materialInfo = materialInfoMap.get(materialId);

                String   materialattr = (String) materialInfo.get("materialattr");

                map.put("bizorg", orgId);
                map.put("reserve1", materialInfo.get("materialnumber"));
                map.put("reserve2", materialattr);
                map.put("reserve3", materialInfo.get("materialname"));

                if ( ! isNoCheckRoute(materialattr)) {
                    map.put("reserve6", getResult_No());
                    map.put("reserve7",getResult_No());
                    String   bizexceinfo = getBizexceinfo(null,null,null);
                    if(bizexceinfo.length() > 0){

                        map.put("bizexceinfo",bizexceinfo);
                    }
                }else{
                    map.put("reserve6",getResult_Yes());
                    map.put("reserve7",getResult_Yes());
                }
                list.add(map);
            }
        }

        // Puts back the same list under 0L.
        bomCheckMap.put(TOP_LEVEL_KEY, list);
    }

    /**
     * 获取或创建列表
     */
    private List<Map<String, Object>> getOrCreateList(Map<Object, Object> map, Object key) {
        // Returns the list under the key, creating and storing an empty one if absent; the cast
        // assumes every value in the map is such a list.
        return (List<Map<String, Object>>) map.computeIfAbsent(key, k -> new ArrayList<>(8));
    }

    /**
     * Not used by this check; it returns null.
     */
    @Override
    public Set<Object> getBizQueryBizIdSet(Map<String, Object> paramMap) throws KDException {
        return null;
    }

    /**
     * 资源检查配置类
     */
    private static class ResourceCheckConfig {
        /**
         * Defaults to false, so without a matching "true" parameter the simple path is taken.
         */
        private boolean routeTreeIntegrity = false;
        private Long orgId;
        private Date searchDate;
        private Long expandConfig;
        /**
         * Configured material ids; left empty when no material parameter is given, which means all
         * visible materials.
         */
        private final Set<Long> materialMftInfoIds = new HashSet<>(8);
        /**
         * Extra BOM search parameters: header values by field number plus the level limit, passed
         * to every BOM filter.
         */
        private final Map<String, Object> paramBomMap = new HashMap<>(16);
        /**
         * Starts at 1 and goes up once per top BOM in buildCompleteResult; its value is written to
         * reserve10.
         */
        private int  groupCounter = 1;

        public int getGroupCounter() {
            return groupCounter;
        }

        public void setGroupCounter(int groupCounter) {
            this.groupCounter = groupCounter;
        }

        // Getters and Setters
        public boolean isRouteTreeIntegrity() {
            return routeTreeIntegrity;
        }

        public void setRouteTreeIntegrity(boolean routeTreeIntegrity) {
            this.routeTreeIntegrity = routeTreeIntegrity;
        }

        public Long getOrgId() {
            return orgId;
        }

        public void setOrgId(Long orgId) {
            this.orgId = orgId;
        }

        public Date getSearchDate() {
            return searchDate;
        }

        public Set<Long> getMaterialMftInfoIds() {
            return materialMftInfoIds;
        }

        public void setSearchDate(Date searchDate) {
            this.searchDate = searchDate;
        }

        public void setExpandConfig(Long expandConfig) {
            this.expandConfig = expandConfig;
        }

        public Long getExpandConfig() {
            return expandConfig;
        }

        public Map<String, Object> getParamBomMap() {
            return paramBomMap;
        }
    }
}
