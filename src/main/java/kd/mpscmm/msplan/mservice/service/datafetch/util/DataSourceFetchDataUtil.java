package kd.mpscmm.msplan.mservice.service.datafetch.util;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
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
}
