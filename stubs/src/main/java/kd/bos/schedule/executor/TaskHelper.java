// Stand-in for the platform's task helper: no job is stopped from outside here.
package kd.bos.schedule.executor;

public class TaskHelper {

    public static boolean isStop(String taskId) {
        return false;
    }
}
