/*
 * Mutable bean for one edited workbench cell: dimension group key, indicator number, date, and the
 * quantity before and after the edit.
 */
package kd.mpscmm.common.planscheme.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 工作台上修改的一条明细：维度组、关键数据、日期、修改前后的数量。
 */
public class UpdateDetail {

    private String dimKey;
    private String indicatorNumber;
    /**
     * Stored as given; its time of day is not cleared here.
     */
    private Date date;
    /**
     * Together with newQty it gives the change: an edit from 10 to 15 gives newQty minus
     * originalQty of 5.
     */
    private BigDecimal originalQty;
    private BigDecimal newQty;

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

    public BigDecimal getOriginalQty() {
        return originalQty;
    }

    public void setOriginalQty(BigDecimal originalQty) {
        this.originalQty = originalQty;
    }

    public BigDecimal getNewQty() {
        return newQty;
    }

    public void setNewQty(BigDecimal newQty) {
        this.newQty = newQty;
    }
}
