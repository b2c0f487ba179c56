/*
 * Implements the loading-footer binding. The public constructor collects the layout's views with
 * mapBindings, and the private one takes the root ProgressBar from slot 0. invalidateAll sets the
 * single dirty bit and schedules a rebind, and executeBindings then only clears the flags.
 */
package com.velnobex.kpdbio.databinding;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

public class ItemLoadingBindingImpl extends ItemLoadingBinding {
  // views
  @NonNull
  private final ProgressBar mboundView0;

  public ItemLoadingBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // There is one view slot and no id table, so only the root view, at index 0, is collected.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 1, null));
  }

  private ItemLoadingBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    super(bindingComponent, root, 0);
    this.mboundView0 = (ProgressBar) bindings[0];
    this.mboundView0.setTag(null);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  protected void executeBindings() {
    synchronized (this) {
      mDirtyFlags = 0;
    }
    // nothing is bound in this layout
  }

  // dirty flag
  private long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): null
  flag mapping end*/
}
