// Stand-in for the platform's distributed cache: one in-JVM store of a region; a key holds a string, bytes, a hash
// (fields as strings, byte fields as UTF-8), a list or a set; counters are numeric strings; expiry is checked on access.
package kd.bos.cache;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The maps live only in this JVM, so values are lost when it stops and are not seen by other
 * processes or nodes, unlike the shared store that a distributed cache stands for.
 */
public class DistributeSessionlessCache {

    private final Map<String, Object> data = new HashMap<>();
    private final Map<String, Long> expireAt = new HashMap<>();

    private Object value(String key) {
        Long at = expireAt.get(key);
        if (at != null && at <= System.currentTimeMillis()) {
            data.remove(key);
            expireAt.remove(key);
        }
        return data.get(key);
    }

    /** The collection at the key; a new one, kept only when create is set, when there is none. */
    @SuppressWarnings("unchecked")
    private <T> T of(String key, Class<?> type, boolean create) {
        Object v = value(key);
        if (v == null) {
            try {
                v = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            if (create) {
                data.put(key, v);
            }
        }
        return (T) v;
    }

    private Map<String, Object> hash(String key, boolean create) {
        return of(key, LinkedHashMap.class, create);
    }

    /** Drops the key when its hash, list or set became empty. */
    private void prune(String key) {
        Object v = data.get(key);
        if (v instanceof Map && ((Map<?, ?>) v).isEmpty() || v instanceof Collection && ((Collection<?>) v).isEmpty()) {
            remove(key);
        }
    }

    private static String s(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    private static byte[] b(Object v) {
        return v == null || v instanceof byte[] ? (byte[]) v : v.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String str(Object v) {
        return v instanceof byte[] ? s((byte[]) v) : (String) v;
    }

    private void ttl(String key, int seconds) {
        if (seconds > 0) {
            expireAt.put(key, System.currentTimeMillis() + seconds * 1000L);
        }
    }

    // key-value

    public synchronized void put(String key, String value) {
        data.put(key, value);
        expireAt.remove(key);
    }

    public synchronized Object get(String key) {
        Object v = value(key);
        return v instanceof byte[] ? s((byte[]) v) : v;
    }

    public synchronized boolean contains(String key) {
        return value(key) != null;
    }

    public synchronized void remove(String key) {
        data.remove(key);
        expireAt.remove(key);
    }

    public synchronized void expireAfter(String key, int time, TimeUnit unit) {
        expireAt.put(key, System.currentTimeMillis() + unit.toMillis(time));
    }

    public synchronized Long incrBy(String key, int by) {
        Object v = value(key);
        long n = (v == null ? 0 : Long.parseLong(str(v))) + by;
        data.put(key, String.valueOf(n));
        return n;
    }

    public Long inc(String key) {
        return incrBy(key, 1);
    }

    public Long decr(String key) {
        return incrBy(key, -1);
    }

    public synchronized List<String> getKeysWithPrefix(String prefix) {
        List<String> keys = new ArrayList<>();
        for (String k : new ArrayList<>(data.keySet())) {
            if (k.startsWith(prefix) && value(k) != null) {
                keys.add(k);
            }
        }
        return keys;
    }

    // hash by type

    public synchronized void put(String type, String key, String value) {
        hash(type, true).put(key, value);
    }

    public synchronized void put(String type, Map<String, String> map) {
        hash(type, true).putAll(map);
    }

    public synchronized Object get(String type, String key) {
        return str(hash(type, false).get(key));
    }

    public synchronized List<String> get(String type, String... keys) {
        List<String> values = new ArrayList<>();
        for (String k : keys) {
            values.add(str(hash(type, false).get(k)));
        }
        return values;
    }

    public synchronized boolean contains(String type, String key) {
        return hash(type, false).containsKey(key);
    }

    public synchronized void remove(String type, String... keys) {
        hash(type, false).keySet().removeAll(Arrays.asList(keys));
        prune(type);
    }

    public synchronized List<String> getKeys(String type) {
        return new ArrayList<>(hash(type, false).keySet());
    }

    public synchronized List<String> getKeysWithPrefix(String type, String prefix) {
        List<String> keys = new ArrayList<>();
        for (String k : hash(type, false).keySet()) {
            if (k.startsWith(prefix)) {
                keys.add(k);
            }
        }
        return keys;
    }

    public synchronized Map<String, String> getAll(String type) {
        Map<String, String> all = new LinkedHashMap<>();
        hash(type, false).forEach((k, v) -> all.put(k, str(v)));
        return all;
    }

    // list

    public synchronized int addList(String key, String... values) {
        List<String> list = of(key, ArrayList.class, true);
        list.addAll(Arrays.asList(values));
        return list.size();
    }

    public synchronized int getListLength(String key) {
        Object v = value(key);
        return v == null ? 0 : ((List<?>) v).size();
    }

    public synchronized String[] getList(String key) {
        return getList(key, 0, Integer.MAX_VALUE);
    }

    public synchronized String[] getList(String key, int index, int length) {
        List<String> list = of(key, ArrayList.class, false);
        int from = Math.min(index, list.size());
        return list.subList(from, (int) Math.min((long) from + length, list.size())).toArray(new String[0]);
    }

    public synchronized String getListObject(String key, int index) {
        String[] one = getList(key, index, 1);
        return one.length == 0 ? null : one[0];
    }

    public synchronized void removeListObjects(String key, int index, int length) {
        List<String> list = of(key, ArrayList.class, false);
        int from = Math.min(index, list.size());
        list.subList(from, (int) Math.min((long) from + length, list.size())).clear();
        prune(key);
    }

    // set

    public synchronized int addToSet(String key, String... values) {
        Set<String> set = of(key, LinkedHashSet.class, true);
        int before = set.size();
        set.addAll(Arrays.asList(values));
        return set.size() - before;
    }

    public synchronized String[] getSetValues(String key) {
        Object v = value(key);
        return v == null ? new String[0] : ((Set<?>) v).toArray(new String[0]);
    }

    public synchronized void removeSetValues(String key, String[] values) {
        Object v = value(key);
        if (v != null) {
            ((Set<?>) v).removeAll(Arrays.asList(values));
            prune(key);
        }
    }

    public synchronized int getSetLength(String key) {
        Object v = value(key);
        return v == null ? 0 : ((Set<?>) v).size();
    }

    // bytes

    public synchronized void hset(String key, byte[] field, byte[] value) {
        hash(key, true).put(s(field), value);
    }

    public synchronized void hset(String key, byte[] field, byte[] value, int timeoutSeconds) {
        hset(key, field, value);
        ttl(key, timeoutSeconds);
    }

    public synchronized void hmset(String key, Map<byte[], byte[]> hash) {
        hash.forEach((f, v) -> hset(key, f, v));
    }

    public synchronized void hmset(String key, Map<byte[], byte[]> hash, int timeoutSeconds) {
        hmset(key, hash);
        ttl(key, timeoutSeconds);
    }

    public synchronized byte[] hget(String key, byte[] field) {
        return b(hash(key, false).get(s(field)));
    }

    public synchronized Map<byte[], byte[]> hgetAll(String key) {
        Map<byte[], byte[]> all = new LinkedHashMap<>();
        hash(key, false).forEach((k, v) -> all.put(b(k), b(v)));
        return all;
    }

    public synchronized List<byte[]> hmget(String key, byte[]... fields) {
        List<byte[]> values = new ArrayList<>();
        for (byte[] f : fields) {
            values.add(hget(key, f));
        }
        return values;
    }

    public synchronized void put(String key, byte[] value) {
        data.put(key, value);
        expireAt.remove(key);
    }

    public synchronized void put(String key, byte[] value, int timeoutSeconds) {
        put(key, value);
        ttl(key, timeoutSeconds);
    }

    public synchronized void put(byte[] key, byte[] value, int timeoutSeconds) {
        put(s(key), value, timeoutSeconds);
    }

    public synchronized byte[] getByteValue(String key) {
        return b(value(key));
    }

    public synchronized byte[] get(byte[] key) {
        return getByteValue(s(key));
    }

    public synchronized void remove(byte[] key) {
        remove(s(key));
    }
}
