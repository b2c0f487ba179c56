/*
 * Holds one tree item with its parent and children, and fixes its depth and sibling position once,
 * in the constructor; ItemInfo exposes them along with expanded.
 */
package pl.melraro.multilevellistview;

import java.util.ArrayList;
import java.util.List;

/**
 * One item of the tree with its sub-items. The root holds no object and sits at level -1, so the
 * top-level items are level 0.
 */
public class Node implements ItemInfo {
    final Object object;
    final Node parent;
    final boolean expandable;
    boolean expanded;
    private final int level;
    private final int idxInLevel;
    private final List<Node> subNodes = new ArrayList<>();

    Node(Object object, Node parent, boolean expandable) {
        this.object = object;
        this.parent = parent;
        this.expandable = expandable;
        level = parent == null ? -1 : parent.level + 1;
        // This is the parent's child count at construction, so it equals the node's position only
        // if each node is added to parent.subNodes before its next sibling is built; the third
        // child built that way gets 2. The constructor does not add the node itself.
        idxInLevel = parent == null ? 0 : parent.subNodes.size();
    }

    public List<Node> getSubNodes() {
        return subNodes;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public int getIdxInLevel() {
        return idxInLevel;
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }
}
