// Stand-in for the androidx data-binding runtime, which no registry here serves: the base of the
// generated *BindingImpl classes. It maps the inflated views to the binding's slots and runs the
// pending bindings on the main thread after a variable changes.
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public abstract class ViewDataBinding implements ViewBinding {
  private static final String BINDING_TAG_PREFIX = "binding_";
  private static final Handler UI_THREAD_HANDLER = new Handler(Looper.getMainLooper());

  private final View mRoot;
  private boolean mPendingRebind;
  private final Runnable mRebindRunnable = () -> {
    synchronized (this) {
      mPendingRebind = false;
    }
    executePendingBindings();
  };

  // The binding component and the local (observable) fields serve binding adapters and observable
  // fields, which this app's layouts do not use.
  protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
    mRoot = root;
  }

  /** Marks every binding dirty and schedules a rebind. */
  public abstract void invalidateAll();

  /** Applies the dirty bindings to the views. */
  protected abstract void executeBindings();

  /** Applies the pending bindings now instead of waiting for the scheduled rebind. */
  public void executePendingBindings() {
    executeBindings();
  }

  protected void requestRebind() {
    synchronized (this) {
      if (mPendingRebind) {
        return;
      }
      mPendingRebind = true;
    }
    UI_THREAD_HANDLER.post(mRebindRunnable);
  }

  @NonNull
  @Override
  public View getRoot() {
    return mRoot;
  }

  /**
   * Collects the views of a layout into numBindings slots: the root by its "layout/<name>_N" tag,
   * views with a bound expression by their "binding_N" tag, the others by their id's slot in
   * viewsWithIds. (No layout of this app has an include, so there are no included layouts.)
   */
  protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root,
      int numBindings, SparseIntArray viewsWithIds) {
    Object[] bindings = new Object[numBindings];
    mapBindings(root, bindings, viewsWithIds, true);
    return bindings;
  }

  private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds,
      boolean isRoot) {
    Object tagObject = view.getTag();
    String tag = tagObject instanceof String ? (String) tagObject : null;
    int index = -1;
    if (isRoot && tag != null && tag.startsWith("layout")) {
      index = Integer.parseInt(tag.substring(tag.lastIndexOf('_') + 1));
    } else if (tag != null && tag.startsWith(BINDING_TAG_PREFIX)) {
      index = Integer.parseInt(tag.substring(BINDING_TAG_PREFIX.length()));
    } else if (viewsWithIds != null && view.getId() > 0) {
      index = viewsWithIds.get(view.getId(), -1);
    }
    if (index >= 0 && bindings[index] == null) {
      bindings[index] = view;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        mapBindings(group.getChildAt(i), bindings, viewsWithIds, false);
      }
    }
  }
}
