/*
 * Computes system-calculated key indicators for each dimension group in two stages. prepare
 * compiles every formula once into Formula closures, records which codes each formula references,
 * orders all codes so that referenced ones come first, and derives the overall date window from
 * the plan periods. Malformed formulas and cycles fail there, before any group is read.
 * calculateOne then walks that order over one group's daily data and writes each computed series
 * back into the same map, so later formulas can read it. calculate streams groups from the
 * iterator, reuses one PreparedContext and hands each result to the consumer.
 */
package kd.mpscmm.msplan.business.planworkbench.orchestrate;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiConsumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.mpscmm.common.enums.KeyIndicatorTypeEnum;
import kd.mpscmm.common.planscheme.model.Keyindicator;
import kd.mpscmm.common.planscheme.model.PlanPeriod;
import kd.mpscmm.msplan.business.planworkbench.formula.precision.PrecisionResolver;
import kd.mpscmm.msplan.business.planworkbench.orchestrate.model.DimGroupData;
import kd.mpscmm.msplan.business.planworkbench.orchestrate.model.PreparedContext;
import kd.mpscmm.msplan.business.planworkbench.orchestrate.model.PreparedContext.Formula;

/**
 * 计划工作台公式计算编排。
 * <p>系统计算(SYS_CALC)指标的公式由 + - * /、括号、数字常量和其他关键数据的编码组成，
 * 在同一维度组合内按日计算：计划展示期范围内，凡被引用的指标有数的日期都算一次，无数的指标按0取值；
 * 结果按计量单位精度四舍五入。被引用的计算指标先算，循环引用报错。</p>
 */
public class PlanWorkbenchCalculationOrchestrator {

    public static void calculate(Iterator<DimGroupData> dimGroups, List<Keyindicator> keyIndicators, List<PlanPeriod> planPeriods,
                                 PrecisionResolver precisionResolver,
                                 BiConsumer<String, Map<String, NavigableMap<Date, BigDecimal>>> resultConsumer) {
        PreparedContext prepared = prepare(keyIndicators, planPeriods);
        while (dimGroups.hasNext()) {
            DimGroupData group = dimGroups.next();
            resultConsumer.accept(group.getDimKey(), calculateOne(prepared, group, precisionResolver));
        }
    }

    public static PreparedContext prepare(List<Keyindicator> keyIndicators, List<PlanPeriod> planPeriods) {
        Map<String, Formula> formulas = new HashMap<>(16);
        Map<String, Set<String>> references = new HashMap<>(16);
        // Insertion order follows the key indicator list; null numbers are dropped and duplicates
        // collapse into one entry.
        Set<String> numbers = new LinkedHashSet<>(keyIndicators.size());
        for (Keyindicator ki : keyIndicators) {
            if (ki.getNumber() == null) {
                continue;
            }
            numbers.add(ki.getNumber());
            // Only SYS_CALC indicators with a non-blank formula are compiled; every other number
            // still enters the order but is never calculated.
            if (KeyIndicatorTypeEnum.SYS_CALC.getValue().equals(ki.getType()) && ki.getFormula() != null
                    && !ki.getFormula().trim().isEmpty()) {
                Set<String> refs = new LinkedHashSet<>(4);
                formulas.put(ki.getNumber(), new Parser(ki.getNumber(), ki.getFormula(), refs).parse());
                references.put(ki.getNumber(), refs);
            }
        }
        List<String> sorted = new ArrayList<>(numbers.size());
        for (String number : numbers) {
            // A new visiting set per root is enough, because any number already finished is in
            // sorted and returns at once.
            sort(number, numbers, references, new HashSet<>(), sorted);
        }
        Date start = null;
        Date end = null;
        // With no plan periods both bounds stay null, and calculateOne then uses every day on
        // which the references have data.
        for (PlanPeriod period : planPeriods) {
            start = start == null || period.getStartDate().before(start) ? period.getStartDate() : start;
            end = end == null || period.getEndDate().after(end) ? period.getEndDate() : end;
        }
        return new PreparedContext(sorted, formulas, references, start, end);
    }

    /**
     * Depth-first post-order: a number is appended only after everything it references. For
     * example, with C=A+B and A=B*2, the order is B, A, C.
     */
    private static void sort(String number, Set<String> numbers, Map<String, Set<String>> references, Set<String> visiting,
                             List<String> sorted) {
        if (sorted.contains(number)) {
            return;
        }
        // Reaching a number that is still on the current path means a cycle, including a formula
        // that references itself.
        if (!visiting.add(number)) {
            throw new KDBizException(String.format(ResManager.loadKDString("关键数据%s的公式存在循环引用。",
                    "PlanWorkbenchCalculationOrchestrator_0", "mpscmm-msplan-mservice"), number));
        }
        for (String ref : references.getOrDefault(number, new HashSet<>())) {
            // References to codes outside the key indicator list are not ordered. At evaluation
            // they read whatever series the group has under that code, or zero if it has none.
            if (numbers.contains(ref)) {
                sort(ref, numbers, references, visiting, sorted);
            }
        }
        visiting.remove(number);
        sorted.add(number);
    }

    /**
     * 计算一个维度组合的全部公式，结果写回该组的日数据并返回。
     */
    public static Map<String, NavigableMap<Date, BigDecimal>> calculateOne(PreparedContext prepared, DimGroupData group,
                                                                           PrecisionResolver precisionResolver) {
        Map<String, NavigableMap<Date, BigDecimal>> dailyData = group.getDailyData();
        // The sorted order ensures that every referenced calculated series is already written into
        // dailyData before this formula reads it.
        for (String number : prepared.getSortedNumbers()) {
            Formula formula = prepared.getFormulas().get(number);
            if (formula == null) {
                continue;
            }
            // The days are the union of dates on which any referenced series has an entry inside
            // the window. A formula made only of constants references nothing and yields an empty
            // series.
            Set<Date> days = new TreeSet<>();
            for (String ref : prepared.getReferences().get(number)) {
                NavigableMap<Date, BigDecimal> refData = dailyData.get(ref);
                if (refData != null) {
                    days.addAll(prepared.getStartDate() == null ? refData.keySet()
                            : refData.subMap(prepared.getStartDate(), true, prepared.getEndDate(), true).keySet());
                }
            }
            Integer precision = precisionResolver.getPrecision(number);
            NavigableMap<Date, BigDecimal> values = new TreeMap<>();
            for (Date day : days) {
                // Example with A=B/C, B {d1:10} and C {d1:0, d2:4}: on d1 the division is by zero
                // and gets no entry; on d2 B reads as 0 and 0 is stored.
                BigDecimal value = formula.evaluate(ref -> {
                    NavigableMap<Date, BigDecimal> refData = dailyData.get(ref);
                    BigDecimal v = refData == null ? null : refData.get(day);
                    return v == null ? BigDecimal.ZERO : v;
                });
                if (value != null) {
                    // Rounds HALF_UP at the unit precision, so 2.345 at precision 2 becomes 2.35.
                    values.put(day, precision == null ? value : value.setScale(precision, RoundingMode.HALF_UP));
                }
            }
            // Replaces any series already stored under this number, so input data for a calculated
            // indicator is overwritten.
            dailyData.put(number, values);
        }
        return dailyData;
    }

    /** 公式的递归下降解析：expr := term {(+|-) term}; term := factor {(*|/) factor}; factor := -factor | (expr) | 数字 | 编码 */
    private static final class Parser {

        private final String number;
        private final String text;
        private final Set<String> refs;
        /**
         * A single cursor shared by all parse methods, so each Parser parses one formula once.
         */
        private int pos;

        Parser(String number, String text, Set<String> refs) {
            this.number = number;
            this.text = text;
            this.refs = refs;
        }

        Formula parse() {
            Formula formula = expr();
            // next with an empty set only skips whitespace and returns 0. Any character left after
            // the expression, as in "A B" or "A)", is therefore an error.
            if (next("") == 0 && pos < text.length()) {
                throw error();
            }
            return formula;
        }

        private Formula expr() {
            Formula left = term();
            for (char op = next("+-"); op != 0; op = next("+-")) {
                left = apply(op, left, term());
            }
            return left;
        }

        private Formula term() {
            Formula left = factor();
            for (char op = next("*/"); op != 0; op = next("*/")) {
                left = apply(op, left, factor());
            }
            return left;
        }

        private Formula factor() {
            if (next("-") != 0) {
                // Recursing into factor lets minus repeat and bind tighter than * and /, so -A*B
                // parses as (-A)*B.
                Formula f = factor();
                return v -> {
                    BigDecimal x = f.evaluate(v);
                    return x == null ? null : x.negate();
                };
            }
            if (next("(") != 0) {
                Formula f = expr();
                if (next(")") == 0) {
                    throw error();
                }
                return f;
            }
            // The next calls above have already skipped leading whitespace, so pos sits on the
            // first character of a number or code.
            int begin = pos;
            if (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                try {
                    // A run such as 1.2.3 fails BigDecimal parsing and becomes a formula error,
                    // while .5 and 5. both parse.
                    BigDecimal constant = new BigDecimal(text.substring(begin, pos));
                    return v -> constant;
                } catch (NumberFormatException e) {
                    throw error();
                }
            }
            // Codes start with a letter or underscore, because a leading digit was already taken
            // as a number, and may continue with digits; Character.isLetter also accepts non-Latin
            // letters.
            while (pos < text.length() && (Character.isLetter(text.charAt(pos)) || text.charAt(pos) == '_'
                    || pos > begin && Character.isDigit(text.charAt(pos)))) {
                pos++;
            }
            // Nothing readable at this point, for example after the trailing operator in A+, is an
            // error.
            if (pos == begin) {
                throw error();
            }
            String ref = text.substring(begin, pos);
            refs.add(ref);
            return v -> v.apply(ref);
        }

        /** 跳过空白，下一个字符在 ops 中时读入并返回它，否则返回0 */
        private char next(String ops) {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            return pos < text.length() && ops.indexOf(text.charAt(pos)) >= 0 ? text.charAt(pos++) : 0;
        }

        private static Formula apply(char op, Formula left, Formula right) {
            return v -> {
                BigDecimal x = left.evaluate(v);
                BigDecimal y = right.evaluate(v);
                if (x == null || y == null) {
                    return null;
                }
                switch (op) {
                    case '+':
                        return x.add(y);
                    case '-':
                        return x.subtract(y);
                    case '*':
                        return x.multiply(y);
                    default:
                        // Division uses DECIMAL128, which keeps 34 significant digits. A zero
                        // divisor yields null, which every enclosing operation passes on.
                        return y.signum() == 0 ? null : x.divide(y, MathContext.DECIMAL128);
                }
            };
        }

        private KDBizException error() {
            return new KDBizException(String.format(ResManager.loadKDString("关键数据%1$s的公式有误：%2$s",
                    "PlanWorkbenchCalculationOrchestrator_1", "mpscmm-msplan-mservice"), number, text));
        }
    }
}
