/*
 * Binds fragment_register: views are mapped into slots once, and each rebind points the photo and
 * send buttons at the current RegisterFragment. setListener and invalidateAll only set dirty bits
 * and ask for a rebind; executeBindings later takes and clears the bits under the lock and applies
 * the handlers. Two handler objects are created once and reused, only their target changing.
 */
package com.velnobex.kpdbio.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.velnobex.kpdbio.R;
import com.velnobex.kpdbio.ui.register.RegisterFragment;

public class FragmentRegisterBindingImpl extends FragmentRegisterBinding {
  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    // Only the plain fields appear by id, in slots 3 to 5; the two clickable buttons, slots 1 and
    // 2, are not listed here.
    sViewsWithIds.put(R.id.etAccount, 3);
    sViewsWithIds.put(R.id.etFIO, 4);
    sViewsWithIds.put(R.id.cbConfirmation, 5);
  }

  // views
  @NonNull
  private final LinearLayout mboundView0;
  @NonNull
  private final Button mboundView2;
  // listeners
  private OnClickListenerImpl mListenerOnChoosePhotoClick;
  private OnClickListenerImpl1 mListenerOnSendClick;

  public FragmentRegisterBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // 6 slots: 0 root, 1 photo button, 2 send button, 3 to 5 the fields.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sViewsWithIds));
  }

  private FragmentRegisterBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    super(bindingComponent, root, 0
        , (Button) bindings[1]
        , (CheckBox) bindings[5]
        , (EditText) bindings[3]
        , (EditText) bindings[4]);
    this.mboundView0 = (LinearLayout) bindings[0];
    this.mboundView0.setTag(null);
    this.bChooseFile.setTag(null);
    this.mboundView2 = (Button) bindings[2];
    this.mboundView2.setTag(null);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      // 0x2 marks a full rebind; any bit within 0x3 makes executeBindings reapply both handlers.
      mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public void setListener(@Nullable RegisterFragment listener) {
    this.mListener = listener;
    synchronized (this) {
      // OR keeps bits already pending; several calls before the rebind end in one pass with the
      // latest fragment.
      mDirtyFlags |= 0x1L;
    }
    requestRebind();
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized (this) {
      // Read and zeroed together under the lock, so a bit set meanwhile waits for the next pass
      // instead of being lost.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    RegisterFragment listener = mListener;
    View.OnClickListener listenerOnChoosePhotoClick = null;
    View.OnClickListener listenerOnSendClick = null;

    // e.g. after only setListener dirtyFlags is 0x1, and 0x1 & 0x3 is nonzero, so handlers are
    // rebuilt.
    if ((dirtyFlags & 0x3L) != 0) {
      if (listener != null) {
        listenerOnChoosePhotoClick = ((mListenerOnChoosePhotoClick == null)
            ? (mListenerOnChoosePhotoClick = new OnClickListenerImpl())
            : mListenerOnChoosePhotoClick).setValue(listener);
        listenerOnSendClick = ((mListenerOnSendClick == null)
            ? (mListenerOnSendClick = new OnClickListenerImpl1())
            : mListenerOnSendClick).setValue(listener);
      }
    }
    // batch finished
    if ((dirtyFlags & 0x3L) != 0) {
      // With a null listener both locals stay null, which removes earlier handlers.
      this.bChooseFile.setOnClickListener(listenerOnChoosePhotoClick);
      this.mboundView2.setOnClickListener(listenerOnSendClick);
    }
  }

  public static class OnClickListenerImpl implements View.OnClickListener {
    private RegisterFragment value;

    public OnClickListenerImpl setValue(RegisterFragment value) {
      this.value = value;
      // Null for a null fragment, so no handler is installed that would call through null.
      return value == null ? null : this;
    }

    @Override
    public void onClick(View arg0) {
      this.value.onChoosePhotoClick(arg0);
    }
  }

  public static class OnClickListenerImpl1 implements View.OnClickListener {
    private RegisterFragment value;

    public OnClickListenerImpl1 setValue(RegisterFragment value) {
      this.value = value;
      return value == null ? null : this;
    }

    @Override
    public void onClick(View arg0) {
      this.value.onSendClick(arg0);
    }
  }

  // dirty flag
  private long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): listener
      flag 1 (0x2L): null
  flag mapping end*/
}
