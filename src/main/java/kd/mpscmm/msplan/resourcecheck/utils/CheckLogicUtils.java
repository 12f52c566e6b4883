/*
 * Turns saved filter JSON into QFilter objects, lists the fields they use, and builds a plan's
 * check-logic entries into one DataSet filter expression with named parameters. buildFilter calls
 * getQFilter for each non-comparison entry and renders it to SQL with suffixed field names. It
 * then replaces each ? placeholder with a generated parameter name and puts the value into params.
 */
package kd.mpscmm.msplan.resourcecheck.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * 资源检查的过滤条件与检查逻辑。
 */
public class CheckLogicUtils {

    /**
     * 检查逻辑中的参数名前缀
     */
    private static final String PARAM_PREFIX = "rcparam";

    /**
     * 保存的过滤条件（JSON）转为实体上的 QFilter，条件为空时返回 null。
     */
    public static QFilter getQFilter(String filterContent, String entityNumber) {
        if (StringUtils.isEmpty(filterContent)) {
            return null;
        }
        FilterCondition condition = SerializationUtils.fromJsonString(filterContent, FilterCondition.class);
        // Prepared before the builder reads the condition.
        condition.createMetaData();
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), condition);
        builder.buildFilter();
        return builder.getQFilter();
    }

    /**
     * QFilter 及其嵌套条件中用到的字段。
     */
    public static Collection<String> getQFilterFields(QFilter filter) {
        // The top filter comes first, then every nested filter returned by getNests(true).
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(filter);
        for (QFilter.QFilterNest nest : filter.getNests(true)) {
            filters.add(nest.getFilter());
        }
        Set<String> fields = new LinkedHashSet<>(8);
        for (QFilter f : filters) {
            // Filters without a compare operator are skipped; the LinkedHashSet drops repeated
            // fields and keeps the order in which they were first seen.
            if (f.getCP() != null) {
                fields.add(f.getProperty());
            }
        }
        return fields;
    }

    /**
     * 按检查逻辑分录的顺序、括号与并且/或者组成数据集的过滤表达式；条件的值作为参数放入 params。检查数据源（B）的字段带后缀
     * "B"。类型 A 比较左右两个字段，其他类型是左边实体上的过滤条件。没有检查逻辑时返回空串。
     */
    public static String buildFilter(DynamicObject resourceCheck, DataSet dataSet, Map<String, Object> params) {
        StringBuilder filter = new StringBuilder();
        for (DynamicObject logicEntry : resourceCheck.getDynamicObjectCollection("checklogicentry")) {
            // An entry on data source B gets suffix B; any other value gets none.
            String leftSuffix = "B".equals(logicEntry.getString("entryleftentitytype")) ? "B" : "";
            String expr;
            if ("A".equals(logicEntry.getString("entryfiltertype"))) {
                String rightSuffix = "B".equals(logicEntry.getString("entryrightentitytype")) ? "B" : "";
                // For left qty on source B, compare >= and right qty on the other source, the text
                // is qtyB >= qty.
                expr = logicEntry.getString("entryleftfieldnumber") + leftSuffix + " " + logicEntry.getString("entrycompare")
                        + " " + logicEntry.getString("entryrightfieldnumber") + rightSuffix;
            } else {
                // The left entity's primary key is its entity number, which is used to read field
                // metadata.
                QFilter qFilter = getQFilter(logicEntry.getString("entryfiltervalue_tag"),
                        (String) logicEntry.getDynamicObject("entryleftentity").getPkValue());
                if (qFilter == null) {
                    // An entry with no saved filter is skipped entirely, including its logic word
                    // and brackets.
                    continue;
                }
                List<Object> values = new ArrayList<>(8);
                expr = qFilter.toSql(field -> field + leftSuffix, values);
                for (Object value : values) {
                    // Names come from the current size of params, so with two params already
                    // present the first value becomes rcparam2.
                    String name = PARAM_PREFIX + params.size();
                    params.put(name, value);
                    // Each value replaces the leftmost remaining ?, in the order in which toSql
                    // filled values.
                    expr = expr.replaceFirst("\\?", name);
                }
            }
            if (filter.length() > 0) {
                // The logic word of the first kept entry is ignored; any word other than or joins
                // with and.
                filter.append("or".equalsIgnoreCase(logicEntry.getString("entrylogic")) ? " or " : " and ");
            }
            // Brackets are copied as entered, so their balance across entries depends on the saved
            // entries.
            filter.append(StringUtils.isEmpty(logicEntry.getString("entryleftbracket")) ? "" : logicEntry.getString("entryleftbracket"))
                    .append(expr)
                    .append(StringUtils.isEmpty(logicEntry.getString("entryrightbracket")) ? "" : logicEntry.getString("entryrightbracket"));
        }
        return filter.toString();
    }
}
