/*
 * Runs a resource threshold check through a configurable Java plugin class and records which
 * entity records pass or fail. exec builds a filter from the stored filter rule, the checked ID
 * range and earlier successful result items. It loads the plugin by class name and hands it that
 * filter in a parameter map. The plugin returns failing IDs mapped to messages. All main-entity
 * IDs in range minus those failing IDs become A results, the failing IDs become B results, and
 * result fields are then updated. validData only loads and probes the plugin with a fixed filter.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.exec;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.msplan.mservice.resourcecheck.IResourceCheckGetDataService;
import kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecUtils;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

public class JavaResourceCheckExecService extends AbstractResourceCheckExecService {
    private static final Log log = LogFactory.getLog(JavaResourceCheckExecService.class);

    /**
     * 获取资源阈值检查插件，执行并返回数据结果集。
     **/
    @Override
    public Map<String, Object> exec(DynamicObject resourceCheckObj, DynamicObject resultTableDataObj) throws KDException {
        StringBuilder errorMsg = new StringBuilder();
        //1.基类前置操作
        Map<String, Object> resultMap = super.exec(resourceCheckObj, resultTableDataObj);

        //2.java类包路径
        String javaClassPlugin = resourceCheckObj.getString("javapluginclass");

        //3.数据过滤条件信息内容
        String filterContent = resourceCheckObj.getString("javafilterrulevalue_tag");
        // This flag gates the A rows at step 12: successful IDs are written only when it is false.
        Boolean savefaildata = resourceCheckObj.getBoolean("savefaildata"); //是否保留检查失败的数据

        QFilter javaFilter = null;
        // With no stored rule text the plugin filter starts as null and is built only from the ID
        // range merge below.
        if (filterContent != null && !"".equals(filterContent)) {
            javaFilter = getQFilter(filterContent, getMainEntityNumber());
        }

        //4.合并范围数据参数
        javaFilter = mergeIdRangeSetData(javaFilter);

        try {
            //8.获取结果表，有效的结果id
            Set<Long> resultItemSuccessIdSet = ResourceCheckUtils.getQueryResultitemSuccessIdSet(resultTableDataObj);
            // A null set skips this merge, so the plugin sees the filter without narrowing to
            // earlier successes.
            if (resultItemSuccessIdSet != null) {
                javaFilter = mergeIdRangeSetData(javaFilter, resultItemSuccessIdSet);
            }

            //5.校验类是否正确，继承了标准的接口
            Object object = Class.forName(javaClassPlugin).newInstance();
            if (IResourceCheckGetDataService.class.isInstance((object))) {
                //6.执行，组织参数
                Map<String, Object> paramMap = new HashMap<>(16);
                // These keys form the parameter map that the plugin reads. qfilter carries the
                // combined rule, range and earlier-success filter built above.
                paramMap.put("qfilter", javaFilter);
                paramMap.put("errorlimitcount", getErrorLimitCount());
                paramMap.put("idtag", getIdSetTag());
                paramMap.put("mainentity", getMainEntityNumber());
                paramMap.put("srcentity", getSrcEntityNumber());
                paramMap.put("resourceCheckId", getResourceCheckObj().getPkValue());
                paramMap.put("useOrg", getUseOrg());

                //8.执行检查，返回结果集，ID:消息
                Map<Object, Object> queryResultMap = ((IResourceCheckGetDataService) object).getBizQueryBizIdMap(paramMap);
                log.info("queryResultMap:" + queryResultMap);

                //9.获取返回结果ID
                Set<Object> queryIdSet = queryResultMap.keySet();

                //10.查询主要实体，获取有效的实体ID集合
                QFilter mainFilter = mergeIdRangeSetData(null);
                mainFilter = mergeIdRangeSetData(mainFilter, resultItemSuccessIdSet);
                DataSet queryDataSetAll = buildDataSet(resourceCheckObj, mainFilter);
                Set<Object> querySuccessIdSet = new HashSet<>(16);
                String idtag = getIdSetTag();
                for (Row arow : queryDataSetAll) {
                    querySuccessIdSet.add(arow.getLong(idtag));
                }
                closeDataSet(queryDataSetAll);

                //11.有效的ID集合 = 查询到的ID集合 - 错误信息的ID集合（含0L下结果行所指的单据）
                querySuccessIdSet.removeAll(queryIdSet);
                // The entry under key 0L is not a single ID but a list of row maps. Each row names
                // a bill by bizbillid when the ID tag is "id", or by bizbillentryid otherwise. For
                // example, with idtag "id" and a row {bizbillid=1001}, ID 1001 is dropped from the
                // success set.
                List<Map<String, Object>> queryListtop = (List<Map<String, Object>>) queryResultMap.get(0L);
                if (queryListtop != null) {
                    queryListtop.forEach(row -> querySuccessIdSet.remove(row.get("id".equals(idtag) ? "bizbillid" : "bizbillentryid")));
                }

                //12.添加A结果到结果表
                if (!savefaildata && (querySuccessIdSet != null && !querySuccessIdSet.isEmpty())) {
                    addToResultTable(querySuccessIdSet, "A");
                }

                //13.添加B结果（错误信息）到结果表
                if (!queryIdSet.isEmpty()) {

                    // Every key the plugin returned is written as a B result, including 0L when
                    // present.
                    addToResultTable(queryIdSet, "B");
                }

                //14.更新结果到结果表
                updateToResultTable(queryResultMap.keySet(),queryResultMap);

                //15.更新结果表字段值
                Map<String, Map<String, String>> resultFieldMapValue = ExecUtils.updateResultTable(resourceCheckObj);
                // Result fields computed from the check object's settings are applied after the
                // A/B rows exist.
                updateToResultTable(resultFieldMapValue);


                return resultMap;
            } else {
                errorMsg.append(String.format(ResManager.loadKDString("Java插件：%1$s未继承标准接口%2$s，不允许操作。",
                        "JavaResourceCheckExecService_01", "mpscmm-msplan-mservice", new Object[0]),
                        javaClassPlugin,
                        "kd.mpscmm.msplan.mservice.resourcecheck.IResourceCheckGetDataService"));
                // An object that does not implement IResourceCheckGetDataService is rejected
                // before any query runs.
                return buildErrrorResult(errorMsg.toString());
            }
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
            String ext = ExceptionUtils.getExceptionStackTraceMessage(ex);
            errorMsg.append(String.format(ResManager.loadKDString("Java插件执行发生错误：%1$sJava类名如下：%2$s。",
                    "JavaResourceCheckExecService_02", "mpscmm-msplan-mservice", new Object[0]),
                    ext,
                    javaClassPlugin));
            return buildErrrorResult(errorMsg.toString());

        }
    }

    /**
     * 获取校验范围Id，限于使用组织
     */
    @Override
    public Set<Long> getDataRangeIdSet() {
        Set<Long> idSet = super.getDataRangeIdSet();
        // The set from the base class is passed to applyOrgFilter and that same set is returned.
        applyOrgFilter(idSet);
        return idSet;
    }

    //查询主实体ID
    private DataSet buildDataSet(DynamicObject resourceCheckObj, QFilter mainFilter) {

        String mainEntityNumber = getMainEntityNumber();
        String mainSelectFields = getIdSetTag();

        // Only the ID tag column of the main entity is selected, with no ordering.
        return QueryServiceHelper.queryDataSet(ConfigResourceCheckExecService.class.getName() + "_a", mainEntityNumber, mainSelectFields,
                new QFilter[]{mainFilter}, "");
    }

    /**
     * 校验资源阈值检查对象数据是否有效。
     **/
    @Override
    public Map<String, Object> validData(DynamicObject resourceCheckObj) throws KDException {
        StringBuilder errorMsg = new StringBuilder();
        Map<String, Object> resultMap = super.validData(resourceCheckObj);

        String javaClassPlugin = resourceCheckObj.getString("javapluginclass");
        // A fixed id = -1 filter. The two plugin calls below only show that the plugin runs with
        // it; their return values are discarded.
        QFilter javaFilter = new QFilter("id", "=", -1L);
        //1.校验类是否正确，继承了标准的接口
        try {
            Object object = Class.forName(javaClassPlugin).newInstance();

            if (IResourceCheckGetDataService.class.isInstance((object))) {
                //2.执行，组织参数
                Map<String, Object> paramMap = new HashMap<>(16);
                paramMap.put("qfilter", javaFilter);
                //3.执行检查，返回结果集，ID:消息
                ((IResourceCheckGetDataService) object).getBizQueryBizIdMap(paramMap);
                ((IResourceCheckGetDataService) object).getBizQueryBizIdSet(paramMap);


                return resultMap;
            } else {
                errorMsg.append(String.format(ResManager.loadKDString("Java插件：%1$s未继承标准接口%2$s，不允许操作。",
                        "JavaResourceCheckExecService_01", "mpscmm-msplan-mservice", new Object[0]),
                        javaClassPlugin,
                        "kd.mpscmm.msplan.mservice.resourcecheck.IResourceCheckGetDataService"));
                return buildErrrorResult(errorMsg.toString());
            }
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
            String ext = ExceptionUtils.getExceptionStackTraceMessage(ex);
            errorMsg.append(String.format(ResManager.loadKDString("Java插件执行发生错误：%1$sJava类名如下：%2$s。",
                    "JavaResourceCheckExecService_02", "mpscmm-msplan-mservice", new Object[0]),
                    ext,
                    javaClassPlugin));
            return buildErrrorResult(errorMsg.toString());

        }
    }

}
