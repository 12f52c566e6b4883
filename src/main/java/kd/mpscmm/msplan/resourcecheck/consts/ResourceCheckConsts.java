package kd.mpscmm.msplan.resourcecheck.consts;

/**
 * 资源检查常量。
 */
public class ResourceCheckConsts {

    /**
     * 资源检查参数设置（msplan_rc_paramset）唯一记录的主键
     */
    public static final Long KEY_PARAMDEFID = 1L;
}
