/*
 * Answers precision lookups from a map of key indicator number to unit precision, built once from
 * the given list.
 */
package kd.mpscmm.msplan.business.planworkbench.formula.precision;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mpscmm.common.planscheme.model.Keyindicator;

/**
 * 取关键数据计量单位的精度。
 */
public class DefaultUnitPrecisionResolver implements PrecisionResolver {

    private final Map<String, Integer> precisions = new HashMap<>(16);

    public DefaultUnitPrecisionResolver(List<Keyindicator> keyindicators) {
        for (Keyindicator ki : keyindicators) {
            // A repeated number keeps the last precision; unknown numbers and null precisions both
            // come back as null.
            precisions.put(ki.getNumber(), ki.getPrecision());
        }
    }

    @Override
    public Integer getPrecision(String keyIndicatorNumber) {
        return precisions.get(keyIndicatorNumber);
    }
}
