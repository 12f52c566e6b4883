package kd.mpscmm.msplan.mservice.service.datafetch.custom;

/**
 * 公式中需在内存中计算的自定义函数。
 */
public class CustomMethodStruct {
}
