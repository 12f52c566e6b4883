/*
 * Mutable bean for one plan order entered on the workbench; each field starts null and is set
 * through its setter.
 */
package kd.mpscmm.common.planscheme.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 工作台上新增的一张计划单：维度组、关键数据、日期、数量。
 */
public class NewPlanOrder {

    private String dimKey;
    private String indicatorNumber;
    /**
     * Stored as given, with its time of day intact; no truncation happens here.
     */
    private Date date;
    /**
     * No range or scale check is made here.
     */
    private BigDecimal qty;

    public String getDimKey() {
        return dimKey;
    }

    public void setDimKey(String dimKey) {
        this.dimKey = dimKey;
    }

    public String getIndicatorNumber() {
        return indicatorNumber;
    }

    public void setIndicatorNumber(String indicatorNumber) {
        this.indicatorNumber = indicatorNumber;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }
}
