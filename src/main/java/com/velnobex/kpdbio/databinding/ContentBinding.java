/*
 * View binding for the content layout, whose root is a MultiLevelListView from the
 * multilevellistview library. bind casts the root, so list and getRoot are one object, and inflate
 * creates the view unattached and adds it to the parent only on request.
 */
package com.velnobex.kpdbio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.velnobex.kpdbio.R;

import pl.melraro.multilevellistview.MultiLevelListView;

public final class ContentBinding implements ViewBinding {
  @NonNull
  private final MultiLevelListView rootView;

  @NonNull
  public final MultiLevelListView list;

  private ContentBinding(@NonNull MultiLevelListView rootView, @NonNull MultiLevelListView list) {
    this.rootView = rootView;
    this.list = list;
  }

  @Override
  @NonNull
  public MultiLevelListView getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast is the only check on the layout: a root of another type throws ClassCastException,
    // and a null root has already been rejected above.
    MultiLevelListView list = (MultiLevelListView) rootView;

    return new ContentBinding((MultiLevelListView) rootView, list);
  }
}
