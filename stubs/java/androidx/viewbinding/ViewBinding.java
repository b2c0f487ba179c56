// Stand-in for androidx.viewbinding:viewbinding, which no registry here serves: the view-binding
// runtime's interface that every generated *Binding implements.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
  @NonNull
  View getRoot();
}
