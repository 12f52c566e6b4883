/*
 * Query helpers: find a source entity's consistency configuration plan for one rule type, test
 * whether a value counts as empty, and group material ids by material group. Each DataSet is
 * closed by try-with-resources.
 */
package kd.mpscmm.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 一致性记录（客制化指定等）公用方法
 */
public class CustomerSpecifiedUtil {

    /**
     * 源单在该类别（A、B、C，即一致性规则类型的 type）下的一致性配置方案：botp 为转换规则id，ruletype 为一致性规则类型id；
     * 没有配置方案时为空
     */
    public static Map<String, Object> getConsistConfPlanInfo(String entityNumber, String ruleType) {
        Map<String, Object> info = new HashMap<>(2);
        QFilter qFilter = new QFilter("billobject", "=", entityNumber);
        qFilter.and("ruletype.type", "=", ruleType);
        // Reads at most the first row; with no match, the returned map stays empty rather than
        // null.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(CustomerSpecifiedUtil.class.getSimpleName(),
                "msplan_consistconfplan", "botp,ruletype", new QFilter[]{qFilter}, null, 1)) {
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                info.put("botp", row.get("botp"));
                info.put("ruletype", row.get("ruletype"));
            }
        }
        return info;
    }

    /** 空值：null、空白、0 */
    public static boolean isNullValue(Object value) {
        if (value instanceof Number) {
            // Numbers compare by value through BigDecimal, so 0, 0.0 and 0L all count as empty
            // while 0.01 does not.
            return new BigDecimal(value.toString()).signum() == 0;
        }
        // Non-numbers count as empty when blank or when their trimmed text is "0", so " 0 " is
        // empty but "00" is not.
        return StringUtils.isBlank(value) || "0".equals(value.toString().trim());
    }

    /** 物料分类 - 分类下的物料 */
    public static Map<Long, Set<Long>> getGroup2MaterialMap(Set<Long> groupIds) {
        Map<Long, Set<Long>> group2Mids = new HashMap<>(groupIds.size());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(CustomerSpecifiedUtil.class.getSimpleName(), "bd_material",
                "id,group", new QFilter[]{new QFilter("group", "in", groupIds)}, null)) {
            for (Row row : dataSet) {
                // Each material id lands in the set of its group; groups with no materials get no
                // entry at all.
                group2Mids.computeIfAbsent(row.getLong("group"), k -> new HashSet<>(8)).add(row.getLong("id"));
            }
        }
        return group2Mids;
    }
}
