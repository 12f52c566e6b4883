/*
 * Appends the text form of a QFilter to a StringBuilder.
 */
package kd.mpscmm.msplan.mservice.service.datasync.utils;

import kd.bos.orm.query.QFilter;

/**
 * 过滤条件工具
 */
public class MMFilterUtil {

    /** 过滤条件转为文本表达式，追加到sb */
    public static void qfilter2String(StringBuilder sb, QFilter filter) {
        // Uses StringBuilder.append(Object), so a null filter appends the text null.
        sb.append(filter);
    }
}
