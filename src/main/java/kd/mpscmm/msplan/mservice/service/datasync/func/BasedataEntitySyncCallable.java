/*
 * A basedata variant of the shared sync callable. It hands the entity type, history entry,
 * filters, offset counter and filter map to the superclass, and supplies an empty
 * BasedataSyncResult as its starting result.
 */
package kd.mpscmm.msplan.mservice.service.datasync.func;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.mpscmm.msplan.mservice.service.datasync.model.BasedataSyncResult;

/**
 * 基础资料数据同步
 */
public class BasedataEntitySyncCallable extends AbstractEntitySyncCallable<BasedataEntityType, BasedataSyncResult> {

	public BasedataEntitySyncCallable(BasedataEntityType bt, DynamicObject newHisEntry, FilterCondition[] filters,
			AtomicInteger offset, Map<String, DynamicObject> creates, Map filterMap) {
		super(bt, newHisEntry, filters, offset, filterMap);
	}

	@Override
	protected BasedataSyncResult createEmptyResult() {
		return new BasedataSyncResult();
	}
}
