// Stand-in for the platform's marker of a task that can be stopped (AbstractTask.stop).
package kd.bos.schedule.api;

public interface StopTask {
}
