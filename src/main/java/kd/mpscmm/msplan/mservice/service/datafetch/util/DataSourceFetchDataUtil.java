package kd.mpscmm.msplan.mservice.service.datafetch.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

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
            fields.append(fields.length() == 0 ? "" : ",").append(entry.getString("source")).append(" as ")
                    .append(entry.getString("target"));
        }
        DataSet result = ds != null ? ds.select(fields.toString())
                : QueryServiceHelper.queryDataSet(DataSourceFetchDataUtil.class.getName(), config.getString("entity"),
                fields.toString(), null, null);
        return filter == null ? result : result.filter(filter.toString());
    }

    /**
     * 公式中的变量：引号外、不是函数名和关键字的标识符
     */
    private static final Pattern VARIABLE = Pattern.compile("'[^']*'|([A-Za-z_][\\w.]*)(\\s*\\()?");

    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("and", "or", "not", "null", "is", "in",
            "like", "case", "when", "then", "else", "end", "true", "false", "as"));

    /**
     * 实体的全部字段，分录字段以分录标识为前缀（如 entryentity.material）。
     */
    public static Map<String, IDataEntityProperty> getAllEntityProp(MainEntityType entityType) {
        Map<String, IDataEntityProperty> fields = new HashMap<>(64);
        addEntityProp(entityType, "", fields);
        return fields;
    }

    private static void addEntityProp(DynamicObjectType type, String prefix, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof DynamicCollectionProperty) {
                addEntityProp(((DynamicCollectionProperty) prop).getItemType(), prefix + prop.getName() + ".", fields);
            } else {
                fields.put(prefix + prop.getName(), prop);
            }
        }
    }

    /**
     * 物料字段取其主档（masterid），其他字段不变。
     */
    public static String transMaterial(String srcEntity, String destEntity, Map<String, IDataEntityProperty> allFields,
            String field) {
        IDataEntityProperty prop = allFields.get(field);
        return prop instanceof BasedataProp && "bd_material".equals(((BasedataProp) prop).getBaseEntityId())
                ? field + ".masterid" : field;
    }

    /**
     * 公式的查询表达式（公式按所写由查询计算），其引用的字段加入 formulaSrcFields。
     */
    public static String getFormulaVariable(String formula, Set<String> formulaSrcFields) {
        Matcher m = VARIABLE.matcher(formula);
        while (m.find()) {
            if (m.group(1) != null && m.group(2) == null && !KEYWORDS.contains(m.group(1).toLowerCase())) {
                formulaSrcFields.add(m.group(1));
            }
        }
        return formula;
    }

    /**
     * 条件公式的查询表达式，其引用的实体字段加入 formulaSrcFields。
     */
    public static String getConditionFormulaVariable(String formula, Set<String> formulaSrcFields, MainEntityType entityType) {
        return getFormulaVariable(formula, formulaSrcFields);
    }
}
