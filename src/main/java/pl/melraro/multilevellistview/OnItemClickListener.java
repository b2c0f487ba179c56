/*
 * Callback for taps in a MultiLevelListView, with separate methods for ordinary and group items;
 * each gets the list, the tapped view, the item and its Node.
 */
package pl.melraro.multilevellistview;

import android.view.View;

public interface OnItemClickListener {

    public void onItemClicked(MultiLevelListView parent, View view,
            Object item, Node node);

    public void onGroupItemClicked(MultiLevelListView parent, View view,
            Object item, Node node);
}
