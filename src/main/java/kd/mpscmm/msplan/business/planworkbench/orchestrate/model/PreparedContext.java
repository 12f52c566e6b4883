/*
 * Immutable holder passed from prepare to each per-group calculation. It keeps the references it
 * is given rather than copies, so the same collections are shared across all groups of one
 * calculate run.
 */
package kd.mpscmm.msplan.business.planworkbench.orchestrate.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * 计算前准备好的上下文：按引用关系排好序的关键数据编码、编译后的公式及其引用、计算的日期范围（含两端）。
 */
public class PreparedContext {

    /** 编译后的公式：按关键数据编码取当天的值，算出当天的结果（除数为0时为null） */
    public interface Formula {
        BigDecimal evaluate(Function<String, BigDecimal> values);
    }

    /**
     * As built by prepare, this holds every non-null indicator number, each placed after the
     * numbers it references.
     */
    private final List<String> sortedNumbers;
    private final Map<String, Formula> formulas;
    /**
     * Keyed like formulas; each set lists the codes a formula names, in order of first appearance.
     */
    private final Map<String, Set<String>> references;
    /**
     * As built by prepare, both bounds are null together when there were no plan periods.
     */
    private final Date startDate;
    private final Date endDate;

    public PreparedContext(List<String> sortedNumbers, Map<String, Formula> formulas, Map<String, Set<String>> references,
                           Date startDate, Date endDate) {
        this.sortedNumbers = sortedNumbers;
        this.formulas = formulas;
        this.references = references;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public List<String> getSortedNumbers() {
        return sortedNumbers;
    }

    public Map<String, Formula> getFormulas() {
        return formulas;
    }

    public Map<String, Set<String>> getReferences() {
        return references;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
