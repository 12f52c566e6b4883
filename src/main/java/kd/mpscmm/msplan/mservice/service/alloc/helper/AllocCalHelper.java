/*
 * Converts plain request maps into AllocCalInParam, runs an allocation query or calculation
 * through AllocService, and flattens the resulting AllocRecordInfo back into maps. Both entry
 * points first call AllocService.checkParam with their mode, 'query' or 'cal', and run the
 * operation only when the check succeeds. Otherwise the check's own record supplies the success
 * flag, the detail and any details. Each record detail becomes a map with the same keys, except
 * that query results or calculation results are included depending on the entry point.
 */
package kd.mpscmm.msplan.mservice.service.alloc.helper;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msplan.mservice.service.alloc.pojo.AllocCalInParam;
import kd.mpscmm.msplan.mservice.service.alloc.pojo.AllocRecordDetailInfo;
import kd.mpscmm.msplan.mservice.service.alloc.pojo.AllocRecordInfo;
import kd.mpscmm.msplan.mservice.service.alloc.service.AllocService;

public class AllocCalHelper {
    private static final Log log = LogFactory.getLog(AllocCalHelper.class);
    public final static DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * @param queryMap ， map中有2个枚举值，allocSchemeID（方案ID）、dataInfos（请求参数）
     * */
    public static Map<String, Object> getAlloc(Map<String, Object> queryMap){
        // allocSchemeID must be a Long and dataInfos a map of maps. Other types fail the casts
        // with ClassCastException, and absent keys are passed on as null.
        AllocCalInParam queryInfo = new AllocCalInParam();
        queryInfo.setAllocSchemeID((Long)queryMap.get("allocSchemeID"));
        Map<String, Map<String, Object>> data = (Map<String, Map<String, Object>>)queryMap.get("dataInfos");
        queryInfo.setDataInfos(data);
        AllocRecordInfo allocRecord = AllocService.checkParam(queryInfo,"query");
        // On a failed check, allocQuery is not called and the check record is what gets reported.
        if(allocRecord.getSuccess()){
            allocRecord = AllocService.allocQuery(queryInfo);
        }
        // 组装返回值
        Map<String,Object> queryResult = new HashMap<>(16);
        // The reply always carries success, detail and allocRecordDetails, whichever path ran.
        queryResult.put("success",allocRecord.getSuccess());
        queryResult.put("detail",allocRecord.getDetail());
        List<Map<String,Object>> recordDetailsLst = new ArrayList<>(16);
        // A null detail list yields an empty allocRecordDetails list rather than null.
        if(allocRecord.getAllocRecordDetails() != null){
            for(AllocRecordDetailInfo detailInfo : allocRecord.getAllocRecordDetails()){
                Map<String, Object> detailMap = new HashMap<>(16);
                detailMap.put("dataKey",detailInfo.getDataKey());
                detailMap.put("sourceDocId",detailInfo.getSourceDocId());
                detailMap.put("allocSource",detailInfo.getAllocSource());
                detailMap.put("allocMappingID",detailInfo.getAllocMappingID());
                detailMap.put("matchKey",detailInfo.getMatchKey());
                detailMap.put("allocCalRuleID",detailInfo.getAllocCalRuleID());
                detailMap.put("algorithmID",detailInfo.getAlgorithmID());
                detailMap.put("allocQueryResultInfos",detailInfo.getAllocQueryResultInfos());
                detailMap.put("dataSuccess",detailInfo.getDataSuccess());
                detailMap.put("recordDetail",detailInfo.getRecordDetail());
                recordDetailsLst.add(detailMap);
            }
        }
        queryResult.put("allocRecordDetails",recordDetailsLst);
        return queryResult;
    }
    /**
     * @param calMap ,map中有两个枚举值，allocSchemeID(方案ID)，dataInfos(请求参数)
     * */
    public static Map<String,Object> getAllocResult(Map<String, Object> calMap){
        // Same flow as getAlloc, but in 'cal' mode through AllocService.allocCal; dataInfos is
        // cast through a raw Map.
        AllocCalInParam queryInfo = new AllocCalInParam();
        queryInfo.setAllocSchemeID((Long)calMap.get("allocSchemeID"));
        Map<String, Map<String, Object>> data = (Map)calMap.get("dataInfos");
        queryInfo.setDataInfos(data);
        AllocRecordInfo allocCalRecord = AllocService.checkParam(queryInfo,"cal");
        // A failed check skips allocCal, and its record is reported instead.
        if(allocCalRecord.getSuccess()){
            allocCalRecord = AllocService.allocCal(queryInfo);
        }
        // 组装返回值
        Map<String,Object> allocResult = new HashMap<>(16);
        allocResult.put("success", allocCalRecord.getSuccess());
        allocResult.put("detail",allocCalRecord.getDetail());
        List<Map<String, Object>> recordDetailsLst = new ArrayList<>(16);
        // As in getAlloc, missing details give an empty list, so callers can iterate without a
        // null check.
        if (allocCalRecord.getAllocRecordDetails() != null) {
            for (AllocRecordDetailInfo detailInfo : allocCalRecord.getAllocRecordDetails()) {
                Map<String, Object> detailMap = new HashMap<>(16);
                detailMap.put("dataKey", detailInfo.getDataKey());
                detailMap.put("sourceDocId", detailInfo.getSourceDocId());
                detailMap.put("allocSource", detailInfo.getAllocSource());
                detailMap.put("allocMappingID", detailInfo.getAllocMappingID());
                detailMap.put("matchKey", detailInfo.getMatchKey());
                detailMap.put("allocCalRuleID", detailInfo.getAllocCalRuleID());
                detailMap.put("algorithmID", detailInfo.getAlgorithmID());
                // Calculation results take the place of the query results that getAlloc returns
                // under allocQueryResultInfos.
                detailMap.put("allocCalculateResultInfos", detailInfo.getAllocCalculateResultInfos());
                detailMap.put("dataSuccess", detailInfo.getDataSuccess());
                detailMap.put("recordDetail", detailInfo.getRecordDetail());
                recordDetailsLst.add(detailMap);
            }
        }
        allocResult.put("allocRecordDetails",recordDetailsLst);
        return allocResult;
    }
}
