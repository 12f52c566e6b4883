package kd.mpscmm.msplan.mservice.framework.consts;

/**
 *
 * 分布式任务日志常量
 *
 */
public class DistributeTaskLogConst {

    /**
     * 动态对象
     */
    public static final String TASK_LOG_ENTITY = "msplan_distribute_tasklog";


    /*主表******************************************/
    //主键
    public static final String ID = "id";
    //任务
    public static final String TASK_ID = "taskid";
    //任务名称
    public static final String TASK_NAME = "taskname";
    //任务状态
    public static final String STATUS = "status";
    //开始时间
    public static final String START_TIME = "starttime";
    //结束时间
    public static final String END_TIME = "endtime";
    //执行耗时
    public static final String EXECUTE_TIME = "duration";
    //完成进度
    public static final String PROGRESS = "progress";
    //业务模块
    public static final String BIZ_CLASS = "bizclass";
    //操作人
    public static final String OPERATOR = "operator";
    //所在机房
    public static final String REGION = "region";
    //APPID
    public static final String APPID = "appid";
    //traceid
    public static final String TRACEID = "traceid";
    //总任务数
    public static final String TASK_COUNT = "taskcount";
    //已处理任务数
    public static final String HANDLE_TASK_COUNT = "handletaskcount";


    /*子表******************************************/
    //分单任务
    public static final String ENTRY_ENTITY = "entryentity";
    //消息id
    public static final String ENTRY_MESSAGE_ID = "entrymessageid";
    //消息体
    public static final String ENTRY_MSGBODY = "entrymsgbody_tag";
    //实例id
    public static final String ENTRY_INSTANCEID = "entryinstanceid";
    //执行耗时
    public static final String ENTRY_OPERATMS = "entryoperatms";
    //状态
    public static final String ENTRY_STATUS = "entrystatus";
    //执行结果
    public static final String ENTRY_RESULT = "entryresult";
    //执行结果文本
    public static final String ENTRY_RESULT_TAG = "entryresult_tag";


}
