package kd.mpscmm.msplan.mservice.businessevent;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.common.util.CustomerSpecifiedUtil;

public class ConsistentCompGenRecord extends ConsistentGenRecordBasePlugin {

	@Override
	public void handleImpl(Long eventId, List<String> bussinessKeys, String entityNumber,
			Map<String,Object> confPlanInfo) {

		Object botp = confPlanInfo.get("botp");
		Object ruletype = confPlanInfo.get("ruletype");

		Set<Long> ids = new HashSet<>(bussinessKeys.size());
		for (String id : bussinessKeys) {
			ids.add(Long.parseLong(id));
		}
		Long ruleId = Long.parseLong(ruletype.toString());
		ConvertOperationResult result = push(ids,entityNumber,botp.toString());

		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
		resolvePushResult(result, ids, entityType);

		IRefrencedataProvider refDataProvider = BusinessDataServiceHelper::loadRefence;
		MainEntityType targetEntity = MetadataServiceHelper.getDataEntityType("msplan_consistency_record");
		List<DynamicObject> targetDataObjects = result.loadTargetDataObjects(refDataProvider, targetEntity);

		Map<String, Object[]> ruleMaps = new HashMap<>(8);
		Map<Long, Set<Long>> id2suppliers = new HashMap<>(4);
		List<String> flags = new ArrayList<>(4);
		if (isSaveConsistRecords()) {//删除就不需要初始化
			Set<String> typeFlags = new HashSet<>(4);
			MainEntityType standEntityType = MetadataServiceHelper.getDataEntityType("msplan_consistencyrules");
			String selectRuleTypeFields = getRuleTypeDimFlag(ruleId, typeFlags, standEntityType, targetEntity);

			initConsistRules(ruleId, selectRuleTypeFields, typeFlags, ruleMaps, id2suppliers, flags);
			initConsistRuleSupplier(standEntityType, id2suppliers);
		}


		try(TXHandle tx = TX.requiresNew("ConsistentCompGenRecord" + eventId)) {
			try {
				deleteHisConsistRecords(entityNumber, targetDataObjects);
				if (isSaveConsistRecords()) {//删除就不需要执行
					saveConsistRecords(targetDataObjects, Long.parseLong(ruletype.toString()), ruleMaps, id2suppliers,
						flags, targetEntity);
				}
			} catch (Exception e) {
				tx.markRollback();
				throw e;
			}
		}
	}

	private String getRuleTypeDimFlag(Long ruleId, Set<String> typeFlags, MainEntityType standEntityType,
			MainEntityType targetEntity) {
		StringBuilder flagSb = new StringBuilder("id");
		//查询规则维度
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
				"msplan_consistentruletype",
				"entryentity.dimenfieldflag dimenfieldflag",
				new QFilter[] {
						new QFilter("id", "=", ruleId)
				}, null)) {
			for (Row dimEntry : dataSet) {
				String flag = dimEntry.getString("dimenfieldflag");
				if (standEntityType.getProperty(flag) != null && targetEntity.getProperty(flag) != null) {
					flagSb.append(", ").append(flag);
					typeFlags.add(flag);
				}
			}
		}
		appendFlag(typeFlags, flagSb, "mainmaterial");
		appendFlag(typeFlags, flagSb, "matchmaterial");
		return flagSb.toString();
	}

	private void initConsistRules(Long ruleId, String selectRuleTypeFields, Set<String> typeFlags,
			Map<String, Object[]> ruleMaps, Map<Long, Set<Long>> id2suppliers, List<String> flags) {

		typeFlags.remove("mulsupplier");
		flags.addAll(typeFlags);

		QFilter qFilter = new QFilter("ruletype", "=", ruleId);
		qFilter.and("status", "=", "C");
		qFilter.and("enable", "=", "1");
		StringBuilder keySb = new StringBuilder();
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
				"msplan_consistencyrules",
				selectRuleTypeFields,
				new QFilter[] {
						qFilter
				}, null)) {
			for (Row row : dataSet) {
				keySb.setLength(0);
				boolean isNullFlag = false;
				for (String flag : flags) {
					Object flagValue = row.get(flag);
					if (CustomerSpecifiedUtil.isNullValue(flagValue)) {
						isNullFlag = true;
						break;
					}
					if (keySb.length() > 0) {
						keySb.append('\u0001');
					}
					keySb.append(flagValue);
				}
				if (!isNullFlag) {
					Long id = row.getLong("id");
					Object[] vArray = new Object[3];
					vArray[0] = row.get("mainmaterial");
					vArray[1] = row.get("matchmaterial");
					vArray[2] = id;
					id2suppliers.put(id, new HashSet<>(2));
					ruleMaps.put(keySb.toString(), vArray);
				}
			}
		}
	}

	private void initConsistRuleSupplier(MainEntityType standEntityType, Map<Long, Set<Long>> id2suppliers) {
		DBRoute dbRoute = DBRoute.of(standEntityType.getDBRouteKey());

		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select fid,fbasedataid from t_msplan_consistrules_sup ");
		sqlBuilder.appendIn("where fid", id2suppliers.keySet().toArray(new Long[0]));
		DB.query(dbRoute, sqlBuilder, new ResultSetHandler<Integer>() {
			@Override
			public Integer handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					Long fid = rs.getLong("fid");
					Long fbasedataid = rs.getLong("fbasedataid");
					id2suppliers.computeIfAbsent(fid, k -> new HashSet<>(2)).add(fbasedataid);
				}
				return 0;
			}
		});
	}

	protected boolean isSaveConsistRecords() {
		return true;
	}

	private void saveConsistRecords(List<DynamicObject> targetDataObjects,
			Long ruleId,
			Map<String, Object[]> ruleMaps,
			Map<Long, Set<Long>> id2suppliers,
			List<String> flags,
			MainEntityType targetEntity) {
		DynamicObject ruleType = BusinessDataServiceHelper.loadSingleFromCache(ruleId, "msplan_consistentruletype",
				"id");
		List<DynamicObject> saveBillds = new ArrayList<>(targetDataObjects.size());
		StringBuilder keySb = new StringBuilder();
		for (DynamicObject target : targetDataObjects) {
			target.set("billhead_lk", null);
			target.set("ruletype", ruleType);
			Set<Long> bomChilds = searchBomChildren(getSearchBomJsonObjectParam(target), target);
			int mSize = 0;
			keySb.setLength(0);
			for (String flag : flags) {
				Object flagValue = "%s";
				if ("mainmaterial".equals(flag)) {
					mSize++;
				} else if ("matchmaterial".equals(flag)) {
					mSize++;
				} else {
					flagValue = target.get(flag);
				}
				if (flagValue instanceof DynamicObject) {
					flagValue = ((DynamicObject) flagValue).getPkValue();
				}
				if (keySb.length() > 0) {
					keySb.append('\u0001');
				}
				keySb.append(flagValue);
			}

			String keyValue = keySb.toString();
			List<String> keyList = getKeyValueList(keyValue,mSize,bomChilds);
			for (String key : keyList) {
				Object[] vArray = ruleMaps.get(key);
				if (vArray != null) {
					Long mainMaterial = (Long) vArray[0];
					Long matchMaterial = (Long) vArray[1];
					Long id = (Long) vArray[2];
					Set<Long> suppliers = id2suppliers.get(id);
					DynamicObject record = (DynamicObject) OrmUtils.clone(target, targetEntity, true, true);
					if (mainMaterial > 0) {
						record.set("mainmaterial",
								BusinessDataServiceHelper.loadSingleFromCache(mainMaterial, "bd_material", "id"));
					}
					if (matchMaterial > 0) {
						record.set("matchmaterial",
								BusinessDataServiceHelper.loadSingleFromCache(matchMaterial, "bd_material", "id"));
					}
					DynamicObjectCollection mulSuppliers = record.getDynamicObjectCollection("mulsupplier");
					for (Long supplier : suppliers) {
						DynamicObject mulSupplier = mulSuppliers.addNew();
						mulSupplier.set("fbasedataid_id", supplier);
						mulSupplier.set("fbasedataid",BusinessDataServiceHelper.loadSingleFromCache(supplier, "bd_supplier", "id"));
					}
					setRecordDefValue(record);
					saveBillds.add(record);
					batchSave(saveBillds, false);
				}
			}
		}
		batchSave(saveBillds, true);
	}

	private List<String> getKeyValueList(String keyValue,int mSize,Set<Long> bomChilds) {
		List<String> keyList = new ArrayList<>(2);
		switch (mSize) {
		case 1:
			for (Long child : bomChilds) {
				keyList.add(String.format(keyValue, child));
			}
			break;
		case 2:
			for (Long c1 : bomChilds) {
				for (Long c2 : bomChilds) {
					keyList.add(String.format(keyValue, c1,c2));
				}
			}
			break;
		default:
			keyList.add(keyValue);
			break;
		}
		return keyList;
	}

	private void appendFlag(Set<String> typeFlags,
			StringBuilder flagSb,
			String flag) {
		if (!typeFlags.contains(flag)) {
			flagSb.append(", ").append(flag);
		}
	}

	private ConvertOperationResult push(Set<Long> ids, String entityNumber, String botp) {
		List<ListSelectedRow> selectedRows = new ArrayList<>(ids.size());
		for (Long pk : ids) {
			ListSelectedRow row = new ListSelectedRow(pk);
			selectedRows.add(row);
		}
		return pushConsistRecord(entityNumber, botp, selectedRows);
	}

	@Override
	public String getRuleType() {
		return "A";
	}

}
