/*
 * Declares three lookups of plan workbench details, each keyed by a plan scheme number. The
 * whole-scheme lookup returns a String, while the per-period lookup and the formula refresh return
 * maps. Both map-returning methods take a caller-supplied function that turns a Keyindicator into
 * a QFilter.
 */
package kd.mpscmm.msplan.mservice.planworkbench.api;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.orm.query.QFilter;
import kd.mpscmm.common.planscheme.model.Keyindicator;
import kd.mpscmm.common.planscheme.model.NewPlanOrder;
import kd.mpscmm.common.planscheme.model.PlanPeriod;
import kd.mpscmm.common.planscheme.model.UpdateDetail;

/**
 * 计划工作台明细服务。
 */
public interface WorkbenchDetailService {

    String getDetailsByPlanSchemeNumber(String plannSchemeNumber);

    Map<String, Object> getDetailsByPlanPeriod(String planSchemeNumber, Object planPeriodId, Date planDate,
                                               Function<Keyindicator, QFilter> filterProvider);

    /**
     * Takes the periods to recompute together with the edited details keyed by Long id, the new
     * plan orders and affectedDimKeys.
     */
    Map<String, Object> refreshFormulas(String planSchemeNumber, List<PlanPeriod> planPeriods,
                                        Map<Long, UpdateDetail> modifiedDetails, List<NewPlanOrder> newPlanOrders,
                                        Set<String> affectedDimKeys, Function<Keyindicator, QFilter> filterProvider);
}
