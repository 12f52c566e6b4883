/*
 * Base for allocation strategies. Both algorithm and the afterCalculate hook return the given
 * record detail unchanged, so a subclass overrides algorithm to fill in calculated results and may
 * override afterCalculate for later processing.
 */
package kd.mpscmm.msplan.mservice.service.alloc.algorithm;

import kd.bos.algo.DataSet;
import kd.mpscmm.msplan.mservice.service.alloc.pojo.AllocRecordDetailInfo;

/**
 *
 * 分配策略抽象类
 */
public abstract class AbstractAllocStrategy {
    /**
     * 分配算法实现
     *
     * @param calRecordDetailInfo 待计算的分配单分录信息
     * @return 分配计算后的分配单分录信息
     */
    public AllocRecordDetailInfo algorithm(AllocRecordDetailInfo calRecordDetailInfo,
        Boolean isResultAdjust, DataSet sourcelistDS) {
        return calRecordDetailInfo;
    }

    /**
     * 算法实现完成后回调
     * 
     * @param calRecordDetailInfo 待计算的分配单分录信息
     */
    public AllocRecordDetailInfo afterCalculate(AllocRecordDetailInfo calRecordDetailInfo) {
        return calRecordDetailInfo;
    }
}
