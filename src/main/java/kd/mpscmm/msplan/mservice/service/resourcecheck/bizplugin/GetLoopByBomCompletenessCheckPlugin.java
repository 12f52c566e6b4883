/*
 * Runs a BOM completeness check and turns its findings into result rows grouped by key.
 * getBizQueryBizIdMap reads the check's parameter rows into a ResourceCheckConfig and picks the
 * materials to check, falling back to every material manufacturing record when none are
 * configured. It then sends one expansion request per material to the remote BOMSearchService and
 * collects the trees and problem ids from failed replies into three shared maps. Next it loads BOM
 * and material details and builds the result map: key 0 holds one header row per top BOM plus
 * error rows, and each BOM entry id holds its tree rows.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.business.resoucecheck.BomForwardSearchBusiness;
import kd.mpscmm.msplan.mservice.resourcecheck.IResourceCheckGetDataService;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/**
 * BOM完整性检查插件，实现IResourceCheckGetDataService接口，用于取数并构造BOM完整性检查结果Map
 *
 */
public class GetLoopByBomCompletenessCheckPlugin implements IResourceCheckGetDataService {

    private static final Log log = LogFactory.getLog(GetLoopByBomCompletenessCheckPlugin.class);

    /**
     * Application number used for every localized text lookup and log message in this class.
     */
    private static final String APPPARAM = "mpscmm-msplan-mservice";
    private static final String PARAM_BOM_TREE_INTEGRITY = "bomtreeintegrity";
    private static final String PARAM_MATERIAL = "material.masterid";
    private static final String PARAM_ORG = "org";
    private static final String PARAM_SEARCH_DATE = "searchdate";
    private static final String PARAM_EXPAND_CONFIG = "expandconfig";
    /**
     * Parameter key forced to 1 when full-tree checking is off; the BOM expansion reads it from
     * paramBomMap.
     */
    private static final String PARAM_LEVEL_COUNT = "levellevelcount";
    /**
     * Field type marking a header-level parameter; such values are copied into paramBomMap as Long
     * ids.
     */
    private static final String FIELD_TYPE_HEADER = "H";
    private static final String VALUE_TRUE = "true";
    private static final String STATUS_ERROR = "B";
    /**
     * Result-map key for header rows, and the tree key whose items are error records rather than
     * expanded BOM rows.
     */
    private static final Long TOP_LEVEL_KEY = 0L;

    /**
     * Localized "complete" text; the code compares result cells against these texts, so both must
     * come from these two methods.
     */
    private String getResult_Yes() {
        return ResManager.loadKDString("完整", "GetLoopByBomCompletenessCheckPlugin_1", APPPARAM);
    }

    private String getResult_No() {
        return ResManager.loadKDString("不完整", "GetLoopByBomCompletenessCheckPlugin_2", APPPARAM);
    }

    /**
     * Returns a map from key 0 or a BOM entry id to a list of row maps, built in fixed order:
     * config, materials, remote expansion, long-number lookup, material properties, rows. Any
     * exception is logged and rethrown wrapped in a RuntimeException.
     */
    @Override
    public Map<Object, Object> getBizQueryBizIdMap(Map<String, Object> paramMap) throws KDException {

        try {

            log.info("Bom_IntegrityCheck_S start");

            // Both reads leave paramMap unchanged; a present errorlimitcount that is not an
            // Integer throws ClassCastException here.
            getJavaQFilter(paramMap);
            getErrorLimitCount(paramMap);

            // Must be a Long or null; a null id gives a config with no parameters, so every
            // material is checked.
            Long resourceId = (Long)paramMap.get("resourceCheckId");
            ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "10", "entrydetailmsg",
                    ResManager.loadKDString("查询目标BOM：获取需要检查的BOM结构。", "GetLoopByBomCompletenessCheckPlugin_0", APPPARAM));

            // 1. 获取检查配置
            ResourceCheckConfig config = loadResourceCheckConfig(resourceId);
            // 1.1 物料未维护不完整，过滤出所有物料
            Set<Long> materialIds =  config.getMaterialMftInfoIds();
            // getMaterialMftInfoIds returns the config's own set, so ids added in this loop also
            // become part of the config.
            if (materialIds.isEmpty()) {
                try (DataSet ds = QueryServiceHelper.queryDataSet(GetLoopByBomCompletenessCheckPlugin.class.getName(),
                        "bd_materialmftinfo", "masterid.id as id", new QFilter[] {null}, null)) {
                    Iterator<Row> iter = ds.iterator();
                    while (iter.hasNext()) {
                        Row row = iter.next();
                        // Rows whose master id is null or 0 are skipped, so no request is built
                        // for them.
                        if (row.getLong("id") != null && row.getLong("id") != 0L) {
                            materialIds.add(row.getLong("id"));
                        }
                    }
                }
            }
            // 2. 构造BOM展开参数
            JSONArray filterArray = buildBomFilterArray(materialIds, config);
            log.info("Bom_IntegrityCheck_S filterArray para size:" + filterArray.size() +" value:" + filterArray.toString());

            ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "20", "entrydetailmsg",
                    ResManager.loadKDString("展开BOM：展开该BOM的所有子项，构建BOM结构。", "GetLoopByBomCompletenessCheckPlugin_6", APPPARAM));
            // 3. 调用服务进行BOM完整性检查
            Map<Long, List<Map<String, Object>>> allBomTree = new HashMap<>(8);
            Map<Long, Set<Long>> errorBomTreeMap = new HashMap<>(8);
            Map<Long, Set<Long>> unUnauditBomMap = new HashMap<>(8);
            executeBomCompletenessCheck(filterArray, allBomTree, errorBomTreeMap, unUnauditBomMap, config);

            ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "50", "entrydetailmsg",
                    ResManager.loadKDString("自制件检查：查询并核对自制件BOM的完整性。", "GetLoopByBomCompletenessCheckPlugin_7", APPPARAM));
            // 4. 按长编码获取BOM信息
            Map<String, Map<String, String>> longnumberMap = BomForwardSearchBusiness.getALLbomID(allBomTree);
            log.info("Bom_DeadLoopCheck_S lognumberMap:" + longnumberMap);
            // 5. 查询物料属性 查询BOM对应的父项物料属性
            Map<Long, Map<String, String>> bomMaterialPropertyMap = queryBomMaterialProperty(allBomTree.keySet());

            ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "60", "entrydetailmsg",
                    ResManager.loadKDString("虚拟件检查：查询并核对虚拟件BOM的完整性。", "GetLoopByBomCompletenessCheckPlugin_3", APPPARAM));

            ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "70", "entrydetailmsg",
                    ResManager.loadKDString("外协件检查：查询并核对外协件的BOM的完整性。", "GetLoopByBomCompletenessCheckPlugin_4", APPPARAM));

            ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "80", "entrydetailmsg",
                    ResManager.loadKDString("结果汇总：整合并返回所有类别物料的BOM查询结果。", "GetLoopByBomCompletenessCheckPlugin_5", APPPARAM));

            // 6. 构造结果Map并返回
            return buildResultMap(allBomTree, errorBomTreeMap, unUnauditBomMap, bomMaterialPropertyMap, config, longnumberMap);

        } catch (Exception e) {

            // Only the message is logged; the cause is kept in the wrapped RuntimeException.
            log.error("Bom_DeadLoopCheck_S error:" + e.getMessage());
            throw new RuntimeException(e);
        }

    }

    /**
     * 取插件参数qfilter对应的java过滤条件，未配置时返回null。
     * @param paramMap 插件调用前参数
     */
    private QFilter getJavaQFilter(Map<String, Object> paramMap) {
        return paramMap.get("qfilter") == null ? null : (QFilter)paramMap.get("qfilter");
    }

    /**
     * 取错误明细汇总插件参数errorlimitcount对应值，未配置时为5000
     * @param paramMap 插件调用前参数
     */
    private int getErrorLimitCount(Map<String, Object> paramMap) {
        // With no errorlimitcount the default is 5000, and a configured value must be an Integer.
        return paramMap.get("errorlimitcount") == null ? 5000 : (Integer)paramMap.get("errorlimitcount");
    }

    /**
     * 加载BOM完整性检查的配置参数
     */
    private ResourceCheckConfig loadResourceCheckConfig(Long resourceId) {
        // A config with no parameters has tree checking off, no org, date or expansion config, and
        // group counter 1.
        ResourceCheckConfig config = new ResourceCheckConfig();
        if (resourceId == null) {
            return config;
        }

        DynamicObjectCollection dyn = QueryServiceHelper.query("msplan_resourcecheck",
                "id,mainentity,plugincheckparaentry.checkparajavaentity,plugincheckparaentry.checkparafieldjavanumber,plugincheckparaentry.checkparajavfieldvalue_tag,plugincheckparaentry.checkparajavafieldtype",
                new QFilter[] {new QFilter("id", "=", resourceId)});

        // Each returned row is parsed as one parameter, so a later row with the same field number
        // overwrites earlier scalar settings.
        for (DynamicObject resource : dyn) {
            parseResourceConfig(resource, config);
        }

        return config;
    }

    /**
     * Reads one parameter's type, field number and value, then applies it in two independent
     * steps: header copying into paramBomMap, then the switch on known field numbers.
     */
    private void parseResourceConfig(DynamicObject resource, ResourceCheckConfig config) {
        String fieldType = resource.getString("plugincheckparaentry.checkparajavafieldtype");
        String fieldNumber = resource.getString("plugincheckparaentry.checkparafieldjavanumber");
        String fieldValue = resource.getString("plugincheckparaentry.checkparajavfieldvalue_tag");

        // A header parameter whose value equals the main entity name is not copied into
        // paramBomMap.
        if (FIELD_TYPE_HEADER.equals(fieldType) && !isMainEntityField(resource)) {
            parseHeaderParam(fieldNumber, fieldValue, config);
        }

        // The switch needs a non-null field number; unknown numbers only take effect through the
        // header step above.
        switch (fieldNumber) {
            case PARAM_BOM_TREE_INTEGRITY:
                // Only the exact text "true" turns tree checking on; "TRUE", "1" or empty leave it
                // off and limit the expansion to one level.
                config.setBomTreeIntegrity(VALUE_TRUE.equals(fieldValue));
                if(!config.isBomTreeIntegrity()){
                    config.getParamBomMap().put(PARAM_LEVEL_COUNT, 1);
                }
                break;
            case PARAM_MATERIAL:
                parseMaterialIds(fieldValue, config);
                break;
            case PARAM_ORG:
                if (StringUtils.isNotEmpty(fieldValue)) {
                    config.setOrgId(Long.valueOf(fieldValue));
                }
                break;
            case PARAM_SEARCH_DATE:
                if (StringUtils.isNotEmpty(fieldValue)) {
                    // The value is epoch milliseconds; text that is not a number throws
                    // NumberFormatException, which fails the whole check.
                    config.setSearchDate(new Date(Long.parseLong(fieldValue)));
                }
                break;
            case PARAM_EXPAND_CONFIG:
                if (StringUtils.isNotEmpty(fieldValue)) {
                    config.setExpandConfig(Long.parseLong(fieldValue));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Compares the mainentity column with the parameter value of the same row.
     */
    private boolean isMainEntityField(DynamicObject resource) {
        return resource.getString("mainentity")
                .equals(resource.getString("plugincheckparaentry.checkparajavfieldvalue_tag"));
    }

    private void parseHeaderParam(String fieldNumber, String fieldValue, ResourceCheckConfig config) {
        if (StringUtils.isEmpty(fieldValue)) {
            return;
        }
        // The value must parse as a Long; for example field "xyz" with value "123" stores xyz ->
        // 123L.
        config.getParamBomMap().put(fieldNumber, Long.valueOf(fieldValue));
    }

    private void parseMaterialIds(String fieldValue, ResourceCheckConfig config) {
        if (StringUtils.isEmpty(fieldValue)) {
            return;
        }
        // Splits a comma list and drops blanks, so "101,,102,101" adds 101 and 102 once each.
        Arrays.stream(fieldValue.split(","))
                .filter(StringUtils::isNotEmpty)
                .map(Long::valueOf)
                .forEach(config.getMaterialMftInfoIds()::add);
    }

    /**
     * 按物料生产信息ID查询对应的物料主档ID
     */
    private Set<Long> queryMaterialIds(Set<Long> materialMftInfoIds) {

        // Maps manufacturing-info ids to material master ids; empty input returns an empty set
        // without querying, and ids with no match are dropped.
        if (materialMftInfoIds.isEmpty()) {
            return new HashSet<>(16);
        }

        QFilter filter = new QFilter("id", "in", materialMftInfoIds);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_materialmftinfo", "id,masterid",
                new QFilter[] {filter});
        return dynamicObjects.stream()
                .map(dyn -> dyn.getLong("masterid"))
                .collect(Collectors.toSet());
    }

    /**
     * 2.构造BOM展开参数
     */
    private JSONArray buildBomFilterArray(Set<Long> materialIds, ResourceCheckConfig config) {

        // Builds one request object per material id, in the set's iteration order, all sharing the
        // same org, date, expansion config and paramBomMap.
        JSONArray filterArray = new JSONArray(16);
        for (Long materialId : materialIds) {
            filterArray.add(BomForwardSearchBusiness.getBomFilterJson(null, config.getOrgId(), materialId, BigDecimal.ONE,
                    config.getExpandConfig(), config.getSearchDate(), "A", 0L, config.getParamBomMap()));
        }
        return filterArray;
    }

    /**
     * 构造单个BOM的展开参数
     */
    private JSONObject buildBomFilterJson(Long bomId, Long orgId, Long materialId, Map<String, Object> paramMap) {
        // Copies paramMap first so the fixed keys below replace any same-named parameter;
        // searchDate is the current time.
        JSONObject paramObject = new JSONObject(16);
        paramObject.putAll(paramMap);
        paramObject.put("bomId", bomId);
        paramObject.put("materialid", materialId);
        paramObject.put("searchDate", new Date());
        paramObject.put("configcode", 0L);
        paramObject.put("expandConfig", 1637711947497568256L);
        paramObject.put("org", orgId);
        paramObject.put("num", BigDecimal.ONE);
        paramObject.put("showtype", "A");
        paramObject.put("purexpand", false);
        paramObject.put("model", "model_pdm");
        return paramObject;
    }

    /**
     * Sends all requests in one call and processes each reply element in order. It returns the
     * joined error texts of failed replies; the maps are filled through processBomResult.
     */
    private String executeBomCompletenessCheck(JSONArray filterArray, Map<Long, List<Map<String, Object>>> allBomTree,
            Map<Long, Set<Long>> errorBomTreeMap, Map<Long, Set<Long>> unUnauditBomMap, ResourceCheckConfig config) {
        StringBuilder errorMsg = new StringBuilder();

        log.info("Bom_IntegrityCheck_S BOMSearchService start");
        try {
            // The request list goes as a JSON string, and the reply is read as a JSON array
            // string.
            String bomResult = (String)DispatchServiceHelper.invokeBizService("mmc", "pdm", "BOMSearchService",
                    "bomCompletenessCheck", new Object[] {filterArray.toString()});
            log.info("Bom_IntegrityCheck_S BOMSearchService return:" + bomResult);
            JSONArray result = JSON.parseArray(bomResult);
            for (int i = 0; i < result.size(); i++) {
                JSONObject data = result.getJSONObject(i);
                processBomResult(data, allBomTree, errorBomTreeMap, unUnauditBomMap, errorMsg);
            }

        } catch (Exception e) {
            // A failed call or an unreadable reply fails the check rather than leaving it with
            // partial results.
            throw new RuntimeException(e);
        }
        return errorMsg.toString();
    }

    /**
     * Only replies marked as failed are used; successful replies add nothing to the maps or the
     * message.
     */
    private void processBomResult(JSONObject data, Map<Long, List<Map<String, Object>>> allBomTree,
            Map<Long, Set<Long>> errorBomTreeMap, Map<Long, Set<Long>> unUnauditBomMap, StringBuilder errorMsg) {
        if (!isSuccess(data)) {
            String detailMsg = data.getString("detialmsg");
            // The reply's detialmsg text is preferred, and errorMsg is used only when detialmsg is
            // empty.
            errorMsg.append(StringUtils.isEmpty(detailMsg) ? data.getString("errorMsg") : detailMsg);
            String retArrayMsg = data.getString("msg");
            log.info("Bom_IntegrityCheck_S BOMSearchService msg:" + retArrayMsg);
            // A failed reply with no msg adds only its message text and no tree data.
            if (StringUtils.isNotEmpty(retArrayMsg)) {
                try {
                    // First reads msg as a JSON array of tree data; if parsing or building from it
                    // throws, the reply's data field is read as a map and passed to the other
                    // overload with a "BOM expansion nested" label.
                    JSONArray jsonArray = JSONArray.parseArray(retArrayMsg);
                    BomForwardSearchBusiness.buildCompletenessResult(jsonArray, allBomTree, errorBomTreeMap, unUnauditBomMap,
                            null);
                } catch (Exception e) {
                    String retArrayData = data.getString("data");
                    @SuppressWarnings("unchecked")
                    Map<String, Object> bomdata = SerializationUtils.fromJsonString(retArrayData,
                            Map.class);
                    BomForwardSearchBusiness.buildCompletenessResult(bomdata, allBomTree, errorBomTreeMap, unUnauditBomMap, null,
                            ResManager.loadKDString("BOM展开嵌套", "GetLoopByBomCompletenessCheckPlugin_22", APPPARAM));
                    log.info("Bom_IntegrityCheck_S BOMSearchService buildCompletenessResult error:" + retArrayData);
                }
            }
        }
    }

    /**
     * Only a success value equal to "false", in any case, counts as failure; a missing value
     * counts as success, so "FALSE" fails and null passes.
     */
    private boolean isSuccess(JSONObject data) {
        return !"false".equalsIgnoreCase(data.getString("success"));
    }

    /**
     * 3.查询BOM对应的父项物料属性
     */
    private Map<Long, Map<String, String>> queryBomMaterialProperty(Set<Long> bomIds) {

        // Maps BOM id to text values of the parent material's attribute, number, name and master
        // id; an empty id set returns an empty map without querying.
        Map<Long, Map<String, String>> propertyMap = new HashMap<>(16);
        if (bomIds.isEmpty()) {
            return propertyMap;
        }

        // BOM ids with no pdm_mftbom record get no entry, and later readers treat the missing
        // entry as empty values.
        DynamicObjectCollection bomMaterialProperty =
                QueryServiceHelper.query("pdm_mftbom", "id,number,material.materialattr,material.masterid.number,material.masterid.name,material.masterid.id",
                        new QFilter[] {new QFilter("id", "in", bomIds)});

        for (DynamicObject dyn : bomMaterialProperty) {
            Map<String, String> materialProperty = new HashMap<>(16);
            materialProperty.put("materialattr", dyn.getString("material.materialattr"));
            materialProperty.put("number", dyn.getString("material.masterid.number"));
            materialProperty.put("name", dyn.getString("material.masterid.name"));
            materialProperty.put("id", dyn.getString("material.masterid.id"));
            propertyMap.put(dyn.getLong("id"), materialProperty);
        }

        return propertyMap;
    }

    /**
     * Walks every tree and adds header rows under key 0 and, with tree checking on, entry rows
     * under their entry ids.
     */
    private Map<Object, Object> buildResultMap(Map<Long, List<Map<String, Object>>> allBomTree,
            Map<Long, Set<Long>> errorBomTreeMap, Map<Long, Set<Long>> unUnauditBomMap,
            Map<Long, Map<String, String>> bomMaterialPropertyMap, ResourceCheckConfig config,
            Map<String, Map<String, String>> longnumberMap) {

        Map<Object, Object> bomCheckMap = new HashMap<>(16);
        // Shared across all trees, so a BOM that is the top of several trees gets only one header
        // row.
        Set<Long> saveTopBomId = new HashSet<>(8);
        log.info("Bom_IntegrityCheck_S BOMSearchService para isBomTreeIntegrity:"
                + config.isBomTreeIntegrity());

        // Trees are visited in hash-map order, which decides the group numbers stamped into
        // reserve10.
        for (Map.Entry<Long, List<Map<String, Object>>> entry : allBomTree.entrySet()) {
            Long topBomId = entry.getKey();
            List<Map<String, Object>> bomTree = entry.getValue();
            for (Map<String, Object> jsonObj : bomTree) {

                processBomTreeItem(jsonObj, topBomId, bomCheckMap, errorBomTreeMap, unUnauditBomMap,
                        bomMaterialPropertyMap, config, saveTopBomId, longnumberMap);

            }
            // The counter starts at 1 and grows after each real top BOM, so every row of one tree
            // carries the same reserve10; the key-0 error tree uses no number. With trees for BOMs
            // 5 and 9 and key 0, the rows of the first real tree visited get 1 and the second get
            // 2.
            if (!TOP_LEVEL_KEY.equals(topBomId)) {
                int groupCounter = config.getGroupCounter();
                groupCounter++;
                config.setGroupCounter(groupCounter);
            }
        }

        return bomCheckMap;
    }

    /**
     * Adds a header row for one error record: always "incomplete" in reserve6, and also in
     * reserve7 when tree checking is on, with level "0".
     */
    private void addErrorEntry(Map<Object, Object> bomCheckMap, Long createOrg, String number, String name,
            String bizexceinfo, Map<Long, Map<String, String>> bomMaterialPropertyMap, ResourceCheckConfig config) {
        List<Map<String, Object>> list = getOrCreateList(bomCheckMap, TOP_LEVEL_KEY);
        Map<String, Object> map = new HashMap<>(8);

        map.put("bizorg", createOrg);
        map.put("reserve1", number);
        map.put("reserve3", name);
        map.put("reserve6", getResult_No());
        if(config.isBomTreeIntegrity()){
            map.put("reserve7", getResult_No());
        }
        map.put("reserve8", "0");
        map.put("bizexceinfo", bizexceinfo);
        list.add(map);
    }

    /**
     * Routes one tree item. Items of the key-0 tree become error rows; items of a real tree whose
     * bomid equals the tree key become the header row, and every item becomes an entry row when
     * tree checking is on.
     */
    private void processBomTreeItem(Map<String, Object> jsonObj, Long topBomId, Map<Object, Object> bomCheckMap,
            Map<Long, Set<Long>> errorBomTreeMap, Map<Long, Set<Long>> unUnauditBomMap,
            Map<Long, Map<String, String>> bomMaterialPropertyMap, ResourceCheckConfig config, Set<Long> saveTopBomId,
            Map<String, Map<String, String>> longnumberMap) {
        if (TOP_LEVEL_KEY.equals(topBomId)) {
            String number = (String)jsonObj.get("number");
            String bizexceinfo = (String)jsonObj.get("bizexceinfo");
            Long createOrgi = (Long)jsonObj.get("org");
            // The org value must be a non-null Long; a null becomes the text "null" and parseLong
            // throws NumberFormatException.
            Long createOrg = Long.parseLong(String.valueOf(createOrgi));
            String name = (String)jsonObj.get("name");
            addErrorEntry(bomCheckMap, createOrg, number, name, bizexceinfo, bomMaterialPropertyMap, config);
            return;
        }
        Long entryId = (Long)jsonObj.get("entry_Id");
        Long entryMaterialId = (Long)jsonObj.get("entrymaterialId");
        String number = (String)jsonObj.get("number");
        Long createOrg = (Long)jsonObj.get("createorg");
        String enable = (String)jsonObj.get("enable");
        String status = (String)jsonObj.get("status");
        String level = (String)jsonObj.get("level");
        Long bomId = (Long)jsonObj.get("bomid");
        String longnumber = (String)jsonObj.get("longnumber");
        if (isTopLevel(topBomId, bomId)) {
            // Set.add returns false for a BOM already seen, so a repeated top item adds no second
            // header row.
            if (saveTopBomId.add(bomId)) {
                log.info("Bom_IntegrityCheck_S BOMSearchService top bomnumber:" + number);
                addTopLevelEntry(bomCheckMap, bomId, topBomId, number, createOrg, enable, status, bomMaterialPropertyMap,
                        errorBomTreeMap, unUnauditBomMap, config);
            }
        }
        // The top item itself also passes this test, so with tree checking on it gets an entry row
        // as well as a header row.
        if (config.isBomTreeIntegrity()) {
            log.info("Bom_IntegrityCheck_S BOMSearchService child bomnumber:" + number);
            addTreeEntry(bomCheckMap, entryId, level, entryMaterialId, topBomId, errorBomTreeMap, unUnauditBomMap, longnumber,
                    longnumberMap, config);
        }
    }

    private boolean isTopLevel(Long topBomId, Long bomId) {
        return topBomId.equals(bomId);
    }

    /**
     * Builds the header row for a top BOM from its parent material's details, its number, enable
     * flag and status. The completeness texts go in reserve6 and, with tree checking on, reserve7.
     */
    private void addTopLevelEntry(Map<Object, Object> bomCheckMap, Long bomId, Long topBomId, String number,
            Long createOrg, String enable, String status, Map<Long, Map<String, String>> bomMaterialPropertyMap,
            Map<Long, Set<Long>> errorBomTreeMap, Map<Long, Set<Long>> unUnauditBomMap, ResourceCheckConfig config) {
        List<Map<String, Object>> list = getOrCreateList(bomCheckMap, TOP_LEVEL_KEY);
        Map<String, Object> map = new HashMap<>(8);
        Long materialId = 0L;
        // Missing properties, or a null id among them, leave materialId at 0 and the material
        // cells as empty text.
        Map<String, String> materialProperty = bomMaterialPropertyMap.get(topBomId);
        if (materialProperty != null && materialProperty.get("id") != null) {
            materialId = Long.parseLong(materialProperty.get("id"));
        }
        map.put("bizorg", createOrg);
        map.put("bizbillno", number);
        map.put("reserve1", materialProperty != null ? materialProperty.get("number") : "");
        map.put("reserve2", materialProperty != null ? materialProperty.get("materialattr") : "");
        map.put("reserve3", materialProperty != null ? materialProperty.get("name") : "");
        map.put("reserve4", enable);
        map.put("reserve5", status);
        if(config.isBomTreeIntegrity()){
            map.put("reserve6", getReserve6(materialId, bomId, topBomId, errorBomTreeMap, unUnauditBomMap));
        }else{
            // With tree checking off, an empty error map is passed, so reserve6 depends only on
            // the unaudited set. For example, with error set {5: [77]} and unaudited set {5: [5]},
            // BOM 5 is still "incomplete".
            Map<Long, Set<Long>> emptyErrorBomTreeMap = new HashMap<>(1);
            map.put("reserve6", getReserve6(materialId, bomId, topBomId, emptyErrorBomTreeMap, unUnauditBomMap));
        }
        map.put("reserve10", config.getGroupCounter());
        // reserve7 is filled only in tree mode and marks the whole tree as incomplete if it has
        // any entry in either map.
        if(config.isBomTreeIntegrity()){
            map.put("reserve7", getReserve7(topBomId, errorBomTreeMap, unUnauditBomMap));
        }
        map.put("reserve8", "0");
        // An exception text is added only for incomplete rows, and only when getBizexceinfo
        // returns non-empty text.
        if (getResult_No().equals(map.get("reserve6"))) {
            String bizexceinfo = getBizexceinfo(enable, status, number);
            if (bizexceinfo.length() > 0) {
                map.put("bizexceinfo", bizexceinfo);
            }
        }
        list.add(map);
    }

    /**
     * Builds the explanation for an incomplete BOM by joining every message that applies.
     */
    private String getBizexceinfo(String enable, String status, String number) {
        StringBuilder bizexceinfo = new StringBuilder();
        // A null or empty number means no BOM was found, and only that message is returned.
        if (number!=null && number.length() != 0) {
            // Enabled requires exactly "1" and audited requires exactly "C"; enable "0" with
            // status "A" gives both messages joined, and "1" with "C" gives empty text.
            if (!"1".equals(enable)) {
                bizexceinfo.append(ResManager.loadKDString("BOM未启用，请启用后再使用。",
                    "GetLoopByBomCompletenessCheckPlugin_13", APPPARAM));
            }
            if (!"C".equals(status)) {
                bizexceinfo.append(ResManager.loadKDString("BOM未审核，当前不可用，请先完成审核操作。",
                    "GetLoopByBomCompletenessCheckPlugin_14", APPPARAM));
            }
        } else {
            bizexceinfo.append(ResManager.loadKDString("未找到BOM数据，请维护BOM。",
                    "GetLoopByBomCompletenessCheckPlugin_15", APPPARAM));
        }
        return bizexceinfo.toString();
    }

    /**
     * Builds one tree row under the item's BOM entry id; rows for the same entry id from different
     * trees share one list. The BOM number, enable flag and status come from the long-number
     * lookup.
     */
    private void addTreeEntry(Map<Object, Object> bomCheckMap, Long entryId, String level, Long entryMaterialId,
            Long topBomId, Map<Long, Set<Long>> errorBomTreeMap, Map<Long, Set<Long>> unUnauditBomMap, String longnumber,
            Map<String, Map<String, String>> longnumberMap, ResourceCheckConfig config) {
        List<Map<String, Object>> list = getOrCreateList(bomCheckMap, entryId);
        Map<String, Object> map = new HashMap<>(8);
        Map<String, String> materialProperty = longnumberMap.get(longnumber);
        // If the lookup has this long number but no id, parseLong throws; a missing long number
        // gives bomid 0 and empty texts.
        Long bomid = materialProperty != null ? Long.parseLong(materialProperty.get("id")) : 0L;
        String number = materialProperty != null ? materialProperty.get("number") : "";
        String enable = materialProperty != null ? materialProperty.get("enable") : "";
        String status = materialProperty != null ? materialProperty.get("status") : "";
        map.put("bizbillno", number);
        map.put("reserve4", enable);
        map.put("reserve5", status);
        map.put("reserve6", getReserve6(entryMaterialId, bomid, topBomId, errorBomTreeMap, unUnauditBomMap));
        map.put("reserve7", getReserve7(topBomId, errorBomTreeMap, unUnauditBomMap));
        // Removes every hyphen from the level text, so "--3" becomes "3"; header rows use "0"
        // instead.
        map.put("reserve8", level.replaceAll("-", ""));
        // Uses the same inputs as reserve6 above, so the result matches the stored reserve6 value.
        if (getResult_No().equals(getReserve6(entryMaterialId, bomid, topBomId, errorBomTreeMap, unUnauditBomMap))) {
            String bizexceinfo = getBizexceinfo(enable, status, number);
            if (bizexceinfo.length() > 0) {
                map.put("bizexceinfo", bizexceinfo);
            }
        }
        map.put("reserve10", config.getGroupCounter());
        list.add(map);
    }

    /**
     * The cast holds because every value put into the result map comes from this method as a list.
     */
    private List<Map<String, Object>> getOrCreateList(Map<Object, Object> map, Object key) {
        return (List<Map<String, Object>>)map.computeIfAbsent(key, k -> new ArrayList<>(8));
    }

    /**
     * Returns "incomplete" when the material is in the tree's error set or the BOM is in its
     * unaudited set, both looked up by top BOM id.
     */
    private String getReserve6(Long materialId, Long bomId, Long topbomId, Map<Long, Set<Long>> errorBomTreeMap,
            Map<Long, Set<Long>> unUnauditBomMap) {
        boolean hasError = hasErrorOrUnaudit(materialId, bomId, topbomId, errorBomTreeMap, unUnauditBomMap);
        return hasError ? getResult_No() : getResult_Yes();
    }

    /**
     * Looks only at whether the top BOM has an entry in either map, so every row of one tree gets
     * the same reserve7.
     */
    private String getReserve7(Long bomId, Map<Long, Set<Long>> errorBomTreeMap,
            Map<Long, Set<Long>> unUnauditBomMap) {
        boolean hasError = errorBomTreeMap.containsKey(bomId) || unUnauditBomMap.containsKey(bomId);
        return hasError ? getResult_No() : getResult_Yes();
    }

    private boolean hasErrorOrUnaudit(Long materialId, Long bomId, Long topbomID, Map<Long, Set<Long>> errorBomTreeMap,
            Map<Long, Set<Long>> unUnauditBomMap) {
        Set<Long> errorIds = errorBomTreeMap.get(topbomID);
        Set<Long> unUnauditIds = unUnauditBomMap.get(topbomID);
        // Error sets are checked with material ids and unaudited sets with BOM ids; a tree with no
        // entry in a map counts as clean for that map.
        return (errorIds != null && errorIds.contains(materialId))
                || (unUnauditIds != null && unUnauditIds.contains(bomId));
    }

    /**
     * This plugin gives its result only through getBizQueryBizIdMap and returns null here.
     */
    @Override
    public Set<Object> getBizQueryBizIdSet(Map<String, Object> paramMap) throws KDException {
        return null;
    }

    /**
     * 配置参数对象
     */
    private static class ResourceCheckConfig {
        /**
         * Parameter values read for one check run. Defaults apply when no parameter row sets them.
         */
        private boolean bomTreeIntegrity = false;
        private Long orgId;
        private Date searchDate;
        private Long expandConfig;
        /**
         * Starts at 1 and is changed only by buildResultMap, once per real top BOM.
         */
        private int groupCounter = 1;
        /**
         * Final and returned as is, so callers add to it directly through getMaterialMftInfoIds.
         */
        private final Set<Long> materialMftInfoIds = new HashSet<>(8);
        /**
         * Holds Long header values and the Integer level limit, and is passed whole into each BOM
         * expansion request.
         */
        private final Map<String, Object> paramBomMap = new HashMap<>(16);

        public int getGroupCounter() {
            return groupCounter;
        }

        public void setGroupCounter(int groupCounter) {
            this.groupCounter = groupCounter;
        }

        public boolean isBomTreeIntegrity() {
            return bomTreeIntegrity;
        }

        public void setBomTreeIntegrity(boolean bomTreeIntegrity) {
            this.bomTreeIntegrity = bomTreeIntegrity;
        }

        public Long getExpandConfig() {
            return expandConfig;
        }

        public void setExpandConfig(Long expandConfig) {
            this.expandConfig = expandConfig;
        }

        public Date getSearchDate() {
            return searchDate;
        }

        public void setSearchDate(Date searchDate) {
            this.searchDate = searchDate;
        }

        public Long getOrgId() {
            return orgId;
        }

        public void setOrgId(Long orgId) {
            this.orgId = orgId;
        }

        public Set<Long> getMaterialMftInfoIds() {
            return materialMftInfoIds;
        }

        public Map<String, Object> getParamBomMap() {
            return paramBomMap;
        }
    }
}
