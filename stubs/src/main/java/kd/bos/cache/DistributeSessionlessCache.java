// Stand-in for the platform's distributed cache: one in-JVM store of a region; a type holds a hash of string fields.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class DistributeSessionlessCache {

    private final Map<String, Map<String, String>> hashes = new HashMap<>();

    public synchronized void put(String type, String key, String value) {
        hashes.computeIfAbsent(type, t -> new HashMap<>()).put(key, value);
    }

    public synchronized Object get(String type, String key) {
        return hashes.getOrDefault(type, new HashMap<>()).get(key);
    }

    public synchronized void remove(String type, String... keys) {
        for (String key : keys) {
            hashes.getOrDefault(type, new HashMap<>()).remove(key);
        }
    }
}
