/*
 * Turns a plan display period record into a chained list of day, week and month periods, starting
 * at the plan date truncated to the day. One calendar cursor runs across all entries in order, so
 * each period starts the day after the previous one ends, even across entries. Errors come back in
 * the result map rather than as exceptions.
 */
package kd.mpscmm.msplan.business.planscheme;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.common.planscheme.model.PlanPeriod;
import kd.mpscmm.common.util.DateUtil;

public class PlanPeriodHelper {

    /**
     * 按计划展示期的分录（期间类型 D日/W周/M月、期间数）自排产基准日期起依次生成自然日、周（周一至周日）、月的期间；
     * 被基准日期截断的首个周、月期间为不完整期间。
     *
     * @return success、msg、planPeriods
     */
    public static Map<String, Object> buildPlanPeriods(Object planPeriodId, Date planDate) {
        Map<String, Object> result = new HashMap<>(4);
        // A null id skips the load and is reported the same way as a missing record.
        DynamicObject planPeriod = planPeriodId == null ? null : BusinessDataServiceHelper.loadSingle(planPeriodId, "msplan_planperiod");
        if (planPeriod == null) {
            result.put("success", false);
            result.put("msg", ResManager.loadKDString("计划展示期不存在。", "PlanPeriodHelper_0", "mpscmm-msplan-mservice"));
            return result;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        List<PlanPeriod> periods = new ArrayList<>(16);
        Calendar c = Calendar.getInstance();
        c.setTime(DateUtil.truncateToDay(planDate));
        for (DynamicObject entry : planPeriod.getDynamicObjectCollection("entryentity")) {
            String type = entry.getString("periodtype");
            for (int i = 0; i < entry.getInt("periodcount"); i++) {
                Date start = c.getTime();
                boolean complete = true;
                if ("W".equals(type)) {
                    // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so from a Wednesday (4) the
                    // cursor moves (8-4)%7=4 days to Sunday and from a Monday 6 days. From a
                    // Sunday it moves 0 days, which gives a one-day incomplete week.
                    complete = c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY;
                    c.add(Calendar.DATE, (8 - c.get(Calendar.DAY_OF_WEEK)) % 7);
                } else if ("M".equals(type)) {
                    // Starting from the 20th, the period ends on the month's last day and is
                    // incomplete; any type other than W or M stays a single day.
                    complete = c.get(Calendar.DAY_OF_MONTH) == 1;
                    c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
                }
                PlanPeriod period = new PlanPeriod();
                period.setId(type + new SimpleDateFormat("yyyyMMdd").format(start));
                period.setName("D".equals(type) ? format.format(start) : format.format(start) + "~" + format.format(c.getTime()));
                period.setStartDate(start);
                period.setEndDate(c.getTime());
                period.setPeriodType(type);
                period.setShowType(entry.getString("showtype"));
                period.setComplete(complete);
                periods.add(period);
                // Steps past the period end so the next period, in this entry or the next, starts
                // on the following day.
                c.add(Calendar.DATE, 1);
            }
        }
        result.put("success", true);
        result.put("planPeriods", periods);
        return result;
    }
}
