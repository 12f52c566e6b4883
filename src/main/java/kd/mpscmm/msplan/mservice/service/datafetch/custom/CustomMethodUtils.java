/*
 * Declares the lookup of in-memory custom functions in formula text.
 */
package kd.mpscmm.msplan.mservice.service.datafetch.custom;

/**
 * 公式中自定义函数的识别。
 */
public class CustomMethodUtils {

    /**
     * 公式中的自定义函数；本模块未定义内存计算的自定义函数，公式都由查询计算，返回 null。
     */
    public static CustomMethodStruct getCustomMethodStructByCalFields(String formula) {
        // Callers receive null for every formula.
        return null;
    }
}
