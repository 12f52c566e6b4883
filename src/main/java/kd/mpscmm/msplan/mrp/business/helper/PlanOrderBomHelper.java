/*
 * Expands a plan order's material into material entries taken from a manufacturing BOM.
 * getBOMAndBOMExpansion loads the first approved, enabled BOM for the order's material and supply
 * organization and rebuilds the order's entry list from the BOM rows. For each row, it copies the
 * usage fields and sets a require date from the start date plus the row's lead time. It then asks
 * PlanOrderHelper.recalCulationQty for the loss and require quantities. Without a material, an
 * organization or a BOM, the order is left untouched.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 计划订单BOM展开帮助类
 */
public class PlanOrderBomHelper {

    /**
     * Usage settings copied unchanged from each BOM row onto the new entry; recalCulationQty later
     * reads them back from the BOM row itself, so a field it needs must stay in this list or in
     * the BOM query.
     */
    private static final String[] USAGE_FIELDS = {"entryqtytype", "entryqtynumerator", "entryqtydenominator",
            "entryscraprate", "entryfixscrap", "wastagerateformula", "entryleadtime"};

    /**
     * 物料计划信息的查询字段（提前期、成品率、物料属性）
     */
    public static String getMaterialPlanSelectFields() {
        return "id,masterid,materialattr,yield,preprocessingtime,inspectionleadtime,postprocessingtime,leadtimetype,"
                + "changeleadtime,changebatch,fixedleadtime";
    }

    /**
     * 取计划订单物料在供应组织下已审核、可用的制造BOM，按BOM分录生成计划订单的用料分录：
     * 用量信息取自BOM分录，需求日期为开始日期加分录提前期，需求数量按订单数量计算。没有BOM时不展开。
     */
    public static void getBOMAndBOMExpansion(DynamicObject planOrder) {
        DynamicObject material = planOrder.getDynamicObject("material");
        DynamicObject org = planOrder.getDynamicObject("proorpurorg");
        if (material == null || org == null) {
            return;
        }
        // Only the first matching BOM is taken (top 1), so when several qualify the choice depends
        // on load order.
        DynamicObject[] boms = BusinessDataServiceHelper.load("pdm_mftbom", "id,entry", new QFilter[]{
                new QFilter("materialid", "=", material.getPkValue()), new QFilter("createorg", "=", org.getPkValue()),
                new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")}, null, 1);
        if (boms.length == 0) {
            return;
        }
        planOrder.set("bom", boms[0]);
        BigDecimal orderQty = planOrder.getBigDecimal("orderqty");
        Date startDate = planOrder.getDate("startdate");
        String orderType = planOrder.getString("ordertype");
        DynamicObjectCollection entries = planOrder.getDynamicObjectCollection("entryentity");
        // Existing entries are dropped so that a second expansion replaces the material list
        // instead of appending to it.
        entries.clear();
        DynamicObjectCollection bomEntries = boms[0].getDynamicObjectCollection("entry");
        for (int i = 0; i < bomEntries.size(); i++) {
            DynamicObject bomEntry = bomEntries.get(i);
            DynamicObject entry = entries.addNew();
            entry.set("entrymaterial", bomEntry.get("entrymaterial"));
            for (String field : USAGE_FIELDS) {
                entry.set(field, bomEntry.get(field));
            }
            int leadTime = bomEntry.getInt("entryleadtime");
            Date requireDate = PlanOrderHelper.getToWorkDateToDate(leadTime, startDate, org.getLong("id"), orderType);
            // The work-calendar shift returns null for no calendar, a date outside it or the
            // natural-day type, and then the lead time is counted in plain calendar days, e.g.
            // start plus 3 lead days gives the third following day.
            entry.set("entryrequiredate", requireDate != null ? requireDate : PlanOrderHelper.getDate(startDate, leadTime));
            // The order quantity is passed as both new and old quantity, so the
            // replacement-quantity step scales by a ratio of one and only the loss and require
            // quantities change.
            PlanOrderHelper.recalCulationQty(bomEntry, planOrder, entry, i, orderQty, orderQty);
        }
    }
}
