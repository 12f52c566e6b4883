/*
 * Computes allocation quantities in three independent static steps. getAllocedQtyBySourceList fits
 * a demand quantity to the order limits and pack size of a matching enabled, audited source-list
 * entry. getHistoryBillBaseQty collects historical bills from each data source configured in an
 * allocation calculation rule, keeps those whose result fields match the allocation definitions,
 * and sums their base quantity per result key. getHistoryRate turns those sums into each
 * definition's historical share in percent and subtracts it from the target quota rate. The last
 * two build their '$$'-joined map keys by iterating the result-key set, so callers must pass the
 * same Set to both for the keys to line up.
 */
package kd.mpscmm.msplan.mservice.service.alloc.helper;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.mservice.service.alloc.pojo.AllocRateDTO;
import kd.mpscmm.msplan.mservice.service.alloc.pojo.AllocRecordDetailInfo;

public class AllocAlgorithmHelper {

    /**
     * Value the source list's enable field must equal for a row to qualify.
     */
    private static final String ENABLE_VALUE = "1";
    /**
     * Status code a source list must carry to qualify; it is combined with ENABLE_VALUE and a
     * frozen-status check in the same filter.
     */
    private static final String AUDIT_VALUE = "C";
    private static final BigDecimal ZERO = BigDecimal.ZERO;
    /**
     * Passed as the last argument of queryDataSet, which limits how many source-list rows are
     * read.
     */
    private static final int ONE = 1;
    private final static int zero = 0;

    /**
     * Returns a map with srcAdjustBaseQty (the adjusted demand), maxBaseQty, minBaseQty,
     * packageBaseQty and leadDay. Rows come either from a pm_sourcelist query or, when
     * sourcelistDS is given, from that dataset filtered by the same conditions.
     */
    public static Map<String, BigDecimal> getAllocedQtyBySourceList(Long supplierId, Long orgId, Long materialId, BigDecimal baseUnitQty, Date bizDate, Long materialMasterId, DataSet sourcelistDS) throws KDBizException {
        Map<String, BigDecimal> sourceListProcessMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("org","=",orgId);
        qFilter.and(new QFilter("supplier","=",supplierId));
        //按物料基本信息维度过滤
        qFilter.and(new QFilter("entryentity.material.masterid.id","=",materialMasterId));
        qFilter.and(new QFilter("enable", "=", ENABLE_VALUE));
        qFilter.and(new QFilter("status", "=", AUDIT_VALUE));
        qFilter.and(new QFilter("entryentity.frozenstatus", "=", "A"));
        DataSet srclst = null;

        // Only the preloaded-dataset branch applies the bizDate validity window; the query branch
        // filters on org, supplier, material master, enable, status and frozen status alone.
        if(sourcelistDS == null){
            List<String> selectlistFields = new ArrayList<>();
            Collections.addAll(selectlistFields, "id", "entryentity.id", "org", "supplier",
                    "enable", "status", "entryentity.material", "entryentity.material.masterid.id", "entryentity.purchaseunit", "entryentity.expirydate");
            Collections.addAll(selectlistFields, "entryentity.maxbillqty","entryentity.minbillqty","entryentity.packingbaseqty",
                    "entryentity.effectdate");
            Collections.addAll(selectlistFields, "entryentity.maxbillbaseqty","entryentity.minbillbaseqty","entryentity.leadday");
            String selectFields = selectlistFields.stream().collect(Collectors.joining(","));
            srclst = QueryServiceHelper.queryDataSet("getSourceList","pm_sourcelist",selectFields,qFilter.toArray(), null, ONE);

        }else {
            // The QFilter is rendered as a string expression so the same conditions can be applied
            // to an in-memory dataset.
            srclst = sourcelistDS.copy().filter(qFilter.toString());
            Map<String,Object> dateMap = new HashMap<>(16);
            dateMap.put("var", bizDate);
            // bizDate is bound to var, so a row is kept when effectdate <= bizDate <= expirydate.
            srclst = srclst.filter("entryentity.effectdate<=var",dateMap);
            srclst = srclst.filter("entryentity.expirydate>=var",dateMap);
        }

        BigDecimal allocQty = AllocAlgorithmHelper.ZERO;
        // With no qualifying row the demand passes through unchanged and all limits are reported
        // as zero.
        if( srclst == null || srclst.isEmpty()){
            allocQty = baseUnitQty;
            sourceListProcessMap.put("srcAdjustBaseQty",allocQty);
            sourceListProcessMap.put("maxBaseQty",ZERO);
            sourceListProcessMap.put("minBaseQty",ZERO);
            sourceListProcessMap.put("packageBaseQty",ZERO);
            sourceListProcessMap.put("leadDay",ZERO);
        }else{
            // Each row rewrites the same map keys, so with several rows the last one decides;
            // allocQty also carries over between rows.
            for (Row row : srclst) {
                BigDecimal maxbillbaseqty = row.getBigDecimal("entryentity.maxbillbaseqty");
                BigDecimal minbillbaseqty = row.getBigDecimal("entryentity.minbillbaseqty");
                BigDecimal packingBaseQty = row.getBigDecimal("entryentity.packingbaseqty");
                //供需调整规则
                if(ZERO.compareTo(maxbillbaseqty) == 0){
                    // The rules run in order and a later match overrides an earlier one. A max of
                    // zero triggers pack rounding, or pass-through when no pack size is set.
                    // Example: base 25, pack 10, min 0, max 0 gives ceil(2.5) = 3 packs = 30, and
                    // no later rule applies. All three quantities must be non-null, because
                    // compareTo throws on null.
                    if(ZERO.compareTo(packingBaseQty) == 0){
                        allocQty = baseUnitQty;
                    }else{
                        allocQty = baseUnitQty.divide(packingBaseQty,0,BigDecimal.ROUND_UP).multiply(packingBaseQty);   //需求调整值
                    }
                }
                // A positive max caps the demand: base 120 with max 100 gives 100.
                if(baseUnitQty.compareTo(maxbillbaseqty) >= 0 && maxbillbaseqty.compareTo(ZERO) > 0){
                    allocQty = maxbillbaseqty;
                }
                // Strictly between min and max, the demand is rounded up to whole packs. Example:
                // min 5, max 100, pack 12, base 25 gives ceil(25/12) = 3, so 36.
                if(baseUnitQty.compareTo(minbillbaseqty) > 0 && baseUnitQty.compareTo(maxbillbaseqty) < 0 ){
                    if(ZERO.compareTo(packingBaseQty) == 0){
                        allocQty = baseUnitQty;
                    }else{
                        allocQty = baseUnitQty.divide(packingBaseQty,0,BigDecimal.ROUND_UP).multiply(packingBaseQty);   //需求调整值
                    }
                }
                // At or below min the minimum wins, and as the last rule it overrides the others:
                // base 3 with min 5 gives 5 even when max is 0.
                if(baseUnitQty.compareTo(minbillbaseqty) <= 0){
                    allocQty = minbillbaseqty;
                }
                sourceListProcessMap.put("srcAdjustBaseQty",allocQty);
                sourceListProcessMap.put("maxBaseQty",maxbillbaseqty);
                sourceListProcessMap.put("minBaseQty",minbillbaseqty);
                sourceListProcessMap.put("packageBaseQty",packingBaseQty);
                sourceListProcessMap.put("leadDay",row.getBigDecimal("entryentity.leadday"));
            }
        }
        if(srclst != null) {
            srclst.close();
        }
        return sourceListProcessMap;
    }

    /**
     * Sums historical base quantity per allocation result key for one record detail. Returns null
     * when the rule is not found, has no entries, or no data source yields rows. Otherwise each
     * key is the result-field values, excluding validdate and invaliddate, joined with '$$' in
     * allocRsltKey order.
     */
    public static Map<String, BigDecimal> getHistoryBillBaseQty(Long calRuleID, AllocRecordDetailInfo calRecordDetailInfo) {
        Map<Integer, List<Map<String, Object>>> allocDefMap = calRecordDetailInfo.getAllocQueryResultInfos();

        DynamicObject calRule = BusinessDataServiceHelper.loadSingleFromCache("msplan_alloccalrule",
                new QFilter[] {new QFilter("id", "in", calRuleID)});
        if (calRule == null) {
            return null;
        }
        List<Map<String, Object>> allocDefLstForDate = new ArrayList<>(16);
        // Finds the lowest populated tree level from 1 to 998; its first definition supplies the
        // period dates. When the rule's period flag is set, some level must hold a non-empty list,
        // or the get(0) below fails.
        for (int m = 1; m < 999; m++) {
            allocDefLstForDate = allocDefMap.get(m);
            if (allocDefLstForDate != null) {
                break;
            }
        }
        Map<String, Date> dateMap = new HashMap<>(16);
        // validdate and invaliddate are read as Timestamps and turned into Dates for the
        // date-range filter.
        if (calRule.getBoolean("period")) {
            Date startDate = new Date(((Timestamp) allocDefLstForDate.get(0).get("validdate")).getTime());
            Date endDate = new Date(((Timestamp) allocDefLstForDate.get(0).get("invaliddate")).getTime());
            dateMap.put("startDate", startDate);
            dateMap.put("endDate", endDate);
        }
        Set<String> allocRsltKey = calRecordDetailInfo.getAllocResultKey();
        DataSet allHistoryData = null;
        DataSet rowDataSet = null;
        DynamicObjectCollection calRuleEntrys = calRule.getDynamicObjectCollection("entryentity");
        if (calRuleEntrys == null || calRuleEntrys.size() == 0) {
            return null;
        }
        // 标记变量，记录结果字段是否都能在字段映射中找到
        boolean isExistRsltKey;
        // Each rule entry names one data source. An entry is skipped when it has no source, no
        // field mapping, or a mapping lacking a match or result key; the remaining entries are
        // queried and their rows unioned.
        for (DynamicObject calRuleEntry : calRuleEntrys) {
            //对于不同的单据*进行循环取数
            String srcEntity = (calRuleEntry.getDynamicObject("datasource") != null)
                    ? calRuleEntry.getDynamicObject("datasource").getString("number") : "";
            if (srcEntity == null || srcEntity.equals("")) {
                continue;
            }
            // Starts from an always-true filter so that later conditions can be ANDed without null
            // checks.
            QFilter qfLst = QFilter.of("1=1");
            FilterBuilder fb = AllocSchemeHelper.convertStringToQFilter(
                    calRuleEntry.getString("datarangejson_tag"), srcEntity);
            if (fb != null) {
                qfLst.and(fb.getQFilter());
            }
            if (calRuleEntry.getDynamicObject("datamapping") == null) {
                continue;
            }
            // Maps logical keys such as baseqty, date and the match and result keys to field names
            // of the source entity.
            Map<String, String> billTgtColMap = AllocFieldMapHelper
                    .getFieldMapById((Long) calRuleEntry.getDynamicObject("datamapping").getPkValue(), "target");
            if (billTgtColMap == null || billTgtColMap.size() == 0) {
                continue;
            }
            String billBaseQtyProp = billTgtColMap.get("baseqty");
            StringBuilder sb = new StringBuilder();
            int k = 0;
            // Aliases each source field to its key so rows from every source share column names
            // for the union. Example: {baseqty=qty, supplier=supplier} gives 'qty as baseqty
            // ,supplier as supplier', in map iteration order. A field equal to the baseqty field,
            // ignoring case, is always aliased baseqty.
            for (Map.Entry<String, String> entry : billTgtColMap.entrySet()) {
                if (entry.getValue().equalsIgnoreCase(billBaseQtyProp)) {
                    sb.append(entry.getValue()).append(" as baseqty ");
                } else {
                    sb.append(entry.getValue()).append(" as ").append(entry.getKey());
                }
                if (k < billTgtColMap.size() - 1) {
                    sb.append(",");
                }
                ++k;
            }
            String selectCols = sb.toString();
            if (selectCols == null || selectCols.equals("")) {
                continue;
            }
            // In period mode, bills are limited to the definition's validity window on the field
            // mapped as date.
            if (calRule.getBoolean("period")) {
                String srcDate = billTgtColMap.get("date");
                if (dateMap.get("startDate") != null) {
                    qfLst.and(new QFilter(srcDate, ">=", dateMap.get("startDate")));
                }
                if (dateMap.get("endDate") != null) {
                    qfLst.and(new QFilter(srcDate, "<=", dateMap.get("endDate")));
                }
            }
            // 匹配字段
            Set<String> matchKey = calRecordDetailInfo.getMatchKey();
            boolean isExistMatchKey = true;
            // Each match key other than validdate, invaliddate and baseqty must be mapped, and
            // adds an equality on its requested value. One unmapped key skips the whole entry.
            for (String mKey : matchKey) {
                // 合并计算配置中无validdate、invaliddate字段
                if (mKey.equalsIgnoreCase("validdate") || mKey.equalsIgnoreCase("invaliddate")
                        || mKey.equalsIgnoreCase("baseqty")) {
                    continue;
                }
                if (billTgtColMap.get(mKey) == null) {
                    isExistMatchKey = false;
                    break;
                }
                QFilter matchQF = new QFilter(billTgtColMap.get(mKey), "=", calRecordDetailInfo.getMatchValues().get(mKey));
                qfLst.and(matchQF);
            }
            if (!isExistMatchKey) {
                continue;
            }
            // 拼装结果树字段
            QFilter allocRsltQF = null;
            // Builds an OR with one condition per allocation definition across all levels. Each
            // condition ANDs an equality for every result key except the dates. Example:
            // definitions supplier=A and supplier=B give supplier=A OR supplier=B. One unmapped
            // result key stops both loops and skips the entry.
            isExistRsltKey = true;
            for (int x = 1; x < 999 && isExistRsltKey; ++x) {
                List<Map<String, Object>> allocDefLst = allocDefMap.get(x);
                if (allocDefLst == null) {
                    continue;
                }
                for (int m = 0; m < allocDefLst.size() && isExistRsltKey; ++m) {
                    QFilter rsltQF = null;
                    for (String rsltKey : allocRsltKey) {
                        if (rsltKey.equalsIgnoreCase("validdate")
                                || rsltKey.equalsIgnoreCase("invaliddate")) {
                            continue;
                        }
                        if (billTgtColMap.get(rsltKey) == null) {
                            isExistRsltKey = false;
                            break;
                        }
                        if (rsltQF == null) {
                            rsltQF = new QFilter(billTgtColMap.get(rsltKey), "=", allocDefLst.get(m).get(rsltKey));
                        } else {
                            rsltQF.and(new QFilter(billTgtColMap.get(rsltKey), "=", allocDefLst.get(m).get(rsltKey)));
                        }
                    }
                    if (allocRsltQF == null) {
                        allocRsltQF = rsltQF;
                    } else {
                        allocRsltQF.or(rsltQF);
                    }
                }
            }
            if (!isExistRsltKey) {
                continue;
            }
            QFilter[] qf = new QFilter[]{qfLst.and(allocRsltQF)};
            rowDataSet = QueryServiceHelper.queryDataSet("DynamicAllocStrategy", srcEntity, selectCols, qf, null);
            // An empty result is closed at once; a non-empty one stays open so it can join the
            // union.
            if (rowDataSet == null || rowDataSet.isEmpty()) {
                if (rowDataSet != null) {
                    rowDataSet.close();
                }
                continue;
            }
            // The first non-empty source seeds the combined dataset, and later ones are unioned
            // onto it.
            if (allHistoryData == null || allHistoryData.isEmpty()) {
                allHistoryData = rowDataSet;
                continue;
            }
            allHistoryData = allHistoryData.union(rowDataSet);
        }
        if (allHistoryData == null) {
            return null;
        }
        if (allHistoryData.isEmpty()) {
            if (rowDataSet != null) {
                rowDataSet.close();
            }
            allHistoryData.close();
            return null;
        }
        Map<String, BigDecimal> allSupplierQtyMap = new HashMap<>(16);
        // The group-by list leaves out the date keys; copyOf then trims the unused trailing slots.
        String[] grpbyStr = new String[allocRsltKey.size()];
        int n = 0;
        for (String rsltKey : allocRsltKey) {
            if (rsltKey.equalsIgnoreCase("validdate") || rsltKey.equalsIgnoreCase("invaliddate")) {
                continue;
            }
            grpbyStr[n] = rsltKey;
            ++n;
        }
        grpbyStr = Arrays.copyOf(grpbyStr, n);
        // Sums baseqty per combination of result-key values across all sources.
        DataSet allresult = allHistoryData.groupBy(grpbyStr).sum("baseqty").finish();
        for (Row row : allresult) {
            BigDecimal oneSupplierBaseqty = row.getBigDecimal("baseqty");
            StringBuilder currQtyKeysb = new StringBuilder();
            for (String rsltKey : allocRsltKey) {
                if (rsltKey.equalsIgnoreCase("validdate") || rsltKey.equalsIgnoreCase("invaliddate")) {
                    continue;
                }
                // Joined in the same way and Set order as getHistoryRate, so both maps share key
                // text, for example 'A$$M1'.
                if ("".equals(currQtyKeysb.toString())) {
                    currQtyKeysb.append(row.getString(rsltKey));
                    continue;
                }
                currQtyKeysb.append("$$").append(row.getString(rsltKey));
            }
            String currQtyKey = currQtyKeysb.toString();
            if (currQtyKey == null || "".equals(currQtyKey)) {
                continue;
            }
            allSupplierQtyMap.put(currQtyKey, oneSupplierBaseqty);
        }
        allHistoryData.close();
        allresult.close();
        if (rowDataSet != null) {
            rowDataSet.close();
        }
        return allSupplierQtyMap;
    }

    /**
     * For each allocation definition, returns its target quota rate minus its historical share,
     * passed through AllocRateDTO.sortDynamicAlloc. Returns null when there are no definitions or
     * no result keys. A null or empty history map gives every definition a zero share, so its
     * surplus equals its target.
     */
    public static List<AllocRateDTO> getHistoryRate(Map<String, BigDecimal> allSupplierQtyMap, Map<Integer, List<Map<String, Object>>> allocDefMap, Set<String> allocRsltKey) {
        if (allocDefMap == null || allocDefMap.size() == 0) {
            return null;
        }
        if (allocRsltKey == null || allocRsltKey.size() == 0) {
            return null;
        }
        // 历史单据基本数量的合计值
        BigDecimal allBillBaseQty = BigDecimal.ZERO;
        // Denominator of every share: the total base quantity over all result keys.
        if (allSupplierQtyMap != null && allSupplierQtyMap.size() > 0) {
            for (BigDecimal oneSupQty : allSupplierQtyMap.values()) {
                allBillBaseQty = allBillBaseQty.add(oneSupQty);
            }
        }
        BigDecimal historyRate = ZERO;
        BigDecimal supplierQty = ZERO;
        List<AllocRateDTO> rateDTO = new ArrayList<>(16);
        // 获取树型结构每一层的定额
        for (int m = 1; m < 999; ++m) {
            // Levels are walked from 1 to 998, and each AllocRateDTO records the level it came
            // from.
            List<Map<String, Object>> allocDefLst = allocDefMap.get(m);
            if (allocDefLst == null) {
                continue;
            }
            for (int i = 0; i < allocDefLst.size(); ++i) {
                BigDecimal targetRate = (BigDecimal) allocDefLst.get(i).get("quotarate");
                StringBuilder currQtyKeysb = new StringBuilder();
                for (String rsltKey : allocRsltKey) {
                    if (rsltKey.equalsIgnoreCase("validdate")
                            || rsltKey.equalsIgnoreCase("invaliddate")) {
                        continue;
                    }
                    if ("".equals(currQtyKeysb.toString())) {
                        currQtyKeysb.append(allocDefLst.get(i).get(rsltKey));
                    } else {
                        currQtyKeysb.append("$$").append(allocDefLst.get(i).get(rsltKey));
                    }
                }
                String currQtyKey = currQtyKeysb.toString();
                if (currQtyKey == null) {
                    continue;
                }
                // 当前分配结果对应的历史基本数量合计值
                if (allSupplierQtyMap != null && allSupplierQtyMap.size() > 0) {
                    // With a non-empty map, a definition that has no history gets null here and so
                    // a zero share.
                    supplierQty = allSupplierQtyMap.get(currQtyKey);
                }
                // 因为除数可能为0，所以做防御性判断
                if (ZERO.compareTo(allBillBaseQty) != 0 && supplierQty != null) {
                    // The ratio is rounded to two decimals before scaling, so shares are whole
                    // percents: 30 of 70 gives 0.43, then 43.00.
                    historyRate = supplierQty.divide(allBillBaseQty, 2, BigDecimal.ROUND_HALF_UP).
                            multiply(BigDecimal.valueOf(100));
                }else{
                    historyRate = ZERO;
                }
                // 剩余定额重新计算后，进行封装
                BigDecimal surplusRate = (targetRate != null) ? targetRate.subtract(historyRate) : ZERO.subtract(historyRate);
                // Example: quotarate 50 and a 43.00 share leave 7.00. A missing quotarate counts
                // as zero and gives -43.00.
                rateDTO.add(AllocRateDTO.acceptAllocRate(m, currQtyKey, surplusRate));
            }
        }
        return AllocRateDTO.sortDynamicAlloc(rateDTO);
    }

}
