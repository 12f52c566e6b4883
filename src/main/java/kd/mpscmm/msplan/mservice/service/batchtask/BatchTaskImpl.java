/*
 * Runs the master side of a distributed batch job. Events queued with addEvent become numbered
 * child contexts, which are logged and published to a message queue. startTask then polls once a
 * second until every child has reported back through childTaskFinish, the heartbeat times out, or
 * the shared cache flags a failure or a manual stop. A single-thread scheduler reads those flags
 * from a cache keyed by the calc id and keeps a master-alive key refreshed, while a control queue
 * (MQ or a Redis list) feeds a BatchConsumer. The context, business class and events must be in
 * place before startTask, which may run only once, and terminate releases the scheduler, cache
 * entries and registrations.
 */
package kd.mpscmm.msplan.mservice.service.batchtask;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.partition.PartitionStrategy;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mpscmm.msplan.mservice.service.batchtask.consumer.BatchConsumer;
import kd.mpscmm.msplan.mservice.service.batchtask.context.CalcContext;
import kd.mpscmm.msplan.mservice.service.batchtask.log.BatchTaskEventRecorder;
import kd.mpscmm.msplan.mservice.service.batchtask.log.BatchTaskMainRecorder;
import kd.mpscmm.msplan.mservice.service.batchtask.util.CacheManager;
import kd.mpscmm.msplan.mservice.service.batchtask.util.HeartBeat;
import kd.mpscmm.msplan.mservice.service.batchtask.util.JedisManager;
import kd.mpscmm.msplan.mservice.service.batchtask.util.MQManager;
import kd.mpscmm.msplan.mservice.service.batchtask.util.MQUtils;

public class BatchTaskImpl extends BatchTask {
  private static final Log logger = LogFactory.getLog(BatchTaskImpl.class);

  private CalcContext ctx;

  private HeartBeat heartBeat;


  BatchTaskImpl() {
  }

  /**
   * Written by the scheduler thread through taskFail or taskInterrupt and read by the loop in
   * startTask, which is why both flags are volatile.
   */
  private volatile boolean fail = false;//状态监控线程用来监视是否异常结束
  private volatile boolean interrupt = false;//状态监控线程用来监视是否手动终止
  /**
   * Set by the first validation call and never reset, so a second startTask on the same instance
   * fails validation.
   */
  private boolean taskStart = false;
  private long masterCheckPeriod = 1000*10;//状态监控线程执行间隔
  private long masterKeepAlivePeriod = 1000*30;//主节点存活标识刷新间隔
  private int masterKeepAliveTimeout = 78;//主节点存活标识过期时间

  private ScheduledExecutorService executorService;//状态监控线程池
  private CacheManager cacheManager;//分布式缓存
  private String queueName;
  private BatchTaskMainRecorder recorder;//主任务日志记录器


  //需要计算的事务
  private final List<Map> needEvents = new LinkedList<Map>();
  //当前的计算事务
  private final Map<Long, CalcContext> calEvents = new HashMap<Long, CalcContext>(16);

  /**
   * Message queue region used when publishChildTask creates its publisher; it stays mmc unless
   * setRegion replaces it.
   */
  private String region = "mmc";

  /**
   * When non-empty, children go through a partition publisher with the APP_ID strategy and are
   * published with this value; otherwise a simple publisher is used.
   */
  private String appId;//应用ID

  @Override
  public CalcContext getContext() {
    return ctx;
  }

  @Override
  public void setHeartBeat(HeartBeat heartBeat) {
    this.heartBeat = heartBeat;
  }

  @Override
  public void setHeartCtx(CalcContext ctx) {
    // Calc name and id from this context drive the log messages, the cache key and every child
    // context, so it must be set before any method that reads ctx.
    this.ctx = ctx;
  }

  @Override
  public void setRegion(String region) {
    this.region = region;
  }

  @Override
  public void setAppId(String appId) {
    this.appId = appId;
  }

  @Override
  boolean isFail() {
    return fail;
  }

  @Override
  void taskFail() {
    logger.info(String.format("BatchTask，CalcName:'%s'，CalcId:'%s',状态监控线程监测到任务失败", ctx.getCalcName(), ctx.getCalcId()));
    fail = true;
  }

  @Override
  boolean isInterrupt() {
    return interrupt;
  }

  @Override
  void taskInterrupt() {
    logger.info(String.format("BatchTask，CalcName:'%s'，CalcId:'%s',状态监控线程监测到任务手动关闭", ctx.getCalcName(), ctx.getCalcId()));
    interrupt = true;
  }

  @Override
  public void registBizClass(Class<? extends BatchTaskEvent> clazz) {
    // Only the class name is kept, and createLog and validation read it, so this must run after
    // setHeartCtx and before startTask.
    ctx.setBizClazzName(clazz.getName());
  }

  @Override
  public void addEvent(Map params) {
    // Events must be added before startTask, because createLog records their count and
    // publishChildTask walks this list once.
    needEvents.add(params);
  }

  @Override
  synchronized void childTaskFinish(CalcContext ctx) {
    Long id = ctx.getChildId();
    String calcId = ctx.getCalcId();
    // Each completion pushes the heartbeat forward, so steady child progress keeps the startTask
    // loop from reporting a timeout.
    heartBeat.refresh();//更新主线程心跳时间,防止任务超时
    //移除已完成的子任务
    calEvents.remove(id);
    //记录日志
    // 如果这个任务处理的事务列表个数为0，那么直接计算为100
    if (recorder != null) {
      if (needEvents.size() == 0) {
        recorder.updateResultLog(100);
      } else {
        // Progress is finished over total events with integer division: with 4 events and 1 still
        // running, (4 - 1) * 100 / 4 = 75.
        recorder.updateResultLog((needEvents.size() - calEvents.size()) * 100 / needEvents.size());
      }
    }
    logger.info(String.format("BatchTask，CalcName:'%s',CalcId:'%s',ChildId:'%s'，主节点收到子任务完成", ctx.getCalcName(), calcId, id));
  }

  @Override
  public void setQueueName(String queueName) {
    this.queueName = queueName;
  }

  @Override
  public String getQueueName() {
    return this.queueName;
  }



  @Override
  public void startTask() throws Exception {
    // The log record is created before validation, so it exists even when startup is rejected; its
    // id later becomes the children's log id.
    this.recorder = createLog();
    StringBuilder errMsg = new StringBuilder();
    if (!validation(errMsg)) {
      logger.error(errMsg.insert(0, String.format("BatchTask:CalcName:'%s'，CalcId:'%s' ,启动失败:", ctx.getCalcName(), ctx.getCalcId())).toString());
      //直接终止任务
      throw new KDBizException(String.format(ResManager.loadKDString("BatchTask:CalcName:'%1$s'，CalcId:'%2$s' ,启动失败: 详情请查看日志。", "BatchTaskImpl_4", "mpscmm-msplan-mservice", new Object[0]), ctx.getCalcName(),
          ctx.getCalcId()));
    }

    //按CalcId缓存当前任务
    String calcId = getCalcId();
    // Registers this instance under its calc id; terminate removes it again.
    batchTaskCache.put(calcId, this);
    //注册分布式缓存 ，监控状态和主节点
    this.cacheManager = new CacheManager(ctx.getCalcId());
    //启动心跳记录&&状态检查
    startCheckThread();
    //注册控制队列
    registControlQueue();
    // Must come before publishChildTask, which copies this log id into every child context.
    ctx.setLogId(recorder.getId());
    ctx.setTraceID(RequestContext.get().getTraceId());
    //发布子任务，每个子任务对应需要处理的事务
    publishChildTask();

    //监听任务执行，等待任务结束
    while (true) {
      //状态检查
      //任务超时
      if (heartBeat.isTimeOut()) {
        // Checks run in the order timeout, failure, manual stop, completion, so a flag seen in the
        // same pass as the last child finishing still ends the task with an exception.
        this.recorder.errResultLog("B");
        logger.error(String.format("BatchTask，CalcName:'%s'，CalcId:'%s',任务超时", ctx.getCalcName(), ctx.getCalcId()));
        throw new KDBizException("BatchTask timeout。");
      }
      //任务失败
      if (isFail()) {
        this.recorder.errResultLog("B");
        logger.error(String.format("BatchTask，CalcName:'%s'，CalcId:'%s',任务失败，主节点关闭", ctx.getCalcName(), ctx.getCalcId()));
        String childErrMsg = "";
        if (cacheManager != null) {
          // fail_msg_key is reset to an empty string at startup, so the exception message stays
          // empty unless something has written a reason into the cache.
          childErrMsg = cacheManager.get("fail_msg_key");
        }
        throw new KDBizException(childErrMsg);
      }
      //任务手动终止
      if (isInterrupt()) {
        this.recorder.errResultLog("C");
        logger.info(String.format("BatchTask，CalcName:'%s'，CalcId:'%s',任务手动停止，主节点关闭", ctx.getCalcName(), ctx.getCalcId()));
        throw new KDBizException("BatchTask shutdown。");
      }

      //执行完毕
      if (calEventsEmpty()) {
        this.recorder.endResultLog();
        // Leaving the loop returns normally; startTask itself never calls terminate.
        break;
      }

      //休眠，等待执行完成
      Thread.sleep(1000);
    }
  }

  /**
   * 注册控制队列
   * 根据控制队列类型配置，注册队列，实例化消费者对象。
   */
  private void registControlQueue() {
    // Any value other than MQ, ignoring case, selects the Redis list.
    String ctrlQueueType = MQUtils.loadCtrlQueueType();
    if ("MQ".equalsIgnoreCase(ctrlQueueType)) {
      // 注册MQ控制队列
      String queuename =
          MQManager.registControlQueue(ctx.getCalcName(), ctx.getCalcId(), BatchConsumer.class);

      // The queue name returned by MQManager is stored through the main log recorder.
      recorder.setControlQueue(queuename);

      logger.info(String.format(
          "BatchTask:CalcName:'%s'，CalcId:'%s'，QueueName:'%s',注册ControlQueue......",
          ctx.getCalcName(), ctx.getCalcId(), getQueueName()));
    } else {
      // 注册Redis控制队列
      BatchConsumer batchConsumer = new BatchConsumer();
      String redisControlQueueName = MQUtils.buildQueueName(ctx.getCalcName(), ctx.getCalcId());
      recorder.setControlQueue(redisControlQueueName);
      // The polling loop runs once on a pool thread that carries the current request context.
      ThreadPools.executeOnceIncludeRequestContext(redisControlQueueName, () -> {
        // Each pass first checks whether the task is gone, failed or interrupted, so the thread
        // ends together with the task.
        while (true) {
          List<String> cmds = null;
          try {
            BatchTask task = BatchTasks.getBatchTask(ctx.getCalcId());
            if (task == null) {
              logger.info(String.format(
                  "BatchTask:CalcName:'%s'，CalcId:'%s'，QueueName:'%s',任务结束：任务已经不存在",
                  ctx.getCalcName(), ctx.getCalcId(), getQueueName()));
              break;
            }
            if (BatchTasks.fastFail(task)) {
              logger.info(String.format(
                  "BatchTask:CalcName:'%s'，CalcId:'%s'，QueueName:'%s',任务结束：任务退出",
                  ctx.getCalcName(), ctx.getCalcId(), getQueueName()));
              break;
            }
            if (BatchTasks.isInterrupt(task)) {
              logger.info(
                  String.format("BatchTask:CalcName:'%s'，CalcId:'%s'，QueueName:'%s',任务结束：任务手动结束",
                      ctx.getCalcName(), ctx.getCalcId(), getQueueName()));
              break;
            }
            try (JedisManager jedisManager = new JedisManager()) {
              // brpop blocks for up to 10 seconds and yields null on timeout, which sends the loop
              // back to the status checks.
              cmds = jedisManager.get().brpop(10, redisControlQueueName);
            }
            if (cmds == null) {
              continue;
            }
            // brpop returns the list key followed by the value, so index 1 holds the JSON-encoded
            // CalcContext.
            batchConsumer.onMessageByRedis(
                JSON.parseObject(cmds.get(1), CalcContext.class));
          } catch (Exception ex) {
            // Errors are only logged and the loop carries on, so one bad message does not end the
            // control queue thread.
            logger.error(String.format(
                "BatchTask:CalcName:'%s'，CalcId:'%s'，QueueName:'%s',Exception cmds: ",
                ctx.getCalcName(), ctx.getCalcId(), getQueueName()), JSON.toJSONString(cmds));
            logger.error(String.format("BatchTask:CalcName:'%s'，CalcId:'%s'，QueueName:'%s',Exception: ",
                ctx.getCalcName(), ctx.getCalcId(), getQueueName()), ex);
          }
        }
      });
    }
  }

  private BatchTaskMainRecorder createLog() {
    // Writes a main log row with status D, progress 0 and the current event count. It is saved at
    // once so that its generated id can seed the recorder.
    DynamicObject log = ORM.create().newDynamicObject("msplan_batchtask_log");
    log.set("jobid", ctx.getCalcId());
    log.set("jobname", ctx.getCalcName());
    log.set("operator", RequestContext.get().getCurrUserId());
    log.set("status", "D");
    log.set("starttime", new Date());
    log.set("progress", 0);
    log.set("bizclass", ctx.getBizClazzName());
    log.set("queuename", getQueueName());
    log.set("traceid", RequestContext.get().getTraceId());
    log.set("evntcount", needEvents.size());
    // 持久化数据
    SaveServiceHelper.save(new DynamicObject[]{log});
    return new BatchTaskMainRecorder(log.getLong("id"), System.currentTimeMillis());
  }

  private void publishChildTask() {
    MessagePublisher pub;

    if (StringUtils.isNotEmpty(appId)) {
      pub = MQFactory.get().createPartitionPublisher(region, getQueueName(), PartitionStrategy.APP_ID);
    } else {
      pub = MQFactory.get().createSimplePublisher(region, getQueueName());
    }
    // The counter is incremented before use, so child ids run from 1 to the number of events and
    // are unique only within this calc.
    Long id = 0L;
    logger.info(String.format("BatchTask:CalcName:'%s'，CalcId:'%s',任务开始.....", ctx.getCalcName(), ctx.getCalcId()));
    for (Map params : needEvents) {
      id++;
      CalcContext childCtx = new CalcContext();
      childCtx.setCalcName(ctx.getCalcName());
      childCtx.setCalcId(ctx.getCalcId());
      childCtx.setBizClazzName(ctx.getBizClazzName());
      childCtx.setLogId(ctx.getLogId());
      childCtx.setParams(params);
      childCtx.setChildId(id);
      // All children are registered in calEvents before any is published, so a completion that
      // arrives during publishing finds its entry.
      calEvents.put(id, childCtx);

      //记录子任务日志
      String paramsJson = "";
      try {
        // If params cannot be serialised, the event log is still written with an empty string.
        paramsJson = JSON.toJSONString(params);
      } catch (Exception ex) {
        logger.error(ex);
      }
      BatchTaskEventRecorder eventRecorder =
          new BatchTaskEventRecorder(childCtx.getLogId(), childCtx.getChildId(), System.currentTimeMillis());
      eventRecorder.mainInitLog(paramsJson);
    }

    // Publishing iterates a copy rather than calEvents itself, which childTaskFinish may change
    // concurrently.
    List<CalcContext> publishValues = new ArrayList<CalcContext>(calEvents.values());
    try {
      for (CalcContext childCtx : publishValues) {
        if (StringUtils.isNotEmpty(appId)) {
          pub.publish(childCtx, appId);
        } else {
          pub.publish(childCtx);
        }
      }
    } finally {
      // The publisher is closed even when a publish call throws.
      pub.close();
    }

    logger.info(String.format("BatchTask:CalcName:'%s'，CalcId:'%s',任务分发完成", ctx.getCalcName(), ctx.getCalcId()));
  }

  private void startCheckThread() {
    // 初始化心跳检测
    heartBeat.refresh();
    // 启动检查master任务状态线程
    executorService = new ScheduledThreadPoolExecutor(1);
    //初始化共享缓存
    // 初始化失败标识
    cacheManager.put("fail_msg_key", "");
    // Flags are the strings 0 and 1, and the check task reacts only to exactly 1.
    cacheManager.put("fail_tag_key", "0");
    cacheManager.put("interrupt_msg_key", "0");//任务主动停止

    TimerTask masterCheckTimeTask = new TimerTask() {
      @Override
      public void run() {
        // 获取失败标识
        String failTag = cacheManager.get("fail_tag_key");
        String interruptTag = cacheManager.get("interrupt_msg_key");
        // Shutting down the single executor also stops the keep-alive task, because both tasks are
        // scheduled on it.
        if ("1".equals(failTag)) {
          taskFail();
          // 关闭检查线程
          executorService.shutdown();
        }
        if ("1".equals(interruptTag)) {
          taskInterrupt();
          // 关闭检查线程
          executorService.shutdown();
        }
      }
    };

    // The first status check runs after one full period, then every 10 seconds.
    executorService.scheduleAtFixedRate(masterCheckTimeTask,
        masterCheckPeriod,
        masterCheckPeriod,
        TimeUnit.MILLISECONDS);
    //启动主节点存活时间更新线程
    cacheManager.put("master_keep_live", "is_live", masterKeepAliveTimeout);
    TimerTask masterLiveTimeTask = new TimerTask() {
      @Override
      public void run() {
        cacheManager.put("master_keep_live", "is_live", masterKeepAliveTimeout);
      }
    };
    executorService.scheduleAtFixedRate(masterLiveTimeTask,
        0,
        masterKeepAlivePeriod,
        TimeUnit.MILLISECONDS);
  }

  private synchronized boolean calEventsEmpty() {
    return calEvents.isEmpty();
  }

  /**
   * 验证参数是否合法
   */
  private synchronized boolean validation(StringBuilder errMsg) {
    // taskStart is set even when the queue or class checks below then fail.
    if (this.taskStart) {
      errMsg.append(ResManager.loadKDString("任务已经执行。", "BatchTaskImpl_1", "mpscmm-msplan-mservice", new Object[0]));
    } else {
      this.taskStart = true;
    }
    String queueName = getQueueName();
    String bizClazzName = getContext().getBizClazzName();
    if (StringUtils.isEmpty(queueName)) {
      errMsg.append(ResManager.loadKDString("queueName为空。", "BatchTaskImpl_2", "mpscmm-msplan-mservice", new Object[0]));
    }
    if (StringUtils.isEmpty(bizClazzName)) {
      errMsg.append(ResManager.loadKDString("bizClazzName为空。", "BatchTaskImpl_3", "mpscmm-msplan-mservice", new Object[0]));
    }
    // Valid only when no check appended a message.
    return errMsg.length() == 0;
  }

  @Override
  public void terminate() {
    // The null checks let this run even if startTask never got far enough to create the executor
    // or the cache.
    if (executorService != null && !executorService.isShutdown()) {
      executorService.shutdown();
    }
    if (cacheManager != null) {
      cacheManager.removeAll();
    }
    if (ctx != null) {
      //从执行列表中清除
      BatchTasks.clear(ctx.getCalcName(), ctx.getCalcId());
      batchTaskCache.remove(ctx.getCalcId());
      logger.info(String.format("BatchTask，CalcName:'%s'，CalcId:'%s',任务结束清除缓存", ctx.getCalcName(), ctx.getCalcId()));
    }
  }

  @Override
  protected void finalize() throws Throwable {
    // Runs terminate when the object is collected, so cleanup still happens if terminate was not
    // called.
    terminate();
    super.finalize();
  }
}
