/*
 * Checks closed-production-order component usage against BOM standard usage and returns one result
 * row per order entry and component, flagged abnormal or normal. getBizQueryBizIdMap drives the
 * flow: it reads the deviation threshold, queries order entries, enriches them with BOM master
 * data, sums the issued quantities from the component lists, and groups entries by their BOM
 * expansion parameters. It then makes one batched expansion call, whose per-group results come
 * back through a distributed cache by key, and compares each issued component against its standard
 * quantity per unit of output. OrderEntryInfo carries each entry through these steps, picking up
 * its BOM fields and expansion key along the way. Progress and summary rows are written to the
 * resource-check log as it goes.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.bizplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.resourcecheck.IResourceCheckGetDataService;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/**
 * 生产用料偏差检查（各组件分录级别）
 * 
 * <p>检查已关闭生产工单中组件的实际发料数量与标准用量（BOM定义）的偏差是否超过阈值。</p>
 * 
 * <p>说明：
 * <ul>
 *   <li>标准用量通过调用BOM展开API计算</li>
 *   <li>检查粒度为工单分录-组件级</li>
 *   <li>参数为偏差百分比（0=正常，0.05=5%）</li>
 *   <li>公式：|实际用料/产品实计产量 - 标准用量|/标准用量 > 偏差系数，则异常</li>
 * </ul>
 * </p>
 */
public class BomUsageDeviationCheckPlugin implements IResourceCheckGetDataService, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Shared logger for expansion timings, empty or failed expansion groups, and swallowed query
     * errors.
     */
    private static final Log log = LogFactory.getLog(BomUsageDeviationCheckPlugin.class);
    
    // 应用参数标识
    private static final String APPPARAM = "mpscmm-msplan-mservice";
    
    // 实体编码
    private static final String ENTITY_RESOURCECHECK = "msplan_resourcecheck";
    /**
     * The component-list entity; its rows point back to order entries through orderentryid and
     * hold the issued quantity per material.
     */
    private static final String ENTITY_POM_MFTSTOCK = "pom_mftstock";
    private static final String ENTITY_POM_MFTORDER = "pom_mftorder";
    private static final String ENTITY_MPDM_TRANSACTPRODUCT = "mpdm_transactproduct";
    private static final String ENTITY_PDM_MFTBOM = "pdm_mftbom";
    
    // 字段编码 - 子实体pom_mftstock
    private static final String FIELD_ACTISSUEQTY = "stockentry.useqty";
    /**
     * Links a component-list row to the order entry id, which is the key of the order entry map.
     */
    private static final String FIELD_ORDERENTRYID = "orderentryid";
    private static final String FIELD_STOCK_MATERIALID = "stockentry.materielmasterid";
    private static final String FIELD_BILLNO = "billno";
    
    // 字段编码 - 父实体pom_mftorder
    private static final String FIELD_ORG = "org";
    private static final String FIELD_TRANSACTIONTYPE = "transactiontype";
    
    // 字段编码 - 子实体treeentryentity（生产工单分录）
    private static final String ENTRY_TREE = "treeentryentity";
    /**
     * Entry fields are addressed with the tree entry prefix so that each query row returns one
     * entry together with its header fields.
     */
    private static final String FIELD_ENTRY_ID = "treeentryentity.id";
    private static final String FIELD_ENTRY_STOCKQTY = "treeentryentity.stockqty";
    private static final String FIELD_ENTRY_MATERIELMASTERID = "treeentryentity.materielmasterid";
    private static final String FIELD_ENTRY_BOMID = "treeentryentity.bomid";
    private static final String FIELD_ENTRY_WBS = "treeentryentity.wbs";
    
    // 默认参数值（偏差百分比，0表示绝对一致）
    private static final BigDecimal DEFAULT_DEVIATION_MAX = BigDecimal.ZERO;
    
    // 默认限制
    private static final int DEFAULT_ERROR_LIMIT = 5000;
    
    // 虚拟头行ID
    private static final Long TOP_LEVEL_KEY = 0L;
    
    // 异常状态标识
    private static final String DATASTATUS_ABNORMAL = "B";
    
    // 正常状态标识
    private static final String DATASTATUS_NORMAL = "A";
    
    // 参数名称
    private static final String PARAM_DEVIATION_MAX = "deviationmax";
    
    // Redis缓存配置
    private static final String REDIS_CACHE_NAME = "mmc-fmm-bomsearch";
    /**
     * Returns a map whose only key is TOP_LEVEL_KEY, holding result rows with datastatus, order,
     * entry, material, org, formatted deviation and component-list bill number, or an empty map
     * when nothing qualifies. Abnormal rows stop the scan once they reach the error limit. Normal
     * rows stop being added at that same limit, but the scan goes on looking for abnormal ones.
     */
    @Override
    public Map<Object, Object> getBizQueryBizIdMap(Map<String, Object> paramMap) throws KDException {
        
        // 获取错误限制数
        int errorLimitCount = this.extractErrorLimitCount(paramMap);
        
        // 获取ResourceCheckId用于写日志
        Long resourceId = (Long) paramMap.get("resourceCheckId");
        // Progress row written before any query, so the log shows the check started even if a
        // later step throws.
        ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "10", "entrydetailmsg", ResManager.loadKDString("查询目标数据：获取生产工单的组件清单与BOM展开参数。", "BomUsageDeviationCheckPlugin_0", APPPARAM));
        
        // 1. 加载检查参数（只需要偏差百分比参数）
        DeviationConfig config = this.loadDeviationConfig(resourceId);
        
        // 2. 查询生产工单分录基础信息
        Map<Long, OrderEntryInfo> orderEntryMap = new LinkedHashMap<>();
        // Collected from accepted entries only, so the expansion-definition lookup and the BOM
        // load each run as one IN query.
        Set<Long> transactionTypeIds = new HashSet<>();
        Set<Long> bomIds = new HashSet<>();
        
        // The caller's filter is the only restriction on which orders are read; with none, the
        // query runs unfiltered.
        QFilter paramQFilter = (QFilter) paramMap.get("qfilter");
        List<QFilter> orderFilters = new ArrayList<>();
        if (paramQFilter != null) {
            orderFilters.add(paramQFilter);
        }
        
        // 为了获取父实体的字段，需要查询整个分录集合
        DynamicObjectCollection orders = QueryServiceHelper.query(ENTITY_POM_MFTORDER,
            "id,billno,org,transactiontype," +
            "treeentryentity.id,treeentryentity.stockqty,treeentryentity.materielmasterid," +
            "treeentryentity.bomid,treeentryentity.wbs",
            orderFilters.toArray(new QFilter[0]));
        
        for (DynamicObject obj : orders) {
            Long orderId = obj.getLong("id");
            String billno = obj.getString("billno");
            Long orgId = obj.getLong("org");
            Long transactionTypeId = obj.getLong("transactiontype");
            
            // 子实体数据（每条记录是一行分录）
            Long entryId = obj.getLong(FIELD_ENTRY_ID);
            BigDecimal stockqty = (BigDecimal) obj.get(FIELD_ENTRY_STOCKQTY);
            Long materielMasterId = obj.getLong(FIELD_ENTRY_MATERIELMASTERID);
            Long bomId = obj.getLong(FIELD_ENTRY_BOMID);
            Long wbsId = obj.getLong(FIELD_ENTRY_WBS);
            
            // 只处理有效的分录（实计产量大于0）
            if (entryId > 0 && materielMasterId > 0 && stockqty != null && stockqty.compareTo(BigDecimal.ZERO) > 0) {
                OrderEntryInfo info = new OrderEntryInfo(orderId, billno, orgId, entryId, materielMasterId,
                    transactionTypeId, bomId, wbsId, stockqty);
                orderEntryMap.put(entryId, info);
                
                if (transactionTypeId > 0) {
                    transactionTypeIds.add(transactionTypeId);
                }
                if (bomId > 0) {
                    bomIds.add(bomId);
                }
            }
        }
        
        // 3. 批量加载BOM基础资料（版本信息）
        Map<Long, DynamicObject> bomInfoMap = batchLoadBomInfo(bomIds);
        
        // 4. 从PDM BOM基础资料中获取版本信息并补充到orderEntryInfo
        for (OrderEntryInfo info : orderEntryMap.values()) {
            // Expansion uses the BOM's own material, version and configured code rather than the
            // entry's material. When the BOM is missing or failed to load, version and configured
            // code keep their default of 0 and bomMaterialId stays null.
            DynamicObject bom = info.bomId != null ? bomInfoMap.get(info.bomId) : null;
            if (bom != null) {
                // 获取BOM基础资料中的物料、版本等信息
                DynamicObject materialObj = bom.getDynamicObject("materialid");
                info.bomMaterialId = materialObj != null ? ((Long) materialObj.getPkValue()) : 0L;
                
                DynamicObject versionObj = bom.getDynamicObject("version");
                info.bomVersionId = versionObj != null ? versionObj.getLong("id") : 0L;
                
                DynamicObject configCodeObj = bom.getDynamicObject("configuredcode");
                info.configuredCodeId = configCodeObj != null ? configCodeObj.getLong("id") : 0L;
                
                info.bomNumber = bom.getString("number");
                info.bomName = bom.getString("name");
                
                DynamicObject orgObj = bom.getDynamicObject("org");
                info.bomOrgId = orgObj != null ? ((Long) orgObj.getPkValue()) : 0L;
            }
        }
        
        // Checked after enrichment; with no usable entries there is nothing to expand, so an empty
        // map is returned after a summary log row.
        if (orderEntryMap.isEmpty()) {
            ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "80", "entrydetailmsg", ResManager.loadKDString("结果汇总：未找到已关闭工单的有效分录。", "BomUsageDeviationCheckPlugin_10", APPPARAM));
            return new HashMap<>();
        }
        // 5. 查询组件清单实发数据（pom_mftstock）
        // 用于获取每条工单分录的组件实发数量
        Map<Long, Map<Long, BigDecimal>> orderStockMap = new HashMap<>(); // key:orderEntryId, value:(materialId -> 实发数量)
        // Keeps the first non-empty component-list bill number seen per entry; it is shown as
        // extra info on every result row of that entry.
        Map<Long, String> stockBillnoByEntryId = new HashMap<>(); // key:orderEntryId, value: billno
        
        // 用DataSet逐行读取
        try (DataSet ds = QueryServiceHelper.queryDataSet(
            BomUsageDeviationCheckPlugin.class.getName(),
            ENTITY_POM_MFTSTOCK,
            "orderentryid as orderentryid, stockentry.materielmasterid as materialid, " +
            "stockentry.useqty as actissueqty, billno as stockbillno",
            new QFilter[]{new QFilter(FIELD_ORDERENTRYID, "in", new ArrayList<>(orderEntryMap.keySet()))},
            null)) {
            for (Row row : ds) {
                Long orderEntryId = row.getLong("orderentryid");
                Long materialId = row.getLong("materialid");
                BigDecimal actissueqty = row.getBigDecimal("actissueqty");
                
                if (orderEntryId != null && materialId != null && actissueqty != null) {
                    // Issued quantities are summed per entry and material, so two component-list
                    // rows of 40 and 60 for the same material give 100.
                    orderStockMap.computeIfAbsent(orderEntryId, k -> new HashMap<>())
                        .merge(materialId, actissueqty, BigDecimal::add);
                    
                    // 记录单据编号
                    String stockBillno = row.getString("stockbillno");
                    if (stockBillno != null && !stockBillno.isEmpty()) {
                        stockBillnoByEntryId.putIfAbsent(orderEntryId, stockBillno);
                    }
                }
            }
        }
        // Without any issued quantities no comparison is possible, so the check ends before the
        // expansion call.
        if (orderStockMap.isEmpty()) {
            ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "80", "entrydetailmsg", ResManager.loadKDString("结果汇总：未找到关联的组件清单实发数据。", "BomUsageDeviationCheckPlugin_11", APPPARAM));
            return new HashMap<>();
        }
        
        // 6. 按BOM展开参数归并，一次性调用展开API获取所有展开结果
        // 6.1 查询生产事务类型的展开定义
        Map<Long, Long> transTypeExpandConfigMap = this.queryTransTypeExpandConfig(transactionTypeIds);
        
        // 6.2 按展开参数唯一键归并，一次性调用展开API
        // 展开参数唯一键：物料 + 组织 + 展开定义 + 版本 + 配置编码 + WBS
        Map<String, List<Long>> expandKeyToEntryIds = new LinkedHashMap<>(); // key:展开参数键，value:工单分录ID列表
        
        for (Map.Entry<Long, OrderEntryInfo> entry : orderEntryMap.entrySet()) {
            OrderEntryInfo info = entry.getValue();
            // Falls back to 0 when the transaction type has no expansion definition or the lookup
            // failed and returned an empty map.
            Long expandConfigId = transTypeExpandConfigMap.getOrDefault(info.transactionTypeId, 0L);
            // 使用BOM基础资料中的物料ID和版本信息
            Long bomMatId = info.bomMaterialId != null ? info.bomMaterialId : 0L;
            // Six parts joined by underscores, for example material 1001, org 1 and zeros
            // elsewhere give "1001_1_0_0_0_0". Entries with equal keys share one expansion.
            String expandKey = bomMatId + "_" + info.orgId + "_" + expandConfigId + "_" + info.bomVersionId + "_" + info.configuredCodeId + "_" + info.wbsId;
            
            // 归并：相同展开参数的分录合并为一组
            expandKeyToEntryIds.computeIfAbsent(expandKey, k -> new ArrayList<>()).add(entry.getKey());
            info.expandConfigId = expandConfigId;
            info.expandKey = expandKey;
        }
        ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "30", "entrydetailmsg", String.format(ResManager.loadKDString("BOM展开：共%1$d个工单分录，去重后%2$d组展开参数。", "BomUsageDeviationCheckPlugin_12", APPPARAM), orderEntryMap.size(), expandKeyToEntryIds.size()));
        
        // 6.3 构建所有展开参数列表，一次性调用展开API
        JSONArray filterArray = new JSONArray(expandKeyToEntryIds.size());
        Map<Integer, String> indexToExpandKey = new HashMap<>(expandKeyToEntryIds.size());
        int idx = 0;
        
        for (Map.Entry<String, List<Long>> entry : expandKeyToEntryIds.entrySet()) {
            String key = entry.getKey();
            // The limit of -1 keeps trailing empty parts, so the key always splits back into the
            // six parts it was built from.
            String[] parts = key.split("_", -1);
            JSONObject item = this.buildExpandParam(
                Long.parseLong(parts[0]), // materialId
                Long.parseLong(parts[1]), // orgId
                Long.parseLong(parts[2]), // expandConfigId
                Long.parseLong(parts[3]), // versionId
                Long.parseLong(parts[4]), // configcode
                Long.parseLong(parts[5])  // wbs
            );
            filterArray.add(item);
            // Request position i is recorded so the i-th element of the service reply can be
            // matched back to its expand key.
            indexToExpandKey.put(idx, key);
            idx++;
        }
        
        // 6.4 调用BOM展开API（使用Redis缓存，一次性获取所有展开结果）
        Map<String, Map<Long, BigDecimal>> expansionCache = this.callBomExpansionService(filterArray, indexToExpandKey);
        ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "50", "entrydetailmsg", String.format(ResManager.loadKDString("BOM展开完成：成功获取%d组展开结果。", "BomUsageDeviationCheckPlugin_13", APPPARAM), expansionCache.size()));
        
        // 7. 逐分录-组件比对
        List<Map<String, Object>> resultList = new ArrayList<>(256);
        int errorCount = 0;
        int normalCount = 0;
        
        // Comparison follows the entry order from the order query.
        for (Map.Entry<Long, OrderEntryInfo> entry : orderEntryMap.entrySet()) {
            Long orderEntryId = entry.getKey();
            OrderEntryInfo info = entry.getValue();
            
            // BOM ID为空则跳过
            if (info.bomId == null || info.bomId <= 0) {
                continue;
            }
            
            // 获取该分录的组件实发数据
            Map<Long, BigDecimal> stockByMaterial = orderStockMap.get(orderEntryId);
            if (stockByMaterial == null || stockByMaterial.isEmpty()) {
                continue;
            }
            
            // 从缓存获取展开结果
            Map<Long, BigDecimal> standardByMaterial = expansionCache.get(info.expandKey);
            // An absent result means the group's expansion failed, returned no cache data, or had
            // no usable components.
            if (standardByMaterial == null || standardByMaterial.isEmpty()) {
                continue;
            }
            
            // 7.1 逐组件比对
            BigDecimal stockqty = info.stockqty;
            
            // Only materials that were actually issued are checked; BOM components never issued
            // produce no row, and issued materials outside the BOM are skipped just below.
            for (Map.Entry<Long, BigDecimal> stockEntry : stockByMaterial.entrySet()) {
                Long materialId = stockEntry.getKey();
                BigDecimal totalActIssueQty = stockEntry.getValue();  // 汇总实发数量
                BigDecimal standardQty = standardByMaterial.get(materialId);  // 标准用量
                
                // 标准用量为0或空，跳过
                if (standardQty == null || standardQty.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                
                // 7.2 计算实际用量 = 实发数量/产品实计产量（保留10位小数用于比较）
                BigDecimal actualRatio = totalActIssueQty.divide(stockqty, 10, RoundingMode.HALF_UP);
                
                // 7.3 计算偏差 = |实际用量 - 标准用量| / 标准用量（保留4位小数）
                BigDecimal deviation = actualRatio.subtract(standardQty).abs()
                    .divide(standardQty, 10, RoundingMode.HALF_UP).setScale(4, RoundingMode.HALF_UP);
                
                // 7.4 判断是否异常：偏差 > 偏差系数
                if (deviation.compareTo(config.deviationMax) > 0) {
                    // 异常
                    Map<String, Object> errorEntry = new HashMap<>(16);
                    errorEntry.put("datastatus", DATASTATUS_ABNORMAL);
                    errorEntry.put("bizbillid", info.orderId);
                    errorEntry.put("bizbillno", info.billno);
                    errorEntry.put("bizbillentryid", info.entryId);
                    errorEntry.put("bizmaterial", materialId);
                    errorEntry.put("bizorg", info.orgId);
                    errorEntry.put("bizexceinfo", this.formatDeviationInfo(deviation));
                    // Empty string when the entry's component-list rows had no bill number.
                    errorEntry.put("bizotherinfo", stockBillnoByEntryId.getOrDefault(orderEntryId, ""));
                    // 扩展字段：reserve1=BOM编号, reserve2=标准用量, reserve3=实际用量
                    errorEntry.put("reserve1", info.bomNumber);
                    errorEntry.put("reserve2", this.formatQty(standardQty));
                    errorEntry.put("reserve3", this.formatQty(actualRatio));
                    resultList.add(errorEntry);
                    errorCount++;
                } else if (normalCount < errorLimitCount) {
                    // 正常
                    Map<String, Object> normalEntry = new HashMap<>(16);
                    normalEntry.put("datastatus", DATASTATUS_NORMAL);
                    normalEntry.put("bizbillid", info.orderId);
                    normalEntry.put("bizbillno", info.billno);
                    normalEntry.put("bizbillentryid", info.entryId);
                    normalEntry.put("bizmaterial", materialId);
                    normalEntry.put("bizorg", info.orgId);
                    normalEntry.put("bizexceinfo", this.formatDeviationInfo(deviation));
                    normalEntry.put("bizotherinfo", stockBillnoByEntryId.getOrDefault(orderEntryId, ""));
                    // 扩展字段：reserve1=BOM编号, reserve2=标准用量, reserve3=实际用量
                    normalEntry.put("reserve1", info.bomNumber);
                    normalEntry.put("reserve2", this.formatQty(standardQty));
                    normalEntry.put("reserve3", this.formatQty(actualRatio));
                    resultList.add(normalEntry);
                    normalCount++;
                }
                
                // 控制返回数据量（错误和正常都限制，正常行达到上限后不再返回，但继续查找异常）
                if (errorCount >= errorLimitCount) {
                    break;
                }
            }
            
            if (errorCount >= errorLimitCount) {
                break;
            }
        }
        
        // 8. 返回结果
        Map<Object, Object> resultMap = new HashMap<>(16);
        // The key is added only when there are rows, so a run with no results returns an empty
        // map.
        if (!resultList.isEmpty()) {
            resultMap.put(TOP_LEVEL_KEY, resultList);
        }
        // The entry count is every accepted entry, including those skipped for lacking a BOM,
        // issued data or expansion results.
        ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "80", "entrydetailmsg", String.format(ResManager.loadKDString("结果汇总：完成BOM用量偏差检查，共检查%1$d条工单分录，异常%2$s条，正常%3$s条。", "BomUsageDeviationCheckPlugin_2", APPPARAM), orderEntryMap.size(), errorCount, normalCount));
        return resultMap;
    }
    
    /**
     * Always returns null; this check delivers its results only through getBizQueryBizIdMap.
     */
    @Override
    public Set<Object> getBizQueryBizIdSet(Map<String, Object> paramMap) throws KDException {
        return null;
    }
    
    /**
     * 按展开参数归并，一次性调用BOM展开服务，从Redis获取结果
     * 
     * @param filterArray 展开参数数组（每组参数包含searchDate）
     * @param indexToExpandKey index到expandKey的映射（用于保持映射关系）
     * @return key:展开参数键(expandKey), value: Map(物料ID → 标准用量)
     */
    private Map<String, Map<Long, BigDecimal>> callBomExpansionService(JSONArray filterArray, Map<Integer, String> indexToExpandKey) {
        // Sized to the number of groups, since each group yields at most one entry.
        Map<String, Map<Long, BigDecimal>> result = new HashMap<>(filterArray.size());
        
        if (filterArray.isEmpty()) {
            return result;
        }
        
        try {
            // 1. 一次性调用BOM展开API
            String filledParams = filterArray.toJSONString();
            log.info("BomUsageDeviationCheckPlugin BOM展开调用开始，参数组数：{}", filterArray.size());
            long startTime = System.currentTimeMillis();
            // One remote call for all groups, passing the whole parameter array as a single JSON
            // string. The reply is expected as a JSON array string with one element per request,
            // in request order.
            Object bomResultObj = DispatchServiceHelper.invokeBizService("mmc", "pdm", "BOMSearchService", "bomExpandForMulType", new Object[]{filledParams});
            long elapsed = System.currentTimeMillis() - startTime;
            log.info("BomUsageDeviationCheckPlugin BOM展开微服务调用耗时: {}ms", elapsed);
            
            String bomResult = (String) bomResultObj;
            // An empty reply yields an empty map, so every entry is later skipped rather than
            // failing the check.
            if (StringUtils.isEmpty(bomResult)) {
                log.warn("BomUsageDeviationCheckPlugin BOM展开服务返回结果为空");
                return result;
            }
            
            // 2. 解析返回结果
            JSONArray resultArr = JSONArray.parseArray(bomResult);
            if (resultArr == null || resultArr.isEmpty()) {
                return result;
            }
            
            // Expansion data is not returned inline; each successful group reply carries a dataKey
            // into this distributed cache.
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(REDIS_CACHE_NAME);
            
            // 3. 保持原顺序遍历结果并从Redis取数
            for (int i = 0; i < resultArr.size(); i++) {
                JSONObject resultObj = resultArr.getJSONObject(i);
                if (resultObj == null) {
                    continue;
                }
                
                // 通过index映射获取原始expandKey
                String expandKey = indexToExpandKey.get(i);
                if (expandKey == null) {
                    continue;
                }
                
                // Boolean.TRUE.equals treats a missing success flag as failure instead of throwing
                // on unboxing.
                boolean success = Boolean.TRUE.equals(resultObj.getBoolean("success"));
                if (!success) {
                    log.warn("BomUsageDeviationCheckPlugin BOM展开第{}组失败：{}", i, resultObj.getString("msg"));
                    continue;
                }
                
                String dataKey = resultObj.getString("dataKey");
                if (StringUtils.isEmpty(dataKey)) {
                    continue;
                }
                
                // 从Redis缓存获取展开结果
                String cacheData = (String) cache.get(dataKey);
                // Each dataKey is read once and then removed, so the cached expansion does not
                // stay behind after this run.
                cache.remove(dataKey);
                if (StringUtils.isEmpty(cacheData)) {
                    log.warn("BomUsageDeviationCheckPlugin Redis缓存数据为空，dataKey：{}", dataKey);
                    continue;
                }
                
                // 解析展开结果
                Map<Long, BigDecimal> componentQtyMap = this.parseExpansionResult(cacheData);
                if (!componentQtyMap.isEmpty()) {
                    result.put(expandKey, componentQtyMap);
                }
            }
            
        } catch (Exception e) {
            log.error("BomUsageDeviationCheckPlugin BOM展开服务调用异常: " + e.getMessage(), e);
            throw new RuntimeException(e);
        }
        
        return result;
    }
    
    /**
     * 解析BOM展开结果，提取物料ID和标准用量
     * 
     * @param cacheData Redis缓存的展开数据（JSON数组）
     * @return Map(物料ID → 标准用量)
     */
    private Map<Long, BigDecimal> parseExpansionResult(String cacheData) {
        // Maps component material id to its total standard quantity for one unit of the parent.
        Map<Long, BigDecimal> result = new HashMap<>();
        
        // A parse failure fails the check, rather than leaving the group without a result.
        try {
            JSONArray components = JSON.parseArray(cacheData);
            for (int i = 0; i < components.size(); i++) {
                JSONObject comp = components.getJSONObject(i);
                
                // 获取物料ID
                Long materialId = comp.getLong("entrymaterialId");
                if (materialId == null || materialId <= 0) {
                    continue;
                }
                
                // 获取标准用量（commonused）
                BigDecimal standardQty = comp.getBigDecimal("commonused");
                // Zero or negative standard quantities are dropped here, so they never reach the
                // division in the comparison loop.
                if (standardQty == null || standardQty.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                
                // 累加（如果同一物料有多个，累加其标准用量）
                result.merge(materialId, standardQty, BigDecimal::add);
            }
        } catch (Exception e) {
            log.error("BomUsageDeviationCheckPlugin 解析展开结果失败: " + e.getMessage(), e);
            throw new RuntimeException(e);
        }
        
        return result;
    }
    
    /**
     * 构建展开参数对象
     */
    private JSONObject buildExpandParam(Long materialId, Long orgId, Long expandConfig, Long version, Long configuredCode, Long wbs) {
        // One request element for the expansion service; null ids are sent as 0.
        JSONObject item = new JSONObject(16);
        item.put("materialid", materialId);
        item.put("org", orgId);
        item.put("expandConfig", expandConfig != null ? expandConfig : 0L);
        item.put("version", version != null ? version : 0L);
        item.put("configcode", configuredCode != null ? configuredCode : 0L);
        item.put("wbs", wbs != null ? wbs : 0L);
        // The search date is the moment of building, so the BOM that is valid now is expanded, not
        // the one valid when the order ran.
        item.put("searchDate", System.currentTimeMillis());
        item.put("showtype", "A");
        // A demand of 1 makes commonused the usage per single unit of the parent, which is the
        // same scale as issued quantity divided by produced quantity.
        item.put("num", BigDecimal.ONE);  // 需求数量（固定为1，标准用量）
        item.put("purexpand", false);
        item.put("model", "model_pdm");
        return item;
    }
    
    /**
     * 查询生产事务类型的BOM展开定义
     * 
     * @param transTypeIds 生产事务类型ID列表
     * @return Map: key=生产事务类型ID, value=BOM展开定义ID
     */
    private Map<Long, Long> queryTransTypeExpandConfig(Set<Long> transTypeIds) {
        // Maps transaction type id to expansion definition id; ids not found are absent and later
        // default to 0.
        Map<Long, Long> result = new HashMap<>();
        
        if (transTypeIds == null || transTypeIds.isEmpty()) {
            return result;
        }
        
        try {
            // One IN query covers all transaction types collected from the accepted entries.
            DynamicObjectCollection transTypes = QueryServiceHelper.query(
                ENTITY_MPDM_TRANSACTPRODUCT,
                "id,bomexpandconfig",
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(transTypeIds))});
            
            for (DynamicObject obj : transTypes) {
                long id = obj.getLong("id");
                long expandConfigId = obj.getLong("bomexpandconfig");
                if (id > 0) {
                    result.put(id, expandConfigId);
                }
            }
        } catch (Exception e) {
            log.error("BomUsageDeviationCheckPlugin 查询生产事务类型展开定义失败: " + e.getMessage(), e);
        }
        
        return result;
    }
    
    /**
     * 批量加载BOM基础资料信息
     * 从PDM BOM基础资料表获取BOM的版本、物料、配置编码等信息
     * 
     * @param bomIds BOM ID列表
     * @return Map: key=bomId, value=DynamicObject(BOM基础资料)
     */
    private Map<Long, DynamicObject> batchLoadBomInfo(Set<Long> bomIds) {
        // Maps BOM id to its loaded master data object; ids not found are absent.
        Map<Long, DynamicObject> result = new HashMap<>();
        
        if (bomIds == null || bomIds.isEmpty()) {
            return result;
        }
        
        try {
            // 从PDM BOM基础资料表查询
            Map<Object, DynamicObject> boms = BusinessDataServiceHelper.loadFromCache(
                ENTITY_PDM_MFTBOM,
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(bomIds))});
            
            for (DynamicObject bom : boms.values()) {
                long id = bom.getLong("id");
                if (id > 0) {
                    result.put(id, bom);
                }
            }
        } catch (Exception e) {
            log.error("BomUsageDeviationCheckPlugin 批量加载BOM基础资料失败: " + e.getMessage(), e);
        }
        
        return result;
    }
    
    /**
     * 加载偏差百分比一个参数
     */
    private DeviationConfig loadDeviationConfig(Long resourceId) {
        // Starts with the default threshold of 0, which is kept when there is no resource id, no
        // matching parameter row or a failure.
        DeviationConfig config = new DeviationConfig();
        
        if (resourceId == null) {
            return config;
        }
        
        try {
            // The parameter sub-entry is flattened, so each returned row is one parameter with its
            // field number and value tag.
            DynamicObjectCollection dyn = QueryServiceHelper.query(ENTITY_RESOURCECHECK,
                "id,plugincheckparaentry.checkparafieldjavanumber,plugincheckparaentry.checkparajavfieldvalue_tag,plugincheckparaentry.checkparajavafieldtype",
                new QFilter[]{new QFilter("id", "=", resourceId)});
            
            for (DynamicObject resource : dyn) {
                String fieldNumber = resource.getString("plugincheckparaentry.checkparafieldjavanumber");
                String fieldValue = resource.getString("plugincheckparaentry.checkparajavfieldvalue_tag");
                
                if (StringUtils.isEmpty(fieldValue)) {
                    continue;
                }
                
                switch (fieldNumber) {
                    case PARAM_DEVIATION_MAX:
                        // The value tag is parsed as a decimal fraction, for example "0.05" for
                        // 5%; a value that is not a number throws, gets logged, and leaves the
                        // default.
                        config.deviationMax = new BigDecimal(fieldValue);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            log.error("BomUsageDeviationCheckPlugin loadDeviationConfig error: " + e.getMessage(), e);
        }
        
        // Logs the effective threshold, whether read or defaulted.
        log.info("BomUsageDeviationCheckPlugin config: {{\"deviationMax\": {}}}", config.deviationMax.toPlainString());
        return config;
    }
    
    /**
     * 提取参数最大报错数
     */
    private int extractErrorLimitCount(Map<String, Object> paramMap) {
        Object limitObj = paramMap.get("errorlimitcount");
        // A present value must be an Integer to unbox; when absent, the limit is 5000.
        return limitObj == null ? DEFAULT_ERROR_LIMIT : (int) limitObj;
    }
    
    /**
     * 格式化数量为可读字符串（去除科学计数法）
     */
    private String formatQty(BigDecimal qty) {
        // A null quantity shows as "0".
        if (qty == null) {
            return "0";
        }
        // 先设置足够精度，再去除尾随零，最后转为普通小数格式
        return qty.setScale(10, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
    
    /**
     * 格式化偏差信息为百分比字符串
     * 
     * @param deviation 偏差值（小数形式，如0.02表示2%）
     * @return 格式化的偏差百分比字符串，如 "2.00%"
     */
    private String formatDeviationInfo(BigDecimal deviation) {
        if (deviation == null) {
            return "0.00%";
        }
        // 偏差已经是小数形式（如0.02表示2%），乘以100得到百分比
        BigDecimal percent = deviation.multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP);
        return percent.toPlainString() + "%";
    }
    
    /**
     * 偏差百分比参数配置
     */
    private static class DeviationConfig {
        /**
         * Defaults to zero, so without a configured value any non-zero deviation is abnormal.
         */
        BigDecimal deviationMax = DEFAULT_DEVIATION_MAX;
    }
    
    /**
     * 工单分录信息
     */
    private static class OrderEntryInfo {
        /**
         * Filled from the order query at construction and never changed afterwards.
         */
        final Long orderId;
        final String billno;
        final Long orgId;
        final Long entryId;
        final Long materielMasterId;
        final Long transactionTypeId;
        final Long bomId;
        final Long wbsId;
        final BigDecimal stockqty;
        
        // 以下字段用于BOM展开（待后续查询BOM基础资料补充）
        Long bomMaterialId;      // 生产BOM的物料ID
        /**
         * Default to 0 so the expand key still has numeric parts when the BOM is missing.
         */
        Long bomVersionId = 0L;
        Long configuredCodeId = 0L;
        String bomNumber;
        String bomName;
        Long bomOrgId;
        
        /**
         * Set while grouping; expandKey is the lookup key into the expansion results during
         * comparison.
         */
        Long expandConfigId;
        String expandKey; // 展开参数唯一键
        
        OrderEntryInfo(Long orderId, String billno, Long orgId, Long entryId,
                       Long materielMasterId, Long transactionTypeId, Long bomId,
                       Long wbsId, BigDecimal stockqty) {
            this.orderId = orderId;
            this.billno = billno;
            this.orgId = orgId;
            this.entryId = entryId;
            this.materielMasterId = materielMasterId;
            this.transactionTypeId = transactionTypeId;
            this.bomId = bomId;
            this.wbsId = wbsId;
            this.stockqty = stockqty;
        }
    }
}
