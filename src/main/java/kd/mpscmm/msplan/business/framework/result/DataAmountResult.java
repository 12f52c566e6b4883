package kd.mpscmm.msplan.business.framework.result;

import com.alibaba.fastjson.JSON;

/**
 * 数据量结果: the amount of data a message handled; the task sums the results of all its messages.
 */
public class DataAmountResult {

    private long dataAmount;

    public DataAmountResult() {
    }

    public DataAmountResult(long dataAmount) {
        this.dataAmount = dataAmount;
    }

    public void merge(DataAmountResult other) {
        if (other != null) {
            this.dataAmount += other.dataAmount;
        }
    }

    public long getDataAmount() {
        return dataAmount;
    }

    public void setDataAmount(long dataAmount) {
        this.dataAmount = dataAmount;
    }

    /**
     * The JSON form, as the task log keeps it.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
