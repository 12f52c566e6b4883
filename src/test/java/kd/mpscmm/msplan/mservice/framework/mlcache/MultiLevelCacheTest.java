/*
 * Tests MultiLevelCacheManager, which puts a MemoryCache in front of a storage level: a database
 * table through DatabaseStorage or a distributed cache through DistributeCacheStorage. Writes go
 * through to the storage level. Reads fill memory from storage on a miss and update hit, miss and
 * load counters. The tests cover the plain mode and the mode built with a third constructor
 * argument of true, a concurrent insert, the memory level's entry and byte limits, and the key
 * serializers.
 */
package kd.mpscmm.msplan.mservice.framework.mlcache;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.mpscmm.msplan.business.framework.mlcache.CacheStats;
import kd.mpscmm.msplan.mservice.framework.mlcache.serializer.key.KeySerializer;
import kd.mpscmm.msplan.mservice.framework.mlcache.serializer.key.KeySerializerFactory;
import kd.mpscmm.msplan.mservice.framework.mlcache.serializer.value.JsonValueSerializer;
import kd.mpscmm.msplan.mservice.framework.mlcache.serializer.value.ValueSerializerFactory;

class MultiLevelCacheTest {

    enum Color { RED, BLUE }

    public static class Item {
        public String name;
        public BigDecimal qty;
    }

    /**
     * Counts the rows of a table, or returns -1 if the count query gives no row.
     */
    private static int rows(String table) {
        return DB.query(DBRoute.of("scm"), "SELECT COUNT(1) FROM " + table, rs -> rs.next() ? rs.getInt(1) : -1);
    }

    @Test
    void databaseStorageSync() {
        DatabaseStorage<String, Map<String, Object>> storage = new DatabaseStorage<>(
                KeySerializerFactory.getSerializer(String.class), ValueSerializerFactory.getSerializer(), "t_mlc_test");
        MultiLevelCacheManager<String, Map<String, Object>> cache =
                new MultiLevelCacheManager<>(new MemoryCache<>(100, 1 << 20), storage);
        cache.put("m-1", new HashMap<>(Map.of("qty", new BigDecimal("2.5"))));
        cache.putAll(Map.of("m-2", new HashMap<>(Map.of("qty", 7)), "p-1", new HashMap<>(Map.of("qty", 1))));
        // Putting m-1 again replaces its value rather than adding a row, so three keys leave three
        // rows.
        cache.put("m-1", new HashMap<>(Map.of("qty", 3)));
        assertEquals(3, rows("T_MLC_TEST"));
        assertEquals(3, cache.get("m-1").get("qty"));
        // a second cache over the same table reads through to the rows, then from memory
        MultiLevelCacheManager<String, Map<String, Object>> other =
                new MultiLevelCacheManager<>(new MemoryCache<>(100, 1 << 20), storage);
        // The first get misses memory and loads from the table; the identical second get is served
        // from memory.
        assertEquals(7, other.get("m-2").get("qty"));
        assertEquals(7, other.get("m-2").get("qty"));
        Map<String, Map<String, Object>> all = other.getAll(Arrays.asList("m-1", "m-2", "none"));
        assertEquals(2, all.size());
        CacheStats stats = other.getStats();
        // The counters add up as follows. The first get of m-2 is a miss that loads, and the
        // second is a hit. getAll then misses and loads m-1, hits m-2, and misses "none" with a
        // failed load. That gives 2 hits, 3 misses, 2 loads and 1 failure.
        assertEquals(2, stats.getHitCount());
        assertEquals(3, stats.getMissCount());
        assertEquals(2, stats.getLoadSuccessCount());
        assertEquals(1, stats.getLoadFailureCount());
        assertEquals(List.of("m-1", "m-2"), other.getKeysWithPrefix("m-").stream().sorted().toList());
        cache.remove("m-1");
        assertNull(cache.get("m-1"));
        cache.clear();
        assertTrue(cache.isEmpty());
        cache.close();
        // After clear and close the backing table no longer exists.
        assertFalse(DB.exitsTable(DBRoute.of("scm"), "T_MLC_TEST"));
    }

    @Test
    void databaseStoragePutWhileAnotherInsertsTheKey() throws Exception {
        DatabaseStorage<String, String> storage = new DatabaseStorage<>(
                KeySerializerFactory.getSerializer(String.class), ValueSerializerFactory.getSerializer(), "t_mlc_race");
        CompletableFuture<Void> put;
        // another writer inserts the key and commits only after this put has checked for it
        try (TXHandle other = TX.requiresNew()) {
            DB.execute(DBRoute.of("scm"), "INSERT INTO T_MLC_RACE (FID) VALUES (?)", new Object[]{"k"});
            put = CompletableFuture.runAsync(() -> storage.put("k", "mine"));
            Thread.sleep(300);
        }
        put.get();
        assertEquals("mine", storage.get("k"));
        storage.close();
    }

    @Test
    void distributeCacheStorageAsync() {
        DistributeCacheStorage<Long, Item> storage = new DistributeCacheStorage<>(
                KeySerializerFactory.getSerializer(Long.class), new JsonValueSerializer<>(Item.class), "mlc", "items");
        // This manager is built with true as the third argument. The comments below describe its
        // order: a load waits behind the writes queued before it.
        MultiLevelCacheManager<Long, Item> cache = new MultiLevelCacheManager<>(new MemoryCache<>(100, 1 << 20), storage, true);
        Item item = new Item();
        item.name = "bolt";
        item.qty = new BigDecimal("4");
        cache.put(1L, item);
        cache.putAll(Map.of(2L, item));
        // a load queues after the writes before it
        assertNull(cache.get(3L));
        MultiLevelCacheManager<Long, Item> other = new MultiLevelCacheManager<>(new MemoryCache<>(100, 1 << 20), storage);
        assertEquals("bolt", other.get(2L).name);
        assertEquals(List.of(1L, 2L), other.getKeys());
        // a key with nothing stored is left out and counted as a failed load
        Map<Long, Item> all = other.getAll(List.of(1L, 3L));
        assertEquals(List.of(1L), List.copyOf(all.keySet()));
        assertEquals(new BigDecimal("4"), all.get(1L).qty);
        // get(2L) and the load of key 1 in getAll succeed, and key 3 fails, giving 2 loads and 1
        // failure.
        assertEquals(2, other.getStats().getLoadSuccessCount());
        assertEquals(1, other.getStats().getLoadFailureCount());
        cache.remove(1L);
        assertNull(cache.get(3L));
        assertEquals(List.of(2L), other.getKeys());
        other.close();
        assertTrue(storage.isEmpty());
        cache.close();
    }

    @Test
    void asyncGetAllAfterRemove() {
        // The overridden remove sleeps 200 ms, so the removal is still pending when getAll runs
        // straight after it.
        DistributeCacheStorage<String, String> slowRemove = new DistributeCacheStorage<>(
                KeySerializerFactory.getSerializer(String.class), ValueSerializerFactory.getSerializer(), "mlc", "slow") {
            @Override
            public void remove(String key) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                super.remove(key);
            }
        };
        MultiLevelCacheManager<String, String> cache = new MultiLevelCacheManager<>(new MemoryCache<>(100, 1 << 20), slowRemove, true);
        // The value is written to storage directly, so the first cache.get has to load it.
        slowRemove.put("a", "1");
        assertEquals("1", cache.get("a"));
        cache.remove("a");
        // the load queues after the removal, so the removed value is neither returned nor cached again
        assertTrue(cache.getAll(List.of("a")).isEmpty());
        assertNull(cache.get("a"));
        cache.close();
    }

    @Test
    void memoryLevelBounds() {
        MemoryCache<Integer, String> memory = new MemoryCache<>(5000, Long.MAX_VALUE);
        // Reading key 0 after every put keeps it most recently used, so key 1 is the first to be
        // evicted.
        for (int i = 0; i < 2100; i++) {
            memory.put(i, "v" + i);
            memory.get(0);
        }
        // at most 2048 entries; the least recently used go first
        assertEquals(2048, memory.size());
        assertEquals("v0", memory.get(0));
        assertNull(memory.get(1));
        // 2100 puts against a cap of 2048 entries give 52 evictions.
        assertEquals(2100 - 2048, memory.getStats().getEvictionCount());
        // a large value after many small ones evicts as many as it takes to fit the byte budget
        MemoryCache<Integer, String> bytes = new MemoryCache<>(100, 2000);
        for (int i = 0; i < 20; i++) {
            bytes.put(i, "v" + i);
        }
        // Twenty small values are followed by one of 600 characters. Small entries are evicted
        // until usage is back within 2000.
        bytes.put(100, "x".repeat(600));
        assertTrue(bytes.memoryUsage() <= 2000);
        assertEquals(600, bytes.get(100).length());
        // a value too large for memory still reaches storage, and the old one is not read back
        DistributeCacheStorage<String, String> storage = new DistributeCacheStorage<>(
                KeySerializerFactory.getSerializer(String.class), ValueSerializerFactory.getSerializer(), "mlc", "big");
        // The memory level's byte budget of 2000 is smaller than the 5000-character value, so that
        // value can only be served from storage.
        MultiLevelCacheManager<String, String> cache = new MultiLevelCacheManager<>(new MemoryCache<>(10, 2000), storage);
        String big = "x".repeat(5000);
        cache.put("k", "small");
        cache.put("k", big);
        assertEquals(5000, cache.get("k").length());
    }

    @Test
    void keySerializers() {
        KeySerializer<Color> colors = KeySerializerFactory.getSerializer(Color.class);
        assertEquals(Color.BLUE, colors.deserialize(colors.serialize(Color.BLUE)));
        KeySerializer<Date> dates = KeySerializerFactory.getSerializer(Date.class);
        // A Date key round-trips through the serializer to the same millisecond value.
        assertEquals(new Date(1700000000000L), dates.deserialize(dates.serialize(new Date(1700000000000L))));
        KeySerializer<BigDecimal> decimals = KeySerializerFactory.getSerializer(BigDecimal.class);
        // Trailing zeros are dropped on serialization, so 1.50 becomes "1.5". Equal-valued
        // decimals such as 1.5 and 1.500 share a hash, and null hashes to 0.
        assertEquals("1.5", new String(decimals.serialize(new BigDecimal("1.50"))));
        assertEquals(decimals.hash(new BigDecimal("1.5")), decimals.hash(new BigDecimal("1.500")));
        assertEquals(0, decimals.hash(null));
        KeySerializer<Character> chars = KeySerializerFactory.getSerializer(char.class);
        assertEquals('z', chars.deserialize(chars.serialize('z')));
        // Empty bytes deserialize to a null Character.
        assertNull(chars.deserialize(new byte[0]));
        // Object has no key serializer, so the factory throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> KeySerializerFactory.getSerializer(Object.class));
        assertThrows(RuntimeException.class, () -> colors.deserialize("GREEN".getBytes()));
    }
}
