package kd.mpscmm.common.consts;

/**
 * 计划订单投放日志常量
 */
public class DropPlanOrderConst {

    /** 投放日志状态 */
    public enum DropStatusEnum {
        /** 投放失败 */
        B,
        /** 撤销投放 */
        C,
        /** 投放 */
        D
    }
}
