/*
 * Gives row code typed access to a letter heading row; its single view, the TextView root, arrives
 * as tvTitle from the Impl constructor and is set only once.
 */
package com.velnobex.kpdbio.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Binding for item_glossary_header: the letter heading of the glossary list; the root is the title
 * itself.
 */
public abstract class ItemGlossaryHeaderBinding extends ViewDataBinding {
  @NonNull
  public final TextView tvTitle;

  protected ItemGlossaryHeaderBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView tvTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.tvTitle = tvTitle;
  }
}
