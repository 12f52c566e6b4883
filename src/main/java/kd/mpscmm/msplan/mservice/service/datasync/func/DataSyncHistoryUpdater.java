/*
 * Saves a data version object at a fixed interval while its sync is registered in
 * MMCDataSyncService, and stops once the version is no longer registered. It takes the version
 * object's monitor before each save, so saves line up with history edits that lock the same
 * object.
 */
package kd.mpscmm.msplan.mservice.service.datasync.func;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msplan.mservice.service.datasync.MMCDataSyncService;

/**
 * 同步过程中定时持久保存数据版本（同步历史及日志），同步结束（版本登记释放）后停止
 */
public class DataSyncHistoryUpdater implements Runnable {

    private static final Log logger = LogFactory.getLog(DataSyncHistoryUpdater.class);

    /**
     * Five seconds between saves; the first save comes only after one full interval.
     */
    private static final long INTERVAL = 5000L;

    private final DynamicObject dataVer;

    public DataSyncHistoryUpdater(DynamicObject dataVer) {
        this.dataVer = dataVer;
    }

    @Override
    public void run() {
        Long versionId = dataVer.getLong("id");
        try {
            while (MMCDataSyncService.exist(versionId)) {
                Thread.sleep(INTERVAL);
                // 历史分录的修改都锁定版本对象
                synchronized (dataVer) {
                    // Checked again after the sleep and under the lock, so a version released
                    // during the wait is not saved again.
                    if (MMCDataSyncService.exist(versionId)) {
                        BusinessDataWriter.save(dataVer.getDataEntityType(), new Object[]{dataVer});
                    }
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and ends the loop. Any other failure is logged and also
            // ends saving for this version.
            Thread.currentThread().interrupt();
        } catch (Throwable e) {
            logger.error("mmc-datasync, failed to save history of version " + versionId, e);
        }
    }
}
