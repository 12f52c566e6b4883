/*
 * Holds display and selection options for a tree-node picker: whether several nodes can be chosen,
 * whether full text is shown, and sets of excluded, included and already selected node keys.
 */
package kd.mpscmm.msplan.mservice.service.alloc.pojo;

import java.util.HashSet;
import java.util.Set;

public class TreeNodeParams {

    /**
     * Defaults to single selection with full text shown.
     */
    private boolean isMulti = false;//是否可以多选

    private boolean displayFullText = true;//显示全文

    /**
     * The three sets start empty and non-null, but their setters accept any set, including null,
     * and replace the default entirely.
     */
    private Set<String> excludeNodes = new HashSet<>();

    private Set<String> includeNodes = new HashSet<>();

    //已选中的节点
    private Set<String> selectedNodes = new HashSet<>();

    public boolean isMulti() {
        return isMulti;
    }

    /**
     * The setter is named setMulti for the field isMulti, so bean tools see the property as multi.
     */
    public void setMulti(boolean multi) {
        isMulti = multi;
    }

    /**
     * Returns the live set, not a copy, so a caller can add keys to it directly without calling
     * the setter.
     */
    public Set<String> getExcludeNodes() {
        return excludeNodes;
    }

    public void setExcludeNodes(Set<String> excludeNodes) {
        this.excludeNodes = excludeNodes;
    }

    public Set<String> getIncludeNodes() {
        return includeNodes;
    }

    public void setIncludeNodes(Set<String> includeNodes) {
        this.includeNodes = includeNodes;
    }

    public Set<String> getSelectedNodes() {
        return selectedNodes;
    }

    public void setSelectedNodes(Set<String> selectedNodes) {
        this.selectedNodes = selectedNodes;
    }

    public boolean isDisplayFullText() {
        return displayFullText;
    }

    public void setDisplayFullText(boolean displayFullText) {
        this.displayFullText = displayFullText;
    }

}
