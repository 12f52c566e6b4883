/*
 * Holds the pieces of one source query, all set by the constructor: the entity name, a
 * comma-joined select list, the filter array, and the map from target field to source expression.
 * The fields are final, but the array and the map are stored exactly as passed.
 */
package kd.mpscmm.msplan.mservice.service.datafetch.model;

import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * 取数查询模型：来源实体、查询字段、过滤条件，及目标字段取自的来源字段（或表达式）
 */
public class FetchDataQueryModule {

    private final String mt;
    private final String oql;
    private final QFilter[] qFilters;
    private final Map<String, String> target2Source;

    public FetchDataQueryModule(String mt, String oql, QFilter[] qFilters, Map<String, String> target2Source) {
        this.mt = mt;
        this.oql = oql;
        this.qFilters = qFilters;
        this.target2Source = target2Source;
    }

    public String getMt() {
        return mt;
    }

    public String getOql() {
        return oql;
    }

    public QFilter[] getqFilters() {
        return qFilters;
    }

    public Map<String, String> getTarget2Source() {
        return target2Source;
    }
}
