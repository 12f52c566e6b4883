/*
 * Singleton service that adds computed formula columns to a DataSet that has already been queried.
 */
package kd.mpscmm.msplan.mservice.service.reportext;

import java.util.Map;

import kd.bos.algo.DataSet;

/**
 * 报表扩展模型服务。
 */
public class ReportExtModelService {

    private static final ReportExtModelService INSTANCE = new ReportExtModelService();

    public static ReportExtModelService getInstance() {
        return INSTANCE;
    }

    /**
     * 在已查出的数据集上计算各转换模型的公式，结果列名为模型的 srcRenameField，原有字段保留。
     */
    public DataSet computeMapFunction(String billTransNumber, Map<String, BillTransferEntryModel> billTransMap,
            DataSet dataSet) {
        StringBuilder selects = new StringBuilder(String.join(",", dataSet.getRowMeta().getFieldNames()));
        for (BillTransferEntryModel model : billTransMap.values()) {
            // For fields a and b and a model with formula a*2 renamed c, the select text is
            // a,b,a*2 as c.
            selects.append(",").append(model.getFormulaStr()).append(" as ").append(model.getSrcRenameField());
        }
        // The map's iteration order sets the order of the new columns.
        return dataSet.select(selects.toString());
    }
}
