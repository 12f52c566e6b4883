/*
 * Runs one data sync for the version whose key arrives in the PK parameter. It loads the version
 * and works out which history entry each setting draws its data from. It then appends a new
 * running history entry with the next sync number, renumbers all entries, registers and saves the
 * version, and invokes the executedatasync operation by key. After that it starts a history saver
 * on the thread pool and runs DataSyncRunnable with the new entry. Because run() is called
 * directly, the sync finishes on this thread before execute returns.
 */
package kd.mpscmm.msplan.mservice.service.datasync.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mpscmm.msplan.mservice.service.datasync.DataVersionSyncHisEntrySorter;
import kd.mpscmm.msplan.mservice.service.datasync.MMCDataSyncService;
import kd.mpscmm.msplan.mservice.service.datasync.func.DataSyncHistoryUpdater;
import kd.mpscmm.msplan.mservice.service.datasync.func.DataSyncRunnable;
import kd.mpscmm.msplan.mservice.service.datasync.utils.MMCDataSyncServiceUtils;

/**
 * 数据同步，异步执行
 */
public class DataSyncCalcTask extends AbstractTask {

	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {

		///////准备版本对象
		Object pk = params.get("PK");
		// The key is later cast to Long for registration, so a PK of any other type fails at that
		// cast.
		DynamicObject dataVer = BusinessDataServiceHelper.loadSingle(pk, "msplan_ds_version");


        //////设置本轮同步，各数据配置使用的版本
        Map<Long, Long> sysnDetailMap = MMCDataSyncServiceUtils.genSyncDataVersionMap(dataVer, null, null);

        //新增一个历史版本，用于本次数据同步
        DynamicObjectCollection hisEntrys = dataVer.getDynamicObjectCollection("hisentity");
        // A stored count of 0 falls back to the current entry count; with 3 entries and a version
        // number V1, the new entry gets sycnno V1_4 and hisentrysize becomes 4.
        int hisentrysize = dataVer.getInt("hisentrysize") == 0 ? hisEntrys.size() : dataVer.getInt("hisentrysize");

        DynamicObject newHisEntry = (DynamicObject)hisEntrys.getDynamicObjectType().createInstance();
        newHisEntry.set("sycnno", String.format("%s_%s", dataVer.getString("number"), hisentrysize + 1));
        dataVer.set("hisentrysize", hisentrysize + 1);

        newHisEntry.set("startdatetime", System.currentTimeMillis());
        newHisEntry.set("syncstatus", "A"); //默认执行中
        newHisEntry.set("executor", RequestContext.get().getCurrUserId());
        newHisEntry.set("versioneditor", dataVer.get("modifier"));
        newHisEntry.set("versionedittime", dataVer.get("modifytime"));
        // Records, as JSON, the setting-to-history-entry map computed above, so the entry keeps
        // which source each setting used in this run.
        newHisEntry.set("sysndetail_tag", SerializationUtils.toJsonString(sysnDetailMap));
        hisEntrys.add(newHisEntry);
        //历史版本排序
        hisEntrys.sort(new DataVersionSyncHisEntrySorter());

        //同步序号
        int i = 0;
        for (DynamicObject entry : hisEntrys) {
            // Sequence numbers are rewritten from 0 after sorting, so the new entry takes its
            // sorted position rather than the end.
            entry.set("seq", i++);
        }
        //注册到同步服务
        MMCDataSyncService.regist((Long) pk);
        //持久保存
        BusinessDataWriter.save(dataVer.getDataEntityType(), new Object[] { dataVer });

        //调用执行同步操作
        OperationServiceHelper.executeOperate("executedatasync", "msplan_ds_version", new Object[] {pk}, OperateOption.create());

        //启动持久保存任务
        ThreadPools.executeOnceIncludeRequestContext("mmc-datasync-log-saver-" + pk, new DataSyncHistoryUpdater(dataVer));

        // The runnable gets the same in-memory version and entry objects that were just saved and
        // handed to the history saver.
        DataSyncRunnable runnable = new DataSyncRunnable(dataVer, newHisEntry);
        //以上先保存版本，启动后台任务，完成基础资料同步
        runnable.run();
	}
}
