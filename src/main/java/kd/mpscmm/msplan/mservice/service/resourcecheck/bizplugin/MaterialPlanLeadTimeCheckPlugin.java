/*
 * Flags approved, enabled material plans whose five lead times add up to less than a minimum or
 * more than a maximum. getBizQueryBizIdMap reads the bounds and an optional start date through
 * loadDeviationConfig, queries mpdm_materialplan into a DataSet, and lets the DataSet filter keep
 * only the out-of-range rows. Each kept row becomes an error entry with a message from
 * buildAbnormalInfo, until the error limit is reached, and all entries are returned under key 0.
 * The DataSet is closed in a finally block, and progress rows at stages 10 and 80 go to the check
 * log.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.bizplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.resourcecheck.IResourceCheckGetDataService;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/********************************************************************
 * 类说明: 物料计划提前期检查插件<br>
 *
 * <p>
 * 检查规则：检查提前期总和（固定提前期+变更提前期+检验提前期+预处理提前期+延迟提前期） 是否在可接受的偏差范围之内<br>
 * <p>
 * 检查范围 物料计划信息
 ********************************************************************/
public class MaterialPlanLeadTimeCheckPlugin implements IResourceCheckGetDataService
{
    /** 日志 */
    private static final Log log = LogFactory.getLog(MaterialPlanLeadTimeCheckPlugin.class);
    
    /** 运行参数 */
    private static final String APPPARAM = "mpscmm-msplan-mservice";
    
    /** 检查参数实体 */
    private static final String ENTITY_RESOURCECHECK = "msplan_resourcecheck";
    
    /** 物料计划实体 */
    private static final String ENTITY_MPDM_MATERIALPLAN = "mpdm_materialplan";

    
    /** 字段常量：ID */
    private static final String FIELD_ID = "id";

    /** 字段常量：number */
    private static final String FIELD_NUMBER = "number";

    /** 字段常量：name */
    private static final String FIELD_NAME = "name";

    /** 字段常量：status */
    private static final String FIELD_STATUS = "status";

    /** 字段常量：masterId */
    private static final String FIELD_MASTERID = "masterid";

    /** 字段常量：enable */
    private static final String FIELD_ENABLE = "enable";

    /** 字段常量：createOrg */
    private static final String FIELD_CREATEORG = "createorg";

    /** 字段常量：固定提前期 */
    private static final String FIELD_FIXEDLEADTIME = "fixedleadtime";

    /** 字段常量：变更提前期 */
    private static final String FIELD_CHANGELEADTIME = "changeleadtime";

    /** 字段常量：检验提前期 */
    private static final String FIELD_INSPECTIONLEADTIME = "inspectionleadtime";

    /** 字段常量：预处理提前期 */
    private static final String FIELD_PREPROCESSINGTIME = "preprocessingtime";

    /** 字段常量：延迟提前期 */
    private static final String FIELD_POSTPROCESSINGTIME = "postprocessingtime";

    /** 默认错误限制数 */
    private static final int DEFAULT_ERROR_LIMIT = 5000;

    /** 顶级分组Key */
    private static final Long TOP_LEVEL_KEY = 0L;

    /** 检查参数：最小偏差 */
    private static final String PARAM_DEVIATION_MIN = "deviationmin";

    /** 检查参数：最大偏差 */
    private static final String PARAM_DEVIATION_MAX = "deviationmax";

    /** 检查参数：日期 */
    private static final String PARAM_SEARCH_DATE = "searchdate";

    /** 状态常量：已审核 */
    private static final String STATUS_APPROVED = "C";

    /** 启用常量：启用 */
    private static final String ENABLE_YES = "1";

    // 过滤表达式：提前期总和
    private static final String LEADTIME_SUM_EXPR = FIELD_FIXEDLEADTIME + " + " + FIELD_CHANGELEADTIME + " + "
            + FIELD_INSPECTIONLEADTIME + " + " + FIELD_PREPROCESSINGTIME + " + " + FIELD_POSTPROCESSINGTIME;
    
    /**
     * Returns a map with key 0 holding at most errorLimitCount error entries, or an empty map when
     * no plan is out of range.
     */
    @Override
    public Map<Object, Object> getBizQueryBizIdMap(Map<String, Object> paramMap) throws KDException
    {
        // 1. 提取参数
        int errorLimitCount = extractErrorLimitCount(paramMap);
        // May be null; then loadDeviationConfig returns its defaults of zero for both bounds and
        // no start date.
        Long resourceId = (Long)paramMap.get("resourceCheckId");
        
        // 2. 记录日志：获取目标数据
        ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "10",
                "entrydetailmsg",
                ResManager.loadKDString("查询目标数据：获取物料计划信息提前期数据。", "MaterialPlanLeadTimeCheckPlugin_0",
                        APPPARAM, new Object[0]));
        
        // 3. 加载检查配置参数（偏差范围和起始日期）
        DeviationConfig config = loadDeviationConfig(resourceId);
        // Stays null unless a non-empty, numeric searchdate parameter was found, in which case it
        // limits plans by creation time below.
        Date startDate = config.searchDate;
        
        log.info("MaterialPlanLeadTimeCheckPlugin config: deviationMin=" + config.deviationMin + ", deviationMax=" + config.deviationMax + ", searchdate=" + config.searchDate);
        
        // 4. 构建基础查询（已审核且启用的计划）
        QFilter baseFilter = new QFilter(FIELD_STATUS, "=", STATUS_APPROVED)
                .and(new QFilter(FIELD_ENABLE, "=", ENABLE_YES));
        
        // 5. 合并外部传入的过滤条件
        QFilter paramQFilter = (QFilter)paramMap.get("qfilter");
        // A caller filter is ANDed onto the approved-and-enabled condition, so it can only narrow
        // the set, never widen it.
        if (paramQFilter != null)
        {
            baseFilter = baseFilter.and(paramQFilter);
        }
        
        // 6. 添加创建日期条件（如果指定了起始日期）
        if (startDate != null)
        {
            // Only plans created at or after this instant are read; the bound is inclusive.
            baseFilter = baseFilter.and(new QFilter("createtime", ">=", startDate));
        }
        
        // 7. 构建查询字段
        String selectFields = FIELD_ID + ", " + FIELD_NUMBER + ", " + FIELD_NAME + ", " + FIELD_CREATEORG + ", "
                + FIELD_MASTERID + ", " + FIELD_FIXEDLEADTIME + ", " + FIELD_CHANGELEADTIME + ", " + FIELD_INSPECTIONLEADTIME
                + ", " + FIELD_PREPROCESSINGTIME + ", " + FIELD_POSTPROCESSINGTIME;
        
        // 8. 执行DataSet查询
        DataSet ds = QueryServiceHelper.queryDataSet(MaterialPlanLeadTimeCheckPlugin.class.getName(),
                ENTITY_MPDM_MATERIALPLAN, selectFields, new QFilter[] { baseFilter }, "");
        
        // The try-finally closes the DataSet even when filtering or row reading throws; because ds
        // is reassigned by filter, the filtered set is the one closed.
        try
        {
            // 9. 使用DataSet过滤器检查提前期是否异常
            Map<String, Object> filterParams = new HashMap<>(4);
            // The bounds are bound as named parameters of the filter expression. With min 5 and
            // max 10, lead times 2+1+0+3+0 = 6 pass, while 2+1+0+3+6 = 12 is kept as an error. A
            // sum equal to either bound passes, and with the default bounds of zero any positive
            // sum is flagged.
            filterParams.put("devmin", config.deviationMin);
            filterParams.put("devmax", config.deviationMax);
            ds = ds.filter("(" + LEADTIME_SUM_EXPR + ") < devmin OR (" + LEADTIME_SUM_EXPR + ") > devmax",
                    filterParams);
            
            // 10. 构建结果列表
            List<Map<String, Object>> errorList = new ArrayList<>();
            int errorCount = 0;
            
            for (Row row : ds)
            {
                // Rows with an id of zero or less are skipped and do not count toward the limit.
                Long planId = row.getLong(FIELD_ID);
                // 跳过无效ID
                if (planId <= 0)
                {
                    continue;
                }
                
                // 提取提前期字段
                BigDecimal sum = getBigDecimal(row, FIELD_FIXEDLEADTIME).add(getBigDecimal(row, FIELD_CHANGELEADTIME))
                        .add(getBigDecimal(row, FIELD_INSPECTIONLEADTIME))
                        .add(getBigDecimal(row, FIELD_PREPROCESSINGTIME))
                        .add(getBigDecimal(row, FIELD_POSTPROCESSINGTIME));
                
                // 构建错误记录
                Map<String, Object> errorEntry = new HashMap<>(16);
                // The sum is recomputed in Java with null lead times read as zero, and each entry
                // carries the plan id, number, create org, master id and name under the biz keys.
                errorEntry.put("bizbillid", planId);
                errorEntry.put("bizbillno", row.getString(FIELD_NUMBER));
                errorEntry.put("bizorg", row.getLong(FIELD_CREATEORG));
                errorEntry.put("bizmaterial", row.getLong(FIELD_MASTERID));
                errorEntry.put("bizotherinfo", row.getString(FIELD_NAME));
                errorEntry.put("bizexceinfo", buildAbnormalInfo(sum, config));
                
                errorList.add(errorEntry);
                // The limit is checked after the entry is added, so at most errorLimitCount
                // entries are kept; a limit of zero or below still lets the first entry through
                // before the loop stops.
                errorCount++;
                
                // 达到限制数量则停止
                if (errorCount >= errorLimitCount)
                {
                    break;
                }
            }
            
            // 11. 构建返回结果
            Map<Object, Object> resultMap = new HashMap<>(16);
            // Key 0 is added only when there is at least one entry, so an empty result is an empty
            // map.
            if (!errorList.isEmpty())
            {
                resultMap.put(TOP_LEVEL_KEY, errorList);
            }
            
            // 12. 记录日志
            if(errorCount == 0)
            {
                // When nothing is found, this row is written and the summary row below is written
                // as well, so stage 80 gets two rows.
                ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "80", "entrydetailmsg", 
                    ResManager.loadKDString("结果汇总：未找到提前期异常的物料计划信息。", "MaterialPlanLeadTimeCheckPlugin_2",
                                        APPPARAM, new Object[0]));
            }
            // The loaded template holds one %s placeholder, which is filled with the error count.
            String summaryMsg = String.format(ResManager.loadKDString("结果汇总：完成物料计划信息提前期检查，共发现%s条异常记录。", "MaterialPlanLeadTimeCheckPlugin_3",
                    APPPARAM, new Object[0]), errorCount);
            ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "80", "entrydetailmsg", summaryMsg);
            
            return resultMap;
        }
        finally
        {
            // 13. 关闭DataSet
            ds.close();
        }
    }
    
    @Override
    public Set<Object> getBizQueryBizIdSet(Map<String, Object> paramMap) throws KDException
    {
        // This check delivers its results only through getBizQueryBizIdMap.
        return null;
    }
    
    /**
     * 方法说明: 加载偏差范围配置和起始日期<br>
     *
     * @param resourceId 资源检查ID
     * @return 偏差配置对象，包含最小/最大偏差和起始日期
     */
    private DeviationConfig loadDeviationConfig(Long resourceId)
    {
        // Both bounds start at zero and the date at null; each is overwritten only by a parameter
        // that parses.
        DeviationConfig config = new DeviationConfig();
        
        // Without a check id no parameters are read and the defaults are returned.
        if (resourceId == null)
        {
            return config;
        }
        
        try
        {
            // 查询检查参数
            DynamicObjectCollection dyn = QueryServiceHelper.query(ENTITY_RESOURCECHECK,
                    "id,plugincheckparaentry.checkparafieldjavanumber,plugincheckparaentry.checkparajavfieldvalue_tag,"
                            + "plugincheckparaentry.checkparajavafieldtype",
                    new QFilter[] { new QFilter(FIELD_ID, "=", resourceId) });
            
            // 遍历参数，提取配置值
            for (DynamicObject resource : dyn)
            {
                // The query yields one row per parameter entry, so each parameter is seen once;
                // unknown field numbers fall to the default case.
                String fieldNumber = resource.getString("plugincheckparaentry.checkparafieldjavanumber");
                String fieldValue = resource.getString("plugincheckparaentry.checkparajavfieldvalue_tag");
                
                // 跳过空值
                if(StringUtils.isEmpty(fieldValue))
                {
                	// An empty value leaves that setting at its default.
                	continue;
                }
                
                // A switch on a null field number throws NullPointerException, as does a
                // non-numeric value. That is caught and logged here, so this entry keeps its
                // default and the remaining entries are still read.
                try
                {
                    switch (fieldNumber)
                    {
                        case PARAM_DEVIATION_MIN:
                            // 解析最小偏差值
                            config.deviationMin = new BigDecimal(fieldValue);
                            break;
                            
                        case PARAM_DEVIATION_MAX:
                            // 解析最大偏差值
                            config.deviationMax = new BigDecimal(fieldValue);
                            break;
                            
                        // The date is stored as epoch milliseconds in the parameter value.
                        case PARAM_SEARCH_DATE:
                            // 解析起始日期
                            config.searchDate = new Date(Long.parseLong(fieldValue));
                            break;
                            
                        default:
                            break;
                    }
                }
                catch (Exception e)
                {
                    log.error("MaterialPlanLeadTimeCheckPlugin loadDeviationConfig error: " + e.getMessage(), e);
                }
            }
        }
        catch (Exception e)
        {
            // A failing query is logged, not thrown. The config keeps its defaults.
            log.error("MaterialPlanLeadTimeCheckPlugin loadDeviationConfig error: " + e.getMessage(), e);
        }
        
        // Whatever parsed successfully is returned; failed or missing settings keep their
        // defaults.
        return config;
    }
    
    /**
     * 方法说明: 从参数map中提取错误限制数量<br>
     *
     * @param paramMap 筛选参数Map
     * @return 错误限制数量
     */
    private int extractErrorLimitCount(Map<String, Object> paramMap)
    {
        Object limitObj = paramMap.get("errorlimitcount");
        // Falls back to 5000 when the key is absent; a present value must be an Integer or the
        // cast throws.
        return limitObj == null ? DEFAULT_ERROR_LIMIT : (Integer)limitObj;
    }
    
    /**
     * 方法说明: 从DataSet Row中获取BigDecimal值<br>
     *
     * @param row 数据行
     * @param fieldName 字段名称
     * @return BigDecimal值，如果为null则返回ZERO
     */
    private BigDecimal getBigDecimal(Row row, String fieldName)
    {
        // Null becomes zero so the add chain that sums the lead times cannot hit a null.
        BigDecimal val = row.getBigDecimal(fieldName);
        return val != null ? val : BigDecimal.ZERO;
    }
    
    /**
     * 方法说明: 解析日期字符串为Date对象<br>
     *
     * @param dateStr 日期字符串
     * @return Date对象
     */
    private Date parseSearchDate(String dateStr)
    {
        try
        {
            // Reads the text as epoch milliseconds; non-numeric text is logged as a warning and
            // yields null instead of throwing.
            return new Date(Long.parseLong(dateStr));
        }
        catch (Exception e)
        {
            log.warn("MaterialPlanLeadTimeCheckPlugin 解析searchdate失败: " + dateStr, e);
            return null;
        }
    }
    
    /**
     * 方法说明: 构建异常信息描述<br>
     *
     * @param sum 提前期总和
     * @param config 偏差配置
     * @return 异常信息文本
     */
    private String buildAbnormalInfo(BigDecimal sum, DeviationConfig config)
    {
        // stripTrailingZeros followed by toPlainString prints 12.50 as "12.5" and 10.00 as "10";
        // without toPlainString, 10.00 stripped would print as 1E+1.
        return String.format(
                ResManager.loadKDString("提前期总和=%1$s，超出允许范围[%2$s, %3$s]", "MaterialPlanLeadTimeCheckPlugin_4",
                        APPPARAM, new Object[0]),
                sum.stripTrailingZeros().toPlainString(), config.deviationMin.stripTrailingZeros().toPlainString(),
                config.deviationMax.stripTrailingZeros().toPlainString());
    }
    
    /**
     * 方法说明: 偏差配置内部类<br>
     */
    private static class DeviationConfig
    {
        /** 最小偏差 */
        BigDecimal deviationMin = BigDecimal.ZERO;
        
        /** 最大偏差 */
        BigDecimal deviationMax = BigDecimal.ZERO;
        
        /** 起始日期 */
        Date searchDate;
    }
}
