/*
 * Mutable bean for one plan dimension field: its number, its display name and a dimDisplayProp
 * string.
 */
package kd.mpscmm.common.planscheme.model;

/**
 * 计划维度：计划模板上的一个字段。
 */
public class PlanDimension {

    private String number;
    private String name;
    /**
     * Plain String that stays null when it is never set.
     */
    private String dimDisplayProp;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDimDisplayProp() {
        return dimDisplayProp;
    }

    public void setDimDisplayProp(String dimDisplayProp) {
        this.dimDisplayProp = dimDisplayProp;
    }
}
