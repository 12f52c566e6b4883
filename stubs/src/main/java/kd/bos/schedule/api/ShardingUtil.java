// Stand-in for the platform's sharding info: a broadcast reaches shard 0 of 1 here.
package kd.bos.schedule.api;

public class ShardingUtil {

    public static class BroadcastVO {
    }
}
