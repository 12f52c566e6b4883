/*
 * Reads quota schemes (msplan_allocscheme) and their calculation-setting entries. Every scheme
 * lookup requires enable "1" and the AUDIT_VALUE status, so a disabled or unaudited scheme behaves
 * as missing. querySchemeEntry turns each entry into an AllocSchemeConfigInfo in priority order.
 * It pulls both directions of the entry's field mapping from AllocFieldMapHelper and decodes its
 * JSON key lists with getKeySet. convertStringToQFilter builds a filter for a source entity from a
 * stored filter-condition JSON.
 */
package kd.mpscmm.msplan.mservice.service.alloc.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.alloc.pojo.AllocSchemeConfigInfo;

/**
 * 域:配额
 * 说明:配额方案的帮助类
 */

public class AllocSchemeHelper {

    /**
     * Filter values applied by every scheme query here; changing either changes which schemes are
     * found.
     */
    private static final String ENABLE_VALUE = "1";
    private static final String AUDIT_VALUE = "C";

    /**
     *
     * @param runcondition 步骤条件 特定json文本
     * @param srcType 特定实体
     * @return FilterBuilder
     */
    public static FilterBuilder convertStringToQFilter(String runcondition, String srcType) {
        // Null or empty condition text returns null rather than an empty builder, so callers must
        // check.
        if(StringUtils.isNotEmpty(runcondition)) {
            FilterCondition condition = SerializationUtils.fromJsonString(runcondition, FilterCondition.class);
            // Metadata is created and buildFilter is run before returning, so the builder comes
            // back already built against srcType's entity type.
            condition.createMetaData();
            FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(srcType), condition);
            fb.buildFilter();
            return fb;
        }
        return null;
    }

    /**
     *
     * @param allocSchemeId 配额方案id
     * @return DynamicObject
     */
    public static DynamicObject queryScheme( Long allocSchemeId) {
        QFilter idFltr = new QFilter("id", "=", allocSchemeId);
        QFilter enableFltr = new QFilter("enable", "=", ENABLE_VALUE);
        QFilter auditFltr = new QFilter("status", "=", AUDIT_VALUE);
        return BusinessDataServiceHelper.loadSingleFromCache(
                "msplan_allocscheme", new QFilter[]{idFltr.and(enableFltr).and(auditFltr)});
    }

    /**
       prop:配额方案,id
     **/

    public static Set<String> queryMatchKey(Long schemeId)
    {
        // Keys from all entries are merged into one set, so a key used by several entries appears
        // once. A missing, disabled or unaudited scheme gives an empty set.
        Set<String> matchKeys = new HashSet<>();
        DynamicObject allocSchemeDO = queryScheme(schemeId);
        if (allocSchemeDO != null) {
            DynamicObjectCollection schemeEntrys = allocSchemeDO.getDynamicObjectCollection("calsettingentity");
            if (schemeEntrys != null) {
                for (int i = 0; i < schemeEntrys.size(); ++i) {
                    String conditionJson = schemeEntrys.get(i).getString("matchconditionjson");
                    if (StringUtils.isNotEmpty(conditionJson)) {
                        JSONArray conditions = JSON.parseArray(conditionJson);
                        for (Object condition: conditions)
                        {
                            // Each array element must be a string, or the cast throws.
                            matchKeys.add((String) condition);
                        }
                    }
                }
            }
        }
        return matchKeys;
    }

    public static List<AllocSchemeConfigInfo> querySchemeEntry(Long  allocSchemeId)
    {
        QFilter idFltr = new QFilter("id", "=", allocSchemeId);
        QFilter enableFltr = new QFilter("enable", "=",ENABLE_VALUE);
        QFilter auditFltr = new QFilter("status", "=", AUDIT_VALUE);
        // One row comes back per calsettingentity entry. A missing, disabled or unaudited scheme
        // returns no rows, and the list comes back empty.
        DataSet dsSchemeEntrys= QueryServiceHelper.queryDataSet(AllocSchemeHelper.class.getName(),
                "msplan_allocscheme",
                "calsettingentity.quotasource, calsettingentity.quotamapping,calsettingentity.quotacategory, " +
                        "calsettingentity.quotarangejson_tag, calsettingentity.matchconditionjson, calsettingentity.quotacalrule, " +
                        "calsettingentity.quotacalresultjson, calsettingentity.priority",
                new QFilter[]{idFltr.and(enableFltr).and(auditFltr)},
                "calsettingentity.priority");
        // The DataSet is sorted by priority here, so the returned list follows priority order.
        dsSchemeEntrys = dsSchemeEntrys.orderBy(new String[]{"calsettingentity.priority"});

        List<AllocSchemeConfigInfo> schemeCfgInfo = new ArrayList<>();
        try {
            for (Row row :  dsSchemeEntrys)
            {
                AllocSchemeConfigInfo info = new AllocSchemeConfigInfo();
                info.setAllocSchemeID(allocSchemeId);
                info.setAllocSource(row.getString("calsettingentity.quotasource"));
                info.setAllocMappingID(row.getLong("calsettingentity.quotamapping"));
                info.setAllocCategoryID(row.getLong("calsettingentity.quotacategory"));

                // The mapping id is read as text and parsed to Long. A missing or disabled mapping
                // gives an empty map. The same mapping is loaded twice, once per direction.
                Map<String,String> tempTgtColMap = AllocFieldMapHelper.getFieldMapById(
                        Long.valueOf(row.getString("calsettingentity.quotamapping")),
                        "target");
                info.setAllocTgtFieldMap(tempTgtColMap);

                Map<String, String> tempSrcColMap = AllocFieldMapHelper.getFieldMapById(
                        Long.valueOf(row.getString("calsettingentity.quotamapping")),
                        "source");
                info.setAllocSrcFieldMap(tempSrcColMap);
                info.setSrcRange(row.getString("calsettingentity.quotarangejson_tag"));
                info.setAllocMatchKey(getKeySet(row.getString("calsettingentity.matchconditionjson")));
                info.setAllocCalRuleID(row.getLong("calsettingentity.quotacalrule"));
                info.setAllocResultKey(getKeySet(row.getString("calsettingentity.quotacalresultjson")));
                info.setPriority(row.getInteger("calsettingentity.priority"));
                schemeCfgInfo.add(info);
            }
        } finally {
            // Closing in finally frees the DataSet even when building an entry throws.
            dsSchemeEntrys.close();
        }
        return schemeCfgInfo;
    }

    /**
     * Expects a JSON array of strings. A non-string element fails the cast, and duplicates
     * collapse. An empty JSON gives an empty set, as "[]" does.
     */
    public static Set<String> getKeySet(String keyJson)
    {
        JSONArray keyArray = JSON.parseArray(keyJson);
        Set<String> keySet = new HashSet<>();
        if (keyArray == null) {
            return keySet;
        }
        for (Object str: keyArray)
        {
            keySet.add((String)str);
        }
        return keySet;
    }
}
