/*
 * Connects dialog_with_edit_text's views to the binding: mapBindings walks the inflated tree once
 * into two slots, 0 the root and 1 the editText view. Since the layout binds no expressions, the
 * dirty flag only records a pending rebind and executeBindings just clears it.
 */
package com.velnobex.kpdbio.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.velnobex.kpdbio.R;

public class DialogWithEditTextBindingImpl extends DialogWithEditTextBinding {
  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    // Slot 1 of the two-slot array given to mapBindings; slot 0 is the root.
    sViewsWithIds.put(R.id.editText, 1);
  }

  // views
  @NonNull
  private final FrameLayout mboundView0;

  public DialogWithEditTextBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sViewsWithIds));
  }

  private DialogWithEditTextBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    super(bindingComponent, root, 0
        , (EditText) bindings[1]);
    this.mboundView0 = (FrameLayout) bindings[0];
    // The root's tag is cleared once the view is mapped.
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
