// Stand-in for the platform's job dispatcher: runs the job's task class at once on a new thread, as the job's user
// and org, and returns the job id.
package kd.bos.schedule.executor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import kd.bos.context.RequestContext;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.BroadcastTask;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.api.ShardingUtil;

public class JobClient {

    private static final Log log = LogFactory.getLog(JobClient.class);
    private static final Map<String, FutureTask<AbstractTask>> RUNNING = new ConcurrentHashMap<>();

    public static String dispatch(JobInfo job) {
        String id = job.getId() != null ? job.getId() : ID.genStringId();
        RequestContext ctx = RequestContext.get().copy();
        ctx.setCurrUserId(job.getRunByUserId());
        ctx.setOrgId(job.getRunByOrgId());
        FutureTask<AbstractTask> run = new FutureTask<>(() -> {
            RequestContext.set(ctx);
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.taskId = id;
            try {
                if (task instanceof BroadcastTask && job.getRouteMode() == RouteMode.SHARDINGBROADCAST) {
                    ((BroadcastTask) task).execute(ctx, job.getParams(), new ShardingUtil.BroadcastVO());
                } else {
                    task.execute(ctx, job.getParams());
                }
                return task;
            } catch (RuntimeException e) {
                log.error("job " + id + " failed", e);
                throw e;
            }
        });
        RUNNING.put(id, run);
        Thread thread = new Thread(run, "job-" + id);
        thread.setDaemon(true);
        thread.start();
        return id;
    }

    /** Waits for the end of a job dispatched here and returns the progress and custom data its task fed back. */
    public static Map<String, Object> await(String id) throws Exception {
        AbstractTask task = RUNNING.remove(id).get();
        Map<String, Object> fed = new LinkedHashMap<>();
        fed.put("id", id);
        fed.put("progress", task.progress);
        fed.put("progressDesc", task.progressDesc);
        fed.put("customData", task.customData);
        return fed;
    }
}
