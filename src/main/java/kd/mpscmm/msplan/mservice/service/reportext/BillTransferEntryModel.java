/*
 * Holds one field mapping for a report extension: the destination field, its formula text, the
 * source fields the formula reads, a custom method structure, and an optional name for the
 * computed column.
 */
package kd.mpscmm.msplan.mservice.service.reportext;

import java.util.Set;

import kd.mpscmm.msplan.mservice.service.datafetch.custom.CustomMethodStruct;

/**
 * 字段转换模型：目标字段由源字段或公式取得；公式含自定义函数时在内存中计算。
 */
public class BillTransferEntryModel {

    private final String destField;
    private final String formulaStr;
    private final Set<String> formulaSrcFields;
    private final CustomMethodStruct customMethodStruct;
    /**
     * Set only through the setter; until then the column name falls back to destField.
     */
    private String srcRenameField;

    public BillTransferEntryModel(String destField, String srcField, String formulaStr, Set<String> formulaSrcFields,
            String type, CustomMethodStruct customMethodStruct, Long entryId, boolean isDynamicField, boolean isSrcField) {
        this.destField = destField;
        this.formulaStr = formulaStr;
        this.formulaSrcFields = formulaSrcFields;
        this.customMethodStruct = customMethodStruct;
    }

    /**
     * 计算结果在数据集中的字段名，未设置时为目标字段
     */
    public String getSrcRenameField() {
        // For destField qty with no rename, the result column is named qty.
        return srcRenameField == null ? destField : srcRenameField;
    }

    public void setSrcRenameField(String srcRenameField) {
        this.srcRenameField = srcRenameField;
    }

    public String getFormulaStr() {
        return formulaStr;
    }

    public Set<String> getFormulaSrcFields() {
        return formulaSrcFields;
    }

    public CustomMethodStruct getCustomMethodStruct() {
        return customMethodStruct;
    }
}
