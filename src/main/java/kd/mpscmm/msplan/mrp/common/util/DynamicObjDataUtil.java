/*
 * Treats blank, "0" or "null" text, after trimming, as an empty Long value.
 */
package kd.mpscmm.msplan.mrp.common.util;

import kd.bos.dataentity.utils.StringUtils;

public class DynamicObjDataUtil {

    /** 空、空白、"0" 或 "null"（String.valueOf(null) 的结果）都算未填的 Long */
    public static boolean isNullStringOr0Long(String value) {
        return StringUtils.isBlank(value) || "0".equals(value.trim()) || "null".equals(value.trim());
    }
}
