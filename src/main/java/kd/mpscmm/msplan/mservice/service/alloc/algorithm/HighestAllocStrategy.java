/*
 * Gives the whole unprocessed base quantity of a calculation record to a single supply source: the
 * one with the highest quota rate in the lowest-numbered priority group present in the record's
 * query results. The chosen row is enriched with quantity fields, adjusted through source-list
 * data when adjustment is requested, and stored as the record's calculation result under its
 * priority key.
 */
package kd.mpscmm.msplan.mservice.service.alloc.algorithm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msplan.mservice.service.alloc.helper.AllocAlgorithmHelper;
import kd.mpscmm.msplan.mservice.service.alloc.pojo.AllocRecordDetailInfo;

/**
 * 
 * 分配算法：供应比例最高
 * 
 */
public class HighestAllocStrategy extends AbstractAllocStrategy {

    /**
     * 
     * 供应比例最高
     * @param calRecordDetailInfo ：单条计算记录
     * @param isResultAdjust 是否进行结果调整
     * @param sourcelistDS 所有物料的来源清单信息
     * 
     */
    @Override
    public AllocRecordDetailInfo algorithm(AllocRecordDetailInfo calRecordDetailInfo, Boolean isResultAdjust, DataSet sourcelistDS) {

        BigDecimal baseRemainQty = calRecordDetailInfo.getUnprocessBaseQty();
        Long baseUnitID = calRecordDetailInfo.getBaseUnitID();
        BusinessDataServiceHelper.
            loadSingleFromCache("bd_measureunits", new QFilter[] {new QFilter("id", "=", baseUnitID)});
        BigDecimal sumbasequotaQty = BigDecimal.ZERO;

        Map<String, String> allocTgtFieldMap = calRecordDetailInfo.getAllocTgtFieldMap();
        Map<Integer, List<Map<String, Object>>> allocQryRsltMap = calRecordDetailInfo.getAllocQueryResultInfos();
        Map<Integer, List<Map<String, Object>>> allocCalResultInfos = new HashMap<Integer, List<Map<String, Object>>>(16);

        // Priority keys are tried in ascending order from 1 to 998, so keys outside that range are
        // never read; the first key that has a list decides the outcome.
        for(int m = 1; m < 999; m++) {
            List<Map<String, Object>> allocDefLst = allocQryRsltMap.get(m);
            if(allocDefLst != null) {
                List<Map<String, Object>> allocCalResultLst = new ArrayList<Map<String, Object>>(16);
                // Starting from zero means a group whose rates are all zero or negative keeps
                // maxRate at zero; a null quotarate throws NullPointerException at the comparison.
                BigDecimal maxRate = BigDecimal.ZERO;
                for(int i =0; i < allocDefLst.size(); i++){
                    BigDecimal quotarate = (BigDecimal)allocDefLst.get(i).get("quotarate");
                    if(quotarate.compareTo(maxRate)>0) {
                        maxRate = quotarate;
                    }                    
                }
                // Ties go to the earliest row in list order, because the loop returns on the first
                // match. Example: rates 30, 50, 50 with 100 remaining give all 100 to the second
                // row.
                for(int j =0; j < allocDefLst.size(); j++){
                        BigDecimal quotarate =  (BigDecimal)allocDefLst.get(j).get("quotarate");
                        if(quotarate.compareTo(maxRate)==0) {
                            // The row map taken from the query results is modified in place, so
                            // the record's query data gains these fields as well.
                            Map<String, Object> allocCalResultMap = allocDefLst.get(j);
                            allocCalResultMap.put("quotaedBaseQty", baseRemainQty);
                            
                            BigDecimal srcAdjustBaseQty = new BigDecimal(0);
                            BigDecimal maxBaseQty = new BigDecimal(0);
                            BigDecimal minBaseQty = new BigDecimal(0);
                            BigDecimal packageBatchQty = new BigDecimal(0);
                            BigDecimal leadDay = new BigDecimal(0);

                            // A null isResultAdjust throws NullPointerException when unboxed here.
                            if(isResultAdjust) {
                                Long supplierId = (Long)allocCalResultMap.get("supplier");
                                Long orgId = (Long)allocCalResultMap.get("org");
                                Long materialId = (Long)allocCalResultMap.get("material");
                                Map<String, BigDecimal> sourceListRst = 
                                    AllocAlgorithmHelper.getAllocedQtyBySourceList(supplierId,orgId,materialId,baseRemainQty,calRecordDetailInfo.getAllocDate(), materialId,sourcelistDS);
                               srcAdjustBaseQty = sourceListRst.get("srcAdjustBaseQty");
                               maxBaseQty = sourceListRst.get("maxBaseQty");
                               minBaseQty = sourceListRst.get("minBaseQty");
                               packageBatchQty = sourceListRst.get("packageBaseQty");
                               leadDay = sourceListRst.get("leadDay");
                            }else {
                                // Without adjustment the full remaining quantity passes through
                                // unchanged, and the max, min, package and lead-day values stay
                                // zero.
                                srcAdjustBaseQty = baseRemainQty;
                            }
                            allocCalResultMap.put("srcAdjustBaseQty", srcAdjustBaseQty);
                            allocCalResultMap.put("maxBaseQty", maxBaseQty);
                            allocCalResultMap.put("minBaseQty", minBaseQty);
                            allocCalResultMap.put("packageBaseQty", packageBatchQty);
                            allocCalResultMap.put("leadDay", leadDay);

                            allocCalResultLst.add(allocCalResultMap);
                            // The result holds only this priority key with a one-row list.
                            allocCalResultInfos.put(m, allocCalResultLst);
                            calRecordDetailInfo.setAllocCalculateResultInfos(allocCalResultInfos);
                            return calRecordDetailInfo;
                        }
                }
                // only the first non-empty priority level is considered
                calRecordDetailInfo.setAllocCalculateResultInfos(allocCalResultInfos);
                // Reached when the group's list is empty or no rate equals maxRate, for example
                // when all rates are negative; the stored result map is then empty.
                return calRecordDetailInfo;
            }            
        }
        // Reached only when no priority key from 1 to 998 has a list, leaving the result empty.
        calRecordDetailInfo.setAllocCalculateResultInfos(allocCalResultInfos);
        return calRecordDetailInfo;
    }
}
