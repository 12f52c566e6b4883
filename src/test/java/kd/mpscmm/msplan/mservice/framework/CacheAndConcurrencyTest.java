/*
 * Checks one region's cache service, covering expiring locks, lists, sets and hashes written as
 * text or bytes. It also checks ConcurrentByParam's limit on how many tasks under one key run at
 * once and its timeout for callers that cannot get a permit.
 */
package kd.mpscmm.msplan.mservice.framework;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import kd.mpscmm.msplan.mservice.framework.cache.CommonCacheService;
import kd.mpscmm.msplan.mservice.framework.concurrent.ConcurrentByParam;
import kd.mpscmm.msplan.mservice.framework.factory.CacheServiceFactory;

class CacheAndConcurrencyTest {

    private static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void cacheServiceOfRegion() throws Exception {
        // The factory returns the same instance each time for the same region name.
        CommonCacheService cache = (CommonCacheService) CacheServiceFactory.getCacheService("j7");
        assertSame(cache, CacheServiceFactory.getCacheService("j7"));
        // putIfAbsent: only the first caller wins, until the key expires
        assertTrue(cache.putIfAbsent("lock", "1", 1));
        assertFalse(cache.putIfAbsent("lock", "1", 1));
        Thread.sleep(1100);
        assertTrue(cache.putIfAbsent("lock", "1", 1));
        // lists pop from the head in order; a blocking pop on an empty list gives null after its timeout
        cache.addList("q", "a", "b", "c");
        assertEquals("a", cache.bPopList4Head(100, "q"));
        // Asking for 5 returns only the 2 left, tail first. The list is then empty, so the next
        // blocking pop waits its 150 ms and gives null.
        assertArrayEquals(new String[]{"c", "b"}, cache.popList4Last("q", 5));
        assertNull(cache.bPopList4Head(150, "q"));
        // sets: a missing set is empty, not an error
        assertFalse(cache.containsInSet("none", "x"));
        // The repeated "x" is stored once, giving a length of 2.
        cache.addToSet("s", "x", "y", "x");
        assertEquals(2, cache.getSetLength("s"));
        cache.removeSetValues("s", new String[]{"x"});
        assertFalse(cache.containsInSet("s", "x"));
        // hashes by type and byte hashes share their fields
        cache.put("t", Map.of("k1", "v1"));
        cache.hset("t", b("k2"), b("v2"), 60);
        // A field written as bytes reads back as a string. hmget returns one entry per field asked
        // for, and the first is k1's value.
        assertEquals("v2", cache.get("t", "k2"));
        assertEquals("v1", new String(cache.hmget("t", b("k1"), b("k3")).get(0), StandardCharsets.UTF_8));
        assertNull(cache.hget("t", b("k3")));
        cache.remove("t", "k1", "k2");
        // Once its last fields are removed the hash no longer exists.
        assertFalse(cache.contains("t"));
        cache.put("hb:1:a", "x");
        cache.expire("hb:1:a", 60);
        // Matches keys by their leading text, so "hb:1:a" is found under "hb:1:".
        assertEquals(1, cache.getTypesWithPrefix("hb:1:").size());
    }

    @Test
    void concurrencyLimitByKey() throws Exception {
        AtomicInteger running = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        CountDownLatch started = new CountDownLatch(2);
        // Four tasks compete for two permits under key "j8", so two must wait for a free permit.
        CompletableFuture<?>[] runs = new CompletableFuture<?>[4];
        for (int i = 0; i < runs.length; i++) {
            runs[i] = CompletableFuture.runAsync(() -> {
                try {
                    ConcurrentByParam.execute("j8", 2, () -> {
                        // accumulateAndGet with max keeps the highest number of tasks that were
                        // ever inside together.
                        most.accumulateAndGet(running.incrementAndGet(), Math::max);
                        started.countDown();
                        // Holds the permit for 300 ms, long enough for the checks below to see
                        // both permits taken.
                        sleep(300);
                        return running.decrementAndGet();
                    });
                } catch (Exception e) {
                    // The Runnable given to runAsync cannot throw checked exceptions. Wrapping
                    // makes a failure surface from allOf().get().
                    throw new IllegalStateException(e);
                }
            });
        }
        // Continues only after two tasks are inside, so both permits are held for the next checks.
        started.await();
        assertEquals(2, ConcurrentByParam.getCurrentConcurrentSize("j8"));
        // while both permits are taken, a caller with a short timeout gives up
        Exception timeout = assertThrows(Exception.class, () -> ConcurrentByParam.execute("j8", 2, 50, () -> 1));
        assertTrue(timeout.getMessage().contains("timeout"));
        CompletableFuture.allOf(runs).get();
        // At no point did more than 2 tasks run together.
        assertEquals(2, most.get());
        assertEquals(0, ConcurrentByParam.getCurrentConcurrentSize("j8"));
        assertEquals(0, ConcurrentByParam.getAvailableConcurrentSize("j8"));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of throwing, so the task still releases its
            // permit.
            Thread.currentThread().interrupt();
        }
    }
}
