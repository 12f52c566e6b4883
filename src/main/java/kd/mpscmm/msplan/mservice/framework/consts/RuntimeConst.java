/*
 * Holds fixed names shared by the task framework (task region, database route, task queue name,
 * termination flags and the state key prefix), plus a node id for this runtime that is computed
 * once when the class loads.
 */
package kd.mpscmm.msplan.mservice.framework.consts;

import java.net.InetAddress;
import java.net.UnknownHostException;

import kd.bos.id.ID;

public class RuntimeConst {
    /**
     * 运行时节点id: 本机地址, 获取失败时为36进制的生成id.
     */
    public static final String NODE_ID;

    static {
        String nodeId = "";
        try {
            InetAddress addr = InetAddress.getLocalHost();
            // The id is the textual IP of the local host, for example a dotted IPv4 string.
            nodeId = (addr.getHostAddress());
        } catch (UnknownHostException e) {
            // When the local host cannot be resolved, a generated long id written in base 36 is
            // used, so NODE_ID is not left as the empty initial value.
            nodeId = ID.longTo36Radix(ID.genLongId());
        }
        NODE_ID = nodeId;
    }

    // 任务执行地机房region
    public static final String TASK_REGION = "mmc";

    // 任务工作节点元数据所在数据库路由
    public static final String MMC_DB_ROUTE = "scm";



    /**
     * task队列
     */
    public static final String TASK_QUEUE = "kd.mpscmm.msplan.mservice.framework.distributeTask_queue";
    /**
     * 状态消息中人工中断标志.
     */
    public static final String STATE_MANUTERMINATED = "manu_terminated";
    /**
     * 状态消息中正常中断标志.
     */
    public static final String STATE_NORMALTERMINATED = "normal_terminated" ;

    /**
     * 状态key
     */
    public static final String MANU_STATE_KEY_PREFIX = "msplan_distribute_task_state_";

}
