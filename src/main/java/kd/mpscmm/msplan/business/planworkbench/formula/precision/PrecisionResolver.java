package kd.mpscmm.msplan.business.planworkbench.formula.precision;

/**
 * 公式计算结果的精度。
 */
public interface PrecisionResolver {

    /** 关键数据的小数位数，null 表示不舍入 */
    Integer getPrecision(String keyIndicatorNumber);
}
