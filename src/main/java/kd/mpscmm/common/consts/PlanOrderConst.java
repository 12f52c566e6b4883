package kd.mpscmm.common.consts;

import java.math.BigDecimal;

/**
 * 计划订单常量
 */
public class PlanOrderConst {

    /** 订单数量上限（数量字段的整数位） */
    public static final BigDecimal MAX_ORDER_QTY = new BigDecimal("9999999999999");

    /** 计划订单投放状态 */
    public enum DropStatusEnum {
        /** 未投放 */
        A,
        /** 已投放：投放数量等于订单数量 */
        B,
        /** 部分投放 */
        C
    }
}
