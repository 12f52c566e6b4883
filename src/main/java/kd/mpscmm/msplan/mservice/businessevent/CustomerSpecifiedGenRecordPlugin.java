package kd.mpscmm.msplan.mservice.businessevent;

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
import kd.bos.dataentity.utils.StringUtils;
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
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;

/**
 * @Description 业务消息处理 一致性单据生成
 */
public class CustomerSpecifiedGenRecordPlugin extends ConsistentGenRecordBasePlugin {

	private static class CustomerSpecifiedSupplierStruct {
		/** 一致性单据id */
		private final Long id;
		/** 物料组 - 缺省供应商 */
		private final Map<Long, Long> group2Supplier;

		public CustomerSpecifiedSupplierStruct(Long id, Map<Long, Long> group2Supplier) {
			this.id = id;
			this.group2Supplier = group2Supplier;
		}

		public Long getId() {
			return this.id;
		}

		public Map<Long, Long> getGroup2Supplier() {
			return this.group2Supplier;
		}
	}

	/**
	 * 任务类型代码
	 *
	 * @return
	 */
	@Override public String getRuleType() {
		return "C";
	}

	protected boolean isSaveConsistRecords() {
		return true;
	}

	@Override
	public void handleImpl(final Long eventId,
							  final List<String> bussinessKeys,
							  final String entityNumber,
							  final Map<String, Object> confPlanInfo) {
		// 根据源单关键信息查询客制化供应商，并将查询结果转为规则推一致性结果生成一致性数据
		Set<Long> mtGroups = new HashSet<>(4);
		Map<Long, Map<String, CustomerSpecifiedSupplierStruct>> billId2StructId =
				this.initCustomerSpecifiedSupplierStruct(entityNumber, bussinessKeys, mtGroups);
		Set<Long> ids = new HashSet<>(billId2StructId.keySet());
		if (ids.isEmpty()) {
			return;
		}
		Object botp = confPlanInfo.get("botp");
		Object ruletype = confPlanInfo.get("ruletype");

		// 推一致性记录
		ConvertOperationResult result = this.push(ids, billId2StructId, entityNumber, botp.toString());

		// 处理推送结果
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
		this.resolvePushResult(result, ids, entityType);

		// 加载转换生成的一致性记录
		IRefrencedataProvider refDataProvider = BusinessDataServiceHelper::loadRefence;
		MainEntityType targetEntity = MetadataServiceHelper.getDataEntityType("msplan_consistency_record");
		List<DynamicObject> targetDataObjects = result.loadTargetDataObjects(refDataProvider, targetEntity);

		// 事务边界
		try (TXHandle tx = TX.requiresNew("CustomerSpecifiedGenRecord" + eventId)) {
			try {
				// 删除历史一致性记录
				this.deleteHisConsistRecords(entityNumber, targetDataObjects);
				// 保存
				if (this.isSaveConsistRecords()) {
					this.saveConsistRecords(targetDataObjects, mtGroups, Long.parseLong(ruletype.toString()),
							billId2StructId);
				}
			} catch (Exception e) {
				tx.markRollback();
				throw e;
			}
		}
	}

	/**
	 * 初始化源单及源单分录对应的客制化至列表
	 *
	 * @param entityNumber
	 * @param billIds
	 * @param mtGroups 收集查询到的物料组
	 * @return Map<Long, Map<String, CustomerSpecifiedSupplierStruct>>
	 * 一级key：源单单据id；二级key：源单分录主键 + 0X01 + 源单分录标识，无分录业务关联时分录主键为0；
	 * 后续保存一致性记录时在赋值给一致性关联即可，无需查出源单分录的整体结构
	 */
	private Map<Long, Map<String, CustomerSpecifiedSupplierStruct>> initCustomerSpecifiedSupplierStruct(
			String entityNumber,
			List<String> billIds,
			Set<Long> mtGroups) {
		//组织所有需要查询的字段
		QFilter qFilter = new QFilter("sourceentity", "=", entityNumber);
		qFilter.and("sourcebillid", "in", billIds);

		String selectField =
				"id,sourceentrykey,sourcebillid,sourcebillentryid,entryentity.materialgroup materialgroup,entryentity.supplier supplier";
		// 一级key：源单单据id；二级key：源单分录主键 + 0X01 + 源单分录标识，无分录业务关联时分录主键为0；
		// 后续保存一致性记录时在赋值给一致性关联即可，无需查出源单分录的整体结构
		Map<Long, Map<String, CustomerSpecifiedSupplierStruct>> billId2StructId = new HashMap<>(8);
		//查询客制化至数据
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
				"msplan_customer_specified", selectField, new QFilter[] {qFilter}, null)) {
			//结构整理-按源单单据id及源单分录整理客制化至数据
			for (Row row : dataSet) {
				String sourceEntryKey = row.getString("sourceentrykey");
				String sourceBillEntryId = row.getString("sourcebillentryid");
				String sourceBillId = row.getString("sourcebillid");
				Long id = row.getLong("id");
				Long materialGroup = row.getLong("materialgroup");
				Long supplier = row.getLong("supplier");
				if (DynamicObjDataUtil.isNullStringOr0Long(sourceBillId)) {
					continue;
				}
				//初始化map容量2
				Map<String,CustomerSpecifiedSupplierStruct> key2StructId = billId2StructId.computeIfAbsent(Long.parseLong(sourceBillId), k -> new HashMap<>(2));
				Long entryId =
						DynamicObjDataUtil.isNullStringOr0Long(sourceBillEntryId) || StringUtils.isBlank(sourceEntryKey)
								? 0L : Long.parseLong(sourceBillEntryId);
				//*特殊字符防止主键相同、但是分录标识不同时时key相同的场景
				String key = String.format("%s\u0001%s", entryId, sourceEntryKey);
				CustomerSpecifiedSupplierStruct customerSpecifiedSupplierStruct = key2StructId.computeIfAbsent(key, k -> new CustomerSpecifiedSupplierStruct(id, new HashMap<>(2)));
				//设置物料组跟供应商缺省值
				customerSpecifiedSupplierStruct.getGroup2Supplier().put(materialGroup, supplier);
				//记录所有物料组用于后续查询各个组的物料
				mtGroups.add(materialGroup);
			}
		}
		return billId2StructId;
	}

	/**
	 * 执行一致性规则推一致性记录，源单及选中的分录组合为选中行
	 *
	 * @param sourceBillPks 源单主键id
	 * @param billId2StructId 源单单据id - 分录key - 客制化至数据
	 * @param sourceEntity 源单实体
	 * @param ruleId 转换规则id
	 * @return ConvertResult
	 */
	private ConvertOperationResult push(
			Set<Long> sourceBillPks,
			Map<Long, Map<String, CustomerSpecifiedSupplierStruct>> billId2StructId,
			String sourceEntity, String ruleId) {
		List<ListSelectedRow> selectedRows = new ArrayList<>(sourceBillPks.size());
		//设置分录标识跟分录主键
		for (Long pk : sourceBillPks) {
			Map<String, CustomerSpecifiedSupplierStruct> key2Struct = billId2StructId.get(pk);
			if (key2Struct == null) {
				continue;
			}
			for (String key : key2Struct.keySet()) {
				ListSelectedRow row = new ListSelectedRow(pk);
				String[] parts = key.split("\u0001");
				if (parts.length == 2 && !DynamicObjDataUtil.isNullStringOr0Long(parts[0])
						&& StringUtils.isNotBlank(parts[1])) {
					row.setEntryEntityKey(parts[1]);
					row.setEntryPrimaryKeyValue(Long.parseLong(parts[0]));
				}
				selectedRows.add(row);
			}
		}
		return pushConsistRecord(sourceEntity, ruleId, selectedRows);
	}

	/**
	 * 保存一致性记录
	 *
	 * @param targetDataObjects 转换生成的一致性记录
	 * @param mtGroups 物料组集合，用于查询各组下的物料
	 * @param ruleTypeId 一致性任务类型
	 * @param billId2StructId 一级key：源单单据id，二级key：源单分录主键 + 0X01 + 源单分录标识
	 */
	private void saveConsistRecords(List<DynamicObject> targetDataObjects, Set<Long> mtGroups, Long ruleTypeId,
			Map<Long, Map<String, CustomerSpecifiedSupplierStruct>> billId2StructId) {
		if (!targetDataObjects.isEmpty()) {
			MainEntityType targetEntity = MetadataServiceHelper.
					getDataEntityType("msplan_consistency_record");
			List<DynamicObject> saveBillds = new ArrayList<>(targetDataObjects.size());
			//查询物料组下的物料
			Map<Long, Set<Long>> group2Mids = CustomerSpecifiedUtil.getGroup2MaterialMap(mtGroups);
			//规则类型clone到记录中
			DynamicObject ruleType = BusinessDataServiceHelper.loadSingleFromCache(ruleTypeId, "msplan_consistentruletype", "id");
			for (DynamicObject target : targetDataObjects) {
				//清空单据头关联
				target.set("billhead_lk", null);
				//设置一致性规则
				target.set("ruletype", ruleType);
				//设置分录标识跟分录主键
				String sourceEntryKey = target.getString("sourceentrykey");
				String sourceBillEntryId = target.getString("sourcebillentryid");
				String sourceBillId = target.getString("sourcebillid");
				if (DynamicObjDataUtil.isNullStringOr0Long(sourceBillId)) {
					continue;
				}
				//一级map默认空
				Map<String,CustomerSpecifiedSupplierStruct> key2StructId = billId2StructId.getOrDefault(Long.parseLong(sourceBillId), new HashMap<>(0));
				Long entryId = DynamicObjDataUtil.isNullStringOr0Long(sourceBillEntryId) || StringUtils.isBlank(sourceEntryKey) ? 0L : Long.parseLong(sourceBillEntryId);
				String key = String.format("%s\u0001%s", entryId, sourceEntryKey);
				//取出值
				CustomerSpecifiedSupplierStruct specifiedSupplierStruct = key2StructId.get(key);
				if (specifiedSupplierStruct ==  null) {
					continue;
				}
				for (Map.Entry<Long, Long> entry : specifiedSupplierStruct.getGroup2Supplier().entrySet()) {
					Long materialGroup = entry.getKey();
					Long supplier = entry.getValue();
					Set<Long> groupMaterials = group2Mids.get(materialGroup);
					if (groupMaterials == null) {
						continue;
					}
					// 复制一份，避免影响其他记录对同一物料组的筛选
					Set<Long> materials = new HashSet<>(groupMaterials);
					//获取真正适用的物料
					Set<Long> bomChilds = this.searchBomChildren(this.getSearchBomJsonObjectParam(target), target);
					materials.retainAll(bomChilds);
					for (Long mid : materials) {
						DynamicObject record = (DynamicObject) OrmUtils.clone(target, targetEntity, true, true);
						record.set("mainmaterial", BusinessDataServiceHelper.loadSingleFromCache(mid, "bd_material", "id"));
						record.set("materialgroup", BusinessDataServiceHelper.loadSingleFromCache(materialGroup, "bd_materialgroup", "id"));
						DynamicObjectCollection mulSuppliers = record.getDynamicObjectCollection("mulsupplier");
						DynamicObject mulSupplier = mulSuppliers.addNew();
						mulSupplier.set("fbasedataid_id", supplier);
						mulSupplier.set("fbasedataid", BusinessDataServiceHelper.loadSingleFromCache(supplier, "bd_supplier", "id"));
						//设置缺省值
						this.setRecordDefValue(record);
						saveBillds.add(record);
						//分批保存
						this.batchSave(saveBillds, false);
					}
				}
			}
			//最后收尾，直接保存即可
			this.batchSave(saveBillds, true);
		}
	}
}
