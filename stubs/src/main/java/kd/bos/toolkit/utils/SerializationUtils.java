// Stand-in for the platform's serialization utility: JSON by fastjson.
package kd.bos.toolkit.utils;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }
}
