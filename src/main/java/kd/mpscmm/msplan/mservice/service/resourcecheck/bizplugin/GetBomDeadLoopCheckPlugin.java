/*
 * Checks manufacturing BOMs for circular nesting by handing the expansion to a remote BOM search
 * service and turning its answers into a result map. getBizQueryBizIdMap selects BOMs from
 * pdm_mftbom with the caller's qfilter or a default one. It reads the expand config, search date
 * and other header parameters from the msplan_resourcecheck record and builds one filter JSON per
 * distinct BOM id. All filters go to bomDeadLoopCheck in a single call: failing results are parsed
 * into cycle records grouped by entry id, and passing BOM ids are gathered under key 0. Progress
 * rows at stages 10, 25, 50 and 75 are written to the check log along the way.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.bizplugin;

import com.alibaba.fastjson.JSON;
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.business.resoucecheck.BomForwardSearchBusiness;
import kd.mpscmm.msplan.mservice.resourcecheck.IResourceCheckGetDataService;
import kd.mpscmm.msplan.resourcecheck.consts.CycleReferenceInfo;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/**
 * BOM嵌套（死循环）检查
 */
public class GetBomDeadLoopCheckPlugin implements IResourceCheckGetDataService
{
    /** 日志 */
    private static final Log log = LogFactory.getLog(GetBomDeadLoopCheckPlugin.class);
    /** 运行参数 */
    private static final String APPPARAM = "mpscmm-msplan-mservice";

    // 无上层key常量
    private static final Long TOP_LEVEL_KEY = 0L;
    
    /**
     * Returns a map whose Long entry-id keys hold lists of cycle records (reserve3 group number,
     * reserve4 reference path), plus key 0 holding passing BOMs as bizbillno with datastatus A.
     * The map is empty when the service returns nothing, and any failure during the remote call or
     * parsing is rethrown as a RuntimeException.
     */
    @Override
    public Map<Object,Object> getBizQueryBizIdMap(Map<String, Object> paramMap)
            throws KDException
    {
        log.info("Bom_DeadLoopCheck_S start");
        // A caller filter fully replaces the default; only when it is absent are BOMs limited to
        // enable = 1 and status C.
        QFilter  javaQfilter = paramMap.get("qfilter") == null ? null
                : (QFilter) paramMap.get("qfilter");
        // Defaults to 5000 when the key is absent; a present value must be an Integer or the cast
        // throws.
        int errorLimitCount =
                paramMap.get("errorlimitcount") == null ? 5000
                        : (Integer) paramMap.get("errorlimitcount");
        QFilter qfilter =javaQfilter;
        if (javaQfilter == null)
        {
            // 构造BOM的过滤条件
            qfilter = new QFilter("enable", "=", "1");
            qfilter.and(new QFilter("status", "=", "C"));
        }
      
        Map<Object, Object> bomCheckMap = new HashMap<>(16);
        // 获取bom
        DynamicObjectCollection bomColl = QueryServiceHelper.query("pdm_mftbom",
                "id,createorg,materialid", new QFilter[]
        {qfilter});
        // 构造展开对象
        // 参数构造
        JSONArray filterArray = new JSONArray(16);
        // MAP参数最后继续需要作为参数传入
        Map<String, Object> paramBomMap = new HashMap<>(16);
        // 获取参数
        Long resourceId = (Long)paramMap.get("resourceCheckId");
        // The search date starts as the current time and the expand config starts at this fixed
        // id; each is replaced only by a non-empty searchdate or expandconfig parameter below.
        Date searchDate = new Date();
        Long expandConfig = 1637711947497568256L;
        // Without a resourceCheckId no parameters are read, so paramBomMap stays empty and both
        // defaults are used.
        if (resourceId != null)
        {
            // 记录进度日志
            ResourceCheckUtils.addSingleEntryRowToLog(  resourceId,
                    "10",
                    "entrydetailmsg",
                    ResManager.loadKDString("查询目标BOM：获取需要检查的BOM结构。",
                            "GetBomDeadLoopCheckPlugin_0",
                            APPPARAM,
                            new Object[0]));
            // The entry fields in the select list make the query return one row per parameter
            // entry of the check, so the loop visits each parameter once.
            DynamicObjectCollection dyn = QueryServiceHelper.query("msplan_resourcecheck",
                    "id,mainentity,plugincheckparaentry.checkparajavaentity,plugincheckparaentry.checkparafieldjavanumber,plugincheckparaentry.checkparajavfieldvalue_tag,plugincheckparaentry.checkparajavafieldtype",
                    new QFilter[]
            {new QFilter("id", "=", resourceId)});
            for (DynamicObject res : dyn)
            {
                // Rows whose value tag equals the check's main entity are skipped.
                if (!(res.getString("mainentity")
                        .equals(res.getString("plugincheckparaentry.checkparajavfieldvalue_Tag"))))
                {
                    // 获取单据头上对应的字段信息
                    if ("H".equals(res.getString("plugincheckparaentry.checkparajavafieldtype")))
                    {
                        // Type H values are numeric ids parsed with Long.valueOf, which throws
                        // NumberFormatException on non-numeric text; that exception is not caught
                        // in this method.
                        String resourceValue = res.getString("plugincheckparaentry.checkparajavfieldvalue_tag");
                        if (resourceValue != null && resourceValue.length() > 0)
                        {
                            // The value is stored under the parameter's field number so it travels
                            // to every BOM filter through paramBomMap.
                            paramBomMap.put(res.getString("plugincheckparaentry.checkparafieldjavanumber"),
                                    Long.valueOf(resourceValue));
                        }
                        // 获取展开类型
                        if ("expandconfig".equals(res.getString("plugincheckparaentry.checkparafieldjavanumber"))
                                && resourceValue != null && resourceValue.length() > 0)
                        {
                            expandConfig = Long.valueOf(resourceValue);
                        }
                    } else if ("I".equals(res.getString("plugincheckparaentry.checkparajavafieldtype")))
                    {
                        String resourceValue = res.getString("plugincheckparaentry.checkparajavfieldvalue_tag");
                        if (resourceValue != null && resourceValue.length() > 0)
                        {
                            paramBomMap.put(res.getString("plugincheckparaentry.checkparafieldjavanumber"),
                                    new Date(Long.parseLong(resourceValue)));
                        }
                        // 获取查询日期
                        if ("searchdate".equals(res.getString("plugincheckparaentry.checkparafieldjavanumber"))
                                && resourceValue != null && resourceValue.length() > 0)
                        {
                            searchDate = new Date(Long.parseLong(resourceValue));
                        }
                    }
                }

            }
        }
        // 构造过滤对象，按BOM ID去重
        Set<Long> bomIdSet = new HashSet<Long>(16);
        for (DynamicObject bom : bomColl)
        {
            Long bomId = bom.getLong("id");
            // A BOM id already seen is skipped, so each BOM contributes exactly one filter even if
            // the query repeats a row.
            if (bomIdSet.contains(bomId))
            {
                continue;
            }
            Long orgId = bom.getLong("createorg");
            Long materialId = bom.getLong("materialid");
            // Every filter shares quantity one and the same expand config, search date and
            // parameter map; only the id, org and material vary per BOM.
            filterArray.add(BomForwardSearchBusiness.getBomFilterJson(bomId,
                    orgId,
                    materialId,
                    BigDecimal.ONE,
                    expandConfig,
                    searchDate,
                    "A",
                    0L,
                    paramBomMap));
            bomIdSet.add(bomId);
        }
        log.info("Bom_DeadLoopCheck_S filterArray:" + filterArray.toString());
        ResourceCheckUtils.addSingleEntryRowToLog(  resourceId,
                "25",
                "entrydetailmsg",
                ResManager.loadKDString("树形展开BOM：逐层展开该BOM的所有子项，构建完整的BOM树结构。",
                        "GetBomDeadLoopCheckPlugin_1",
                        APPPARAM,
                        new Object[0]));
        int okcount = 0;
        int errorCount = 0;
        String errorMsg = "";
        try
        {
            // 此处考虑无限循环问题
            // 前面查询的是BOM结构且为单查询，此处需要根据单据ID合并数据
            Set<String> bomsuccess = new HashSet<String>(8);
            // The whole filter array is sent as one JSON string; each element of the returned
            // array carries a success flag and either a msg describing cycles or a data payload.
            String bomResult = (String)DispatchServiceHelper.invokeBizService("mmc",
                    "pdm",
                    "BOMSearchService",
                    "bomDeadLoopCheck",
                    new Object[]
            {filterArray.toString()});
            JSONArray result = JSON.parseArray(bomResult);
            log.info("Bom_DeadLoopCheck_S return:" + bomResult);
            ResourceCheckUtils.addSingleEntryRowToLog(  resourceId,
                    "50",
                    "entrydetailmsg",
                    ResManager.loadKDString("检测嵌套关系：在展开过程中，检查是否存在自身嵌套（如循环引用）或其他非法嵌套关系。",
                            "GetBomDeadLoopCheckPlugin_2",
                            APPPARAM,
                            new Object[0]));
            StringBuilder sr = new StringBuilder();
            int i = 0;
            // groupNo numbers the cycle groups across failing elements; it starts at 1 and is
            // handed to parseCycleReference as the next free number.
            int groupNo = 1;
            // A null parse result returns the still-empty map early, so the stage 75 row is not
            // written.
            if (result == null)
            {
                return bomCheckMap;
            }
            for (i = 0; i < result.size(); i++)
            {
                JSONObject data = (JSONObject)result.get(i);
                // Only a success value equal to false, in any letter case, takes the cycle branch;
                // every other value is handled as passing.
                if (StringUtils.equalsIgnoreCase(Boolean.FALSE.toString(), data.getString("success")))
                {
                    log.info("Bom_DeadLoopCheck_S false:" + result.toString());
                    BomForwardSearchBusiness business = new BomForwardSearchBusiness();
                    List<CycleReferenceInfo> cycleList = business.parseCycleReference(data.getString("msg"), groupNo);
                    // The seen set is rebuilt for each failing element, so duplicates are dropped
                    // within one element, but an entry can still collect records from several
                    // elements.
                    Set<String> entryIdSet = new HashSet<String>(8);
                    for (CycleReferenceInfo info : cycleList)
                    {
                        // Cycle records without an entry id cannot be keyed and are dropped.
                        if (info.getEntryId() == null)
                        {
                            continue;
                        }
                        if (entryIdSet.contains(info.getEntryId() + '/' + info.getGroupNo()))
                            continue;
                        // A record whose group reaches the current number bumps it by one. With
                        // groupNo 1, a record in group "1" makes it 2, and a later record in group
                        // "1" leaves it at 2. A group number that is not an integer throws.
                        if (Integer.parseInt(info.getGroupNo()) >= groupNo)
                        {
                            groupNo++;
                        }
                        // Entry ids are parsed to long so that keys match across elements; an
                        // existing list is extended rather than replaced.
                        List<Map<String, Object>> list = (List<Map<String, Object>>)bomCheckMap
                                .get(Long.parseLong(info.getEntryId()));
                        if (list == null)
                        {
                            list = new ArrayList<Map<String, Object>>(8);
                        }
                        Map<String, Object> map = new HashMap<>();
                        map.put("reserve3", info.getGroupNo());
                        map.put("reserve4", info.getReferencePath());
                        log.info("Bom_DeadLoopCheck_S src:" + info.getReferencePath());
                        log.info("Bom_DeadLoopCheck_S entryid:" + info.getEntryId());
                        log.info("Bom_DeadLoopCheck_S groupNo:" + info.getGroupNo());
                        list.add(map);
                        bomCheckMap.put(Long.parseLong(info.getEntryId()), list);
                        entryIdSet.add(info.getEntryId() + '/' + info.getGroupNo());

                    }
                } else
                {
                    // For a passing element the data payload is deserialized to a map, and its
                    // bomId, cast to Long, is kept as a string; the set removes repeats.
                    String retArrayData = data.getString("data");
                    // 转换BOM展开结果
                    Map<String, Object> bomdata = SerializationUtils.fromJsonString(retArrayData, Map.class);
                    bomsuccess.add(String.valueOf((Long)bomdata.get("bomId")));
                }
            }
            // Passing BOMs are appended to the key 0 list, reusing one that already exists.
            if (!bomsuccess.isEmpty())
            {
                // 检查通过的BOM汇总到顶层key下
                List<Map<String, Object>> list = getOrCreateList(bomCheckMap, TOP_LEVEL_KEY);
                for (String bom : bomsuccess)
                {
                    // Empty ids are skipped.
                    if (bom != null && bom.length() > 0)
                    {
                        Map<String, Object> map = new HashMap<String, Object>(8);
                        map.put("bizbillno", bom);
                        map.put("datastatus", "A");
                        list.add(map);
                    }
                }
                // If nothing was added, the key 0 entry that getOrCreateList inserted is removed,
                // so key 0 never maps to an empty list.
                if (list.size() == 0)
                {
                    bomCheckMap.remove(TOP_LEVEL_KEY);
                }
            }
        } catch (Exception e)
        {
            // The failure is logged and rethrown wrapped, so the caller sees a RuntimeException
            // and the stage 75 row is skipped.
            errorMsg = e.getMessage();
            log.error("Bom_DeadLoopCheck_S error:" + errorMsg);
            throw new RuntimeException(e);
        }
        ResourceCheckUtils.addSingleEntryRowToLog(  resourceId,
                "75",
                "entrydetailmsg",
                ResManager.loadKDString("输出检查结果：汇总并返回嵌套检查的结论。",
                        "GetBomDeadLoopCheckPlugin_3",
                        APPPARAM,
                        new Object[0]));
        return bomCheckMap;
    }

    /**
     * 辅助方法：获取或创建 List
     */
    private List<Map<String, Object>> getOrCreateList(Map<Object, Object> map, Object key)
    {
        // computeIfAbsent inserts a new list when the key is missing and returns the stored value
        // otherwise; the cast assumes whatever is stored under the key is such a list.
        return (List<Map<String, Object>>)map.computeIfAbsent(key, k -> new ArrayList<>(8));
    }

    @Override
    public Set<Object> getBizQueryBizIdSet(Map<String, Object> paramMap)
            throws KDException
    {
        // This check delivers its results only through getBizQueryBizIdMap.
        return null;
    }


}
