/*
 * Opens a new transaction through TX.requiresNew under the given tag and returns its handle.
 */
package kd.mpscmm.msplan.mservice.framework.utils;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class TXUtil {

    public static TXHandle requiresNew(String tag) {
        return TX.requiresNew(tag);
    }

}
