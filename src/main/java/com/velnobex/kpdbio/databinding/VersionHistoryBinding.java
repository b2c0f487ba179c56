/*
 * Binds the version_history layout, a ScrollView with one required TextView, and returns that text
 * view as a field next to the root. Inflation ends in bind, which throws a NullPointerException
 * naming version_history when the child is absent.
 */
package com.velnobex.kpdbio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnobex.kpdbio.R;

public final class VersionHistoryBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView versionHistory;

  private VersionHistoryBinding(@NonNull ScrollView rootView, @NonNull TextView versionHistory) {
    this.rootView = rootView;
    this.versionHistory = versionHistory;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static VersionHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VersionHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.version_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VersionHistoryBinding bind(@NonNull View rootView) {
    int id = R.id.version_history;
    TextView versionHistory = ViewBindings.findChildViewById(rootView, id);
    if (versionHistory == null) {
      // The message carries the full resource name, ending in id/version_history, to show which
      // view the layout lacks.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new VersionHistoryBinding((ScrollView) rootView, versionHistory);
  }
}
