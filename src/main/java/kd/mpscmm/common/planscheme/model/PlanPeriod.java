/*
 * Mutable bean for one period of the plan display range: id, name, start and end dates, show and
 * period type codes, and a completeness flag.
 */
package kd.mpscmm.common.planscheme.model;

import java.util.Date;

/**
 * 计划展示期中的一个期间（起止日期均含当天）。
 */
public class PlanPeriod {

    /**
     * Kept as a String, unlike the Long ids of the other model beans.
     */
    private String id;
    private String name;
    /**
     * Both bounds count as inside the period, so a one-day period has equal start and end dates.
     */
    private Date startDate;
    private Date endDate;
    private String showType;
    private String periodType;
    /**
     * Defaults to false until setComplete is called, so an unset period reads as incomplete.
     */
    private boolean complete;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public String getPeriodType() {
        return periodType;
    }

    public void setPeriodType(String periodType) {
        this.periodType = periodType;
    }

    /** 期间是否完整（未被排产基准日期截断） */
    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }
}
