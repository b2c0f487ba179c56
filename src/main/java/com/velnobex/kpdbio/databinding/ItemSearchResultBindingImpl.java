/*
 * Implements the search-hit binding. A static table maps each view id to a slot in the array that
 * mapBindings fills, and the private constructor casts those slots into the base class's fields.
 * The root LinearLayout sits in slot 0. Nothing is data-bound, so invalidateAll only sets the
 * dirty bit and requests a rebind, and executeBindings clears that bit.
 */
package com.velnobex.kpdbio.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.velnobex.kpdbio.R;

public class ItemSearchResultBindingImpl extends ItemSearchResultBinding {
  /**
   * The slot numbers must match the casts in the private constructor: slot 1 becomes trUnit, 2
   * tvUnit, 3 tvChapter, 4 tvConcept and 5 tvResult.
   */
  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.trUnit, 1);
    sViewsWithIds.put(R.id.tvUnit, 2);
    sViewsWithIds.put(R.id.tvChapter, 3);
    sViewsWithIds.put(R.id.tvConcept, 4);
    sViewsWithIds.put(R.id.tvResult, 5);
  }

  // views
  @NonNull
  private final LinearLayout mboundView0;

  public ItemSearchResultBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // Six slots are needed: the root plus the five id-mapped views.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sViewsWithIds));
  }

  private ItemSearchResultBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    super(bindingComponent, root, 0
        , (TableRow) bindings[1]
        , (TextView) bindings[3]
        , (TextView) bindings[4]
        , (TextView) bindings[5]
        , (TextView) bindings[2]);
    this.mboundView0 = (LinearLayout) bindings[0];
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
