// Stand-in for the platform's job routing: a sharding broadcast job runs on every node (here, the one JVM).
package kd.bos.schedule.api;

public enum RouteMode {
    SHARDINGBROADCAST
}
