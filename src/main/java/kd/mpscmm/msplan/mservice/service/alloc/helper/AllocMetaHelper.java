/*
 * Builds a two-level field tree from an entity's metadata for a field-picker page. buildTree makes
 * a root node with id "0" and attaches main-entity fields to it directly. Fields of first-level
 * entries go under one node per entry, and filterPro applies the include and exclude sets from
 * TreeNodeParams. Node ids are the field name under the root and entry.field under an entry, the
 * same form the filter sets are matched against.
 */
package kd.mpscmm.msplan.mservice.service.alloc.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.alloc.pojo.TreeNodeParams;

/**
 * 域:配额
 * 说明:配额元数据帮助类-获取字段信息等等
 */
public class AllocMetaHelper {
    /**
     * 构建树
     *
     * @param entityNumber 单据编号
     * @param params       过滤条件
     * @return TreeNode
     */
    public static TreeNode buildTree(String entityNumber, TreeNodeParams params) {
        // Null is returned for an empty entity number or null params. AllocPageShowHelper passes
        // default params, so from there only an empty number gives null.
        if (!StringUtils.isNotEmpty(entityNumber) || params == null) {
            return null;
        }
        MainEntityType meta = MetadataServiceHelper.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> allFields = meta.getAllFields();

        // nodeMap holds the root and each entry node by id, so every field of one entry lands
        // under the same entry node.
        Map<String, TreeNode> nodeMap = new HashMap<>();
        TreeNode root = new TreeNode(null, getRootId(), meta.getDisplayName().getLocaleValue());
        root.setIsOpened(true);
        nodeMap.put(root.getId(), root);
        // Main-entity fields hang under the root, and fields of entries directly under the main
        // entity hang under one node per entry. Fields of deeper entries are left out, and so are
        // the fields the params filter out, for which no node is built.
        for (IDataEntityProperty pro : allFields.values()) {
            IDataEntityType parent = pro.getParent();
            if (parent instanceof MainEntityType) {
                TreeNode proNode = buildNode4Property(root, pro, params);
                if (proNode != null) {
                    root.addChild(proNode);
                }
            } else if (parent instanceof EntryType && parent.getParent() instanceof MainEntityType) {
                TreeNode entryNode = getEntryNode(nodeMap, parent);
                // The entry node is attached before its field is filtered. An entry whose fields
                // are all filtered out still shows up as an empty node.
                if (!nodeMap.containsKey(entryNode.getId())) {
                    root.addChild(entryNode);
                    nodeMap.put(entryNode.getId(), entryNode);
                }
                TreeNode proNode = buildNode4Property(entryNode, pro, params);
                if (proNode != null) {
                    entryNode.addChild(proNode);
                }
            }
        }
        return root;
    }

    private static TreeNode getEntryNode(Map<String, TreeNode> nodeMap, IDataEntityType entryPro) {
        String entryNodeId = entryPro.getName();
        TreeNode entryNode = nodeMap.get(entryNodeId);
        // A newly made entry node is not stored here; buildTree checks nodeMap and registers it.
        if (entryNode == null) {
            entryNode = getTreeNode(getRootId(), entryNodeId, entryPro.getDisplayName().toString());
            entryNode.setIsOpened(true);
        }
        return entryNode;
    }

    private static TreeNode buildNode4Property(TreeNode parentNode, IDataEntityProperty pro, TreeNodeParams params) {
        if (!filterPro(pro, params)) {
            return null;
        }
        return buildProTreeNode(parentNode, pro);
    }

    private static TreeNode getTreeNode(String parentId, String id, String text) {
        return new TreeNode(parentId, id, text);
    }

    private static TreeNode buildProTreeNode(TreeNode parentNode, IDataEntityProperty pro) {
        String parentId = parentNode.getId();
        // Example: field qty under the root gets id "qty"; under entry node billentry it gets
        // "billentry.qty".
        if ("0".equals(parentId)) {
            return getTreeNode(parentId, pro.getName(), pro.getDisplayName().toString());
        } else {
            return getTreeNode(parentId, parentId + "." + pro.getName(), pro.getDisplayName().toString());
        }
    }

    private static boolean filterPro(IDataEntityProperty pro, TreeNodeParams params) {
        boolean flag = true;
        IDataEntityType parent = pro.getParent();
        String name = pro.getName();
        // Entry fields are matched as entry.field, e.g. billentry.qty, so include and exclude sets
        // must name them that way.
        if (parent instanceof EntryType) {
            name = parent.getName() + "." + name;
        }
        //过滤
        Set<String> includeNodes = params.getIncludeNodes();
        // A null or empty include set lets every field in. The exclude set is checked only for
        // fields that passed the include test, so a name in both sets is left out.
        if (includeNodes != null && includeNodes.size() > 0) {
            flag = includeNodes.contains(name);
        }
        Set<String> excludeNodes = params.getExcludeNodes();
        if (flag && excludeNodes != null && excludeNodes.size() > 0) {
            flag = !excludeNodes.contains(name);
        }
        return flag;
    }

    /**
     * rootID不改动
     *
     * @return String
     */
    private static String getRootId() {
        // buildProTreeNode compares parent ids with "0" to tell root children apart, so the two
        // values must stay equal.
        return "0";
    }
}
