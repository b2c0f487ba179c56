/*
 * Gives row code typed access to the heading row of a filtered glossary; its one view, the
 * TextView root, comes in as tvTitle from the Impl constructor, set once.
 */
package com.velnobex.kpdbio.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Binding for item_glossary_where_found: the "found in terms / in descriptions" heading of a
 * filtered glossary; the root is the title itself.
 */
public abstract class ItemGlossaryWhereFoundBinding extends ViewDataBinding {
  @NonNull
  public final TextView tvTitle;

  protected ItemGlossaryWhereFoundBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView tvTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.tvTitle = tvTitle;
  }
}
