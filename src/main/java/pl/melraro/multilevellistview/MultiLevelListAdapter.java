/*
 * Keeps a tree of Node objects, built once from the data, and a flat depth-first list of the nodes
 * now shown, which backs this adapter. Expanding and collapsing only change node flags; refresh
 * then rebuilds the flat list from the root and notifies the view, so positions always index the
 * visible list. Subclasses decide which objects have children, supply those children and make each
 * row's view, receiving the node itself as its ItemInfo.
 */
package pl.melraro.multilevellistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the whole tree from the data items (sub-items come from getSubObjects of every expandable
 * item) and lists the items whose parents are all expanded.
 */
public abstract class MultiLevelListAdapter extends BaseAdapter {
    /**
     * The root holds no object and is always expanded, so the top-level items are always listed.
     */
    private Node root = new Node(null, null, true);
    private final List<Node> visible = new ArrayList<>();
    boolean alwaysExtended;

    public abstract boolean isExpandable(Object object);

    public abstract List<?> getSubObjects(Object object);

    public abstract View getViewForObject(Object object, View convertView, ItemInfo itemInfo);

    /** Replaces the tree; every group starts collapsed (open when the view is alwaysExtended). */
    public void setDataItems(List<?> dataItems) {
        root = new Node(null, null, true);
        addNodes(root, dataItems);
        refresh();
    }

    private void addNodes(Node parent, List<?> objects) {
        if (objects == null) return;
        for (Object object : objects) {
            Node node = new Node(object, parent, isExpandable(object));
            parent.getSubNodes().add(node);
            if (node.expandable) {
                // alwaysExtended is read while the tree is built, so it must be set before
                // setDataItems.
                node.expanded = alwaysExtended;
                addNodes(node, getSubObjects(object));
            }
        }
    }

    public Node getRoot() {
        return root;
    }

    public void extendNode(Node node, NestType nestType) {
        // With SINGLE, every sibling and its whole subtree are collapsed first, so only one branch
        // per level stays open.
        if (nestType == NestType.SINGLE && node.parent != null) {
            for (Node sibling : node.parent.getSubNodes()) {
                if (sibling != node) collapse(sibling);
            }
        }
        node.expanded = true;
        refresh();
    }

    void collapseNode(Node node) {
        collapse(node);
        refresh();
    }

    /** Closes the node and everything under it. */
    private void collapse(Node node) {
        // When alwaysExtended is set, nothing ever closes.
        if (alwaysExtended) return;
        node.expanded = false;
        for (Node sub : node.getSubNodes()) collapse(sub);
    }

    private void refresh() {
        visible.clear();
        addVisible(root);
        notifyDataSetChanged();
    }

    private void addVisible(Node node) {
        for (Node sub : node.getSubNodes()) {
            visible.add(sub);
            // Children of a collapsed node are skipped. For example, a root holding A (expanded,
            // with A1 and A2) and B lists A, A1, A2, B.
            if (sub.expanded) addVisible(sub);
        }
    }

    Node getNode(int position) {
        return visible.get(position);
    }

    @Override
    public int getCount() {
        return visible.size();
    }

    @Override
    public Object getItem(int position) {
        return visible.get(position).object;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change whenever rows open or close.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Node node = visible.get(position);
        return getViewForObject(node.object, convertView, node);
    }
}
