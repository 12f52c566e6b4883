/*
 * Mutable bean for one key indicator: its id and number, a type code, an aggregation code, a
 * formula, a unit precision and its data source configurations.
 */
package kd.mpscmm.common.planscheme.model;

import java.util.List;

/**
 * 关键数据：系统取数指标取自其数据源配置，系统计算指标按公式由其他指标计算。
 */
public class Keyindicator {

    private Long id;
    private String number;
    /**
     * Plain String; nothing here restricts it to KeyIndicatorTypeEnum codes.
     */
    private String type;
    /**
     * Plain String; nothing here restricts it to KeyIndicatorAggTypeEnum codes.
     */
    private String aggtype;
    /**
     * Stored as given text; no parsing happens in this class.
     */
    private String formula;
    private Integer precision;
    /**
     * Null until set; the getter returns the stored list itself.
     */
    private List<DsConfig> dsConfigs;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAggtype() {
        return aggtype;
    }

    public void setAggtype(String aggtype) {
        this.aggtype = aggtype;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    /** 计量单位精度，无单位时为null */
    public Integer getPrecision() {
        return precision;
    }

    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    public List<DsConfig> getDsConfigs() {
        return dsConfigs;
    }

    public void setDsConfigs(List<DsConfig> dsConfigs) {
        this.dsConfigs = dsConfigs;
    }
}
