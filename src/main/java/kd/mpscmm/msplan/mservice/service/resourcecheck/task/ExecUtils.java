/*
 * Builds query select lists and field-transfer models from a resource-check configuration object,
 * then fetches result-field values for a set of business ids. queryBizFieldData and
 * queryBizFieldDataCheckobject read the "resultfieldentry" rows and turn each row into either a
 * plain "expr as alias" select item or a BillTransferEntryModel through getTransferModel. They
 * query the entity through QueryServiceHelper and let computeMapFunction fill in columns that come
 * from custom methods. Each row is then keyed by bill id or entry id, depending on
 * "idsetfieldtag". The checkobject variant also queries a source entity and left-joins it on the
 * "fieldmatchentry" rows. updateResultTable builds value-to-label maps for combo and boolean
 * result fields; every member is static and no state is shared between calls.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.botp.CRValByCondition;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.datafetch.custom.CustomMethodStruct;
import kd.mpscmm.msplan.mservice.service.datafetch.custom.CustomMethodUtils;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;
import kd.mpscmm.msplan.mservice.service.reportext.BillTransferEntryModel;
import kd.mpscmm.msplan.mservice.service.reportext.ReportExtModelService;
import kd.mpscmm.msplan.mservice.service.reportext.ReportUtils;
import kd.mpscmm.msplan.mservice.service.resourcecheck.exec.AbstractResourceCheckExecService;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckParaUtils;

import org.apache.commons.lang.math.NumberUtils;

public class ExecUtils {

    /**
     * Maximum ids per batch in splitIdData; each batch becomes one "in" filter, and the batches
     * are ORed into a single QFilter.
     */
    private static final int IDBATCHMAXSIZE = 500000;

    /**
     * Application id passed to ResManager.loadKDString when loading the localized boolean labels.
     */
    private static final String APPPARAM = "mpscmm-msplan-mservice";

    /**
     * Keys are the lowercased names of the entity's top-level properties, so containsKey("number")
     * matches a property named "Number"; properties with empty names are skipped, and a later
     * property whose name differs only in case replaces the earlier one.
     */
    public static Map<String, IDataEntityProperty> getAllFieldProperty(String entityNumber) {
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection propColl = targetMainType.getProperties();
        Map<String, IDataEntityProperty> fieldMap = new HashMap<>(16);
        int size = propColl.size();
        for (int j = 0; j < size; j++) {
            String proname = propColl.get(j).getName();
            if (StringUtils.isNotEmpty(proname)) {
                fieldMap.put(proname.toLowerCase(), propColl.get(j));
            }
        }
        return fieldMap;
    }

    /**
     * Joins the non-empty pairs of getDefFieldTransferMap as "source alias", for example "id
     * bizbillid,number bizbillno"; the pair order follows HashMap iteration and is not fixed.
     */
    public static String getDefSelectProperties(String entityname, String idTag) {
        Map<String, String> fieldMap = getDefFieldTransferMap(entityname, idTag);
        StringBuilder sb = new StringBuilder();
        int size = 0;
        for (Entry<String, String> entrys : fieldMap.entrySet()) {
            String fromField = entrys.getValue();
            String toField = entrys.getKey();
            // Pairs with an empty source are dropped here; this is how the "" placeholders set for
            // header-level id tags are kept out of the select.
            if (StringUtils.isEmpty(fromField) || StringUtils.isEmpty(toField)) {
                continue;
            }
            // The comma is written only once at least one pair has been appended, so the result
            // never starts with a separator.
            sb.append(size > 0 ? "," : "").append(fromField).append(" ").append(toField);
            size++;
        }
        return sb.toString();

    }

    /**
     * Returns alias to source-field path: four header defaults, then entity-specific overrides.
     * When idTag is "id" the ids are header ids, so the entry-level fields are set to "" and
     * getDefSelectProperties drops them.
     */
    public static Map<String, String> getDefFieldTransferMap(String entityname, String idTag) {
        Map<String, String> dataMap = new HashMap<>(16);
        dataMap.put("bizbillid", "id");
        dataMap.put("bizbillno", "number");
        dataMap.put("bizotherinfo", "name");
        dataMap.put("bizorg", "createorg");
        boolean isIdtag = "id".equalsIgnoreCase(idTag);
        if ("pdm_mftbom".equalsIgnoreCase(entityname) || "pdm_ecobom".equalsIgnoreCase(entityname)) {
            // For example pdm_mftbom with idTag "entry.id" gives bizmaterial
            // "entry.entrymaterialid" and bizbillentryid "entry.id"; with idTag "id" it gives
            // "materialid" and no entry id.
            dataMap.put("bizmaterial",
                    isIdtag ? "materialid" : "entry.entrymaterialid");
            dataMap.put("bizbillentryid", isIdtag ? "" : "entry.id");
        }
        else if ("bd_materialmftinfo".equalsIgnoreCase(entityname)
            || "bd_materialpurchaseinfo".equalsIgnoreCase(entityname)
            || "bd_materialsalinfo".equalsIgnoreCase(entityname)
            || "bd_materialinventoryinfo".equalsIgnoreCase(entityname)
            || "bd_inspect_cfg".equalsIgnoreCase(entityname)
            || "mpdm_materialplan".equalsIgnoreCase(entityname)) {
            // These material-info entities map material to "masterid" and never add a
            // bizbillentryid entry, whatever idTag is.
            dataMap.put("bizmaterial", "masterid");
        }
        else if ("pdm_route".equalsIgnoreCase(entityname) || "pdm_manuversion".equalsIgnoreCase(entityname)
            || "msplan_matplanscop".equalsIgnoreCase(entityname)) {
            dataMap.put("bizmaterial", "material");
        }
        else if ("pdm_bom_eco".equalsIgnoreCase(entityname)) {
            dataMap.put("bizbillno", "billno");
            dataMap.put("bizotherinfo", "name");
            dataMap.put("bizorg", "org");
            // pdm_bom_eco keeps its entry fields under "pentry", and with an "id" tag both entry
            // fields are blanked.
            dataMap.put("bizbillentryid", isIdtag ? "" : "pentry.id");
            dataMap.put("bizmaterial", isIdtag ? "" : "pentry.proentrymaterialid");
        }
        else {
            // Other entities: pick whichever number/name/org fields the entity actually has
            Map<String, IDataEntityProperty> allFieldMap = getAllFieldProperty(entityname);
            // Falls back in order: an entity with "billno" but no "number" gets "billno", and one
            // with neither gets "", which is later dropped from the select.
            dataMap.put("bizbillno", allFieldMap.containsKey("number") ? "number"
                : allFieldMap.containsKey("billno") ? "billno" : "");
            dataMap.put("bizotherinfo",
                allFieldMap.containsKey("name") ? "name" : "");
            dataMap.put("bizorg",
                allFieldMap.containsKey("createorg") ? "createorg" : allFieldMap.containsKey("org") ? "org" : "");
            // For non-header tags the tag path itself is the entry id, e.g. idTag "entryentity.id"
            // selects "entryentity.id bizbillentryid".
            dataMap.put("bizbillentryid", isIdtag ? "" : idTag);
        }
        return dataMap;
    }

    /**
     * Same as the full overload with isDynamicField set to false.
     */
    public static BillTransferEntryModel getTransferModel(String srcField, String destField, String type, String formula,
        String srcTypeName, Map<String, IDataEntityProperty> allFields, Long entryId) {
        return getTransferModel(srcField, destField, type, formula, srcTypeName, allFields, entryId, false);
    }

    /**
     * Returns a model whose formula string is one of three things: the source field, a CASE
     * expression built from conditional values (type "2"), or the "expression" of a JSON formula,
     * which becomes a quoted literal for type "3". Every field that the expression reads is
     * collected in formulaSrcFields through the DataSourceFetchDataUtil helpers. A custom method
     * is resolved only on the formula paths.
     */
    public static BillTransferEntryModel getTransferModel(String srcField, String destField, String type, String formula,
        String srcTypeName, Map<String, IDataEntityProperty> allFields, Long entryId, boolean isDynamicField) {
        Set<String> formulaSrcFields = new HashSet<String>(8);
        CustomMethodStruct customMethod = null;
        String formulaStr;
        if (StringUtils.isEmpty(srcField)) {
            if (Objects.equals(type, "2")) {
                // Conditional values: build a CASE WHEN ... THEN ... END expression
                CRValByConditions valByConditions =
                    SerializationUtils.fromJsonString(formula, CRValByConditions.class);

                // Metadata of the source entity; FilterBuilder needs it to render each stored
                // FilterCondition as a script.
                MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(srcTypeName);

                StringBuilder sb = new StringBuilder(128);
                sb.append("CASE");

                // Each item adds one branch, so two items yield "CASE WHEN c1 THEN v1 WHEN c2 THEN
                // v2 END"; with no items the result is "CASE END".
                for (CRValByCondition item : valByConditions.getItems()) {
                    FilterCondition filterCondition = item.getCondition().getFilterCondition();
                    FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
                    String[] strings = filterBuilder.buildFilterScript();
                    // Only the first element of the built filter script is used as the WHEN
                    // condition.
                    String conditionFormula = strings[0];

                    String valFormula = item.getFormula().getExpression();
                    // Removes the entity-name prefix so the value refers to a field of the queried
                    // entity; with srcTypeName S, "S.qty" becomes "qty".
                    valFormula = valFormula.replace(srcTypeName + ".", "");
                    IDataEntityProperty prop = allFields.get(valFormula);
                    if ("entryentity.material".equalsIgnoreCase(destField)
                        || "entryentity.comboxmateriel".equalsIgnoreCase(destField)) {
                        valFormula = DataSourceFetchDataUtil.transMaterial(null, null, allFields, valFormula);
                    }
                    String upperCase = valFormula.toUpperCase(Locale.ENGLISH);
                    // Date-function values are wrapped so the THEN value is typed as a timestamp,
                    // e.g. "NOW()" becomes "cast(NOW() AS Timestamp)".
                    if (upperCase.startsWith("NOW(") || upperCase.startsWith("DATE(")
                        || upperCase.startsWith("TO_DATE(") || upperCase.startsWith("DATEADD(")) {
                        valFormula = "cast(" + valFormula + " AS Timestamp)";
                    }
                    // The value and then the condition are both passed through the variable
                    // helpers, so formulaSrcFields holds the fields that any branch reads.
                    valFormula = DataSourceFetchDataUtil.getFormulaVariable(valFormula, formulaSrcFields);

                    conditionFormula = DataSourceFetchDataUtil.getConditionFormulaVariable(conditionFormula,
                        formulaSrcFields, mainEntityType);

                    sb.append(" WHEN ").append(conditionFormula).append(" THEN ").append(valFormula);
                }
                formulaStr = sb.append(" END").toString();
            }
            else {
                // A null or empty formula leaves formulaStr null, and the model is built with a
                // null formula string.
                boolean isUnSet = StringUtils.isEmpty(formula);
                JSONObject jo = isUnSet ? null : JSON.parseObject(formula);
                formulaStr = jo == null ? null : jo.getString("expression");
                if (formulaStr != null && !StringUtils.isEmpty(formulaStr)) {
                    formulaStr = formulaStr.replace(srcTypeName + ".", "");
                    IDataEntityProperty prop = allFields.get(formulaStr);
                    if ("entryentity.material".equalsIgnoreCase(destField)
                        || "entryentity.comboxmateriel".equalsIgnoreCase(destField)) {
                        formulaStr = DataSourceFetchDataUtil.transMaterial(null, null, allFields, formulaStr);
                    }
                    // For type "3" a non-numeric constant is quoted, e.g. abc becomes 'abc', while
                    // "12.5" stays bare; type "3" skips getFormulaVariable, so no source fields
                    // are recorded for it.
                    if (Objects.equals(type, "3") && !NumberUtils.isNumber(formulaStr)) {
                        formulaStr =
                            String.format("'%s'", formulaStr);
                    }
                    else if (!Objects.equals(type, "3")) {
                        formulaStr = DataSourceFetchDataUtil.getFormulaVariable(formulaStr, formulaSrcFields);
                    }
                }
            }
            // entryId must not be null. A custom method is looked up only for formula-based fields
            // with a non-zero entry id.
            if (!entryId.equals(0L)) {
                // The custom method is resolved from the final formula string, after prefix
                // removal, quoting or variable rewriting.
                customMethod = CustomMethodUtils.getCustomMethodStructByCalFields(formulaStr);
            }
        }
        else {
            // Direct field mapping: customMethod stays null, so callers always select this field
            // instead of computing it.
            formulaStr = srcField;
            IDataEntityProperty prop = allFields.get(formulaStr);
            if ("entryentity.material".equalsIgnoreCase(destField)
                || "entryentity.comboxmateriel".equalsIgnoreCase(destField)) {
                formulaStr = DataSourceFetchDataUtil.transMaterial(null, null, allFields, formulaStr);

            }
            formulaStr = DataSourceFetchDataUtil.getFormulaVariable(formulaStr, formulaSrcFields);
        }
        // srcField is passed unchanged, even when empty on the formula paths.
        return new BillTransferEntryModel(destField, srcField, formulaStr, formulaSrcFields, type,
            customMethod, entryId, isDynamicField, false);
    }

    /**
     * Delegates to the ReportExtModelService singleton; callers replace their DataSet with the
     * returned one, so the returned set is the one they later read and close.
     */
    public static DataSet computeMapFunction(String billTransNumber, Map<String, BillTransferEntryModel> billTransMap,
        DataSet reportDataSet) {
        return ReportExtModelService.getInstance().computeMapFunction(billTransNumber, billTransMap, reportDataSet);
    }

    /**
     * Joins the non-empty entries with ", ", e.g. {"a as x", "b as y"} gives "a as x, b as y" in
     * set order. Each element must be a String because of the cast, and at least one must be
     * non-empty, or setLength gets a negative length and throws.
     */
    public static String getSelectFields(Set<Object> fieldSet) {
        StringBuilder sb = new StringBuilder();
        for (Object field : fieldSet) {
            if (!StringUtils.isEmpty((String)field)) {
                sb.append(field).append(", ");
            }
        }
        // Drops the trailing ", " left by the last appended entry.
        sb.setLength(sb.length() - 2);
        return sb.toString();
    }

    /**
     * Returns an empty map for a null or empty id set. Otherwise it queries the main entity for
     * rows whose idTag field is in the ids and maps each row's id to a JSON object of the result
     * fields that exist as columns. The key is "bizbillid" when idTag is "id" and "bizbillentryid"
     * otherwise.
     */
    public static Map<Long, JSONObject> queryBizFieldData(final Set<Long> bizIdSet,
        final DynamicObject resourceCheck) {
        Map<Long, JSONObject> dataMap = new HashMap<>(bizIdSet == null ? 16 : bizIdSet.size());
        if (bizIdSet == null || bizIdSet.isEmpty()) {
            return dataMap;
        }
        String idTag = resourceCheck.getString("idsetfieldtag");
        String queryEntityNumber = (String)resourceCheck.getDynamicObject("mainentity").getPkValue();
        QFilter qFilter = null;
        // The list is copied first because splitIdData may return subList views of it. For
        // example, 1,200,000 ids become three "in" filters ORed together.
        List<List<Long>> splits = splitIdData(new ArrayList<>(bizIdSet));
        if (!splits.isEmpty()) {
            for (List<Long> list : splits) {
                if (list == null || list.isEmpty()) {
                    continue;
                }
                QFilter filters = new QFilter(idTag, "in", list.toArray());
                // The first batch starts the filter and later batches are ORed onto it; with a
                // non-empty id set there is always at least one batch, so qFilter is non-null when
                // used below.
                qFilter = qFilter == null ? filters : qFilter.or(filters);
            }
        }

        boolean isId = "id".equalsIgnoreCase(idTag);

        DynamicObjectCollection resultFieldColl = resourceCheck.getDynamicObjectCollection("resultfieldentry");
        int loopSize = resultFieldColl.size();
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(queryEntityNumber);
        String mainEntityTypeName = mainEntityType.getName();
        Map<String, IDataEntityProperty> mainEntityAllFields =
            DataSourceFetchDataUtil.getAllEntityProp(mainEntityType);
        Map<String, BillTransferEntryModel> mainEntityFunctionMap = new HashMap<>(16);
        Set<Object> queryFieldSet = new HashSet<>(16);
        Set<String> resultColumnFieldSet = new HashSet<>(16);
        Set<String> resultColumnFieldSetB = new HashSet<>(16);

        for (int i = 0; i < loopSize; i++) {
            DynamicObject fieldEntry = resultFieldColl.get(i);
            String convertType = fieldEntry.getString("resultconverttype");
            String formula = fieldEntry.getString("resultcalculateexc_tag");
            String destField = fieldEntry.getString("resultfieldflag");
            String srcField = fieldEntry.getString("resultsrcfieldflag");
            // A non-empty formula goes through getTransferModel; the entry's primary key is cast
            // to Long, and a non-zero key enables the custom-method lookup.
            if (!StringUtils.isEmpty(formula)) {
                BillTransferEntryModel transModel = getTransferModel(srcField, destField, convertType, formula,
                    mainEntityTypeName, mainEntityAllFields, (Long)fieldEntry.getPkValue());
                // The computed column is named after the destination field, matching how the
                // result is read below.
                transModel.setSrcRenameField(destField);
                // Custom-method fields are not selected directly: their parameter fields are
                // selected under their own names so computeMapFunction can read them and add the
                // destination column.
                if (transModel.getCustomMethodStruct() != null) {
                    mainEntityFunctionMap.put(destField, transModel);
                    Set<String> paramSet = transModel.getFormulaSrcFields();
                    if (!ReportUtils.isNullSet(paramSet)) {
                        for (String field : paramSet) {
                            queryFieldSet.add(field + " as " + field);
                        }
                    }

                }
                else {
                    String queryFieldNumber = transModel.getFormulaStr();
                    if (!StringUtils.isEmpty(queryFieldNumber)) {
                        // For "bizexceinfo" every "+" is removed from the expression before it is
                        // aliased, e.g. "a+b" becomes "ab".
                        if ("bizexceinfo".equals(destField)) {
                            queryFieldNumber = queryFieldNumber.replace("+", "");
                            queryFieldSet.add(queryFieldNumber + " as " + destField);
                        }
                        else {
                            queryFieldSet.add(queryFieldNumber + " as " + destField);
                        }

                    }
                }
            }
            else if (!StringUtils.isEmpty(srcField)) {
                // No formula but a source field: a plain "source as destination" select item.
                queryFieldSet.add(srcField + " as " + destField);
            }
            // Every destination field is recorded, even one with no select item; the column check
            // after the query removes those that never appear.
            resultColumnFieldSet.add(destField);
        }
        // Requires at least one select item; see getSelectFields.
        String selectProperties = getSelectFields(queryFieldSet);
        String algoKey = AbstractResourceCheckExecService.class.getName() + "_queryResultFields";
        DataSet dataSet =
            QueryServiceHelper.queryDataSet(algoKey, mainEntityTypeName, selectProperties, new QFilter[] {qFilter}, "");
        try {
            if (!ReportUtils.isNullMap(mainEntityFunctionMap)) {
                // The returned set replaces the original, so the finally block closes the set that
                // was actually read.
                dataSet = computeMapFunction("", mainEntityFunctionMap, dataSet);
            }
            // Only destination fields that exist as columns after any custom-method step are
            // copied into the JSON rows.
            for (String fieldNumber : resultColumnFieldSet) {
                if (ReportUtils.isContainsField(fieldNumber, dataSet)) {
                    resultColumnFieldSetB.add(fieldNumber);
                }
            }
            if (!resultColumnFieldSetB.isEmpty()) {
                // When the entry-id column is absent, 0L stands in for each row's entry id.
                boolean isContainEntryId =
                    ReportUtils.isContainsField("bizbillentryid", dataSet);
                while (dataSet.hasNext()) {
                    Row arow = dataSet.next();
                    Object billId = arow.get("bizbillid");
                    Object billEntryId =
                        isContainEntryId ? arow.get("bizbillentryid") : 0L;
                    // With a non-"id" tag and no "bizbillentryid" column, every row gets key 0, so
                    // all rows collapse into one map entry holding the last row read.
                    Long bizId = isId ? (Long)billId : (Long)billEntryId;
                    JSONObject dataJsonObject = new JSONObject(16);
                    for (String fieldNumber : resultColumnFieldSetB) {
                        if (ReportUtils.isContainsField(fieldNumber, dataSet)) {
                            dataJsonObject.put(fieldNumber, arow.get(fieldNumber));
                        }
                    }
                    // A later row with the same id replaces the earlier row's JSON object.
                    dataMap.put(bizId, dataJsonObject);
                }
            }
        }
        finally {
            dataSet.close();
        }
        return dataMap;
    }

    /**
     * Splits the id list into batches of at most IDBATCHMAXSIZE ids.
     */
    public static List<List<Long>> splitIdData(List<Long> idList) {
        int size = idList.size();
        int batchSize = IDBATCHMAXSIZE;
        List<List<Long>> splitList = new ArrayList<>(16);
        // Lists within the limit come back as a single batch holding the passed list itself.
        if (size <= batchSize) {
            splitList.add(idList);
            return splitList;
        }
        // Larger lists are cut into subList views backed by idList. For 1,200,000 ids, times is 2
        // plus 1 for the remainder, giving [0,500000), [500000,1000000) and [1000000,1200000).
        int times = size / batchSize;
        if (size % batchSize > 0) {
            times++;
        }
        List<Long> subList = null;
        for (int i = 1; i <= times; i++) {
            // Every batch but the last is exactly batchSize long, and the last one runs to the end
            // of the list. The batches are views, so idList must not be structurally changed while
            // they are in use.
            if (i < times) {
                subList = idList.subList(batchSize * (i - 1), batchSize * i);
            }
            else {
                subList = idList.subList(batchSize * (i - 1), size);
            }
            splitList.add(subList);
        }
        return splitList;
    }

    /**
     * Like queryBizFieldData, but result fields may come from the main entity (resultsrcobj "A")
     * or from the source entity ("B"). The source entity is queried with no id filter and
     * left-joined onto the main rows on the "fieldmatchentry" pairs. If no result field comes from
     * the source, it is not queried and the main rows are read alone.
     */
    public static Map<Long, JSONObject> queryBizFieldDataCheckobject(final Set<Long> bizIdSet,
        final DynamicObject resourceCheck) {
        Map<Long, JSONObject> dataMap = new HashMap<>(bizIdSet == null ? 16 : bizIdSet.size());
        if (bizIdSet == null || bizIdSet.isEmpty()) {
            return dataMap;
        }
        String idTag = resourceCheck.getString("idsetfieldtag");
        String queryEntityNumber = (String)resourceCheck.getDynamicObject("mainentity").getPkValue();
        String querySrcEntityNumber = (String)resourceCheck.getDynamicObject("srcentity").getPkValue();
        QFilter qFilter = null;
        List<List<Long>> splits = splitIdData(new ArrayList<>(bizIdSet));
        if (!splits.isEmpty()) {
            for (List<Long> list : splits) {
                if (list == null || list.isEmpty()) {
                    continue;
                }
                QFilter filters = new QFilter(idTag, "in", list.toArray());
                qFilter = qFilter == null ? filters : qFilter.or(filters);
            }
        }

        boolean isId = "id".equalsIgnoreCase(idTag);

        DynamicObjectCollection resultFieldColl = resourceCheck.getDynamicObjectCollection("resultfieldentry");
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(queryEntityNumber);
        MainEntityType srcEntityType = MetadataServiceHelper.getDataEntityType(querySrcEntityNumber);
        String mainEntityTypeName = mainEntityType.getName();
        String srcEntityTypeName = srcEntityType.getName();
        Map<String, BillTransferEntryModel> mainEntityFunctionMap = new HashMap<>(16);
        Map<String, BillTransferEntryModel> srcEntityFunctionMap = new HashMap<>(16);
        Set<Object> queryFieldSet = new HashSet<>(16);
        Set<Object> srcQueryFieldSet = new HashSet<>(16);
        Set<String> resultColumnFieldSet = new HashSet<>(16);
        Set<String> resultColumnFieldSetB = new HashSet<>(16);
        Set<String> srcresultColumnFieldSet = new HashSet<>(16);

        // buildFields keeps only the entries tagged for each side and whose entity flag names that
        // entity.
        buildFields(resultFieldColl, mainEntityType, mainEntityFunctionMap, queryFieldSet, resultColumnFieldSet, "A");
        buildFields(resultFieldColl, srcEntityType, srcEntityFunctionMap, srcQueryFieldSet, srcresultColumnFieldSet, "B");
        // Checked before getMatchField runs, because the match columns it adds would always make
        // the source set non-empty.
        Boolean noSrcField = false;

        if (srcQueryFieldSet.isEmpty()) {
            noSrcField = true;
        }
        // Adds "fmatchtarget_i" to the main select and "fmatchsrc_i" to the source select for
        // every match entry, so the join keys are present on both sides.
        getMatchField(resourceCheck, queryFieldSet, srcQueryFieldSet);
        DataSet dataSet = getResultFields(queryFieldSet, mainEntityTypeName, qFilter, mainEntityFunctionMap);
        // No result fields come from the source entity, so it is not queried at all
        if (noSrcField) {
            srcQueryFieldSet.clear();
        }
        // An empty set makes getResultFields return null, and unionMatchDataSet then returns the
        // main set unchanged. Otherwise the source query is given a null filter.
        DataSet dataSetB = getResultFields(srcQueryFieldSet, srcEntityTypeName, null, srcEntityFunctionMap);

        try {
            // Column existence is checked on each side before the join; the join keeps both sides'
            // field names, so the same checks still hold on the joined set.
            for (String fieldNumber : resultColumnFieldSet) {
                if (ReportUtils.isContainsField(fieldNumber, dataSet)) {
                    resultColumnFieldSetB.add(fieldNumber);
                }
            }
            for (String fieldNumber : srcresultColumnFieldSet) {
                if (ReportUtils.isContainsField(fieldNumber, dataSetB)) {
                    resultColumnFieldSetB.add(fieldNumber);
                }
            }
            // The joined set replaces the main one; keys and values are then read from it exactly
            // as in queryBizFieldData.
            dataSet = unionMatchDataSet(resourceCheck, dataSet, dataSetB);
            if (!resultColumnFieldSetB.isEmpty()) {
                boolean isContainEntryId =
                    ReportUtils.isContainsField("bizbillentryid", dataSet);
                while (dataSet.hasNext()) {
                    Row arow = dataSet.next();
                    Object billId = arow.get("bizbillid");
                    Object billEntryId =
                        isContainEntryId ? arow.get("bizbillentryid") : 0L;
                    Long bizId = isId ? (Long)billId : (Long)billEntryId;
                    JSONObject dataJsonObject = new JSONObject(16);
                    for (String fieldNumber : resultColumnFieldSetB) {
                        if (ReportUtils.isContainsField(fieldNumber, dataSet)) {
                            dataJsonObject.put(fieldNumber, arow.get(fieldNumber));
                        }
                    }
                    dataMap.put(bizId, dataJsonObject);
                }
            }
        }
        finally {
            if (dataSet != null) {
                dataSet.close();
            }
            if (dataSetB != null) {
                dataSetB.close();
            }
        }
        return dataMap;
    }

    /**
     * Aliases are built from the entry index, e.g. entry 0 adds "targetfield as fmatchtarget_0"
     * and "srcfield as fmatchsrc_0". unionMatchDataSet rebuilds the same names from the same index
     * order, so both loops must walk the entries in the same order.
     */
    private static void getMatchField(final DynamicObject resourceCheck, Set<Object> queryFieldSet,
        Set<Object> srcQueryFieldSet) {
        DynamicObjectCollection matchEntryColl = resourceCheck.getDynamicObjectCollection("fieldmatchentry");
        int size = matchEntryColl.size();
        for (int i = 0; i < size; i++) {

            DynamicObject matchEntry = matchEntryColl.get(i);
            String targetField = matchEntry.getString("targetfieldnumber");
            String srcField = matchEntry.getString("srcfieldnumber");
            String destTargetField = "fmatchtarget_" + i;
            String destSrcField = "fmatchsrc_" + i;
            queryFieldSet.add(targetField + " as " + destTargetField);
            srcQueryFieldSet.add(srcField + " as " + destSrcField);
        }
    }

    /**
     * Returns null for an empty select set instead of querying. Otherwise it returns the queried
     * set, replaced by the computeMapFunction result when any field uses a custom method.
     */
    private static DataSet getResultFields(Set<Object> queryFieldSet, String entityTypeName, QFilter qFilter,
        Map<String, BillTransferEntryModel> entityFunctionMap) {
        if (queryFieldSet.isEmpty()) {
            return null;
        }
        String selectProperties = getSelectFields(queryFieldSet);
        String algoKey = AbstractResourceCheckExecService.class.getName() + "_queryResultFields";
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entityTypeName, selectProperties,
            new QFilter[] {qFilter}, "");
        if (!ReportUtils.isNullMap(entityFunctionMap)) {
            dataSet = computeMapFunction("", entityFunctionMap, dataSet);
        }
        return dataSet;
    }

    /**
     * Same per-entry logic as the loop in queryBizFieldData, applied only to entries meant for
     * this entity. An entry whose resultsrcobj is null passes the side check on both passes and is
     * then kept or skipped only by its entity flag.
     */
    private static void buildFields(DynamicObjectCollection resultFieldColl, MainEntityType mainEntityType,
        Map<String, BillTransferEntryModel> mainEntityFunctionMap, Set<Object> queryFieldSet,
        Set<String> resultColumnFieldSet, String resultsrcobj) {
        int loopSize = resultFieldColl.size();
        Map<String, IDataEntityProperty> mainEntityAllFields =
            DataSourceFetchDataUtil.getAllEntityProp(mainEntityType);
        String mainEntityTypeName = mainEntityType.getName();
        for (int i = 0; i < loopSize; i++) {
            DynamicObject fieldEntry = resultFieldColl.get(i);
            String resultsrcentityflag = fieldEntry.getString("resultsrcentityflag");
            String entryresultsrcobj = fieldEntry.getString("resultsrcobj");
            // A non-null resultsrcobj must equal the side tag passed in ("A" for the main entity,
            // "B" for the source).
            if (entryresultsrcobj != null && !entryresultsrcobj.equals(resultsrcobj)) {
                continue;
            }
            // The entry's entity flag must equal this entity's name; entries with a null flag are
            // never used.
            if (resultsrcentityflag == null || !resultsrcentityflag.equals(mainEntityTypeName)) {
                continue;
            }
            String convertType = fieldEntry.getString("resultconverttype");
            String formula = fieldEntry.getString("resultcalculateexc_tag");
            String destField = fieldEntry.getString("resultfieldflag");
            String srcField = fieldEntry.getString("resultsrcfieldflag");
            if (!StringUtils.isEmpty(formula)) {


                BillTransferEntryModel transModel = getTransferModel(srcField, destField, convertType, formula,
                    mainEntityTypeName, mainEntityAllFields, (Long)fieldEntry.getPkValue());
                transModel.setSrcRenameField(destField);
                if (transModel.getCustomMethodStruct() != null) {
                    mainEntityFunctionMap.put(destField, transModel);
                    Set<String> paramSet = transModel.getFormulaSrcFields();
                    if (!ReportUtils.isNullSet(paramSet)) {
                        for (String field : paramSet) {
                            queryFieldSet.add(field + " as " + field);
                        }
                    }

                }
                else {
                    String queryFieldNumber = transModel.getFormulaStr();
                    if (!StringUtils.isEmpty(queryFieldNumber)) {
                        if ("bizexceinfo".equals(destField)) {
                            queryFieldNumber = queryFieldNumber.replace("+", "");
                            queryFieldSet.add(queryFieldNumber + " as " + destField);
                        }
                        else {
                            queryFieldSet.add(queryFieldNumber + " as " + destField);
                        }

                    }
                }
            }
            else if (!StringUtils.isEmpty(srcField)) {
                queryFieldSet.add(srcField + " as " + destField);
            }
            resultColumnFieldSet.add(destField);
        }
    }


    /**
     * Left-joins the source data set onto the main one using the configured field match entries.
     */
    public static DataSet unionMatchDataSet(DynamicObject resourceCheckObj, DataSet dsA, DataSet dsB) {


        // With no source set there is nothing to join, and the main set is returned unchanged.
        if (dsB == null) {
            return dsA;
        }
        // Column names are taken before the join so the select can list every column of both
        // sides.
        String[] fieldsA = getDataSetFields(dsA);
        String[] fieldsB = getDataSetFields(dsB);

        DynamicObjectCollection matchEntryColl = resourceCheckObj.getDynamicObjectCollection("fieldmatchentry");
        int size = matchEntryColl.size();
        // Left join: main rows with no matching source row are kept.
        JoinDataSet joinDs = dsA.leftJoin(dsB);
        for (int i = 0; i < size; i++) {
            DynamicObject matchEntry = matchEntryColl.get(i);
            String fieldNumberA = "fmatchtarget_" + i;
            String fieldNumberB = "fmatchsrc_" + i;
            String fieldNameB = matchEntry.getString("srcfieldname");
            if (StringUtils.isEmpty(fieldNameB)) {
                fieldNameB = matchEntry.getString("calculatetext");
            }
            // Each match entry adds one equality condition between the aliases that getMatchField
            // created with the same index.
            joinDs = joinDs.on(fieldNumberA, fieldNumberB);
        }
        return joinDs.select(fieldsA, fieldsB).finish();
    }

    /**
     * Appends a suffix to every column name, e.g. suffix "_b" turns column qty into "qty as
     * qty_b".
     */
    private static DataSet renameField(DataSet ds, String afterChar) {
        Field[] dsFields = ds.getRowMeta().getFields();
        StringBuilder selects = new StringBuilder();
        int index = 0;
        for (Field field : dsFields) {
            index++;
            if (index > 1) {
                selects.append(",");
            }
            selects.append(field.getName()).append(" as ").append(field.getName()).append(afterChar);
        }
        return ds.select(selects.toString());
    }

    private static String[] getDataSetFields(DataSet ds) {
        return ds.getRowMeta().getFieldNames();
    }

    /**
     * Groups the result entries that have a source field by their source-entity flag, then turns
     * them into destination field to (stored value to display label) maps for combo and boolean
     * properties; entries without a source field are ignored.
     */
    public static Map<String, Map<String, String>>
        updateResultTable(final DynamicObject resourceCheck) {
        Map<String, Map<String, String>> resultFieldMap = new HashMap<>(16);
        DynamicObjectCollection resultFieldColl = resourceCheck.getDynamicObjectCollection("resultfieldentry");
        int loopSize = resultFieldColl.size();
        for (int i = 0; i < loopSize; i++) {
            DynamicObject fieldEntry = resultFieldColl.get(i);
            String destField = fieldEntry.getString("resultfieldflag");
            String srcField = fieldEntry.getString("resultsrcfieldflag");
            String srcFieldTag = fieldEntry.getString("resultsrcentityflag");
            if (!StringUtils.isEmpty(srcField)) {
                setresultFieldMapValue(resultFieldMap, srcFieldTag, destField, srcField);
            }
        }
        return getresultFieldMapValue(resultFieldMap);
    }

    /**
     * Tags that are null or empty are skipped. Within a tag, combo properties map each item value
     * to its localized name, boolean properties map "true" and "false" to localized labels, and
     * other property types add nothing. A destination field found under several tags keeps the map
     * from whichever tag HashMap iteration reaches last.
     */
    private static Map<String, Map<String, String>>
        getresultFieldMapValue(Map<String, Map<String, String>> resultFieldMap) {
        Map<String, Map<String, String>> resultFieldMapValue = new HashMap<>(16);
        for (Entry<String, Map<String, String>> entry : resultFieldMap.entrySet()) {
            String srcFieldTag = entry.getKey();
            Map<String, String> destFieldMap = entry.getValue();
            for (Entry<String, String> destFieldEntry : destFieldMap.entrySet()) {
                String destField = destFieldEntry.getKey();
                String srcField = destFieldEntry.getValue();
                if (srcFieldTag != null && srcFieldTag.length() > 0) {
                    IDataEntityProperty entryProperty =
                        ResourceCheckParaUtils.getIDataEntityProperty(srcFieldTag, srcField);
                    if (entryProperty != null) {
                        if (entryProperty instanceof ComboProp) {
                            ComboProp comboProp = (ComboProp)entryProperty;
                            Map<String, String> itemValue = new HashMap<>(16);
                            List<ValueMapItem> comboItems = comboProp.getComboItems();
                            for (ValueMapItem item : comboItems) {
                                itemValue.put(item.getValue(), item.getName().getLocaleValue());
                            }
                            resultFieldMapValue.put(destField, itemValue);
                            // A combo field is finished here, so the boolean check below is
                            // skipped for it.
                            continue;
                        }
                        if (entryProperty instanceof BooleanProp) {
                            Map<String, String> itemValue = new HashMap<>(16);
                            // The labels come from the resource keys ExecUtils_2 and ExecUtils_1
                            // in this application's resources, and the literal text is the
                            // default.
                            itemValue.put("false", ResManager.loadKDString("否", "ExecUtils_2", APPPARAM, new Object[0]));
                            itemValue.put("true", ResManager.loadKDString("是", "ExecUtils_1", APPPARAM, new Object[0]));
                            resultFieldMapValue.put(destField, itemValue);
                        }
                    }
                }
            }
        }
        return resultFieldMapValue;
    }
    
    /**
     * Gets or creates the inner map for the tag; a null tag is a valid HashMap key, and a repeated
     * destination field under the same tag keeps the last source field.
     */
    private static void setresultFieldMapValue(final Map<String, Map<String, String>> resultFieldMap,
            String srcFieldTag, String destField, String srcField) {
                Map<String, String> destFieldMap = resultFieldMap.get(srcFieldTag);
                if (destFieldMap == null) {
                    destFieldMap = new HashMap<>(16);
                }
                destFieldMap.put(destField, srcField);
                resultFieldMap.put(srcFieldTag, destFieldMap);
    }
    
}
