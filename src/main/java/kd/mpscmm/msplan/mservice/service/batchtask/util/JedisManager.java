package kd.mpscmm.msplan.mservice.service.batchtask.util;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;

/**
 * A connection to the Redis server that carries the control lists, at the system property mmc.mrp.BatchTask.redis
 * (host:port, default localhost:6379).
 */
public class JedisManager implements AutoCloseable {

    private final Jedis jedis =
            new Jedis(HostAndPort.from(System.getProperty("mmc.mrp.BatchTask.redis", "localhost:6379")));

    public Jedis get() {
        return jedis;
    }

    @Override
    public void close() {
        jedis.close();
    }
}
