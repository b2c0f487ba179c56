/*
 * Declares the abstract binding type that the loading footer's generated implementation extends;
 * it adds no view fields of its own.
 */
package com.velnobex.kpdbio.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Binding for item_loading: the loading footer of the search results, a single ProgressBar.
 */
public abstract class ItemLoadingBinding extends ViewDataBinding {
  protected ItemLoadingBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }
}
