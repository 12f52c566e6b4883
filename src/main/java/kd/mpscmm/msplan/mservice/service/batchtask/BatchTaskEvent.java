package kd.mpscmm.msplan.mservice.service.batchtask;

import java.util.Map;

/**
 * The work of one child task: a worker creates the class named by the task and runs it on the event's params.
 */
public interface BatchTaskEvent {

  void execute(Map params);
}
