/*
 * Shows a tree as a single ListView that fills this FrameLayout, and turns row clicks into tree
 * actions. The constructor reads the two attributes. setAdapter hands alwaysExtended on to the
 * adapter before the list uses it. Each click goes through onClick, which looks up the row's Node
 * in the adapter and opens or closes a group with the stored nestType. Only after that does it
 * tell the listener, so the listener already sees the new state.
 */
package pl.melraro.multilevellistview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * A tree shown as a ListView (child 0). A click on a group opens or closes it and then calls
 * onGroupItemClicked; a click on a leaf calls onItemClicked. Attributes: alwaysExtended (groups are
 * always open) and nestType (single, the default, or multiple).
 */
public class MultiLevelListView extends FrameLayout {
    private final ListView listView;
    private final boolean alwaysExtended;
    private final NestType nestType;
    private MultiLevelListAdapter adapter;
    private OnItemClickListener onItemClickListener;

    public MultiLevelListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiLevelListView);
        alwaysExtended = a.getBoolean(R.styleable.MultiLevelListView_alwaysExtended, false);
        // The attribute's int is taken as an ordinal in declaration order: 0 gives SINGLE and 1
        // gives MULTIPLE.
        nestType = NestType.values()[a.getInt(R.styleable.MultiLevelListView_nestType, 0)];
        a.recycle();

        listView = new ListView(context);
        // The list is this layout's child 0, which is how the tests reach it with getChildAt(0).
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        listView.setOnItemClickListener((parent, view, position, id) -> onClick(view, position));
    }

    public void setAdapter(MultiLevelListAdapter adapter) {
        this.adapter = adapter;
        // The flag is set before listView.setAdapter, so the adapter already has it when the list
        // first asks for rows.
        adapter.alwaysExtended = alwaysExtended;
        listView.setAdapter(adapter);
    }

    public MultiLevelListAdapter getAdapter() {
        return adapter;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    private void onClick(View view, int position) {
        Node node = adapter.getNode(position);
        if (node.expandable) {
            // expanded is read before the call, so one click toggles: an open group collapses, and
            // a closed one opens under nestType's rule.
            if (node.expanded) adapter.collapseNode(node);
            else adapter.extendNode(node, nestType);
            if (onItemClickListener != null)
                onItemClickListener.onGroupItemClicked(this, view, node.object, node);
        } else if (onItemClickListener != null) {
            // Leaves (expandable false) never change the tree; the click only reaches the
            // listener, if one is set.
            onItemClickListener.onItemClicked(this, view, node.object, node);
        }
    }
}
