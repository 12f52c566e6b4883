/*
 * Checks supplier-relationship consistency for bill operations against an enabled configuration
 * row per bill entity. getConsistVerifySConf loads that row into a map, and getOpValSet turns its
 * comma list of operations into a set that decides whether an operation is checked.
 * consistentVerify then resolves the configured mapping to a transfer id and fetches source rows
 * through DataSourceFetchDataUtil. It passes each row to checkHavConsistRecord, which compares the
 * row's supplier with the suppliers on matching consistency records. Each failure becomes an
 * Info-level error entry in the returned OperationResult.
 */
package kd.mpscmm.msplan.mservice.service.consistent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;

/**
 * 供应关系一致性校验Server
 */
public class ConsistentVerifyService {
    private static final Log log = LogFactory.getLog(ConsistentVerifyService.class);

    /**
     * 根据单据实体及单据操作，获取单据供应关系校验的失败后处理操作
     *
     * @param billEntity   单据实体
     * @param operationKey 单据操作
     * @return 失败后处理操作
     */
    public String getFailHandleMethod(String billEntity, String operationKey) {

        // Stays empty when the entity or operation is blank, no enabled config exists, or the
        // operation is not listed.
        String failhandlemethod = "";
        if (StringUtils.isNotBlank(billEntity) && StringUtils.isNotBlank(operationKey)) {

            Map<String, Object> verifySConfMap = getConsistVerifySConf(billEntity);

            // Keys in the config map are the selected column names, so an empty map yields null
            // here.
            Object billoperation = verifySConfMap.get("billoperation");
            if (billoperation != null) {

                Set<String> opValSet = getOpValSet(billoperation.toString());
                // Example: billoperation "save,submit" with operationKey "submit" returns the
                // configured failhandlemethod.
                if (opValSet.contains(operationKey)) {
                    failhandlemethod = String.valueOf(verifySConfMap.get("failhandlemethod"));
                }
            }
        }

        return failhandlemethod;
    }

    /**
     * 供应关系一致性校验
     *
     * @param billEntity   单据实体
     * @param operationKey 单据操作
     * @param ids          单据主键ID
     * @return 校验操作结果
     */
    public OperationResult consistentVerify(String billEntity, String operationKey, Set<Object> ids) {

        // Returned without error entries when inputs are blank, no config exists, or the operation
        // is not configured.
        OperationResult operationResult = new OperationResult();

        if (StringUtils.isNotBlank(billEntity) && StringUtils.isNotBlank(operationKey)) {

            Map<String, Object> verifySConfMap = getConsistVerifySConf(billEntity);
            if (verifySConfMap.isEmpty()) {
                return operationResult;
            }

            String billObject = String.valueOf(verifySConfMap.get("billobject"));
            String filter = String.valueOf(verifySConfMap.get("filter_value_tag"));

            String billoperation = String.valueOf(verifySConfMap.get("billoperation"));
            Set<String> opValSet = getOpValSet(billoperation);
            if (opValSet.contains(operationKey)) {

                // The source entity's primary key field restricts fetched data to the given ids.
                MainEntityType srcEntity = MetadataServiceHelper.getDataEntityType(billObject);

                String pkField = srcEntity.getPrimaryKey().getName();
                QFilter qFilterId = new QFilter(pkField, "in", ids);

                // The config's verifymapping is the id of a msplan_consistverifymapp row, whose
                // own verifymapping column holds the transfer id. If no row matches, transferId
                // stays 0 and the mapping name and number used in messages stay empty.
                Long verifymapping = (Long) DataType.convertValue(DataType.LongType, verifySConfMap.get("verifymapping"));
                Long transferId = 0L;
                String mappingNumber = "";
                String mappingName = "";
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "msplan_consistverifymapp",
                        "id,number,name,verifymapping", new QFilter[]{new QFilter("id", "=", verifymapping)}, null, 1)) {
                    if (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        transferId = row.getLong("verifymapping");
                        mappingNumber = row.getString("number");
                        mappingName = row.getString("name");
                    }
                }

                FetchDataQueryModule queryMD = DataSourceFetchDataUtil.getQueryModuleByTransferFilterContent(transferId, filter,
                        qFilterId);

                DataSet ds = null;
                // These tracking and supplier fields are left out of fieldList. Every other column
                // becomes an equality filter in checkHavConsistRecord.
                Set<String> noDimFields = new HashSet<>(8);
                noDimFields.add("sourcebillid");
                noDimFields.add("sourcebillentryid");
                noDimFields.add("sourcebillno");
                noDimFields.add("sourceentity");
                noDimFields.add("sourceentrykey");
                noDimFields.add("sourceentryseq");
                noDimFields.add("mulsupplier");

                try {
                    ds = QueryServiceHelper.queryDataSet(DataSourceFetchDataUtil.class.getName(),
                            queryMD.getMt(), queryMD.getOql(), queryMD.getqFilters(), null);
                    // getDataSetByModel reassigns ds, and the finally block closes whichever
                    // dataset ends up assigned.
                    ds = DataSourceFetchDataUtil.getDataSetByModel(queryMD, ds);

                    final RowMeta rowMeta = ds.getRowMeta();
                    final Field[] fields = rowMeta.getFields();
                    List<String> fieldList = new ArrayList<>(fields.length);
                    // Both mainmaterial and mulsupplier must be columns. Otherwise no per-row
                    // check runs and only the configuration message is reported.
                    boolean havMaterialSupplier = rowMeta.getFieldIndex("mainmaterial", false) >= 0 && rowMeta.getFieldIndex("mulsupplier", false) >= 0;


                    for (final Field field : fields) {
                        if (!noDimFields.contains(field.getName())) {
                            fieldList.add(field.getName());
                        }
                    }

                    final boolean isHavMatchMaterial = rowMeta.getFieldIndex("matchmaterial", false) >= 0;

                    final boolean isHavSourceId = rowMeta.getFieldIndex("sourcebillid", false) >= 0;
                    final boolean isHavSourceEntryId = rowMeta.getFieldIndex("sourcebillentryid", false) >= 0;
                    final boolean isHavSourceEntrySeq = rowMeta.getFieldIndex("sourceentryseq", false) >= 0;
                    final boolean isHavSourceBillNo = rowMeta.getFieldIndex("sourcebillno", false) >= 0;
                    final boolean isHavSourceEntryKey = rowMeta.getFieldIndex("sourceentrykey", false) >= 0;

                    //缺少主物料或供应商字段
                    if (!havMaterialSupplier) {
                        String msg = String.format(ResManager.loadKDString("来源单据“%1$s”，一致性映射配置“%2$s”（%3$s），未配置主物料或者供应商字段。",
                                "ConsistentVerifyService_0", "mpscmm-msplan-mservice"),
                                srcEntity.getDisplayName().toString(), mappingName, mappingNumber);

                        // The set gives one error per distinct source bill id. Without a
                        // sourcebillid column the set stays empty and no error entry is added.
                        Set<Object> checkIds = new HashSet<>(4);
                        if (isHavSourceId) {
                            for (final Row row : ds) {
                                Object pkId = row.get("sourcebillid");
                                checkIds.add(pkId);
                            }
                        }

                        for (Object id : checkIds) {

                            // fail001 is keyed by bill id only, since no entry-level check was
                            // done.
                            OperateErrorInfo errorInfo = new OperateErrorInfo("fail001", ErrorLevel.Info, id);
                            errorInfo.setMessage(msg);
                            errorInfo.setEntityKey(billObject);
                            operationResult.addErrorInfo(errorInfo);
                        }

                    } else {
                        //进行逐条来源校验
                        for (final Row row : ds) {

                            //先匹配主材料，再匹配配套物料
                            boolean verify = checkHavConsistRecord(row, fieldList, true);
                            //仅当没校验成功且配置了配套物料才校验
                            if (isHavMatchMaterial) {
                                // The matching-material query runs only when the main-material
                                // check returned false, and it filters on matchmaterial instead of
                                // mainmaterial.
                                verify = verify || checkHavConsistRecord(row, fieldList, false);
                            }

                            //校验不成功
                            if (!verify) {

                                // The supplier is read only to put its name in the message, and a
                                // supplier that is not found shows as a blank.
                                Long supplier = row.getLong("mulsupplier");
                                DynamicObject sp = QueryServiceHelper.queryOne("bd_supplier", "id,number,name",
                                        new QFilter[]{new QFilter("id", "=", supplier)});

                                // Missing tracking columns fall back to 0 or blank text, so the
                                // message and error entry can still be built.
                                Object pkId = isHavSourceId ? row.get("sourcebillid") : 0L;
                                Object pkEntryId = isHavSourceEntryId ? row.get("sourcebillentryid") : 0L;

                                int seq = isHavSourceEntrySeq ? row.getInteger("sourceentryseq") : 0;
                                String billno = isHavSourceBillNo ? String.valueOf(row.get("sourcebillno")) : " ";
                                String entryKey = isHavSourceEntryKey ? String.valueOf(row.get("sourceentrykey")) : "";

                                String entryName = "";
                                // An entry display name is used only when entryKey names an entity
                                // of the source bill.
                                if (StringUtils.isNotBlank(entryKey) && srcEntity.getAllEntities().get(entryKey) != null) {

                                    EntityType entryType = srcEntity.getAllEntities().get(entryKey);
                                    entryName = entryType.getDisplayName().toString();

                                }

                                // When seq is 0 or less, for instance when there is no
                                // sourceentryseq column, the bill-level message is used. Otherwise
                                // the message names the entry and its row number.
                                String msg = seq <= 0
                                        ? String.format(ResManager.loadKDString("%1$s“%2$s”，一致性校验失败，供应商“%3$s”，不在一致性记录表供应商范围内。",
                                        "ConsistentVerifyService_1", "mpscmm-msplan-mservice"),
                                        srcEntity.getDisplayName().toString(), billno
                                        , (sp != null ? sp.getString("name") : " "))
                                        : String.format(ResManager.loadKDString("%1$s“%2$s”%3$s第%4$s行，一致性校验失败，供应商“%5$s”，不在一致性记录表供应商范围内。",
                                        "ConsistentVerifyService_2", "mpscmm-msplan-mservice"),
                                        srcEntity.getDisplayName().toString(), billno, entryName, seq
                                        , (sp != null ? sp.getString("name") : " "));

                                // fail002 is keyed by bill id and entry id and carries seq as the
                                // row index.
                                OperateErrorInfo errorInfo = new OperateErrorInfo("fail002", ErrorLevel.Info, pkId, pkEntryId);
                                errorInfo.setMessage(msg);
                                errorInfo.setRowIndex(seq);
                                errorInfo.setEntityKey(billObject);
                                operationResult.addErrorInfo(errorInfo);
                            }
                        }
                    }

                } finally {
                    if (ds != null) {
                        ds.close();
                    }
                }
            }
        }
        return operationResult;
    }

    /**
     * 判断是否存在供应关系
     *
     * @param row            来源数据行
     * @param fieldList      参与匹配的字段
     * @param isMainMaterial 是否按主物料匹配
     * @return 供应商是否在一致性记录中
     */
    private boolean checkHavConsistRecord(Row row, List<String> fieldList, boolean isMainMaterial) {

        // One equality filter per dimension field, so a record matches only when every dimension
        // value equals the row's value.
        List<QFilter> list = new ArrayList<>(fieldList.size());

        for (String flag : fieldList) {

            // && binds tighter than ||, so this reads (isMainMaterial and matchmaterial) or (not
            // isMainMaterial and mainmaterial).
            if (isMainMaterial && flag.equals("matchmaterial")
                    || !isMainMaterial && flag.equals("mainmaterial")) {
                //按主物料匹配时跳过配套物料，按配套物料匹配时跳过主物料
                continue;
            }

            Object v = row.get(flag);
            QFilter qFilter = new QFilter(flag, "=", v);
            list.add(qFilter);
        }

        // Only consistency records with billstatus C take part in the match.
        list.add(new QFilter("billstatus", "=", "C"));

        Long supplier = row.getLong("mulsupplier");

        if (!list.isEmpty()) {
            Set<Long> suppliers = new HashSet<>(2);

            // Collects the suppliers from every matching record's multi-select supplier field. The
            // result is true when the row's supplier is among them.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
                    "msplan_consistency_record", "mulsupplier.fbasedataid supplier", list.toArray(new QFilter[0]), null)) {
                for (final Row recordRow : dataSet) {
                    suppliers.add(recordRow.getLong("supplier"));
                }
            }
            return suppliers.contains(supplier);
        }
        return false;
    }

    /**
     * 获取操作列表的Key值集合
     *
     * @param ops 逗号分隔的操作列表
     * @return 操作Key集合
     */
    private Set<String> getOpValSet(String ops) {

        // Blank pieces are dropped but pieces are not trimmed, so " submit" matches only a key
        // with that leading space.
        String[] opValues = ops.split(",");
        Set<String> opValSet = new HashSet<>(4);
        for (String value : opValues) {
            if (StringUtils.isNotBlank(value)) {
                opValSet.add(value);
            }
        }
        return opValSet;
    }

    /**
     * 获取一致性校验配置
     *
     * @param billEntity 单据实体
     * @return 配置内容
     */
    private Map<String, Object> getConsistVerifySConf(String billEntity) {

        // The row must belong to group ConsistentVerifyConfService, match the entity and have
        // enable "1". The query limit of 1 means the first matching row is used if several match.
        QFilter qFilterGroup = new QFilter("group.number", "=", "ConsistentVerifyConfService");
        QFilter qFilter = new QFilter("billobject", "=", billEntity);
        qFilter.and("enable", "=", "1");

        String selectField = "id,billobject,billoperation,verifymapping,failhandlemethod,filter_value_tag";

        Map<String, Object> map = new HashMap<>(4);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
                "msplan_consistverifysconf", selectField, new QFilter[]{qFilterGroup, qFilter}, null, 1)) {
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                // toMap copies every selected column into the map by field name. With no matching
                // row the map stays empty, which callers treat as no configuration.
                dataSet.getRowMeta().toMap(row, map);
            }
        }
        return map;
    }

}
