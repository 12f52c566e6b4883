/*
 * Finds process-route activity base quantities that fall outside a range set on the check scheme
 * and returns them as row-level exceptions. getBizQueryBizIdMap first reads the scheme's lower and
 * upper bounds through loadRangeConfig, turns them into a query filter with buildEntryRangeFilter
 * and combines it with the caller's filter. It then queries routes flattened down to activity
 * rows, builds a message per row with buildExceInfo, and collects rows until the error limit is
 * reached. When neither bound is set, any non-zero quantity counts as an exception. A log line is
 * written before the query and another after the results are collected.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.bizplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.resourcecheck.IResourceCheckGetDataService;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/**
 * 工艺路线基本数量范围检查
 *
 * <pre>
 * 检查逻辑（按行检查）：
 * 1. 检查方案存储的校验参数（deviationmin / deviationmax），有则检出超出范围的基本数量
 * 2. 无校验参数时，默认检出基本数量 != 0 的记录
 * 3. 返回值为行级别（processentry 工序）+ 具体活动基本数量错误信息
 * </pre>
 *
 * @see IResourceCheckGetDataService
 */
public class RouteBaseQtyRangeCheckPlugin implements IResourceCheckGetDataService {

    /**
     * Resource application id passed to ResManager for every localized message in this class.
     */
    private static final String APPPARAM = "mpscmm-msplan-mservice";
    private static final String ENTITY_RESOURCECHECK = "msplan_resourcecheck";
    private static final String ENTITY_PDM_ROUTE = "pdm_route";

    // 工艺路线字段
    private static final String FIELD_ROUTE_NUMBER = "number";
    private static final String FIELD_ROUTE_NAME = "name";
    private static final String FIELD_ROUTE_MATERIAL = "material";
    private static final String FIELD_ROUTE_CREATEORG = "createorg";

    // 工序分录
    private static final String ENTRY_PROCESS = "processentry";
    private static final String FIELD_PROCESS_ENTRY_ID = ENTRY_PROCESS + "." + "id";
    private static final String FIELD_PROCESS_OPRNO = ENTRY_PROCESS + "." + "operationno";

    // 活动分录
    private static final String ENTRY_ACT = "actentryentity";
    /**
     * Path from the route header through the process entry into the activity entry; selecting it
     * makes the query return one row per activity, so a process entry can appear several times.
     */
    private static final String FIELD_ACT_BASEQTY = ENTRY_PROCESS + "." + ENTRY_ACT + "." + "baseqty";

    /**
     * Cap used when the caller supplies no "errorlimitcount".
     */
    private static final int DEFAULT_ERROR_LIMIT = 5000;
    /**
     * Single key under which the whole error list is returned.
     */
    private static final Long TOP_LEVEL_KEY = 0L;

    // 方案校验参数（存储在 msplan_resourcecheck.plugincheckparaentry 分录）
    private static final String PARAM_DEVIATION_MIN = "deviationmin";
    private static final String PARAM_DEVIATION_MAX = "deviationmax";

    /**
     * 获取需要检查的业务数据 Map。
     *
     * @param paramMap 参数map（包含resourceCheckId, qfilter, errorlimitcount等）
     * @return 以 TOP_LEVEL_KEY 为key、异常记录列表为值的Map
     */
    @Override
    public Map<Object, Object> getBizQueryBizIdMap(Map<String, Object> paramMap) throws KDException {

        // A missing limit falls back to 5000; a missing resourceCheckId leaves the range config
        // empty, which selects the non-zero default.
        int errorLimitCount = extractErrorLimitCount(paramMap);
        Long resourceId = (Long) paramMap.get("resourceCheckId");

        ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "10", "entrydetailmsg",
                ResManager.loadKDString("查询目标数据：获取工艺路线工序活动的基本数量数据。",
                        "RouteBaseQtyRangeCheckPlugin_0", APPPARAM));

        // 加载方案存储的校验参数（deviationmin / deviationmax）
        RangeConfig config = loadRangeConfig(resourceId);

        // 过滤条件
        QFilter paramQFilter = (QFilter) paramMap.get("qfilter");
        QFilter entryRangeFilter = buildEntryRangeFilter(config);

        // Both filters go to the query as one array, so a route row must satisfy the caller's
        // filter and the range filter together.
        List<QFilter> filterList = new ArrayList<>(2);
        if (paramQFilter != null) {
            filterList.add(paramQFilter);
        }
        if (entryRangeFilter != null) {
            filterList.add(entryRangeFilter);
        }
        QFilter[] filters = filterList.toArray(new QFilter[0]);

        // 查询工艺路线，按工序（行级别）填充基本数量
        String selectFields = "id," + FIELD_ROUTE_NUMBER + "," + FIELD_ROUTE_NAME
                + "," + FIELD_ROUTE_MATERIAL + "," + FIELD_ROUTE_CREATEORG
                + "," + FIELD_PROCESS_ENTRY_ID + "," + FIELD_PROCESS_OPRNO
                + "," + FIELD_ACT_BASEQTY;
        // Each returned row combines route header fields with one process entry and one of its
        // activities.
        DynamicObjectCollection routes = QueryServiceHelper.query(ENTITY_PDM_ROUTE, selectFields, filters);

        List<Map<String, Object>> errorList = new ArrayList<>(256);
        int errorCount = 0;

        for (DynamicObject obj : routes) {
            // The limit is checked before a row is handled, so a limit of 3 yields at most 3
            // entries and a limit of 0 yields none.
            if (errorCount >= errorLimitCount) {
                break;
            }
            // 检查基本数量范围（按行检查，entryId 为 processentry）
            Long processEntryId = obj.getLong(FIELD_PROCESS_ENTRY_ID);
            // Rows without a process entry id cannot be reported at row level; they are skipped
            // and not counted toward the limit.
            if (processEntryId == null || processEntryId <= 0) {
                continue;
            }

            // The quantity can be null; buildExceInfo handles that before formatting.
            BigDecimal baseqty = (BigDecimal) obj.get(FIELD_ACT_BASEQTY);
            String exceInfo = buildExceInfo(baseqty, config);

            Long routeId = obj.getLong("id");
            String routeNumber = obj.getString(FIELD_ROUTE_NUMBER);
            String routeName = obj.getString(FIELD_ROUTE_NAME);
            Long materialId = obj.getLong(FIELD_ROUTE_MATERIAL);
            Long orgId = obj.getLong(FIELD_ROUTE_CREATEORG);
            String oprno = obj.getString(FIELD_PROCESS_OPRNO);

            // Route name goes into bizotherinfo and the operation number into reserve1, with null
            // replaced by an empty string.
            Map<String, Object> errorEntry = new HashMap<>(16);
            errorEntry.put("bizbillid", routeId);
            errorEntry.put("bizbillno", routeNumber);
            // 行级别：记录 processentry 的 entryId 和工序号
            errorEntry.put("bizbillentryid", processEntryId);
            errorEntry.put("bizmaterial", materialId);
            errorEntry.put("bizorg", orgId);
            errorEntry.put("bizexceinfo", exceInfo);
            errorEntry.put("bizotherinfo", routeName != null ? routeName : "");
            errorEntry.put("reserve1", oprno != null ? oprno : "");
            errorList.add(errorEntry);

            errorCount++;
        }

        Map<Object, Object> resultMap = new HashMap<>(16);
        // With no exceptions the map stays empty rather than holding an empty list.
        if (!errorList.isEmpty()) {
            resultMap.put(TOP_LEVEL_KEY, errorList);
        }

        // The logged count equals the size of the returned list.
        ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "80", "entrydetailmsg",
                String.format(ResManager.loadKDString(
                        "结果汇总：完成工艺路线基本数量范围检查，共发现%1$s条异常记录。",
                        "RouteBaseQtyRangeCheckPlugin_1", APPPARAM), errorCount));

        return resultMap;
    }

    /**
     * 本插件不使用此方法，始终返回 null。
     */
    @Override
    public Set<Object> getBizQueryBizIdSet(Map<String, Object> paramMap) throws KDException {
        // Callers receive null, not an empty set.
        return null;
    }

    /**
     * 构建基本数量过滤条件。
     * <p>有指定最小/最大值时，检出小于下限或大于上限的记录；
     * 全空时检出基本数量 != 0 的记录。</p>
     */
    private QFilter buildEntryRangeFilter(RangeConfig config) {
        // No bound configured: non-zero is expressed as below zero OR above zero.
        if (config.deviationMin == null && config.deviationMax == null) {
            // 默认逻辑：过滤出基本数量不为 0 的行
            QFilter belowZero = new QFilter(FIELD_ACT_BASEQTY, "<", BigDecimal.ZERO);
            QFilter aboveZero = new QFilter(FIELD_ACT_BASEQTY, ">", BigDecimal.ZERO);
            return belowZero.or(aboveZero);
        } else {
            // With min 1 and max 5 the filter becomes baseqty < 1 OR baseqty > 5; with only max 5
            // it is baseqty > 5.
            QFilter filter = null;
            if (config.deviationMin != null) {
                QFilter f = new QFilter(FIELD_ACT_BASEQTY, "<", config.deviationMin);
                filter = filter == null ? f : filter.or(f);
            }
            if (config.deviationMax != null) {
                QFilter f = new QFilter(FIELD_ACT_BASEQTY, ">", config.deviationMax);
                filter = filter == null ? f : filter.or(f);
            }
            // At least one bound is set in this branch, so the returned filter is non-null.
            return filter;
        }
    }

    /**
     * 构建错误信息描述（工时为空、工时不为 0、低于下限或高于上限）
     */
    private String buildExceInfo(BigDecimal baseqty, RangeConfig config) {
        // Null is handled first so that the later branches can call stripTrailingZeros safely.
        if (baseqty == null) {
            return ResManager.loadKDString("工时为空",
                    "RouteBaseQtyRangeCheckPlugin_2", APPPARAM);
        }
        // Same no-bound condition as buildEntryRangeFilter, so the message matches the default
        // filter.
        if (config.deviationMin == null && config.deviationMax == null) {
            // 默认模式：基本数量不等于 0
            return String.format(ResManager.loadKDString("工时 %1$s ≠ 0",
                    "RouteBaseQtyRangeCheckPlugin_3", APPPARAM),
                    baseqty.stripTrailingZeros().toPlainString());
        }
        // stripTrailingZeros with toPlainString shows 2.500 as "2.5" and 100 as "100" rather than
        // "1E+2".
        String qtyStr = baseqty.stripTrailingZeros().toPlainString();
        // Example: min 1 and quantity 0.5 gives "工时 0.5 < 下限1".
        if (config.deviationMin != null && baseqty.compareTo(config.deviationMin) < 0) {
            return String.format(ResManager.loadKDString("工时 %1$s < 下限%2$s",
                    "RouteBaseQtyRangeCheckPlugin_4", APPPARAM),
                    qtyStr,
                    config.deviationMin.stripTrailingZeros().toPlainString());
        }
        // Reached when the lower bound is absent or not broken and an upper bound is set; the
        // upper bound is shown beside the quantity.
        if (config.deviationMax != null) {
            return String.format(ResManager.loadKDString("工时 %1$s > 上限%2$s",
                    "RouteBaseQtyRangeCheckPlugin_5", APPPARAM),
                    qtyStr,
                    config.deviationMax.stripTrailingZeros().toPlainString());
        }
        // Reached only when a lower bound alone is set and the quantity is not below it.
        return "";
    }

    /**
     * 从方案的 plugincheckparaentry 分录加载范围配置（deviationmin / deviationmax）
     */
    private RangeConfig loadRangeConfig(Long resourceId) {
        RangeConfig config = new RangeConfig();
        // A null id yields an empty config, which selects the non-zero default.
        if (resourceId == null) {
            return config;
        }
        try {
            // Query flattens the scheme to one row per parameter entry, limited to this scheme id.
            DynamicObjectCollection dyn = QueryServiceHelper.query(
                    ENTITY_RESOURCECHECK,
                    "id,plugincheckparaentry.checkparafieldjavanumber,"
                            + "plugincheckparaentry.checkparajavfieldvalue_tag,"
                            + "plugincheckparaentry.checkparajavafieldtype",
                    new QFilter[]{new QFilter("id", "=", resourceId)});

            for (DynamicObject resource : dyn) {
                String fieldNumber = resource.getString("plugincheckparaentry.checkparafieldjavanumber");
                String fieldValue = resource.getString("plugincheckparaentry.checkparajavfieldvalue_tag");
                // An empty value leaves the matching bound unset.
                if (StringUtils.isEmpty(fieldValue)) {
                    continue;
                }
                try {
                    // Rows with other field numbers are ignored; if a bound's number occurs twice,
                    // the later row overwrites the earlier one.
                    switch (fieldNumber) {
                        case PARAM_DEVIATION_MIN:
                            // Non-numeric text throws here, as does a row with no field number.
                            // The catch below leaves this bound unset, and later parameter rows
                            // are still read.
                            config.deviationMin = new BigDecimal(fieldValue);
                            break;
                        case PARAM_DEVIATION_MAX:
                            config.deviationMax = new BigDecimal(fieldValue);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // 该行参数无效时忽略，继续读取后续参数
                }
            }
        } catch (Exception e) {
            // 加载校验参数失败时忽略，沿用已读取的配置
        }
        return config;
    }

    /**
     * 从参数Map提取错误限制量，缺失时使用默认值5000。
     *
     * @param paramMap System calling convention parameter
     */
    private int extractErrorLimitCount(Map<String, Object> paramMap) {
        Object limitObj = paramMap.get("errorlimitcount");
        // Example: no entry gives 5000, while an entry of 200 gives 200.
        return limitObj == null ? DEFAULT_ERROR_LIMIT : (Integer) limitObj;
    }

    /**
     * 范围配置内部类
     */
    private static class RangeConfig {
        /**
         * Null means the bound is not configured; both null switches on the non-zero default.
         */
        BigDecimal deviationMin;
        BigDecimal deviationMax;
    }
}
