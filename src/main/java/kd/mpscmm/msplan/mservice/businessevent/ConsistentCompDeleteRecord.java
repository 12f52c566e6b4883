/*
 * Turns off isSaveConsistRecords in ConsistentCompGenRecord, so only old records are deleted.
 */
package kd.mpscmm.msplan.mservice.businessevent;

public class ConsistentCompDeleteRecord extends ConsistentCompGenRecord {

	@Override
	protected boolean isSaveConsistRecords() {
		return false;
	}

}
