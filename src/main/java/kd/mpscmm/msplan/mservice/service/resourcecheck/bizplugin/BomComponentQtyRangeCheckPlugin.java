/*
 * Flags manufacturing BOM entry rows whose numerator or denominator quantity lies outside bounds
 * read from the plugin parameter entries of the resource-check scheme. getBizQueryBizIdMap builds
 * a RangeConfig with loadRangeConfig and turns the configured bounds into an OR query filter with
 * buildEntryRangeFilter. It queries the BOM rows, then checks each row again in Java through
 * appendNumeratorCheck and appendDenominatorCheck, which share one message builder per row. Each
 * failing row becomes a map of result fields, and these are collected under key 0 until the error
 * limit is reached; the set method contributes nothing.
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
 * BOM组件分母/分子范围检查
 * 支持单据体分子分母上下限配置
 */
public class BomComponentQtyRangeCheckPlugin implements IResourceCheckGetDataService {

    // ==================== 常量定义 ====================

    private static final String APPPARAM = "mpscmm-msplan-mservice";
    /**
     * Check scheme entity whose plugin parameter entry holds the bound values; loadRangeConfig
     * queries it by id.
     */
    private static final String ENTITY_RESOURCECHECK = "msplan_resourcecheck";
    private static final String ENTITY_PDM_MFTBOM = "pdm_mftbom";

    // BOM单根字段
    private static final String FIELD_BOM_NUMBER = "number";
    private static final String FIELD_BOM_NAME = "name";
    private static final String FIELD_BOM_ORG = "org";
    private static final String FIELD_BOM_MATERIALID = "materialid";

    // BOM单据体字段（使用分录关联方式）
    private static final String ENTRY_BOM_ENTRY = "entry";
    /**
     * Entry fields are read on each result row next to the header fields, so every row is handled
     * as one BOM entry.
     */
    private static final String FIELD_ENTRY_ID = "entry.id";
    private static final String FIELD_ENTRY_NUMERATOR = "entry.entryqtynumerator";
    private static final String FIELD_ENTRY_DENOMINATOR = "entry.entryqtydenominator";
    private static final String FIELD_ENTRY_SEQ = "entry.seq";

    /**
     * Cap on error records, used when the caller passes no errorlimitcount.
     */
    private static final int DEFAULT_ERROR_LIMIT = 5000;
    /**
     * The single key under which the whole error list is returned.
     */
    private static final Long TOP_LEVEL_KEY = 0L;

    // 参数字段编码（对应检查方案变量配置中的编码）
    private static final String PARAM_NUMERATOR_UP = "numeratorup";
    private static final String PARAM_NUMERATOR_DOWN = "numeratordown";
    private static final String PARAM_DENOMINATOR_UP = "denominatorup";
    private static final String PARAM_DENOMINATOR_DOWN = "denominatordown";

    // ==================== 实现接口方法 ====================

    @Override
    public Map<Object, Object> getBizQueryBizIdMap(Map<String, Object> paramMap) throws KDException {
        int errorLimitCount = extractErrorLimitCount(paramMap);
        // resourceCheckId keys both the log rows and the scheme lookup; a null id yields a config
        // with no bounds, and so no errors.
        Long resourceId = (Long) paramMap.get("resourceCheckId");

        // 记录日志
        ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "10", "entrydetailmsg",
                ResManager.loadKDString("查询目标数据：获取BOM组件分录的分子分母数据。",
                        "BomComponentQtyRangeCheckPlugin_0", APPPARAM));

        // 读取检查方案中配置的范围
        RangeConfig config = loadRangeConfig(resourceId);

        // The caller's filter is optional; when both it and the range filter are null, the query
        // runs with no filters at all.
        QFilter paramQFilter = (QFilter) paramMap.get("qfilter");
        // Null when the scheme sets no bound.
        QFilter entryRangeFilter = buildEntryRangeFilter(config);

        List<QFilter> filterList = new ArrayList<>(2);
        if (paramQFilter != null) {
            filterList.add(paramQFilter);
        }
        if (entryRangeFilter != null) {
            filterList.add(entryRangeFilter);
        }
        QFilter[] filters = filterList.toArray(new QFilter[0]);

        // id and the header fields fill the error record, while entry.id and the two quantities
        // are read per entry.
        String selectFields = "id,"
                + FIELD_BOM_NUMBER + ","
                + FIELD_BOM_NAME + ","
                + FIELD_BOM_ORG + ","
                + FIELD_BOM_MATERIALID + ","
                + FIELD_ENTRY_ID + ","
                + FIELD_ENTRY_SEQ + ","
                + FIELD_ENTRY_NUMERATOR + ","
                + FIELD_ENTRY_DENOMINATOR;

        DynamicObjectCollection boms =
                QueryServiceHelper.query(ENTITY_PDM_MFTBOM, selectFields, filters);

        List<Map<String, Object>> errorList = new ArrayList<>(256);
        int errorCount = 0;

        // A row becomes an error record only when the checks below find a bound it breaks; the
        // range filter in the query picks out-of-range rows only when a bound is configured.
        for (DynamicObject obj : boms) {
            // The limit is tested before a row is examined, so at most errorLimitCount records are
            // built; with a limit of 0 the loop ends at once and an empty map is returned.
            if (errorCount >= errorLimitCount) {
                break;
            }

            // Rows without a positive entry id are skipped and are not counted toward the limit.
            Long entryId = obj.getLong(FIELD_ENTRY_ID);
            if (entryId == null || entryId <= 0) {
                continue;
            }

            // Either quantity may be null; the check methods treat a null value as in range.
            BigDecimal numerator = (BigDecimal) obj.get(FIELD_ENTRY_NUMERATOR);
            BigDecimal denominator = (BigDecimal) obj.get(FIELD_ENTRY_DENOMINATOR);

            // Both checks append to this one builder, so a row failing both gets the numerator
            // message first, then "; " and the denominator message.
            StringBuilder exceInfoBuilder = new StringBuilder(128);

            // 检查分子并追加异常信息
            boolean abnormal = appendNumeratorCheck(exceInfoBuilder, numerator, config);

            // 检查分母并追加异常信息
            abnormal |= appendDenominatorCheck(exceInfoBuilder, denominator, config);

            // Rows within every configured bound are no errors and do not count toward the limit.
            if (!abnormal) {
                continue;
            }

            // 获取BOM单根层级信息
            Long bomId = obj.getLong("id");
            String bomNumber = obj.getString(FIELD_BOM_NUMBER);
            String bomName = obj.getString(FIELD_BOM_NAME);
            Long orgId = obj.getLong(FIELD_BOM_ORG);
            Long bomMaterialId = obj.getLong(FIELD_BOM_MATERIALID);

            // 构建异常记录
            Map<String, Object> errorEntry = new HashMap<>(16);
            errorEntry.put("bizbillid", bomId);
            errorEntry.put("bizbillno", bomNumber);
            errorEntry.put("bizbillentryid", entryId);
            errorEntry.put("bizmaterial", bomMaterialId);
            errorEntry.put("bizorg", orgId);
            // The joined message text is trimmed, and a null BOM name is stored as an empty
            // string.
            errorEntry.put("bizexceinfo", exceInfoBuilder.toString().trim());
            errorEntry.put("bizotherinfo", bomName != null ? bomName : "");

            errorList.add(errorEntry);
            errorCount++;
        }

        // With no errors the map stays empty and has no 0 key, rather than holding an empty list.
        Map<Object, Object> resultMap = new HashMap<>(16);
        if (!errorList.isEmpty()) {
            resultMap.put(TOP_LEVEL_KEY, errorList);
        }

        // 记录日志
        ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "80", "entrydetailmsg",
                String.format(ResManager.loadKDString("结果汇总：完成BOM组件分子分母范围检查，共发现%1$s条异常记录。",
                        "BomComponentQtyRangeCheckPlugin_1", APPPARAM), errorCount));
        return resultMap;
    }

    /**
     * This plugin returns its results only through the map; the set method returns null.
     */
    @Override
    public Set<Object> getBizQueryBizIdSet(Map<String, Object> paramMap) throws KDException {
        return null;
    }

    // ==================== 私有辅助方法 ====================

    private QFilter buildEntryRangeFilter(RangeConfig config) {
        // Each configured bound adds a strict comparison ORed to the others, so a row matches when
        // it lies outside any one bound. For example, numeratorDown 1 and denominatorUp 100 give
        // numerator < 1 OR denominator > 100. A value equal to a bound does not match, the same as
        // in the Java checks.
        QFilter filter = null;

        if (config.numeratorDown != null) {
            QFilter f = new QFilter(FIELD_ENTRY_NUMERATOR, "<", config.numeratorDown);
            filter = (filter == null) ? f : filter.or(f);
        }
        if (config.numeratorUp != null) {
            QFilter f = new QFilter(FIELD_ENTRY_NUMERATOR, ">", config.numeratorUp);
            filter = (filter == null) ? f : filter.or(f);
        }

        if (config.denominatorDown != null) {
            QFilter f = new QFilter(FIELD_ENTRY_DENOMINATOR, "<", config.denominatorDown);
            filter = (filter == null) ? f : filter.or(f);
        }
        if (config.denominatorUp != null) {
            QFilter f = new QFilter(FIELD_ENTRY_DENOMINATOR, ">", config.denominatorUp);
            filter = (filter == null) ? f : filter.or(f);
        }
        return filter;
    }

    /**
     * 追加分子检查结果
     * @return true表示异常，false表示正常
     */
    private boolean appendNumeratorCheck(StringBuilder sb, BigDecimal numerator, RangeConfig config) {
        boolean abnormal = false;

        // A null numerator counts as normal and appends nothing.
        if (numerator == null) {
            return false;
        }

        // Strict comparisons, so a value equal to a bound passes. If the lower bound exceeds the
        // upper one, a single value can fail both tests and get two messages.
        if (config.numeratorDown != null && numerator.compareTo(config.numeratorDown) < 0) {
            // "; " separates this message from any already in the shared builder.
            if (sb.length() > 0) {
                sb.append("; ");
            }
            // stripTrailingZeros drops scale noise and toPlainString avoids exponent form. So a
            // numerator of 12.50 prints as 12.5, and a bound of 10 prints as 10 rather than 1E+1.
            sb.append(String.format(
                    ResManager.loadKDString("分子%1$s < 下限%2$s", "BomComponentQtyRangeCheckPlugin_2", APPPARAM),
                    numerator.stripTrailingZeros().toPlainString(),
                    config.numeratorDown.stripTrailingZeros().toPlainString()));
            abnormal = true;
        }
        // Example: numeratorDown 1, numeratorUp 10 and numerator 12.50 fail only this test and
        // append the upper-limit message with 12.5 and 10.
        if (config.numeratorUp != null && numerator.compareTo(config.numeratorUp) > 0) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(String.format(
                    ResManager.loadKDString("分子%1$s > 上限%2$s", "BomComponentQtyRangeCheckPlugin_3", APPPARAM),
                    numerator.stripTrailingZeros().toPlainString(),
                    config.numeratorUp.stripTrailingZeros().toPlainString()));
            abnormal = true;
        }
        return abnormal;
    }

    /**
     * 追加分母检查结果
     * @return true表示异常，false表示正常
     */
    private boolean appendDenominatorCheck(StringBuilder sb, BigDecimal denominator, RangeConfig config) {
        // Mirrors appendNumeratorCheck for the denominator bounds, with the same null, equality,
        // separator and formatting rules.
        boolean abnormal = false;

        if (denominator == null) {
            return false;
        }

        if (config.denominatorDown != null && denominator.compareTo(config.denominatorDown) < 0) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(String.format(
                    ResManager.loadKDString("分母%1$s < 下限%2$s", "BomComponentQtyRangeCheckPlugin_4", APPPARAM),
                    denominator.stripTrailingZeros().toPlainString(),
                    config.denominatorDown.stripTrailingZeros().toPlainString()));
            abnormal = true;
        }
        if (config.denominatorUp != null && denominator.compareTo(config.denominatorUp) > 0) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(String.format(
                    ResManager.loadKDString("分母%1$s > 上限%2$s", "BomComponentQtyRangeCheckPlugin_5", APPPARAM),
                    denominator.stripTrailingZeros().toPlainString(),
                    config.denominatorUp.stripTrailingZeros().toPlainString()));
            abnormal = true;
        }
        return abnormal;
    }

    /**
     * Starts with all four bounds null, meaning no limit, and fills only those that are found.
     */
    private RangeConfig loadRangeConfig(Long resourceId) {
        RangeConfig config = new RangeConfig();
        if (resourceId == null) {
            return config;
        }

        // A failing query leaves every bound null.
        try {
            // Selecting entry fields gives one result row per parameter entry of the scheme, each
            // carrying a code and a value.
            String selectFields = "id,"
                    + "plugincheckparaentry.checkparafieldjavanumber,"
                    + "plugincheckparaentry.checkparajavfieldvalue_tag,"
                    + "plugincheckparaentry.checkparajavafieldtype";

            QFilter qFilter = new QFilter("id", "=", resourceId);

            DynamicObjectCollection dyn =
                    QueryServiceHelper.query(ENTITY_RESOURCECHECK, selectFields, new QFilter[]{qFilter});

            for (DynamicObject resource : dyn) {
                String fieldNumber = resource.getString("plugincheckparaentry.checkparafieldjavanumber");
                String fieldValue = resource.getString("plugincheckparaentry.checkparajavfieldvalue_tag");

                // Rows with no value are skipped, leaving that bound unset.
                if (StringUtils.isEmpty(fieldValue)) {
                    continue;
                }

                // A row that fails, such as a non-numeric value or a row with no code (a switch on
                // a null string throws), leaves its bound null; the rows after it are still read.
                try {
                    // A code repeated in a later row overwrites the earlier value; unknown codes
                    // are ignored.
                    switch (fieldNumber) {
                        case PARAM_NUMERATOR_UP:
                            config.numeratorUp = new BigDecimal(fieldValue);
                            break;
                        case PARAM_NUMERATOR_DOWN:
                            config.numeratorDown = new BigDecimal(fieldValue);
                            break;
                        case PARAM_DENOMINATOR_UP:
                            config.denominatorUp = new BigDecimal(fieldValue);
                            break;
                        case PARAM_DENOMINATOR_DOWN:
                            config.denominatorDown = new BigDecimal(fieldValue);
                            break;
                        default:
                            break;
                    }
                } catch (Exception ignore) {
                    // ignore
                }
            }
        } catch (Exception ignore) {
            // ignore
        }

        return config;
    }

    private int extractErrorLimitCount(Map<String, Object> paramMap) {
        Object limitObj = paramMap.get("errorlimitcount");
        // An absent value gives DEFAULT_ERROR_LIMIT; a value that is not an Integer throws
        // ClassCastException before anything is logged or queried.
        return (limitObj == null) ? DEFAULT_ERROR_LIMIT : (Integer) limitObj;
    }

    /**
     * Bounds from the check scheme; a null field means that side goes unchecked, both in the query
     * filter and in the per-row checks.
     */
    private static class RangeConfig {
        BigDecimal numeratorUp;
        BigDecimal numeratorDown;
        BigDecimal denominatorUp;
        BigDecimal denominatorDown;
    }
}
