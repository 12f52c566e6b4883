/*
 * Syncs bill entities through the shared callable and, for each synced table, gathers the ids of
 * the basedata records its columns reference. collectBasedataIds fills the relations map, and
 * createEmptyResult hands that map to each result it builds. This is how ids reach a later
 * basedata sync.
 */
package kd.mpscmm.msplan.mservice.service.datasync.func;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msplan.mservice.service.datasync.model.BillSyncResult;

/**
 * 单据数据同步：另收集已同步数据引用的基础资料id，供随后的基础资料同步
 */
public class BillEntitySyncCallable extends AbstractEntitySyncCallable<BillEntityType, BillSyncResult> {

	/**
	 * 引用的基础资料及其id
	 */
	private final Map<BasedataEntityType, Set<Object>> relations = new HashMap<>();

	public BillEntitySyncCallable(BillEntityType bt, DynamicObject newHisEntry, FilterCondition[] filters,
			AtomicInteger offset, Map filterMap) {
		super(bt, newHisEntry, filters, offset, filterMap);
	}

	@Override
	protected BillSyncResult createEmptyResult() {
		BillSyncResult result = new BillSyncResult();
		result.setRelations(relations);
		return result;
	}

	/**
	 * 按源表对应实体的基础资料字段，取新表中引用的基础资料id
	 */
	@Override
	protected void collectBasedataIds(DBRoute dbRoute, String tableName, DbMetadataTable table, boolean isSplitTable) {
		// Only entities whose alias matches the table's name, ignoring case, are scanned; all
		// others are skipped.
		for (EntityType entity : bt.getAllEntities().values()) {
			if (!table.getName().equalsIgnoreCase(entity.getAlias())) {
				continue;
			}
			for (IDataEntityProperty p : entity.getProperties()) {
				if (!(p instanceof BasedataProp)) {
					continue;
				}
				// Only properties whose referenced entity is itself a basedata type contribute
				// ids; other references are skipped.
				MainEntityType ref = MetadataServiceHelper.getDataEntityType(((BasedataProp) p).getBaseEntityId());
				if (!(ref instanceof BasedataEntityType)) {
					continue;
				}
				// Ids from every table and property that reference the same basedata type merge
				// into one set, so duplicates collapse.
				Set<Object> ids = relations.computeIfAbsent((BasedataEntityType) ref, k -> new HashSet<>());
				// The query runs on the given tableName, which can differ from table.getName(),
				// and reads distinct non-null values of the property's column.
				String sql = "select distinct " + p.getAlias() + " from " + tableName + " where " + p.getAlias() + " is not null";
				try (DataSet ds = DB.queryDataSet(getClass().getName(), dbRoute, sql)) {
					for (Row row : ds) {
						// The query selects one column, so index 0 is the referenced id.
						ids.add(row.get(0));
					}
				}
			}
		}
	}
}
