/*
 * Holds one allocation result's priority, result key and surplus rate, and puts a list of these
 * into allocation order; a static factory builds instances, and a static sort orders them by
 * priority and then by rate.
 */
package kd.mpscmm.msplan.mservice.service.alloc.pojo;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.apache.commons.beanutils.BeanComparator;
import org.apache.commons.collections.comparators.ComparatorChain;

public class AllocRateDTO {


    private int priority;
    private String rsltKey;
    private BigDecimal surplusRate;

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    public void setRsltKey(String rsltKey) {
        this.rsltKey = rsltKey;
    }

    public String getRsltKey() {
        return rsltKey;
    }

    public void setSurplusRate(BigDecimal surplusRate) {
        this.surplusRate = surplusRate;
    }

    public BigDecimal getSurplusRate() {
        return surplusRate;
    }

    /**
     * A null argument leaves its field at the default, so a null priority gives 0 while a null
     * rsltKey or surplusRate stays null; the Integer priority is unboxed only after the null
     * check.
     */
    public static AllocRateDTO acceptAllocRate(Integer priority, String rsltKey, BigDecimal surplusRate) {
        AllocRateDTO allocRateDTO = new AllocRateDTO();
        if (priority != null) {
            allocRateDTO.setPriority(priority);
        }
        if (surplusRate != null) {
            allocRateDTO.setSurplusRate(surplusRate);
        }
        if (rsltKey != null) {
            allocRateDTO.setRsltKey(rsltKey);
        }
        return allocRateDTO;
    }

    /**
     * Sorts the given list in place and returns that same list: ascending by priority, because the
     * reverse flag is false, then descending by surplusRate, because it is true; for example (1,
     * 0.3), (2, 0.1) and (1, 0.5) come out as (1, 0.5), (1, 0.3), (2, 0.1). Both properties are
     * read by name through their getters, so renaming either getter breaks the sort at run time.
     */
    public static List<AllocRateDTO> sortDynamicAlloc(List<AllocRateDTO> listdata) {
        ComparatorChain chain = new ComparatorChain();
        chain.addComparator(new BeanComparator("priority"), false);
        chain.addComparator(new BeanComparator("surplusRate"), true);
        Collections.sort(listdata, chain);
        return listdata;
    }
}
