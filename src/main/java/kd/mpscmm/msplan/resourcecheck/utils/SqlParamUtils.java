/*
 * Static helpers for the resource checks. One turns id text, with or without square brackets, into
 * a set of longs. One moves a date by whole days. One cuts text to the first 255 characters so it
 * fits a short result field.
 */
package kd.mpscmm.msplan.resourcecheck.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * 资源检查的参数与文本工具。
 */
public class SqlParamUtils {

    /**
     * 保存到结果表短文本字段的最大长度，完整内容另存于 _tag 字段
     */
    private static final int SIMPLE_LENGTH = 255;

    /**
     * 解析id集合文本，如 "[1, 2]"、"[1,2]"、"1,2"；空文本返回空集合。
     */
    public static Set<Long> ParseStringToLongSet(String ids) {
        Set<Long> idSet = new HashSet<>(16);
        if (ids == null) {
            return idSet;
        }
        // Brackets are stripped anywhere in the text and blank pieces are skipped, so "[1, 2]"
        // becomes "1, 2" and then {1, 2}. Repeated ids collapse to one, and a piece that is not a
        // number makes Long.valueOf throw NumberFormatException.
        for (String id : ids.replace("[", "").replace("]", "").split(",")) {
            if (!id.trim().isEmpty()) {
                idSet.add(Long.valueOf(id.trim()));
            }
        }
        return idSet;
    }

    public static Date addDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The Calendar works in the default time zone. A negative count moves backwards, and month
        // and year ends roll over.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * 截取文本（SQL或错误信息）的前部，用于短文本字段。
     */
    public static String getSimpleSql(String text) {
        if (text == null) {
            return "";
        }
        // A 300-character text keeps characters 0 to 254. Text of 255 characters or fewer comes
        // back unchanged.
        return text.length() > SIMPLE_LENGTH ? text.substring(0, SIMPLE_LENGTH) : text;
    }
}
