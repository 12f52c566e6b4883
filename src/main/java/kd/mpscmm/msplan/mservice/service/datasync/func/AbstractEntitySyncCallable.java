/*
 * Copies one entity's table data into per-run destination tables for a data-sync version and
 * reports the row counts, errors and synced id totals in a result object. call() first runs
 * createTmpTables, which either reuses the history tables recorded for the current setting or
 * creates empty copies with copied indexes. It then runs doDataSync, which copies main and
 * extension tables by the ids the filters select, either in-process or through a distributed batch
 * task, and then copies sub-entry tables by their parent keys. The two steps share entityMetadata,
 * entityMetadatabak, hisTableMap, tableHisMap, settingTableMap, rowCounts and error, so
 * createTmpTables must run first. Subclasses supply the empty result and may override
 * collectBasedataIds to gather ids after each table is copied.
 */
package kd.mpscmm.msplan.mservice.service.datasync.func;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.database.DataEntityTypeMap;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataColumnCollection;
import kd.bos.dataentity.metadata.database.DbMetadataDatabase;
import kd.bos.dataentity.metadata.database.DbMetadataRelation;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.metadata.database.DbMetadataTableCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.SplitTable;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTask;
import kd.mpscmm.msplan.mservice.service.datasync.MMCDataSyncService;
import kd.mpscmm.msplan.mservice.service.datasync.model.ICallableResult;
import kd.mpscmm.msplan.mservice.service.datasync.utils.MMFilterUtil;

/**
 * Base callable for syncing one entity, where P is the source entity type and V is the result type
 * that call() fills.
 */
public abstract class AbstractEntitySyncCallable<P extends MainEntityType, V extends ICallableResult>
		implements Callable<V> {

	private static Log logger = LogFactory.getLog(AbstractEntitySyncCallable.class);

	private static long TS_20201231 = 1612022400000L;

	/**
	 * 内部使用的上下文，目的是执行某些事件时，RequestContext丢失可以重新赋值
	 */
	protected RequestContext rc = RequestContext.get();

	/**
	 * Used by doDataSync to query the ids of the source entity that match the filters.
	 */
	protected ORM orm = ORM.create();

	/**
	 * 传入的实体信息
	 */
	protected P bt;

	/**
	 * 数据同步历史单据分录(主)
	 */
	protected DynamicObject newHisEntry;

	/**
	 * 过滤条件
	 */
	protected FilterCondition[] filters;

	/**
	 * 全局自增序列，用于创建临时表时生成的表名末尾
	 */
	protected AtomicInteger offset;

	/**
	 * 临时表名中的序号段
	 */
	protected long ts;

	/**
	 * Set only by the second constructor, from the first filter's entry in filterMap. It forms the
	 * middle part of the table keys "dbKey.settingid.table" and selects this setting's entry in
	 * the sync tag JSON.
	 */
	protected long settingid = 0;

	/**
	 * 同步过程产生的异常信息
	 */
	protected Throwable error;

	/**
	 * 本次同步新增的临时表名称
	 */
	protected Map<String, String> tableNames;

	/**
	 * Every destination name returned by createTmpTables, reused history tables included. The
	 * distributed path reads per-table row counts from the cache under these names.
	 */
	protected List<String> newtableNames = new ArrayList<>(2);

	/**
	 * Source table name mapped to the history table name, for the current setting only. It is
	 * filled from the history entry's table rows in createTmpTables, and a non-empty map means
	 * existing tables are reused instead of created.
	 */
	protected Map<String, String> hisTableMap = new HashMap<>(2);

	/**
	 * Setting id string mapped to its source-to-history table map. A map is created for every
	 * setting id that is seen, but only the current setting's map gets entries.
	 */
	protected Map<String, Map<String, String>> settingTableMap = new HashMap<>(2);
	/**
	 * Reverse of hisTableMap, from history table name to source table name. copyHisDataToNewData
	 * uses it to rebuild the syncentity keys stored in the history entry.
	 */
	protected Map<String, String> tableHisMap = new HashMap<>(2);

	protected Map<String, Set<Object>> parentIds = new HashMap<>();

	/**
	 * 目的实体元数据
	 */
	protected EntityMetadata entityMetadata;
	/**
	 * 实体元数据副本，表名替换为历史同步的表名，用于从历史方案同步数据
	 */
	protected EntityMetadata entityMetadatabak;

	/**
	 * 各数据表数据变更规模
	 */
	protected Map<String, Integer> rowCounts = new HashMap<>();
	/**
	 * 每次数据同步的实际行数
	 */
	protected Map<Long, BigDecimal> syncRows = new HashMap<>(2);
	/**
	 * 过滤条件对应的方案id
	 */
	protected Map<FilterCondition, Long> filterMap;

	/**
	 * Leaves settingid at 0 and filterMap null, so every table key uses setting "0".
	 */
	protected AbstractEntitySyncCallable(P bt, DynamicObject newHisEntry, FilterCondition[] filters,
			AtomicInteger offset) {
		this.bt = bt;
		this.newHisEntry = newHisEntry;
		this.filters = filters;
		this.offset = offset;
		this.tableNames = new HashMap<>();
		// The remainder of the current millisecond time modulo 1e9 keeps at most nine digits, e.g.
		// 1700000123456 gives 123456, and it becomes part of each generated table name.
		this.ts = System.currentTimeMillis() % 1000_000_000;
	}

	/**
	 * paramMap is stored as filterMap unchecked and must map FilterCondition to Long for the
	 * settingid lookup below.
	 */
	protected AbstractEntitySyncCallable(P bt, DynamicObject newHisEntry, FilterCondition[] filters,
			AtomicInteger offset, Map paramMap) {
		this.bt = bt;
		this.filterMap = paramMap;
		this.newHisEntry = newHisEntry;
		this.filters = filters;
		this.offset = offset;
		this.tableNames = new HashMap<>();
		SecureRandom secureRandom = new SecureRandom();
		// Always six digits: nextDouble() lies in [0,1), so ts lies in [100000, 999999], e.g. 0.25
		// gives 100000 + 225000 = 325000.
		this.ts = 100000L + (long) (secureRandom.nextDouble() * 900000);
		// The setting id is looked up by the first filter condition, so paramMap must be non-null.
		// settingid stays 0 when there is no condition or no match.
		if (filters.length > 0 && filterMap.containsKey(filters[0])) {
			this.settingid = filterMap.get(filters[0]).longValue();
		}
	}

	/**
	 * 创建数据同步执行分录
	 * @return
	 */
	protected DynamicObject createSubEntry() {
		// Each call appends one new, empty row to the subentryentity collection of this run's
		// history entry and returns it.
		return this.newHisEntry.getDynamicObjectCollection("subentryentity").addNew();
	}

	/**
	 * 创建本次数据同步的临时表，表结构和数据源一致，后续将过滤条件下的数据同步至临时表
	 *
	 * @return
	 */
	protected Map<String, String> createTmpTables() {
		// 读取历史同步记录中当前方案对应的表名
		String tagJson = newHisEntry.getString("sysndetail_tag");
		// The tag JSON maps setting id strings to the id of a history entry whose tables can be
		// reused. A value of 0 means there is no history entry for that setting.
		if (StringUtils.isNotEmpty(tagJson)) {
			Map<String, Object> tagMap = SerializationUtils.fromJsonString(tagJson, Map.class);
			if (tagMap.containsKey(String.valueOf(settingid))
					&& !Objects.equals(tagMap.get(String.valueOf(settingid)), 0)) {
				// The entry is matched with equals against getPkValue(), so it is found only when
				// the primary key is a Long with the same value.
				Long entryId = Long.parseLong(tagMap.get(String.valueOf(settingid)).toString());
				DynamicObject parent = (DynamicObject) newHisEntry.getParent();
				DynamicObjectCollection entrys = parent
						.getDynamicObjectCollection(newHisEntry.getDataEntityType().getName());
				entrys.stream().filter(hisEntry -> hisEntry.getPkValue().equals(entryId)).findFirst()
						.ifPresent(hisEntry -> {
							DynamicObjectCollection tblsubentryentity = hisEntry
									.getDynamicObjectCollection("tblsubentryentity");
							for (DynamicObject d : tblsubentryentity) {
								// syncentity holds "route.setting.table", e.g. "r.42.t_src" gives
								// table "t_src" and setting "42". A value with fewer than three
								// dot-separated parts throws ArrayIndexOutOfBoundsException here.
								String tablename = d.getString("syncentity").split("\\.")[2];
								String settid = d.getString("syncentity").split("\\.")[1];
								Map<String, String> settingMap = settingTableMap.computeIfAbsent(settid,
										k -> new HashMap<>());
								if (settid.equals(String.valueOf(settingid))) {
									hisTableMap.put(tablename, d.getString("tablename"));
									tableHisMap.put(d.getString("tablename"),
											d.getString("syncentity").split("\\.")[2]);
									settingMap.put(tablename, d.getString("tablename"));
								}
							}
						});
			}
		}
		Map<String, String> currentTableNames = new HashMap<>();
		try {
			// Locks the AtomicInteger shared by the callables of a run, so name generation and
			// table creation run one callable at a time and two callables cannot pick the same
			// free name.
			synchronized (offset) {
				// 复制数据库表
				String id = MetadataDao.getIdByNumber(this.bt.getName(), MetaCategory.Entity);
				// The entities of this metadata get their table names rewritten to the destination
				// names below, and doDataSync later builds its target entity type from it.
				this.entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
				String dbKey = entityMetadata.getDBRouteKey();
				List<Entity<?, ?>> entityList = entityMetadata.getEntitys();
				for (Entity<?, ?> entity : entityList) {
					String tblName;
					String old = entity.getTableName();
					// Key format is "dbKey.settingid.table", e.g. route "r", setting 7 and table
					// "t_a" give "r.7.t_a".
					String key = dbKey + "." + settingid + "." + old;
					if (StringUtils.isEmpty(old)) {
						continue;
					}
					// Name choice has three cases: a name already in tableNames, a new unique name
					// when this setting has no history table, or the recorded history table. No
					// create statement runs when the history table is reused.
					if (tableNames.get(key) != null) {
						tblName = tableNames.get(key);
					} else if (!hisTableMap.containsKey(old)) {
						tblName = genTableName(dbKey);
					} else {
						tblName = hisTableMap.getOrDefault(old, old);
					}
					entity.setTableName(tblName);
					currentTableNames.put(key, tblName);
					List<SplitTable> splits = entity.getSplitTables();
					for (SplitTable s : splits) {
						// Split tables take the base table's suffix, so a source "t_a_x" maps to
						// "<tblName>_x". The check on currentTableNames stops a suffix from being
						// created twice.
						String splitKey = dbKey + "." + settingid + "." + old + "_" + s.getSuffix();
						if (!currentTableNames.containsKey(splitKey)) {
							currentTableNames.put(splitKey, tblName + "_" + s.getSuffix());
							if (!hisTableMap.containsKey(old)) {
								// "create table ... as select ... where 1=2" copies only the
								// column layout and no rows. Indexes are not carried over this
								// way, which is why copyIndexes follows.
								DB.execute(new DBRoute(dbKey),
										"/*dialect*/create table " + tblName + "_" + s.getSuffix() + " as select * from "
												+ hisTableMap.getOrDefault(old, old) + "_" + s.getSuffix() + " where 1=2");
								// 索引
								copyIndexes(dbKey, old + "_" + s.getSuffix(), tblName + "_" + s.getSuffix());
							}
						}
					}
					List<EntityItem<?>> entityItem = entity.getItems();
					for (EntityItem<?> item : entityItem) {
						// All multilingual fields of an entity share the single "_l" table, so
						// that table is created once and the loop breaks. When a history table is
						// reused, the loop only records the same key again.
						if (!(item instanceof MuliLangTextField)) {
							continue;
						}
						currentTableNames.put(dbKey + "." + settingid + "." + old + "_l", tblName + "_l");
						if (!hisTableMap.containsKey(old)) {
							DB.execute(new DBRoute(dbKey), "/*dialect*/create table " + tblName
									+ "_l as select * from " + hisTableMap.getOrDefault(old, old) + "_l where 1=2");
							copyIndexes(dbKey, old + "_l", tblName + "_l");
							break;
						}

					}
					if (!hisTableMap.containsKey(old)) {
						DB.execute(new DBRoute(dbKey),
								"/*dialect*/create table " + tblName + " as select * from "
										+ hisTableMap.getOrDefault(old, old) + " where 1=2");
						// 索引
						copyIndexes(dbKey, old, tblName);
					}
				}
				// With history tables present, a second metadata copy is pointed at the history
				// table names. A non-null entityMetadatabak makes doDataSync copy whole tables
				// with "select *".
				if (!hisTableMap.isEmpty()) {
					String bakid = MetadataDao.getIdByNumber(this.bt.getName(), MetaCategory.Entity);
					this.entityMetadatabak = (EntityMetadata) MetadataDao.readRuntimeMeta(bakid, MetaCategory.Entity);
					List<Entity<?, ?>> bakentityList = this.entityMetadatabak.getEntitys();
					for (Entity<?, ?> entity : bakentityList) {
						String old = entity.getTableName();
						if (StringUtils.isEmpty(old)) {
							continue;
						}
						entity.setTableName(hisTableMap.getOrDefault(old, old));
					}
				}
			}
		} catch (Exception e) {
			logger.error("mmc-datasync, failed to copy table.", e);
			error = e;
		}
		newtableNames.addAll(currentTableNames.values());
		return currentTableNames;
	}

	// 索引
	private void copyIndexes(String dbKey, String oldTbl, String newTbl) {
		String sql = "select indexname,tablename,indexdef from KSQL_INDEXES WHERE tablename = '%s' or tablename = '%s'";
		try (DataSet ds = DB.queryDataSet(this.getClass().getName(), new DBRoute(dbKey),
				String.format(sql, oldTbl.toLowerCase(), oldTbl.toUpperCase()))) {
			while (ds.hasNext()) {
				Row row = ds.next();
				String idxName = row.getString("indexname");
				String tblName = row.getString("tablename");
				String indexSql = row.getString("indexdef");
				logger.warn("mmc-datasync-create-index-srcSql:" + indexSql);
				// 新索引名由新表名和原索引语句的hashCode组成
				indexSql = indexSql.replace(idxName, "idx_" + newTbl + "_" + Integer.toUnsignedLong(indexSql.hashCode()));
				indexSql = indexSql.replace(tblName, newTbl);
				logger.warn("mmc-datasync-create-index-newSql:" + indexSql);
				DB.execute(new DBRoute(dbKey), "/*dialect*/" + indexSql);
			}
		} catch (Throwable e) {
			logger.error("mmc-datasync-create-index-failed", e);
		}

	}

	/**
	 * Builds "t_mmc_dc_<ts>_<n>" from the shared counter and keeps incrementing n while
	 * KSQL_USERTABLES already lists the name. For example, ts 325000 with the counter at 4 tries
	 * "t_mmc_dc_325000_5", then "_6" if that one exists.
	 */
	private String genTableName(String dbKey) {
		String tblName = "t_mmc_dc_" + this.ts + "_" + this.offset.incrementAndGet();
		String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s'";
		DataSet ds;
		for (ds = DB.queryDataSet(this.getClass().getName(), new DBRoute(dbKey),
				String.format(sql, tblName)); ds.hasNext(); ds = DB.queryDataSet(this.getClass().getName(),
						new DBRoute(dbKey), String.format(sql, tblName))) {
			ds.close();
			tblName = "t_mmc_dc_" + this.ts + "_" + this.offset.incrementAndGet();
		}
		ds.close();
		return tblName;
	}

	/**
	 * Nothing is copied when createTmpTables failed.
	 */
	protected void doDataSync() {
		if (error != null) {
			return;
		}
		String dbRouteKey = bt.getDBRouteKey();
		DBRoute dbRoute = new DBRoute(dbRouteKey);
		RefObject<DbMetadataDatabase> ref = new RefObject<>(null);
		DbMetadataDatabase db;
		DataEntityTypeMap.Build(bt, ref);
		db = ref.argvalue;
		DbMetadataTableCollection oldTables = db.getTables();
		// The source and target table collections are paired by position in the loop below, so
		// both must list their tables in the same order.
		MainEntityType targetBt = (MainEntityType) entityMetadata.getEntitys().get(0).buildDataEntityType();
		ref = new RefObject<>(null);
		DataEntityTypeMap.Build(targetBt, ref);
		db = ref.argvalue;
		DbMetadataTableCollection tables = db.getTables();
		// History table names of the current setting. A table that is missing from this map is
		// read from its own source name.
		Map<String, String> lastTableMap = settingTableMap.containsKey(String.valueOf(settingid))
				? settingTableMap.get(String.valueOf(settingid))
				: new HashMap<>(2);
		List<Object[]> sqls = new ArrayList<>();
		List<Object[]> subEntitySqls = new ArrayList<>();
		HashMap<String, DbMetadataTable> extendTables = new HashMap<>();
		for (int i = 0; i < oldTables.size(); i++) {
			DbMetadataTable table = tables.get(i);
			DbMetadataTable oldTable = oldTables.get(i);
			String oldTableName = oldTable.getName();
			String tableName = table.getName();
			// A table is skipped when its name was not redirected or its destination table does
			// not exist in the database.
			if (Objects.equals(oldTableName, tableName) || !DB.exitsTable(dbRoute, tableName)) {
				continue;
			}
			StringBuilder querySql = new StringBuilder();
			StringBuilder insertSql = new StringBuilder();
			DbMetadataColumnCollection cols = oldTable.getColumns();
			// Only the first column with a given name is used, so repeated column entries are not
			// selected twice.
			Set<String> colFilter = new HashSet<>();
			for (int j = 0; j < cols.size(); ++j) {
				DbMetadataColumn col = cols.get(j);
				String colName = col.getName();
				String group = col.getTableGroup();
				if (colFilter.contains(colName)) {
					continue;
				}
				colFilter.add(colName);
				// Grouped columns live in the extension table "<table>_<group>". The first column
				// of a group creates that table's metadata with a cloned primary key and, for
				// child tables, a cloned foreign key, so its rows can be matched later.
				if (!StringUtils.isEmpty(group)) {
					// 分组字段存放在扩展表中
					String extendTableName = tableName + "_" + group;
					String oldExtendTableName = oldTableName + "_" + group;
					DbMetadataTable extendTable = extendTables.get(extendTableName);
					// 创建扩展表
					if (extendTable == null) {
						extendTables.put(extendTableName, extendTable = new DbMetadataTable());
						extendTable.setParentRelation(oldTable.getParentRelation());
						extendTable.setDataEntityTypeMap(col.getTable().getDataEntityTypeMap());
						// The extension table carries the source-side name, which the loop over
						// extendTables reads back as its source table.
						extendTable.setName(oldExtendTableName);
						DbMetadataColumnCollection subCols;
						extendTable.setColumns(subCols = new DbMetadataColumnCollection(extendTable));

						DbMetadataColumn pk = oldTable.getPrimaryKey();
						DbMetadataColumn clonePk = pk.clone(pk.getName(), pk.getEnableNull());
						extendTable.setPrimaryKey(clonePk);
						subCols.add(clonePk);
						DbMetadataRelation relation = oldTable.getParentRelation();
						if (relation != null) {
							DbMetadataColumn fk = relation.getChildColumn();
							subCols.add(fk.clone(fk.getName(), fk.getEnableNull()));
						}
					}
					extendTable.getColumns().add(col.clone(col.getName(), col.getEnableNull()));
				} else {
					// 跳过多语言字段
					if (col.getClrType() == ILocaleString.class) {
						continue;
					}
					if (querySql.length() == 0) {
						querySql.append("select ");
					} else {
						querySql.append(',');
					}
					querySql.append(colName);
					if (insertSql.length() == 0) {
						insertSql.append("insert into ");
						insertSql.append(tableName).append('(');
					} else {
						insertSql.append(',');
					}
					insertSql.append(colName);
				}
			}
			// Without history tables the SQL lists the columns, e.g. "select id,fname from t_src"
			// and "insert into t_dst(id,fname) (%s)", where %s later takes the filtered select.
			// With history tables the whole history table is copied with "insert into t_dst" plus
			// "select * from <history>".
			if (entityMetadatabak == null) {
				querySql.append(" from ").append(oldTableName);
				insertSql.append(") (%s)");
			} else {
				querySql.setLength(0);
				insertSql.setLength(0);
				querySql.append("select * from ").append(lastTableMap.getOrDefault(oldTableName, oldTableName));
				insertSql.append("insert into ").append(tableName);
			}
			// Sub-entry tables are held back because they are copied by matching the keys of their
			// parent's destination table, which must be filled first.
			if (oldTable.isSubEntry()) {
				// Array layout used everywhere below: [0] query, [1] insert, [2] destination
				// table, [3] source table metadata, [4] whether it is an extension table.
				subEntitySqls.add(new Object[] { querySql.toString(), insertSql.toString(), tableName, oldTable, false });
			} else {
				sqls.add(new Object[] { querySql.toString(), insertSql.toString(), table.getName(), oldTable, false });
			}
		}
		for (Map.Entry<String, DbMetadataTable> entry : extendTables.entrySet()) {
			DbMetadataTable table = entry.getValue();
			String oldTableName = table.getName();
			String tableName = entry.getKey();
			StringBuilder querySql = new StringBuilder();
			StringBuilder insertSql = new StringBuilder();
			if (entityMetadatabak == null) {
				DbMetadataColumnCollection cols = table.getColumns();
				for (int j = 0; j < cols.size(); ++j) {
					DbMetadataColumn col = cols.get(j);
					String colName = col.getName();
					if (querySql.length() == 0) {
						querySql.append("select ");
					} else {
						querySql.append(',');
					}
					querySql.append(colName);
					if (insertSql.length() == 0) {
						insertSql.append("insert into ");
						insertSql.append(tableName).append('(');
					} else {
						insertSql.append(',');
					}
					insertSql.append(colName);
				}
				querySql.append(" from ").append(oldTableName);
				insertSql.append(") (%s)");
			} else {
				querySql.append("select * from ").append(lastTableMap.getOrDefault(oldTableName, oldTableName));
				insertSql.append("insert into ").append(tableName);
			}
			if (table.isSubEntry()) {
				subEntitySqls.add(new Object[] { querySql.toString(), insertSql.toString(), tableName, table, true });
			} else {
				sqls.add(new Object[] { querySql.toString(), insertSql.toString(), tableName, table, true });
			}

		}

		final DynamicObject version = (DynamicObject) newHisEntry.getParent();
		// The batch size comes from the version and defaults to 2000. The placeholder holds that
		// many markers, e.g. batch 3 gives " where %s in (?,?,?)".
		final int batch = version.get("batchsize") != null ? version.getInt("batchsize") : 2000; // 抽取批次
		StringBuilder placeHolder = new StringBuilder(" where %s in (?");
		for (int i = 1; i < batch; ++i) {
			placeHolder.append(",?");
		}
		placeHolder.append(')');

		logger.warn(String.format("mmc-datasync, resolve-bt: %s, sqls.size: %s, extendTables.size: %s", bt.getName(),
				sqls.size(), extendTables.size()));

		// appendColsByFilter adds each property used in the filters to this select list.
		StringBuilder fields = new StringBuilder("id"); // id为主键
		Set<String> fieldsFilter = new HashSet<>();
		StringBuilder filterStr = new StringBuilder();

		List<QFilter> qfilters = new ArrayList<>(2);
		if (filters != null) {
			for (FilterCondition f : filters) {
				if (f == null) {
					// 条件为null表示不限条件，查询全量数据，将filterStr重置
					filterStr.setLength(0);
					break;
				}
				QFilter parsed = DataSyncRunnable.parse2QFilter(bt, f);
				qfilters.add(parsed);
				if (parsed == null) {
					continue;
				}
				appendColsByFilter(parsed, fields, fieldsFilter);
				if (filterStr.length() > 0) {
					filterStr.append(" or ");
				}
				filterStr.append('(');
				MMFilterUtil.qfilter2String(filterStr, parsed);
				filterStr.append(')');
			}
		}

		try (final DataSet main = orm.queryDataSet(getClass().getName(), bt.getName(), fields.toString(),
				qfilters.toArray(new QFilter[qfilters.size()]))) {
			DataSet rs = main;
			if (rs != null) {
				try {
					DynamicObjectCollection settingEntrys = ((DynamicObject) newHisEntry.getParent())
							.getDynamicObjectCollection("entryentity");

					DynamicObject entry = settingEntrys.stream()
							.filter(s -> Objects.nonNull(s.get("settings"))
									&& s.getDynamicObject("settings").getPkValue().equals(settingid))
							.findFirst().orElse(null);
					String tagJson = newHisEntry.getString("sysndetail_tag");
					if (StringUtils.isEmpty(tagJson)) {
						// 无同步标记时结束，不再同步子分录表
						return;
					}
					Map<String, Object> tagMap = SerializationUtils.fromJsonString(tagJson, Map.class);
					// When the tag points to a history entry, the id set is emptied so nothing is
					// extracted. The history data is then used through copyHisDataToNewData below.
					if (tagMap.containsKey(String.valueOf(settingid))
							&& !Objects.equals(tagMap.get(String.valueOf(settingid)), 0)) {
						rs = rs.filter("1=2"); // 沿用历史版本数据，不再抽取
					}
					// A set, so duplicate ids from the query are counted and bound only once.
					Set<Object> addids = new HashSet<>(2);
					while (rs.hasNext()) {
						Row row = rs.next();
						Object id = row.get("id");
						addids.add(id);
					}
					if (!addids.isEmpty()) {
						// A small set is copied in this thread, with the placeholder sized to the
						// exact id count, e.g. 3 ids give "(?,?,?)", because copyDatas binds one
						// value per marker.
						if (addids.size() <= batch) {
							placeHolder = new StringBuilder(" where %s in (?");
							for (int i = 1; i < addids.size(); ++i) {
								placeHolder.append(",?");
							}
							placeHolder.append(')');
							copyDatas(addids, sqls, dbRoute, placeHolder.toString());
						}else{
							// Larger sets are split into batch-sized groups, each sent as one
							// event to the distributed task. For example, 4500 ids with batch 2000
							// give groups of 2000, 2000 and 500.
							List<Set<Object>> sets = partitionSet(addids, batch);
							BatchTask task = BatchTask.create("AbstractEntitySyncCallable");
							// 队列名可通过系统属性覆盖
							String queueName = System.getProperty("mmc.mrp.BatchTaskConsumer.queue.register",
									"kd.mpscmm.msplan.mservice.service.batchtask.consumer.BatchTaskConsumer_queue");
							task.setQueueName(queueName);
							task.registBizClass(SnapInsertTaskEvent.class);
							task.setRegion("mmc");
							task.setAppId("mrp");
							// Main and extension table SQL in string form for the workers.
							// Sub-entry tables are not included and are copied below in this
							// thread.
							List<Map<String, String>> maps = new ArrayList<>(2);
							for (Object[] pair : sqls) {
								String querySql = (String) pair[0];
								String insertSql = (String) pair[1];
								DbMetadataTable oldTable = (DbMetadataTable) pair[3];
								String tableName = (String) pair[2];
								Boolean isSplit = (Boolean) pair[4];
								String relationKey;
								if (oldTable.getParentRelation() != null) {
									DbMetadataColumn relationCol = oldTable.getParentRelation().getChildColumn();
									relationKey = relationCol.getName();

								} else {
									relationKey = oldTable.getPrimaryKey().getName();
								}
								Map<String, String> sqlmap = new HashMap<>(2);
								sqlmap.put("querySql",querySql);
								sqlmap.put("insertSql",insertSql);
								sqlmap.put("tableName",tableName);
								sqlmap.put("oldtableName",oldTable.getName());
								sqlmap.put("relationKey",relationKey);
								sqlmap.put("bl",String.valueOf(isSplit));
								maps.add(sqlmap);
							}
							for (Set<Object> set : sets) {
								// Only the last set from partitionSet can be smaller than batch,
								// so the rebuilt placeholder is never reused for a full set.
								if (set.size() != batch){
									placeHolder = new StringBuilder(" where %s in (?");
									for (int i = 1; i < set.size(); ++i) {
										placeHolder.append(",?");
									}
									placeHolder.append(')');
								}
								Map<String, Object> eventParams = new HashMap<>(16);
								eventParams.put("ids", set);
								eventParams.put("versionid", ((DynamicObject) newHisEntry.getParent()).getLong("id"));
								eventParams.put("btname", bt.getName());
								eventParams.put("sycnno", newHisEntry.getString("sycnno"));
								eventParams.put("sqls", maps);
								eventParams.put("dbRoute", dbRoute.getRouteKey());
								eventParams.put("placeHolder", placeHolder.toString());
								task.addEvent(eventParams);
							}
							// A KDBizException is rethrown and ends the sync. Other failures are
							// only logged, and the task is terminated in every case.
							try {
								logger.info("BatchTask分布式计算调度开始...");
								task.startTask();
								logger.info("BatchTask分布式计算调度结束...");
							} catch (Exception e){
								logger.error("BatchTask分布式计算出错："+e.getMessage(),e);
								if(e instanceof KDBizException){
									throw (KDBizException) e;
								}
							}finally {
								task.terminate();
							}
							// Workers report rows per table in a distributed cache named by the
							// sync number. The values for each table are parsed as BigDecimal and
							// summed, e.g. "2000" and "500" give 2500.
							DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(newHisEntry.getString("sycnno"));
							for (String newtableName : newtableNames) {
								BigDecimal reduce = Arrays.stream(cache.getList(newtableName)).map(BigDecimal::new).reduce(BigDecimal.ZERO, BigDecimal::add);
								rowCounts.put(newtableName, reduce.intValue());
							}
							// In the distributed path the per-table hook runs here, after all
							// workers finish. copyDatas calls it itself in the in-process path.
							for (Object[] pair : sqls) {
								collectBasedataIds(dbRoute, (String) pair[2], (DbMetadataTable) pair[3], (Boolean) pair[4]);
							}
						}
					}
					// Records the number of distinct ids. In the history case this is 0, and
					// copyHisDataToNewData may overwrite it with the recorded dealrows.
					syncRows.put(settingid, new BigDecimal(addids.size()));
					if (addids.isEmpty() && tagMap.containsKey(String.valueOf(settingid))
							&& !Objects.equals(tagMap.get(String.valueOf(settingid)), 0)){
						copyHisDataToNewData(sqls,dbRoute,Long.valueOf(tagMap.get(String.valueOf(settingid)).toString()));
						copyHisDataToNewData(subEntitySqls,dbRoute,Long.valueOf(tagMap.get(String.valueOf(settingid)).toString()));
					}
				} finally {
					rs.close();
				}
			}
		}
		logger.warn(String.format("mmc-datasync-execute-main-%s, finished", bt.getName()));

		for (Object[] pair : subEntitySqls) {
			String querySql = (String) pair[0];
			String insertSql = (String) pair[1];
			DbMetadataTable table = (DbMetadataTable) pair[3];
			String tableName = (String) pair[2];
			DbMetadataRelation relation = table.getParentRelation();
			// The parent's destination table is found at the same position as the parent's source
			// table in oldTables.
			DbMetadataTable parent = tables.get(oldTables.indexOf(relation.getParentTable()));
			DbMetadataColumn fk = relation.getChildColumn();
			StringBuilder rcQuery = new StringBuilder();
			// Counts and copies child rows whose foreign key appears in the same column of the
			// parent's destination table and whose primary key is not yet in the destination, e.g.
			// "... where fk in (select fk from t_dst_parent) and pk not in (select pk from
			// t_dst_child)".
			if (hisTableMap.isEmpty()){
				rcQuery.append("select count(1) from ").append(table.getName());
				rcQuery.append(" where ");
				rcQuery.append(fk.getName());
				rcQuery.append(" in (select ");
				rcQuery.append(fk.getName());
				rcQuery.append(" from ");
				rcQuery.append(parent.getName());
				rcQuery.append(") and ");
				rcQuery.append(table.getPrimaryKey().getName());
				rcQuery.append(" not in (");
				rcQuery.append("select ").append(table.getPrimaryKey().getName()).append(" from ").append(tableName)
						.append(")");
				try (DataSet rcDs = DB.queryDataSet(getClass().getName(), dbRoute, rcQuery.toString())) {
					if (rcDs.hasNext()) {
						Integer rc = rcDs.next().getInteger(0);
						Integer old = rowCounts.get(tableName);
						if (old == null) {
							old = 0;
						}
						rowCounts.put(tableName, rc + old);
					}
				}
				StringBuilder selection = new StringBuilder();
				selection.append(querySql);
				selection.append(" where ");
				selection.append(fk.getName());
				selection.append(" in (select ");
				selection.append(fk.getName());
				selection.append(" from ");
				selection.append(parent.getName());
				selection.append(") and ");
				selection.append(table.getPrimaryKey().getName());
				selection.append(" not in (");
				selection.append("select ").append(table.getPrimaryKey().getName()).append(" from ").append(tableName)
						.append(')');
				insertSql = String.format(insertSql, selection.toString());
			} else if (hisTableMap.containsKey(table.getName())) {
				// 目标表即沿用的历史表，不再复制
				continue;
			} else {
				// Whole-table copy from the recorded history table, or from the source table when
				// none is recorded.
				insertSql = "/*dialect*/" + insertSql + " " + querySql;
			}
			DB.execute(dbRoute, insertSql);
			// After each table the version must still be registered. Otherwise the thrown cancel
			// error stops the remaining tables and reaches call() as the stored error.
			final Long versionId = ((DynamicObject) newHisEntry.getParent()).getLong("id");
			if (!MMCDataSyncService.exist(versionId)) {
				throw new KDBizException(new ErrorCode("DATASYNC_MANU_STOPPED", ResManager.loadKDString("取消操作。",
						"AbstractEntitySyncCallable_0", "mpscmm-msplan-mservice", new Object[0])), new Object[0]);
			}
			updateStepLog(tableName);

			collectBasedataIds(dbRoute, (String) pair[2], table, (Boolean) pair[4]);
		}
	}

	/**
	 * Fills counts and progress from the history entry whose id is hisId and whose activestatus is
	 * not "D", without copying rows. Nothing happens when no such entry exists.
	 */
	private void copyHisDataToNewData(List<Object[]> sqls, DBRoute dbRoute, Long hisId) {
		DynamicObjectCollection hisentitys = ((DynamicObject) newHisEntry.getParent())
				.getDynamicObjectCollection("hisentity");
		DynamicObject hisEntry = hisentitys.stream()
				.filter(h -> Objects.equals(h.getPkValue(), hisId) && !Objects.equals(h.get("activestatus"), "D"))
				.findFirst().orElse(null);
		if (Objects.nonNull(hisEntry) && !Objects.equals(hisEntry.get("activestatus"), "D")) {
			DynamicObjectCollection tblsunentrys = hisEntry.getDynamicObjectCollection("tblsubentryentity");
			// 沿用历史同步记录中当前方案的处理行数
			DynamicObjectCollection subentrys = hisEntry.getDynamicObjectCollection("subentryentity");
			List<DynamicObject> collect = subentrys.stream().filter(
					s -> s.getDynamicObject("hissettings") != null && s.getDynamicObject("hissettings").getPkValue().equals(settingid))
					.collect(Collectors.toList());
			if (CollectionUtils.isNotEmpty(collect)){
				DynamicObject subentry = collect.get(0);
				syncRows.put(settingid,subentry.getBigDecimal("dealrows"));
			}

			for (Object[] pair : sqls) {
				DbMetadataTable oldTable = (DbMetadataTable) pair[3];
				String tableName = (String) pair[2];
				// The history rows may be keyed with or without the setting id, e.g. "r.t_a" or
				// "r.7.t_a", so both forms are tried.
				String syncentity1 = String.format("%s.%s",dbRoute.getRouteKey(),tableHisMap.getOrDefault(oldTable.getName(),oldTable.getName()));
				String syncentity2 = String.format("%s.%s.%s",dbRoute.getRouteKey(),settingid,tableHisMap.getOrDefault(oldTable.getName(),oldTable.getName()));
				DynamicObject tblobj = tblsunentrys.stream().filter(t -> Objects.equals(t.getString("syncentity"), syncentity1)
						|| Objects.equals(t.getString("syncentity"), syncentity2)).findFirst().orElse(null);
				if (Objects.nonNull(tblobj)) {
					String lastTable = tblobj.getString("tablename");
					if (StringUtils.isNotEmpty(lastTable)){
						rowCounts.put(tableName, tblobj.getInt("datacount"));
					}
				}
				final DynamicObject version = (DynamicObject) newHisEntry.getParent();
				final Long versionId = version.getLong("id");
				if (!MMCDataSyncService.exist(versionId)) {
					String name = version.getString("name");
					throw new KDBizException(new ErrorCode("DATASYNC_MANU_STOPPED",
							String.format(
									ResManager.loadKDString("数据版本：（%1$s）-%2$s，同步运算被终止或实例缓存被清除。",
											"AbstractEntitySyncCallable_3", "mpscmm-msplan-mservice", new Object[0]),
									name, versionId)),
							new Object[0]);
				}
				updateStepLog(tableName);
			}
		}
	}

	/**
	 * 每张表数据同步后调用，子类可重写以收集数据ID
	 *
	 * @param dbRoute 数据库标识
	 * @param tableName 抽取表名
	 * @param table 抽取表信息
	 * @param isSplitTable 抽取表是否为扩展表
	 */
	protected void collectBasedataIds(DBRoute dbRoute, String tableName, DbMetadataTable table, boolean isSplitTable) {
	}

	/**
	 * Walks the filter and all its nested filters and appends each property once, skipping "1" and
	 * "id" because id is already selected. For example, "a=1" with nested "b>2" gives "id, a, b".
	 */
	private void appendColsByFilter(final QFilter parsed, final StringBuilder fields, final Set<String> fieldsFilter) {
		if (parsed == null) {
			return;
		}
		final String p = parsed.getProperty();
		if (!"1".equals(p) && !"id".equalsIgnoreCase(p)) {
			if (fieldsFilter.add(p)) {
				fields.append(", ").append(p);
			}
		}
		List<QFilter.QFilterNest> allFilters = parsed.getNests(true);
		for (QFilter.QFilterNest sub : allFilters) {
			appendColsByFilter(sub.getFilter(), fields, fieldsFilter);
		}
	}

	/**
	 * For each main or extension table, the key is the foreign key for child tables and the
	 * primary key otherwise. Rows with a key in ids that are not yet in the destination are
	 * counted into rowCounts and then inserted. placeHolder must hold exactly ids.size() markers.
	 */
	private void copyDatas(final Set<Object> ids, final List<Object[]> sqls, final DBRoute dbRoute,
			final String placeHolder) {
		for (Object[] pair : sqls) {
			String querySql = (String) pair[0];
			String insertSql = (String) pair[1];
			DbMetadataTable oldTable = (DbMetadataTable) pair[3];
			String tableName = (String) pair[2];
			String relationKey;
			if (oldTable.getParentRelation() != null) {
				DbMetadataColumn relationCol = oldTable.getParentRelation().getChildColumn();
				relationKey = relationCol.getName();

			} else {
				relationKey = oldTable.getPrimaryKey().getName();
			}
			StringBuilder rcQuery = new StringBuilder();
			rcQuery.append("select count(1) from ").append(oldTable.getName());
			// For key "fid" and two ids this builds "select count(1) from t_src where fid in (?,?)
			// and fid not in (select fid from t_dst)".
			rcQuery.append(String.format(placeHolder, relationKey));
			rcQuery.append(" and ").append(relationKey).append(" not in (select ").append(relationKey).append(" from ")
					.append(tableName).append(')');
			try (DataSet rcDs = DB.queryDataSet(getClass().getName(), dbRoute, rcQuery.toString(), ids.toArray())) {
				if (rcDs.hasNext()) {
					Integer rc = rcDs.next().getInteger(0);
					Integer old = rowCounts.get(tableName);
					if (old == null) {
						old = 0;
					}
					rowCounts.put(tableName, rc + old);
				}
			}
			StringBuilder subQuery = new StringBuilder();
			subQuery.append(querySql);
			subQuery.append(String.format(placeHolder, relationKey));
			subQuery.append(" and ").append(relationKey).append(" not in (select ").append(relationKey).append(" from ")
					.append(tableName).append(')');
			insertSql = String.format(insertSql, subQuery.toString());

			DB.execute(dbRoute, insertSql, ids.toArray());
			DynamicObject version = (DynamicObject) newHisEntry.getParent();
			final Long versionId = version.getLong("id");
			if (!MMCDataSyncService.exist(versionId)) {
				String name = version.getString("name");
				throw new KDBizException(new ErrorCode("DATASYNC_MANU_STOPPED",
						String.format(
								ResManager.loadKDString("数据版本：（%1$s）-%2$s，同步运算被终止或实例缓存被清除。",
										"AbstractEntitySyncCallable_3", "mpscmm-msplan-mservice", new Object[0]),
								name, versionId)),
						new Object[0]);
			}
			updateStepLog(tableName);

			collectBasedataIds(dbRoute, (String) pair[2], oldTable, (Boolean) pair[4]);
		}
	}

	/**
	 * Returns the result object that call() fills with the history entry, tables, counts and
	 * error.
	 */
	protected abstract V createEmptyResult();

	/**
	 * Shows the rows counted so far for the table, or 0 when none are recorded, in the version's
	 * step log.
	 */
	protected void updateStepLog(String tableName) {
		final Long versionId = ((DynamicObject) newHisEntry.getParent()).getLong("id");
		Integer rc = rowCounts.get(tableName); // 获取当前表已处理行数
		if (rc == null) {
			rc = 0;
		}
		MMCDataSyncService.refreshStepLogString(versionId,
				String.format(
						ResManager.loadKDString("正在同步“%1$s”实体数据，已同步数据行数：“%2$s”。",
								"AbstractEntitySyncCallable_4", "mpscmm-msplan-mservice", new Object[0]),
						bt.getName(), rc));
	}

	/**
	 * Restores the request context captured at construction when the worker thread has none. It
	 * runs both steps outside any caller transaction and stores failures from doDataSync in the
	 * result instead of throwing them.
	 */
	@Override
	public final V call() throws Exception {
		RequestContext rc = RequestContext.get();
		if (rc == null) {
			logger.warn("mmc-datasync, requestctx lost!");
			RequestContext.set(this.rc);
		}
		try (final TraceSpan ts = Tracer.create("MMCDataSync", "worker");
				final TXHandle h = TX.notSupported("MMCDataSync-worker")) {
			V ret = createEmptyResult();
			ret.setHisEntry(newHisEntry);
			ret.setTableNames(createTmpTables());
			try {
				doDataSync();
			} catch (Throwable e) {
				logger.error("mmc-datasync, failed to copy table datas.", e);
				error = e;
			}
			ret.setRowCounts(rowCounts);
			ret.setError(error);
			ret.setSyncRows(syncRows);
			return ret;
		}
	}
	/**
	 * Fills groups in the source's iteration order and starts a new one at batchSize, e.g. 5 items
	 * with size 2 give 2, 2 and 1. An empty source gives an empty list, and a batchSize of 1 or
	 * less gives one item per group.
	 */
	public List<Set<Object>> partitionSet(Set<Object> source, int batchSize) {

		List<Set<Object>> result = new ArrayList<>(2);
		Set<Object> currentBatch = new HashSet<>(2);

		for (Object item : source) {
			currentBatch.add(item);
			if (currentBatch.size() >= batchSize) {
				result.add(currentBatch);
				currentBatch = new HashSet<>();
			}
		}

		// 添加剩余元素
		if (!currentBatch.isEmpty()) {
			result.add(currentBatch);
		}

		return result;
	}

}
