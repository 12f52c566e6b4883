/*
 * Reacts to entity business events by checking that a conversion rule to the consistency record
 * entity is configured for the event's entity and the subclass's rule type, then handing the
 * business keys and that configuration map to the subclass's handleImpl. The protected helpers
 * support that subclass work: converting source bills into consistency records, turning a
 * conversion result into a bill-id-to-message map that is logged with bill numbers, deleting
 * earlier records for the same source bills or entries, saving in groups of 100 and filling
 * default number and audit fields. A BOM query is built from a record's org, product, config code
 * and auxiliary property and sent to the product-data service that matches its shape, to collect
 * the product and its child material ids. BOM service results are read from distributed caches and
 * each read entry is removed afterwards.
 */
package kd.mpscmm.msplan.mservice.businessevent;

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
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.common.util.CustomerSpecifiedUtil;
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;

/**
 * Description      :业务事件插件基类：用于生成/删除一致性记录表
 */
public abstract class ConsistentGenRecordBasePlugin implements IEventServicePlugin {

    protected static final Log log = LogFactory.getLog(ConsistentGenRecordBasePlugin.class);

    /**
     * 处理业务插件事件
     *
     * @param evt 插件事件对象
     * @return 事件id
     */
    @Override
    public Object handleEvent(KDBizEvent evt) {
        // Events that are not entity events do no work; the event id is still returned.
        if (evt instanceof EntityEvent) {
            EntityEvent entityEvent = (EntityEvent) evt;
            String entityNumber = entityEvent.getEntityNumber();
            entityEvent.getOperation();
            List<String> bussinessKeys = entityEvent.getBusinesskeys();
            // With no business keys there is nothing to process, so the configuration lookup is
            // skipped.
            if (bussinessKeys.isEmpty()) {
                return evt.getEventId();
            }
            // The map holds the conversion rule id under "botp" and the rule type under "ruletype"
            // for this entity and the subclass's rule type; the whole map is passed on to
            // handleImpl.
            Map<String, Object> map = CustomerSpecifiedUtil.getConsistConfPlanInfo(entityNumber, getRuleType());
            Object botp = map.get("botp");
            Object ruletype = map.get("ruletype");
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
            // botp为空，或 ruletype 为0，则提示
            if (CustomerSpecifiedUtil.isNullValue(botp) || DynamicObjDataUtil.isNullStringOr0Long(String.valueOf(ruletype))) {
                // The warning names the entity's display name; the event id is still returned, so
                // a missing rule only logs and does not fail the event.
                String msg = String.format(ResManager.loadKDString("未找到源单：“%s”到目标单：一致性记录表的单据转换规则。", "ConsistentGenRecordBasePlugin_0", "mpscmm-msplan-mservice", new Object[0]), entityType.getDisplayName().toString());
                log.warn(msg);
                return evt.getEventId();
            }

            // 处理业务
            handleImpl(evt.getEventId(), bussinessKeys, entityNumber, map);
        }
        return evt.getEventId();
    }

    /**
     * Returns the product id plus child material ids. Parameters without "configCodeList" or
     * "matId" (the standard shape from getSearchBomJsonObjectParam) go to the BOM expand service;
     * the other two shapes go to the config list service, by feature when "configCodeList" is
     * present, otherwise by variant material.
     */
    protected Set<Long> searchBomChildren(JSONObject paramObject, DynamicObject target) {
        Set<Long> mids = new HashSet<>(4);

        // The product id is added before any service call, so even a failed or empty search
        // returns a set holding it (0 if the record has no product).
        long product = getF7Id(target, "product");
        mids.add(product);

        if (!paramObject.containsKey("configCodeList") && !paramObject.containsKey("matId")) {
            JSONArray filterArray = new JSONArray(1);
            filterArray.add(paramObject);
            // The filter is sent as a one-element JSON array; only the first result object is read
            // below.
            String bomResult = (String) DispatchServiceHelper.invokeBizService("mmc", "pdm", "BOMSearchService", "bomExpandForMulType", new Object[]{filterArray.toJSONString()});
            JSONArray resultArr = JSONObject.parseArray(bomResult);
            if (resultArr == null || resultArr.isEmpty()) {
                return mids;
            }

            JSONObject resultObj = resultArr.getJSONObject(0);
            boolean success = resultObj.getBoolean("success");
            if (success) {
                String dataKey = resultObj.getString("dataKey");
                // The service returns only a dataKey; the expanded rows live in this cache and the
                // entry is removed straight after reading.
                DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch");
                String cacheData = (String) cache.get(dataKey);
                cache.remove(dataKey);
                if (StringUtils.isNotBlank(cacheData)) {
                    JSONArray resArray = null;
                    try {
                        // A parse failure is logged and leaves resArray null, so only the product
                        // id is returned for this path.
                        resArray = JSONArray.parseArray(cacheData);
                    } catch (Exception e) {
                        log.error("ConsistentGenRecordBasePlugin-searchBom-parseFail：", e);
                    }
                    if (resArray != null) {
                        Iterator<Object> resIterator = resArray.iterator();

                        while (resIterator.hasNext()) {
                            Object res = resIterator.next();
                            JSONObject resJson = (JSONObject) res;
                            Long mid = resJson.getLong("entrymaterialId");
                            mids.add(mid);
                        }
                    }
                }
            } else {
                // An unsuccessful expand is logged at info level and the method returns the set
                // without child materials.
                log.info("ConsistentGenRecordBasePlugin-searchBom-fail：" + resultObj.getString("msg"));
            }
        } else {
            JSONObject result;
            if (paramObject.containsKey("configCodeList")) {
                result = (JSONObject) DispatchServiceHelper.invokeBizService("mmc", "pdm", "proConfigListQueryService", "getBatchProdConfigListByFeature", new Object[]{paramObject.toJSONString()});
            } else {
                result = (JSONObject) DispatchServiceHelper.invokeBizService("mmc", "pdm", "proConfigListQueryService", "getBatchProdConfigListByVarMat", new Object[]{paramObject.toJSONString()});
            }

            JSONObject resJson = JSONObject.parseObject(result.getString("data"));
            String status = result.getString("status");
            // The service may report success as either "success" or "true"; any other status adds
            // no children.
            if ("success".equalsIgnoreCase(status) || "true".equalsIgnoreCase(status)) {
                List<?> configIdKeyList = resJson.getObject("configIdKeyList", List.class);
                String redisCachePath = resJson.getString("redisCachePath");
                // Falls back to "mmc-pdm-configbomsearch" when the service names no cache path.
                DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(StringUtils.isBlank(redisCachePath) ? "mmc-pdm-configbomsearch" : redisCachePath);

                Iterator<?> idIterator = configIdKeyList.iterator();
                while (idIterator.hasNext()) {
                    Object configIdKey = idIterator.next();
                    String configIdText = String.valueOf(configIdKey);
                    // Each config id key points to one cached configured BOM whose
                    // "treeentryentity" rows carry the child material ids.
                    String cacheValue = (String) cache.get(configIdText);
                    JSONObject jsonObject = JSONObject.parseObject(cacheValue);
                    if (jsonObject != null) {
                        JSONArray treeEntrys = jsonObject.getJSONArray("treeentryentity");
                        if (treeEntrys != null) {
                            Iterator<Object> treeIterator = treeEntrys.iterator();
                            while (treeIterator.hasNext()) {
                                Object obj = treeIterator.next();
                                if (obj == null) {
                                    continue;
                                }

                                JSONObject tree;
                                if (obj instanceof JSONObject) {
                                    tree = (JSONObject) obj;
                                } else {
                                    // Rows that are not already JSON objects are reparsed from
                                    // their text form.
                                    tree = JSONObject.parseObject(obj.toString());
                                }

                                // A row without entrymaterial_id contributes 0 to the set.
                                long entrymaterial = tree.getLong("entrymaterial_id") == null ? 0 : tree.getLong("entrymaterial_id");
                                mids.add(entrymaterial);
                            }
                        }
                    }

                    // The cache entry is removed whether or not it held a usable BOM.
                    cache.remove(configIdText);
                }
            }
        }

        return mids;
    }

    /**
     * Builds one of three parameter shapes, read by searchBomChildren through its "configCodeList"
     * and "matId" keys. For example, a material with configproperties "2" and a config code id of
     * 55 gives configCodeList [55] with matId as a single id; a variant material gives matId as a
     * one-item list; anything else gives materialid with num 1 and showtype "E" for the BOM expand
     * service.
     */
    protected JSONObject getSearchBomJsonObjectParam(DynamicObject consistentRecord) {
        JSONObject paramObject = new JSONObject();
        long orgId = getF7Id(consistentRecord, "org");
        long mid = getF7Id(consistentRecord, "product");
        long configCodeId = getF7Id(consistentRecord, "configcode");
        long auxPropertyId = getF7Id(consistentRecord, "productauxproperty");
        String configproperties = "";
        boolean isvariant = false;

        // Reads at most one bd_material row; if the material is not found, configproperties stays
        // "" and isvariant false, which selects the standard BOM shape.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
                "bd_material", "id,configproperties,isvariant", new QFilter[]{new QFilter("id", "=", mid)}, null, 1)) {
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                configproperties = row.getString("configproperties");
                isvariant = row.getBoolean("isvariant");
            }
        }

        // A material with configproperties "2" but no config code falls through to the variant or
        // standard shape.
        if ("2".equals(configproperties) && configCodeId > 0L) {
            paramObject.put("isNeedProRoute", false);
            List<Long> configIds = new ArrayList(1);
            configIds.add(configCodeId);
            paramObject.put("configCodeList", configIds);
            paramObject.put("model", "model_mmc");
            paramObject.put("org", orgId);
            paramObject.put("matId", mid);
            paramObject.put("uuid", ID.genLongId());
            paramObject.put("searchTime", new Date());
        } else if (isvariant) {
            paramObject.put("isNeedProRoute", false);
            paramObject.put("model", "model_mmc");
            paramObject.put("org", orgId);
            List<Long> matIds = new ArrayList(1);
            matIds.add(mid);
            paramObject.put("matId", matIds);
            paramObject.put("uuid", ID.genLongId());
            paramObject.put("searchTime", new Date());
        } else {
            paramObject.put("org", orgId);
            paramObject.put("materialid", mid);
            paramObject.put("searchDate", new Date());
            // Config code and auxiliary property are only added when set, so 0 ids never reach the
            // service.
            if (configCodeId > 0L) {
                paramObject.put("configcode", configCodeId);
            }

            if (auxPropertyId > 0L) {
                paramObject.put("auxproperty", auxPropertyId);
            }

            paramObject.put("num", BigDecimal.ONE);
            paramObject.put("showtype", "E");
            paramObject.put("model", "model_pdm");
        }

        return paramObject;
    }

    /**
     * Accepts either a referenced object, whose "id" is read, or a raw Long; a missing property,
     * null or any other value type gives 0.
     */
    private long getF7Id(DynamicObject data, String field) {
        Object f7 = data.containsProperty(field) ? data.get(field) : null;
        long f7Id = 0L;
        if (f7 instanceof DynamicObject) {
            f7Id = ((DynamicObject) f7).getLong("id");
        } else if (f7 instanceof Long) {
            f7Id = (Long) f7;
        }
        return f7Id;
    }

    /**
     * Pushes the selected source rows to msplan_consistency_record with the given rule id; the
     * conversion report is built so resolvePushResult can read per-bill reports.
     */
    protected ConvertOperationResult pushConsistRecord(String sourceEntity, String ruleId, List<ListSelectedRow> selectedRows) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(sourceEntity);
        args.setTargetEntityNumber("msplan_consistency_record");
        args.setRuleId(ruleId);
        args.setSelectedRows(selectedRows);
        args.setHasRight(true);
        args.setBuildConvReport(true);

        return ConvertServiceHelper.push(args);
    }

    /**
     * 解析推结果
     */
    protected void resolvePushResult(ConvertOperationResult result, Set<Long> ids, MainEntityType entityType) {
        // Per-bill reports are used when present; otherwise the overall message is parsed for bill
        // ids, and either way the collected errors are logged.
        Map<Long, String> errorMap = new HashMap(2);
        if (!result.getBillReports().isEmpty()) {
            resolveSourceBillReport(result, errorMap);
        } else {
            resolveErrorMsg(result.getMessage(), errorMap, ids);
        }

        // 提示错误消息
        showErrorMsg(errorMap, entityType);
    }

    /**
     * 有下推报告时，解析各源单的错误
     */
    protected void resolveSourceBillReport(ConvertOperationResult result, Map<Long, String> errorMap) {
        // One builder is reused across bills and reset for each failing bill.
        StringBuilder error = new StringBuilder();
        for (SourceBillReport billReport : result.getBillReports()) {
            if (billReport.isFullSuccess()) {
                continue;
            }
            error.setLength(0);
            // Each entry holds the overall message, the report's row info and its summary; fully
            // successful bills get no entry.
            error.append(result.getMessage()).append('。').append("\r\n");
            error.append(billReport.getRowInfo());
            error.append(':');
            error.append(billReport.buildSummary()).append('。').append("\r\n");

            Object billId = billReport.getBillId();
            // The bill id is converted through its text form, so any id type whose text is a
            // number maps to a Long key.
            Long orderId = Long.valueOf(billId.toString());
            errorMap.put(orderId, error.toString());
        }
    }

    /**
     * 无下推报告时，提取异常单号，并记录异常
     */
    protected void resolveErrorMsg(String message, Map<Long, String> errorMap, Set<Long> ids) {
        // Expected form is "[ids]&&text". For example, "[101, 102]&&rule error" maps 101 and 102
        // to "rule error". A prefix that is not a list of ids maps every id in ids to the text; any
        // other form maps every id in ids to the whole message.
        String[] messages = message.split("&&");
        // Starts as all ids, so a message without a single "&&" marks every id with the whole
        // message.
        List<Long> orderIds = new ArrayList(ids);
        if (messages.length == 2) {
            // 异常单号集合
            messages[0] = messages[0].replace("[", "");
            messages[0] = messages[0].replace("]", "");
            String[] billIds = messages[0].split(",");
            message = messages[1];

            if (billIds.length > 0) {
                try {
                    // Spaces around each id are trimmed, so "[101, 102]" yields 101 and 102.
                    orderIds = Arrays.stream(billIds).map(p -> Long.valueOf(p.trim())).collect(Collectors.toList());
                } catch (NumberFormatException e) {
                    // 前缀不是单号列表：全部单号记录异常
                    orderIds = new ArrayList(ids);
                }
            } else {
                orderIds.clear();
            }
        }

        // Messages are cut to their first 450 characters before being stored for every id.
        if (message.length() > 450) {
            message = message.substring(0, 450);
        }
        // 填充错误消息
        for (Long orderId : orderIds) {
            errorMap.put(orderId, message);
        }
    }

    /**
     * 删除历史的一致性记录表
     */
    protected void deleteHisConsistRecords(String entityNumber, List<DynamicObject> targetDataObjects) {
        // Earlier records are matched by source entry id when the record has one greater than 0,
        // otherwise by source bill id; records with an empty or 0 source bill id are skipped.
        Set<String> delIds = new HashSet(4);
        Set<String> delEntryIds = new HashSet(4);
        MainEntityType targetEntity = MetadataServiceHelper.getDataEntityType("msplan_consistency_record");
        for (DynamicObject target : targetDataObjects) {
            String sourceBillEntryId = target.getString("sourcebillentryid");
            String sourceBillId = target.getString("sourcebillid");
            if (DynamicObjDataUtil.isNullStringOr0Long(sourceBillId)) {
                continue;
            }

            // An entry id of 0 or empty means the record came from a bill header, so it is deleted
            // by bill id instead.
            Long entryId = DynamicObjDataUtil.isNullStringOr0Long(sourceBillEntryId) ? 0L : Long.parseLong(sourceBillEntryId);

            if (entryId > 0L) {
                delEntryIds.add(sourceBillEntryId);
            } else {
                delIds.add(sourceBillId);
            }
        }

        // Both queries add to one set, so a record matched by both filters is deleted once.
        Set<Long> delPkIds = new HashSet(delIds.size() + delEntryIds.size());
        QFilter qFilterId = new QFilter("sourcebillid", "in", delIds);
        // Both filters are limited to records whose sourceentity is this entity, so equal ids from
        // other entities are not touched.
        qFilterId.and("sourceentity", "=", entityNumber);
        QFilter qFilterEntryId = new QFilter("sourcebillentryid", "in", delEntryIds);
        qFilterEntryId.and("sourceentity", "=", entityNumber);
        queryRecordByFilter(delPkIds, qFilterId);
        queryRecordByFilter(delPkIds, qFilterEntryId);

        // 批量删除，如果数据量过多，内存扛不住，因此，需分批删除处理
        batchDelete(delPkIds, targetEntity);
    }

    /**
     * 批量删除，如果数据量过多，内存扛不住，因此，需分批删除处理
     */
    private void batchDelete(Set<Long> delPkIds, MainEntityType targetEntity) {
        // Deletes in groups of 100 ids. For example, 250 ids run as 100, 100, then 50, and the
        // loop stops once a pass holds fewer than 100.
        int batch = 100;
        int count;
        Set<Long> pkIds = new HashSet(batch);
        Iterator<Long> iter = delPkIds.iterator();
        // The do-while runs at least once, so an empty set or a count that is an exact multiple of
        // 100 ends with a delete call on an empty array.
        do {
            count = 0;
            pkIds.clear();
            while (iter.hasNext()) {
                Long id = iter.next();
                count++;
                pkIds.add(id);

                if (count == batch) {
                    break;
                }
            }

            DeleteServiceHelper.delete(targetEntity, pkIds.toArray(new Long[0]));
        } while (count >= batch);
    }

    /**
     * 根据过滤条件查询删除的ids
     */
    private void queryRecordByFilter(Set<Long> delPkIds, QFilter qFilter) {
        // Collects only record ids; the full records are not loaded before deletion.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "msplan_consistency_record", "id", new QFilter[]{qFilter}, null)) {
            for (Row row : dataSet) {
                delPkIds.add(row.getLong("id"));
            }
        }
    }

    /**
     * 批量保存
     */
    protected void batchSave(List<DynamicObject> saveBillds, boolean isSave) {
        // Saves only when the list has reached 100 items or isSave is true, then clears it so the
        // caller keeps adding to the same list; a final call with isSave true is needed to write a
        // remainder under 100.
        int batch = 100;
        if (!saveBillds.isEmpty() && (saveBillds.size() >= batch || isSave)) {
            SaveServiceHelper.save(saveBillds.toArray(new DynamicObject[0]));
            saveBillds.clear();
        }
    }

    /**
     * Prefers "billno", falls back to "number", and returns "" when the entity has neither, which
     * turns off the bill number lookup in showErrorMsg.
     */
    private String getSourceBillNoKey(MainEntityType entityType) {
        if (entityType.getProperty("billno") != null) {
            return "billno";
        } else {
            return entityType.getProperty("number") != null ? "number" : "";
        }
    }

    /**
     * 显示异常提示
     */
    protected void showErrorMsg(Map<Long, String> errorMap, MainEntityType entityType) {
        StringBuilder error = new StringBuilder();
        Map<Long, String> bill2no = new HashMap(errorMap.size());
        String billNoKey = this.getSourceBillNoKey(entityType);
        // Bill numbers are looked up in one query over all failing bill ids.
        if (StringUtils.isNotBlank(billNoKey) && !errorMap.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", errorMap.keySet());
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), entityType.getName(), "id," + billNoKey, new QFilter[]{qFilter}, null)) {
                for (Row row : dataSet) {
                    Long id = row.getLong("id");
                    String billno = row.getString(billNoKey);
                    bill2no.put(id, billno);
                }
            }
        }

        for (Map.Entry<Long, String> entry : errorMap.entrySet()) {
            Long billId = entry.getKey();
            // A bill whose number was not found is shown with an empty number; each message goes
            // on its own line.
            String msg = String.format(ResManager.loadKDString("%1$s下推一致性记录表失败：单据编码“%2$s”%3$s。", "ConsistentGenRecordBasePlugin_1", "mpscmm-msplan-mservice", new Object[0]), entityType.getDisplayName().toString(), bill2no.getOrDefault(billId, ""), entry.getValue());
            if (error.length() > 0) {
                error.append("\r\n");
            }

            error.append(msg);
        }

        if (error.length() > 0) {
            // Errors are only written to the log; nothing is returned or thrown to the caller.
            log.error(error.toString());
        }
    }

    /**
     * 设置，默认值
     */
    protected void setRecordDefValue(DynamicObject record) {
        // Takes the number from the coding rule for the current request's org; when it yields
        // nothing, the first 30 characters of a random UUID are used instead.
        String billNo = CodeRuleServiceHelper.getNumber("msplan_consistency_record", record, String.valueOf(RequestContext.get().getOrgId()));
        if (StringUtils.isBlank(billNo)) {
            billNo = UUID.randomUUID().toString().substring(0, 30);
        }

        record.set("billno", billNo);
        // Records are stored as status "C" with auditor and audit date copied from creator and
        // createtime as they are at call time, so those fields should be filled before this call.
        record.set("billstatus", "C");
        record.set("auditor", record.get("creator"));
        record.set("auditdate", record.get("createtime"));
    }

    /*********************抽象方法********************/

    /**
     * 处理业务
     */
    public abstract void handleImpl(Long eventId, List<String> businessKeys, String entityNumber, Map<String, Object> paramMap);

    /**
     * 一致性规则类型
     */
    public abstract String getRuleType();

}
