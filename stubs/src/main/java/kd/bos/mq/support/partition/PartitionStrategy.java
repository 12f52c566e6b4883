// Stand-in for the platform's queue partition strategies; the in-JVM queues have one partition, so it only names one.
package kd.bos.mq.support.partition;

public enum PartitionStrategy {
    APP_ID
}
