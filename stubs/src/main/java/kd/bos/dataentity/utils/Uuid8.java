// Stand-in for the platform's short unique id: 8 characters of a random UUID.
package kd.bos.dataentity.utils;

import java.util.UUID;

public class Uuid8 {

    public static String generateShortUuid() {
        return UUID.randomUUID().toString().substring(0, 8);
    }
}
