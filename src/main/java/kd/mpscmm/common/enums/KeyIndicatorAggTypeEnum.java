/*
 * Maps each aggregation mode to the one-letter code stored for it, which getValue returns.
 */
package kd.mpscmm.common.enums;

/**
 * 关键数据按期间的汇总方式：期间内求和、取期间内最后一个有数日期的值。
 */
public enum KeyIndicatorAggTypeEnum {

    SUM("A"), LAST("B");

    private final String value;

    KeyIndicatorAggTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
