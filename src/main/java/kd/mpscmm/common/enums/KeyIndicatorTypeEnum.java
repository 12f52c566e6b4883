/*
 * Maps each indicator kind to the one-letter code stored for it, which getValue returns.
 */
package kd.mpscmm.common.enums;

/**
 * 关键数据类型：系统取数、系统计算。
 */
public enum KeyIndicatorTypeEnum {

    SYS_FETCH("A"), SYS_CALC("B");

    private final String value;

    KeyIndicatorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
