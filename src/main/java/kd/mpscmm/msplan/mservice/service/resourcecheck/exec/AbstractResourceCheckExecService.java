/*
 * Base implementation of a resource-check executor that keeps the check definition and its result
 * document as instance state and gives subclasses helpers around them. exec and validData store
 * those objects before anything else runs, and most helpers read them back, so one of them or the
 * setters must be called first. exec clears expired result records; subclasses then work out an id
 * range (getDataRangeIdSet, applyOrgFilter, mergeIdRangeSetData), run their checks, and write rows
 * into the result document's "entryentity" collection through addToResultTable and
 * updateToResultTable. Outcomes come back as maps with "msg" and "result" keys.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.exec;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.resourcecheck.IResourceCheckExecService;
import kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecUtils;
import kd.mpscmm.msplan.resourcecheck.utils.CheckLogicUtils;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;
import kd.mpscmm.msplan.resourcecheck.utils.SqlParamUtils;

/**
 * 资源校验对象处理插件父类
 */
public class AbstractResourceCheckExecService implements IResourceCheckExecService {

    public static final String APPPARAM = "mpscmm-msplan-mservice";

    private final static Log log = LogFactory.getLog(AbstractResourceCheckExecService.class);

    //资源校验对象信息
    private DynamicObject resourceCheckObj;

    //校验结果数据单数据
    private DynamicObject resultTableDataObj;

    //使用组织
    private long useOrg = 0L;

    public long getUseOrg() {
        return useOrg;
    }

    /**
     * A value of zero or below means no organization restriction: applyOrgFilter and
     * buildOrgFilter both do nothing in that case.
     */
    public void setUseOrg(long useOrg) {
        this.useOrg = useOrg;
    }

    /**
     * 获取资源校验对象
     */
    public DynamicObject getResourceCheckObj() {
        return resourceCheckObj;
    }

    /**
     * 设置资源校验对象
     */
    public void setResourceCheckObj(DynamicObject resourceCheck) {
        this.resourceCheckObj = resourceCheck;
    }

    /**
     * 获取校验结果数据
     */
    public DynamicObject getResultTableDataObj() {
        return resultTableDataObj;
    }

    /**
     * 设置校验结果数据
     */
    public void setResultTableDataObj(DynamicObject resultTableData) {
        this.resultTableDataObj = resultTableData;
    }

    /**
     * 一般数据校验逻辑
     */
    @Override
    public Map<String, Object> exec(DynamicObject resourceCheckObj, DynamicObject resultTableDataObj) throws KDException {
        // Both objects are stored before deleteHisResultData runs, because it reads the retention
        // days and the result entity from the check definition.
        setResourceCheckObj(resourceCheckObj);
        setResultTableDataObj(resultTableDataObj);
        //删除之前的校验记录
        deleteHisResultData();
        //一般都是成功,子类可以覆盖该方法
        return this.buildSuccessResult("");
    }

    /**
     * 数据范围准备
     */
    @Override
    public Map<String, Object> validData(DynamicObject resourceCheckObj) throws KDException {
        // Only the check definition is stored here; the result document keeps whatever was set
        // earlier.
        setResourceCheckObj(resourceCheckObj);
        //子类可以覆盖该方法
        return this.buildSuccessResult("");
    }


    /**
     * 获取校验范围Id
     */
    public Set<Long> getDataRangeIdSet() {
        // With no result document the range is empty. Otherwise the "execdatas_tag" text is parsed
        // against the id field tag and main entity. An empty result means "no restriction" to
        // mergeIdRangeSetData(QFilter).
        DynamicObject resultTableData = getResultTableDataObj();
        if (resultTableData == null) {
            return new HashSet<>(16);
        }
        String ids = resultTableData.getString("execdatas_tag");
        return ResourceCheckUtils.getDataRangeIdSet(ids, getIdSetTag(), getMainEntityNumber());
    }

    /**
     * 使用组织限制,应用于主表数据记录,先加载单据主数据id, 计算出id后返回到idSet
     */
    public void applyOrgFilter(Set<Long> idSet) {
        //未指定组织,直接返回
        if (useOrg <= 0L) {
            return;
        }
        //范围不是主表id(分录id)时,不限制
        if (!"id".equalsIgnoreCase(getIdSetTag())) {
            return;
        }
        // The org filter only applies when the range holds main-entity ids. Entry-id ranges, or a
        // null filter from the base-data helper, leave idSet unchanged.
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(getMainEntityNumber(), useOrg);
        if (orgFilter == null) {
            return;
        }
        //指定范围为空,且不是全局校验,直接返回
        if (idSet.isEmpty() && !isGlobalCheck()) {
            // An empty set that did not come from a global check stays empty instead of being
            // widened to every id in the organization.
            return;
        }
        // Two modes. In a global check the empty set is filled with every main-entity id the org
        // filter returns. Otherwise the query is limited to the given ids, and the set is narrowed
        // in place. Example: idSet {1,2,3} with the org matching {2,3,9} gives the query result
        // {2,3}, and retainAll leaves idSet as {2,3}.
        QFilter queryFilter = idSet.isEmpty() ? orgFilter : new QFilter("id", "in", idSet).and(orgFilter);
        DynamicObjectCollection coll = QueryServiceHelper.query(getMainEntityNumber(), "id", new QFilter[]{queryFilter});
        if (idSet.isEmpty()) {
            coll.forEach(d -> idSet.add(d.getLong("id")));
        } else {
            //只保留属于使用组织的id
            Set<Long> orgIds = new HashSet<>();
            coll.forEach(d -> orgIds.add(d.getLong("id")));
            idSet.retainAll(orgIds);
        }
    }

    /**
     * 判断是否全局校验，true 是
     */
    private boolean isGlobalCheck() {
        DynamicObject resultTableData = getResultTableDataObj();
        String rawIds = resultTableData != null ? resultTableData.getString("execdatas_tag") : null;
        // A check counts as global when there is no result document, or when "execdatas_tag" is
        // null, blank, or the text "[]" after trimming.
        return rawIds == null || rawIds.trim().isEmpty() || "[]".equals(rawIds.trim());
    }

    /**
     * 构建错误返回值
     */
    public Map<String, Object> buildErrrorResult(String errorMsg) {
        return buildResult(errorMsg, Boolean.FALSE);
    }

    /**
     * 构建正确返回值
     */
    public Map<String, Object> buildSuccessResult(String msg) {
        return buildResult(msg, Boolean.TRUE);
    }

    /**
     * 构建返回值
     */
    public Map<String, Object> buildResult(String msg, boolean resultValue) {
        // Each call returns a new mutable map with keys "msg" and "result"; the boolean is stored
        // boxed.
        Map<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("msg", msg);
        resultMap.put("result", resultValue);
        return resultMap;
    }

    /**
     * 获取检测结果错误记录限制数量
     */
    public int getErrorLimitCount() {
        DynamicObject resourceCheck = getResourceCheckObj();
        // Needs the check definition to be set. The value caps how many rows one summary-mode
        // addToResultTable call adds.
        return resourceCheck.getInt("errcountlimit");
    }

    /**
     * 获取校验结果单据
     */
    public String getResultEntityNumber() {
        DynamicObject resourceCheck = getResourceCheckObj();
        DynamicObject resultEntity = resourceCheck.getDynamicObject("resultentitynumber");
        // Falls back to "msplan_checkresult" when the check definition names no result entity.
        return resultEntity == null ? "msplan_checkresult" : resultEntity.getString("number");
    }

    /**
     * 获取业务执行结果信息
     */
    public Object getInfoMsg(Object id, Map<Object, Object> queryResultMap, Object defaultInfo) {
        // The message is chosen in this order: the map value if it is a String, the "errorMsg"
        // entry if it is a Map, and otherwise defaultInfo. Both defaultInfo and errorMsg are cast
        // to String. Any message of 1998 characters or more is cut to its first 1998, so a
        // 2500-character text becomes 1998 characters and a 1997-character text is unchanged.
        String message = (String) defaultInfo;
        if (queryResultMap == null || queryResultMap.get(id) == null) {
            return StringUtils.isEmpty(message) || message.length() < 1998 ? message : message.substring(0, 1998);
        }
        if (queryResultMap.get(id) instanceof String) {
            message = (String) queryResultMap.get(id);
            return StringUtils.isEmpty(message) || message.length() < 1998 ? message : message.substring(0, 1998);
        }
        if (queryResultMap.get(id) instanceof Map) {
            message = (String) ((Map) queryResultMap.get(id)).get("errorMsg");
            return StringUtils.isEmpty(message) || message.length() < 1998 ? message : message.substring(0, 1998);
        }
        return StringUtils.isEmpty(message) || message.length() < 1998 ? message : message.substring(0, 1998);
    }

    /**
     * 释放dataSet资源
     */
    public void closeDataSet(DataSet ds) {
        // Null is accepted, so callers can close in a finally block even when the DataSet was
        // never created.
        if (ds != null) {
            ds.close();
        }
    }

    /**
     * 将数据信息添加到结果集
     *
     * @param bizIdSet       业务单据主键Id
     * @param queryResultMap 批量校验结果数据
     * @param dataList       校验时汇总信息
     * @param isDirShowResult     是否直接显示校验信息
     * @param status         校验状态
     */
    public void addToResultTable(Set<Object> bizIdSet, Map<Object, Object> queryResultMap, List<List<Object>> dataList, boolean isDirShowResult, String status) {
        // Delegates with checkobject false, so the standard bill-field query is always used.
        addToResultTable(bizIdSet, queryResultMap, dataList, isDirShowResult, status, false);
    }

    /**
     * 将数据信息添加到结果集
     * @param bizIdSet       业务单据主键Id
     * @param queryResultMap 批量校验结果数据
     * @param dataList       校验时汇总信息
     * @param isDirShowResult     是否直接显示校验信息
     * @param status         校验状态
     * @param checkobject 是否是checkobject的继承校验
     */
    public void addToResultTable(Set<Object> bizIdSet, Map<Object, Object> queryResultMap, List<List<Object>> dataList, boolean isDirShowResult, String status, boolean checkobject) {
        // In summary mode, bill field data is queried for the ids and one result entry is added
        // per returned row, up to the error limit. In direct-show mode no rows are added; only the
        // error count may change.
        DynamicObject resourceCheck = getResourceCheckObj();
        DynamicObject resultTableData = getResultTableDataObj();
        DynamicObjectCollection resultColl = resultTableData.getDynamicObjectCollection("entryentity");
        int errorLimitData = getErrorLimitCount();
        log.info("errorLimitData:" + getErrorLimitCount());
        int size = 0;
        if (!isDirShowResult) {// 汇总信息结果
            // Every id must be a Long, or the cast throws. Zero is removed so placeholder ids are
            // never queried.
            Set<Long> convertBizIdSet = bizIdSet.stream().map(p -> (Long) p).collect(Collectors.toSet());
            convertBizIdSet.remove(0L);
            log.info("convertBizIdSet:" + convertBizIdSet);
            Map<Long, JSONObject> dataMap = new HashMap<>(bizIdSet.size());
            // The checkobject query variant is used only when the flag is set and a source entity
            // is configured; otherwise it falls back to the standard query.
            if(checkobject && resourceCheck.getDynamicObject("srcentity")!=null){
                dataMap = ExecUtils.queryBizFieldDataCheckobject(convertBizIdSet, resourceCheck);
            }else {
                dataMap = ExecUtils.queryBizFieldData(convertBizIdSet, resourceCheck);
            }
            // When the query finds nothing, the method returns before any entry is added.
            if (dataMap == null || dataMap.isEmpty()) {
                return;
            }
            log.info("queryResultdataMap:" + dataMap);
            for (Map.Entry<Long, JSONObject> datas : dataMap.entrySet()) {
                JSONObject dataObject = datas.getValue();
                // The counter is incremented before the check. With a limit of 3, rows one to
                // three are added and the loop stops at the fourth; a limit of 0 or less adds
                // nothing.
                if (++size > errorLimitData) {
                    break;
                }
                DynamicObject entry = resultColl.addNew();
                Set<String> fieldNumberSet = dataObject.keySet();
                for (String fieldNumber : fieldNumberSet) {
                    // 正确数据不需要业务上执行的错误提示.
                    if("A".equals(status) && "bizexceinfo".equals(fieldNumber)){
                        continue;
                    }
                    // 处理msg信息
                    if("bizotherinfo".equals(fieldNumber)){
                        // The message is looked up in queryResultMap by the row's "bizbillid", and
                        // the row's own "bizotherinfo" value is the fallback.
                        entry.set(fieldNumber, this.getInfoMsg(dataObject.get("bizbillid"), queryResultMap, dataObject.get(fieldNumber)));
                    } else{// 主键id也需要保存
                        entry.set(fieldNumber, dataObject.get(fieldNumber));
                    }
                }
                // Set after the field copy, so this status overrides any "datastatus" key in the
                // queried row.
                entry.set("datastatus", status);
            }
            log.info("resultColl:" + resultColl.size());
        } else if ("B".equals(status)) {//直接显示错误信息结果
            resultTableData.set("errorcount", dataList.size());
        }
    }

    /**
     * 将正确或错误的数据添加到结果表
     *
     * @param idSet  校验正确或错误的数据
     * @param status A : 正确,B: 错误
     */
    public void addToResultTable(Set<Object> idSet, String status) {
        // With queryResultMap null, each "bizotherinfo" keeps the queried row's own value, cut to
        // 1998 characters.
        addToResultTable(idSet, null, new ArrayList<>(16), false, status);
    }

    /**
     * 将正确或错误的数据添加到结果表
     *
     * @param idSet  校验正确或错误的数据
     * @param status A : 正确,B: 错误
     * @param checkobject  是否是checkobject继承
     */
    public void addToResultTable(Set<Object> idSet, String status, boolean checkobject) {
        addToResultTable(idSet, null, new ArrayList<>(16), false, status, checkobject);
    }

    /**
     * 更新结果表内容
     *
     * @param resultFieldMapValue 要替换的结果字段
     */
    public void updateToResultTable(Map<String, Map<String, String>> resultFieldMapValue) {
        // Each row's String field is replaced by its mapped value. Example: {"datastatus": {"A":
        // "1"}} turns "A" into "1" but turns "B" into null, because Map.get returns null for a
        // missing key. Empty strings and non-String values are left alone.
        if (resultFieldMapValue == null || resultFieldMapValue.size() == 0) {
            return;
        }
        DynamicObject resultTableData = getResultTableDataObj();
        DynamicObjectCollection resultColl = resultTableData.getDynamicObjectCollection("entryentity");
        if (resultColl == null) {
            return;
        }
        for (DynamicObject result : resultColl) {
            for (Map.Entry<String, Map<String, String>> entry : resultFieldMapValue.entrySet()) {
                String key = entry.getKey();
                Object value = result.get(key);
                if (value instanceof String) {
                    String valStr = (String) value;
                    if (valStr == null || valStr.length() <= 0) {
                        continue;
                    }
                    String newValStr = entry.getValue().get(valStr);
                    result.set(key, newValStr);
                }
            }
        }
    }

    /**
     * 更新校验结果信息
     *
     * @param keySet         要过滤key值
     * @param queryResultMap 批量校验结果数据
     */
    public void updateToResultTable(Set<Object> keySet, Map<Object, Object> queryResultMap) {
        // Rows are appended or changed only when every value in the map is a row list. A single
        // String value makes the method return before any change. List values are cast without
        // checks.
        if (queryResultMap == null) {
            return;
        }
        for (Map.Entry<Object, Object> entry : queryResultMap.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                return;
            }
        }
        DynamicObject resultTableData = getResultTableDataObj();
        DynamicObjectCollection resultColl = resultTableData.getDynamicObjectCollection("entryentity");
        if (resultColl == null || queryResultMap == null) {
            return;
        }
        // Key 0L holds result rows that name their bills in their fields; each one becomes a new
        // entry. Only a Long zero key matches here, not an Integer zero.
        List<Map<String, Object>> queryListtop = (List<Map<String, Object>>) queryResultMap.get(0L);
        if (queryListtop != null) {
            log.info("update result top size:" + queryListtop.size());
            for (int i = 0; i < queryListtop.size(); i++) {
                // Rows appended here are also visited by the following loop, so a row whose id
                // field matches a key in the map is updated again from that key's list.
                DynamicObject target = resultColl.addNew();
                updateResultObject(target, queryListtop.get(i));
            }
        }
        List<DynamicObject> newObjects = new ArrayList<>();
        for (DynamicObject resultObj : resultColl) {
            // The lookup field follows the id tag: exactly "id" (case-sensitive here, unlike
            // applyOrgFilter) reads "bizBillId"; any other tag reads "bizbillentryid".
            String idtag = getIdSetTag();
            if ("id".equals(idtag)) {
                idtag = "bizBillId";
            } else {
                idtag = "bizbillentryid";
            }
            // The id is boxed to Long, so map keys must be Long to match; rows with a zero id are
            // skipped.
            Long bizBillId = resultObj.getLong(idtag);
            if (bizBillId == null || bizBillId == 0) {
                continue;
            }
            List<Map<String, Object>> queryList = (List<Map<String, Object>>) queryResultMap.get(bizBillId);
            if (queryList == null || queryList.isEmpty()) {
                continue;
            }
            log.info("update result bizbillID size:" + queryList.size());
            // The first map entry updates the existing row, and each later entry becomes a copy of
            // that row. Example: a list of three updates the row and queues two copies.
            if (queryList.size() == 1) {
                updateResultObject(resultObj, queryList.get(0));
            } else {
                // 先更新原来的对象
                updateResultObject(resultObj, queryList.get(0));
                // 为剩余的记录创建新对象
                for (int i = 1; i < queryList.size(); i++) {
                    // 创建新的DynamicObject
                    DynamicObject newObj = new DynamicObject(resultObj.getDynamicObjectType());
                    // 复制原对象的其他属性
                    copyDynamicObjectProperties(resultObj, newObj);
                    // 更新新对象的字段
                    updateResultObject(newObj, queryList.get(i));
                    // Copies are collected and appended only after the loop ends, so the
                    // collection does not grow while it is being iterated.
                    newObjects.add(newObj);
                }
            }
        }
        // 将新对象添加到集合中
        for (DynamicObject newObj : newObjects) {
            // The row kept in the collection is the one made by addNew; the detached copy only
            // carries values, again without "id" or "pkValue".
            DynamicObject target = resultColl.addNew();
            copyDynamicObjectProperties(newObj, target);
        }
    }

    /**
     * 复制DynamicObject的属性
     */
    private void copyDynamicObjectProperties(DynamicObject source, DynamicObject target) {
        // Skips "id" and "pkValue" so the copy does not take the source's key. Any property whose
        // get or set throws is skipped without notice.
        if (source == null || target == null) {
            return;
        }
        // 获取DynamicObject的类型
        DataEntityPropertyCollection properties = source.getDataEntityType().getProperties();
        // 遍历属性并复制
        for (IDataEntityProperty property : properties) {
            String propertyName = property.getName();
            // 跳过特定属性
            if ("id".equals(propertyName) || "pkValue".equals(propertyName)) {
                continue;
            }
            try {
                Object value = source.get(propertyName);
                target.set(propertyName, value);
            } catch (Exception e) {
                // 跳过无法复制的属性
                continue;
            }
        }
    }

    /**
     * 更新结果对象的字段
     */
    private void updateResultObject(DynamicObject targetObj, Map<String, Object> sourceObj) {
        // "datastatus" is set to "B" before the map is applied, so a "datastatus" key in the map
        // wins; otherwise every row updated here is marked "B".
        if (targetObj == null || sourceObj == null) {
            return;
        }
        targetObj.set("datastatus", "B");
        for (Map.Entry<String, Object> entry : sourceObj.entrySet()) {
            targetObj.set(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 根据过滤表达式,获取QFilter(供子类调用)
     *
     * @param filterContent 过滤表达式
     * @param entityName    表单标识
     */
    public QFilter getQFilter(String filterContent, String entityName) {
        // Lets subclasses turn a stored filter expression into a QFilter.
        return CheckLogicUtils.getQFilter(filterContent, entityName);
    }

    /**
     * 获取id字段名称
     */
    public String getIdSetTag() {
        DynamicObject resourceCheck = getResourceCheckObj();
        // Defaults to "id" when the check definition gives no id field tag; applyOrgFilter and
        // updateToResultTable branch on this value.
        String idTag = resourceCheck.getString("idsetfieldtag");
        return StringUtils.isEmpty(idTag) ? "id" : idTag;
    }

    /**
     * 获取主表单标识
     */
    public String getMainEntityNumber() {
        DynamicObject resourceCheck = getResourceCheckObj();
        // The entity number is taken as the referenced main entity's primary key, cast to String.
        return (String) resourceCheck.getDynamicObject("mainentity").getPkValue();
    }

    /**
     * 获取来源表单
     */
    public String getSrcEntityNumber() {
        DynamicObject resourceCheck = getResourceCheckObj();
        // Returns an empty string when no source entity is configured.
        return resourceCheck.getDynamicObject("srcentity") == null ? "" : (String) resourceCheck.getDynamicObject("srcentity").getPkValue();
    }

    /**
     * 删除历史数据
     */
    public void deleteHisResultData() {
        DynamicObject resourceCheck = getResourceCheckObj();
        if (resourceCheck == null) {
            return;
        }
        // A retention of 0 or less, or 99999 or more, turns deletion off.
        int saveDays = resourceCheck.getInt("checklogsavedays");
        if (saveDays <= 0 || saveDays >= 99999) {
            return;
        }
        //计算保存时间删除
        Date endDate = SqlParamUtils.addDay(new Date(), 0 - saveDays);
        String resultEntityNumber = getResultEntityNumber();
        QFilter qfilter = new QFilter("createtime", "<", endDate);
        qfilter.and(new QFilter("resourcecheck", "=", resourceCheck.getPkValue()));
        DeleteServiceHelper.delete(resultEntityNumber, new QFilter[]{qfilter});

        // 校验明细表
        DeleteServiceHelper.delete("msplan_bizbillcheckresult", new QFilter[]{
                new QFilter("createtime", "<", endDate).and(new QFilter("srcresourcecheck", "=", resourceCheck.getPkValue()))});
    }

    /**
     * 重新定义字段名称
     *
     * @param ds         数据输入值
     * @param afterChar: 字段后缀名
     */
    public DataSet renameField(DataSet ds, String afterChar) {
        // Builds one select list that aliases every field with the suffix. Example: fields id and
        // qty with "_a" give "id as id_a,qty as qty_a"; the comma goes before every field except
        // the first.
        Field[] dsFields = ds.getRowMeta().getFields();
        StringBuilder selects = new StringBuilder();
        int index = 0;
        for (Field field : dsFields) {
            if (++index > 1) {
                selects.append(",");
            }
            selects.append(field.getName()).append(" as ").append(field.getName()).append(afterChar);
        }
        return ds.select(selects.toString());
    }

    /**
     * 获取dataSet的所有字段
     */
    public String[] getDataSetFields(DataSet ds) {
        return ds.getRowMeta().getFieldNames();
    }

    /**
     * 合并数据范围集数据
     */
    public QFilter mergeIdRangeSetData(QFilter oldFilter) {
        // An empty range returns oldFilter unchanged, so no id restriction is added. Otherwise an
        // "in" filter on the id tag field is combined with oldFilter, or used alone when oldFilter
        // is null.
        Set<Long> idSet = getDataRangeIdSet();
        if (idSet.isEmpty()) {
            return oldFilter;
        }
        QFilter idFilter = new QFilter(getIdSetTag(), "in", idSet);
        return oldFilter == null ? idFilter : oldFilter.and(idFilter);
    }

    /**
     * 合并数据范围集数据
     */
    public QFilter mergeIdRangeSetData(QFilter oldFilter, Set<Long> idSet) {
        // Unlike the overload above, only null skips the filter: an empty set still adds an "in"
        // condition on an empty set.
        if (idSet == null) {
            return oldFilter;
        }
        QFilter idFilter = new QFilter(getIdSetTag(), "in", idSet);
        return oldFilter == null ? idFilter : oldFilter.and(idFilter);
    }

    /**
     * 构造使用组织过滤器
     */
    protected QFilter buildOrgFilter(String entityNumber) {
        // Returns null when no organization is set, so callers must handle a null filter.
        long orgId = this.useOrg;
        if (orgId <= 0L) {
            return null;
        }
        return BaseDataServiceHelper.getBaseDataFilter(entityNumber, orgId);
    }

}
