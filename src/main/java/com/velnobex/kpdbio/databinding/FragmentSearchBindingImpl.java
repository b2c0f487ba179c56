/*
 * Binds fragment_search: the constructor maps ten views into slots once, and each rebind points
 * the clear icon, the units and chapters fields and the search button at the current
 * SearchFragment. setListener and invalidateAll only set dirty bits and ask for a rebind;
 * executeBindings later takes and clears those bits under the lock and applies all four handlers
 * together. Each handler is a small class forwarding to one fragment method, created on first use
 * and kept, so later rebinds only change its target.
 */
package com.velnobex.kpdbio.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.DataBindingComponent;

import com.velnobex.kpdbio.R;
import com.velnobex.kpdbio.ui.fragments.SearchFragment;

public class FragmentSearchBindingImpl extends FragmentSearchBinding {
  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    // Listed by id are only the five inputs that nothing is bound to, slots 5 to 9; the four
    // clickable views use slots 1 to 4.
    sViewsWithIds.put(R.id.etSearch, 5);
    sViewsWithIds.put(R.id.spSearchBook, 6);
    sViewsWithIds.put(R.id.spSort, 7);
    sViewsWithIds.put(R.id.spMaxMatches, 8);
    sViewsWithIds.put(R.id.scFullMatch, 9);
  }

  // views
  @NonNull
  private final LinearLayout mboundView0;
  @NonNull
  private final Button mboundView4;
  // listeners
  private OnClickListenerImpl mListenerOnClearClick;
  private OnClickListenerImpl1 mListenerOnChooseUnitsClick;
  private OnClickListenerImpl2 mListenerOnChooseChaptersClick;
  private OnClickListenerImpl3 mListenerOnSearchClick;

  public FragmentSearchBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // 10 slots: 0 root, 1 clear icon, 2 units, 3 chapters, 4 search button, 5 to 9 the inputs.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sViewsWithIds));
  }

  private FragmentSearchBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Arguments follow the superclass parameter order, not slot order: the last two are chapters
    // from slot 3, then units from slot 2.
    super(bindingComponent, root, 0
        , (EditText) bindings[5]
        , (ImageView) bindings[1]
        , (SwitchCompat) bindings[9]
        , (Spinner) bindings[8]
        , (Spinner) bindings[6]
        , (Spinner) bindings[7]
        , (TextView) bindings[3]
        , (TextView) bindings[2]);
    this.mboundView0 = (LinearLayout) bindings[0];
    this.mboundView0.setTag(null);
    this.ivClear.setTag(null);
    this.tvUnits.setTag(null);
    this.tvChapters.setTag(null);
    this.mboundView4 = (Button) bindings[4];
    this.mboundView4.setTag(null);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      // 0x2 asks for a full pass; any bit within 0x3 makes executeBindings reapply all four
      // handlers.
      mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public void setListener(@Nullable SearchFragment listener) {
    this.mListener = listener;
    synchronized (this) {
      // OR keeps pending bits, so setListener after invalidateAll still leaves 0x3 and one pass
      // serves both.
      mDirtyFlags |= 0x1L;
    }
    requestRebind();
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized (this) {
      // Read and zeroed in one locked step so a bit set meanwhile is kept for the next pass.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    SearchFragment listener = mListener;
    View.OnClickListener listenerOnClearClick = null;
    View.OnClickListener listenerOnChooseUnitsClick = null;
    View.OnClickListener listenerOnChooseChaptersClick = null;
    View.OnClickListener listenerOnSearchClick = null;

    if ((dirtyFlags & 0x3L) != 0) {
      // A null listener leaves all four locals null, so the views lose their handlers below.
      if (listener != null) {
        // The wrapper is built once and reused; setValue only repoints it at this fragment.
        listenerOnClearClick = ((mListenerOnClearClick == null)
            ? (mListenerOnClearClick = new OnClickListenerImpl())
            : mListenerOnClearClick).setValue(listener);
        listenerOnChooseUnitsClick = ((mListenerOnChooseUnitsClick == null)
            ? (mListenerOnChooseUnitsClick = new OnClickListenerImpl1())
            : mListenerOnChooseUnitsClick).setValue(listener);
        listenerOnChooseChaptersClick = ((mListenerOnChooseChaptersClick == null)
            ? (mListenerOnChooseChaptersClick = new OnClickListenerImpl2())
            : mListenerOnChooseChaptersClick).setValue(listener);
        listenerOnSearchClick = ((mListenerOnSearchClick == null)
            ? (mListenerOnSearchClick = new OnClickListenerImpl3())
            : mListenerOnSearchClick).setValue(listener);
      }
    }
    // batch finished
    if ((dirtyFlags & 0x3L) != 0) {
      // All four are set in the same pass, so the views never call different fragments.
      this.ivClear.setOnClickListener(listenerOnClearClick);
      this.tvUnits.setOnClickListener(listenerOnChooseUnitsClick);
      this.tvChapters.setOnClickListener(listenerOnChooseChaptersClick);
      this.mboundView4.setOnClickListener(listenerOnSearchClick);
    }
  }

  public static class OnClickListenerImpl implements View.OnClickListener {
    private SearchFragment value;

    public OnClickListenerImpl setValue(SearchFragment value) {
      this.value = value;
      // Returns null for a null fragment, so no handler is installed whose click would call
      // through null.
      return value == null ? null : this;
    }

    @Override
    public void onClick(View arg0) {
      // value is not null here: only setValue with a listener already checked non-null installs
      // this wrapper.
      this.value.onClearClick(arg0);
    }
  }

  public static class OnClickListenerImpl1 implements View.OnClickListener {
    private SearchFragment value;

    public OnClickListenerImpl1 setValue(SearchFragment value) {
      this.value = value;
      return value == null ? null : this;
    }

    @Override
    public void onClick(View arg0) {
      this.value.onChooseUnitsClick(arg0);
    }
  }

  public static class OnClickListenerImpl2 implements View.OnClickListener {
    private SearchFragment value;

    public OnClickListenerImpl2 setValue(SearchFragment value) {
      this.value = value;
      return value == null ? null : this;
    }

    @Override
    public void onClick(View arg0) {
      this.value.onChooseChaptersClick(arg0);
    }
  }

  public static class OnClickListenerImpl3 implements View.OnClickListener {
    private SearchFragment value;

    public OnClickListenerImpl3 setValue(SearchFragment value) {
      this.value = value;
      return value == null ? null : this;
    }

    @Override
    public void onClick(View arg0) {
      this.value.onSearchClick(arg0);
    }
  }

  // dirty flag
  private long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): listener
      flag 1 (0x2L): null
  flag mapping end*/
}
