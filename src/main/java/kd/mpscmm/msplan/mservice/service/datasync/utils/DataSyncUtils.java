/*
 * Gives the data sync code the full stack trace text of a throwable, taken from TaskUtil.
 */
package kd.mpscmm.msplan.mservice.service.datasync.utils;

import kd.mpscmm.msplan.mservice.framework.utils.TaskUtil;

public class DataSyncUtils {

    public static String getStackTrace(Throwable e) {
        return TaskUtil.getExceptionString(e);
    }
}
