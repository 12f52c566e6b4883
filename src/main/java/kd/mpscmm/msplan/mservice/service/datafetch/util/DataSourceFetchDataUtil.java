/*
 * Turns field mappings into query select lists. One overload reads the entries of an
 * msplan_dsconfig record and either reselects a given DataSet or queries the configured entity.
 * Another builds a FetchDataQueryModule from an mrp_billfieldtransfer record, selecting the
 * identifiers found in its source expressions, and the third applies such a module to a DataSet. A
 * regex scan collects identifiers from formula text, and metadata helpers flatten entity
 * properties with entry prefixes and redirect material basedata fields to masterid.
 */
package kd.mpscmm.msplan.mservice.service.datafetch.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;

/**
 * 数据源取数工具。
 */
public class DataSourceFetchDataUtil {

    /**
     * 按数据源配置(msplan_dsconfig)取数：来源实体的字段按映射分录(source → target)取出，列名为目标字段
     * （计划维度编码、datetime、qty）。
     *
     * @param dsConfigId 数据源配置id
     * @param ds         已取出的来源数据，为null时查询配置的来源实体
     * @param filter     按目标字段的附加条件，可为null
     */
    public static DataSet getDataSetByModel(Object dsConfigId, DataSet ds, QFilter filter) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(dsConfigId, "msplan_dsconfig");
        StringBuilder fields = new StringBuilder();
        for (DynamicObject entry : config.getDynamicObjectCollection("entryentity")) {
            // Entries are joined as "source as target" separated by commas, the separator being
            // skipped only while the builder is empty; for example, entries (qty1, qty) and
            // (bizdate, datetime) give "qty1 as qty,bizdate as datetime".
            fields.append(fields.length() == 0 ? "" : ",").append(entry.getString("source")).append(" as ")
                    .append(entry.getString("target"));
        }
        // With a given DataSet the aliases are applied by select on it; otherwise the configured
        // entity is queried with no filter and no order.
        DataSet result = ds != null ? ds.select(fields.toString())
                : QueryServiceHelper.queryDataSet(DataSourceFetchDataUtil.class.getName(), config.getString("entity"),
                fields.toString(), null, null);
        // The extra filter is applied after renaming, in its string form, so it has to name target
        // fields.
        return filter == null ? result : result.filter(filter.toString());
    }

    /**
     * 按单据字段转换(mrp_billfieldtransfer)组织来源单据的查询：查询各来源字段（或表达式）引用的字段，条件为主键条件及过滤方案
     * （FilterCondition 的 JSON，空或 "null" 不过滤）。
     */
    public static FetchDataQueryModule getQueryModuleByTransferFilterContent(Long transferId, String filterContent, QFilter idFilter) {
        DynamicObject transfer = BusinessDataServiceHelper.loadSingle(transferId, "mrp_billfieldtransfer");
        String entity = transfer.getString("sourcebill");
        Set<String> srcFields = new LinkedHashSet<>();
        Map<String, String> target2Source = new LinkedHashMap<>();
        for (DynamicObject entry : transfer.getDynamicObjectCollection("entryentity")) {
            // The identifiers in each source expression are gathered in first-seen order, without
            // duplicates, into srcFields, while the expression itself is kept as the mapped value;
            // a repeated target field keeps the last entry's source.
            target2Source.put(entry.getString("targetfield"), getFormulaVariable(entry.getString("sourcefield"), srcFields));
        }
        List<QFilter> filters = new ArrayList<>(2);
        // The id filter always comes first in the filter array.
        filters.add(idFilter);
        // Both blank text and the literal string "null" mean no scheme filter is added.
        if (StringUtils.isNotBlank(filterContent) && !"null".equals(filterContent)) {
            FilterBuilder builder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(entity),
                    SerializationUtils.fromJsonString(filterContent, FilterCondition.class));
            // buildFilter is called before getQFilter so that the stored condition is translated
            // first.
            builder.buildFilter(false);
            filters.add(builder.getQFilter());
        }
        // The select list holds the referenced fields rather than the expressions;
        // getDataSetByModel(model, ds) later evaluates the expressions against a DataSet that
        // carries those fields.
        return new FetchDataQueryModule(entity, String.join(",", srcFields), filters.toArray(new QFilter[0]), target2Source);
    }

    /**
     * 按查询模型把来源数据转为目标字段：列名为目标字段，值为其来源字段（或表达式）的值。
     */
    public static DataSet getDataSetByModel(FetchDataQueryModule model, DataSet ds) {
        StringBuilder fields = new StringBuilder();
        for (Map.Entry<String, String> field : model.getTarget2Source().entrySet()) {
            // Builds "source as target" pairs in the map's iteration order; for example, {qty: "a
            // + b"} gives "a + b as qty".
            fields.append(fields.length() == 0 ? "" : ",").append(field.getValue()).append(" as ").append(field.getKey());
        }
        return ds.select(fields.toString());
    }

    /**
     * 公式中的变量：引号外、不是函数名和关键字的标识符
     */
    private static final Pattern VARIABLE = Pattern.compile("'[^']*'|([A-Za-z_][\\w.]*)(\\s*\\()?");

    /**
     * An identifier whose lower-cased form is in this set is treated as an operator or literal,
     * not as a field.
     */
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("and", "or", "not", "null", "is", "in",
            "like", "case", "when", "then", "else", "end", "true", "false", "as"));

    /**
     * 实体的全部字段，分录字段以分录标识为前缀（如 entryentity.material）。
     */
    public static Map<String, IDataEntityProperty> getAllEntityProp(MainEntityType entityType) {
        Map<String, IDataEntityProperty> fields = new HashMap<>(64);
        // Starts from an empty prefix, so top-level properties keep their bare names.
        addEntityProp(entityType, "", fields);
        return fields;
    }

    private static void addEntityProp(DynamicObjectType type, String prefix, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty prop : type.getProperties()) {
            // An entry collection recurses into its item type with its name plus a dot, so nested
            // entries get chained prefixes such as a.b.field; the collection property itself is
            // not added.
            if (prop instanceof DynamicCollectionProperty) {
                addEntityProp(((DynamicCollectionProperty) prop).getItemType(), prefix + prop.getName() + ".", fields);
            } else {
                // A later property with the same full name overwrites an earlier one.
                fields.put(prefix + prop.getName(), prop);
            }
        }
    }

    /**
     * 物料字段取其主档（masterid），其他字段不变。
     */
    public static String transMaterial(String srcEntity, String destEntity, Map<String, IDataEntityProperty> allFields,
            String field) {
        // An unknown field yields null, which fails the instanceof test, so the name comes back
        // unchanged.
        IDataEntityProperty prop = allFields.get(field);
        // Only basedata properties that reference bd_material get the suffix; for example,
        // material becomes material.masterid.
        return prop instanceof BasedataProp && "bd_material".equals(((BasedataProp) prop).getBaseEntityId())
                ? field + ".masterid" : field;
    }

    /**
     * 公式的查询表达式（公式按所写由查询计算），其引用的字段加入 formulaSrcFields。
     */
    public static String getFormulaVariable(String formula, Set<String> formulaSrcFields) {
        // The first alternative consumes a quoted literal whole, leaving group 1 null, so names
        // inside quotes are never taken. The second captures an identifier that starts with a
        // letter or underscore and may contain dots, with group 2 catching a following opening
        // parenthesis.
        Matcher m = VARIABLE.matcher(formula);
        while (m.find()) {
            // An identifier followed by a parenthesis is a function name and is skipped. For
            // example, iif(qty > 0, entryentity.qty, 'x y') adds only qty and entryentity.qty, and
            // the digit 0 never matches.
            if (m.group(1) != null && m.group(2) == null && !KEYWORDS.contains(m.group(1).toLowerCase())) {
                formulaSrcFields.add(m.group(1));
            }
        }
        // The formula comes back unchanged; only the field set is changed.
        return formula;
    }

    /**
     * 条件公式的查询表达式，其引用的实体字段加入 formulaSrcFields。
     */
    public static String getConditionFormulaVariable(String formula, Set<String> formulaSrcFields, MainEntityType entityType) {
        return getFormulaVariable(formula, formulaSrcFields);
    }
}
