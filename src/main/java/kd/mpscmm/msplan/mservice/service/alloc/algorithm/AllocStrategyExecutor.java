/*
 * Holds a strategy and the inputs it needs, each supplied through its setter, and runs the
 * strategy on them. executeAlgorithm passes the record detail, the adjust flag and the source list
 * data set to the strategy's algorithm and returns its result. The strategy must be set before
 * execution, and afterCalculate is not called here.
 */
package kd.mpscmm.msplan.mservice.service.alloc.algorithm;

import kd.bos.algo.DataSet;
import kd.mpscmm.msplan.mservice.service.alloc.pojo.AllocRecordDetailInfo;

/**
 *
 * 策略类连接上下文
 */
public class AllocStrategyExecutor {
    private AbstractAllocStrategy allocStrategy;
    private AllocRecordDetailInfo calRecordDetailInfo; // 待计算的分录信息DTO
    private DataSet sourcelistDS; // 符合条件的货源清单数据集
    private Boolean isResultAdjust; // 计算是否需要货源调整

    public void setAllocStrategy(AbstractAllocStrategy allocStrategy) {
        this.allocStrategy = allocStrategy;
    }

    public void setCalRecordDetailInfo(AllocRecordDetailInfo calRecordDetailInfo) {
        this.calRecordDetailInfo = calRecordDetailInfo;
    }

    public void setSourcelistDS(DataSet sourcelistDS) {
        this.sourcelistDS = sourcelistDS;
    }

    public void setIsResultAdjust(Boolean isResultAdjust) {
        this.isResultAdjust = isResultAdjust;
    }

    /**
     * 策略类执行方法
     *
     * @return 分配计算后的分配单分录信息
     */
    public AllocRecordDetailInfo executeAlgorithm() {
        return allocStrategy.algorithm(calRecordDetailInfo, this.isResultAdjust, this.sourcelistDS);
    }
}
