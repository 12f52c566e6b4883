/*
 * Extends CustomerSpecifiedGenRecordPlugin and overrides isSaveConsistRecords to return false, so
 * consistency record data is marked as not to be saved.
 */
package kd.mpscmm.msplan.mservice.businessevent;

/*
 * @Description 订单删除插件
 */
public class CustomerSpecifiedDeleteRecordPlugin extends CustomerSpecifiedGenRecordPlugin{

	/**
	 * 是否需要保存一致性记录数据
	 * @see kd.mpscmm.msplan.mservice.businessevent.CustomerSpecifiedGenRecordPlugin#isSaveConsistRecords()
	 */
	@Override
	protected boolean isSaveConsistRecords() {
		return false;
	}
	
	
}
