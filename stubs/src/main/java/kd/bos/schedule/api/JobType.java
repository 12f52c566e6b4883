// Stand-in for the platform's job types: a realtime job runs at once.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
