/*
 * Opens two modal picker forms for the quota pages and hands them their inputs through custom
 * parameters. The field-tree form msplan_attributetree gets the serialized TreeNodeParams and the
 * tree built by AllocMetaHelper.buildTree. The data-range form msplan_datarange gets the entity
 * number and any earlier filter description and JSON. In both cases the caller's close callback is
 * attached to the form being opened.
 */
package kd.mpscmm.msplan.mservice.service.alloc.helper;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.mpscmm.msplan.mservice.service.alloc.pojo.FilterParams;
import kd.mpscmm.msplan.mservice.service.alloc.pojo.TreeNodeParams;

/**
 * 域:配额
 * 说明:字段选择页面打开帮助类
 */
public class AllocPageShowHelper {
    /**
     * 打开单据树形属性可选择页面
     *
     * @param view         视图
     * @param entityNumber 单据编号
     * @param params       params
     * @param closeBack    回调
     * @param caption      title
     */
    public static void showAttributeTreePage(IFormView view, String entityNumber, TreeNodeParams params, CloseCallBack closeBack,
                                             String caption) {
        // buildTree returns null for null params, so empty params are used here and give an
        // unfiltered tree.
        if (params == null) {
            params = new TreeNodeParams();
        }
        TreeNode tree = AllocMetaHelper.buildTree(entityNumber, params);
        FormShowParameter fp = readyColsTreePage(tree, params, closeBack);
        // The caption is set only when non-empty; otherwise it is left unset.
        if (StringUtils.isNotEmpty(caption)) {
            fp.setCaption(caption);
        }
        view.showForm(fp);
    }


    /**
     * 打开过滤条件可选择
     *
     * @param view         视图
     * @param entityNumber 单据编号
     * @param params       params
     * @param closeBack    回调
     * @param caption      title
     */
    public static void showDataFilterPage(IFormView view, String entityNumber, FilterParams params, CloseCallBack closeBack,
                                          String caption) {
        FormShowParameter formShowParameter = new FormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        customParams.put("entity", entityNumber);
        // Without params the page opens with only the entity, carrying no earlier filter.
        if (params != null) {
            customParams.put("filterDesc", params.getFilterDesc());
            customParams.put("filterJson", params.getFilterJson());
        }
        formShowParameter.setFormId("msplan_datarange");
        // Unlike the tree page, the caption is set here even when null or empty.
        formShowParameter.setCaption(caption);
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        formShowParameter.setOpenStyle(openStyle);
        formShowParameter.setCloseCallBack(closeBack);
        view.showForm(formShowParameter);
    }


    /**
     * 构建树形页面
     *
     * @param tree     tree
     * @param params   params
     * @param callBack 回调
     * @return FormShowParameter
     */
    private static FormShowParameter readyColsTreePage(TreeNode tree, TreeNodeParams params, CloseCallBack callBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msplan_attributetree");
        Map<String, Object> customParams = showParameter.getCustomParams();
        // Params and tree are passed as JSON strings, so the opened form has to deserialize them
        // with the same types.
        customParams.put("selectParams", SerializationUtils.toJsonString(params));
        customParams.put("treeNodes", SerializationUtils.toJsonString(tree));
        showParameter.setCloseCallBack(callBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }

}
