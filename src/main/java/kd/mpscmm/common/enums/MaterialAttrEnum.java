/*
 * Pairs each listed material attribute with its stored numeric-string code, which getValue
 * returns.
 */
package kd.mpscmm.common.enums;

/**
 * 物料属性（10010 外购、10020/10030 自制等以字面值出现在调用方）
 */
public enum MaterialAttrEnum {
    /** 虚拟件 */
    PHANTOMPART("10050"),
    /** 内协件 */
    COLLABORATIVEPART("10060");

    private final String value;

    MaterialAttrEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
