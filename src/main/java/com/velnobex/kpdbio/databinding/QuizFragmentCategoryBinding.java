/*
 * Binds the quiz_fragment_category layout, a RelativeLayout root with one required ListView, and
 * exposes the list as a field and the layout through getRoot. Either inflate overload hands the
 * new root to bind, which throws a NullPointerException naming list when no child has that ID.
 */
package com.velnobex.kpdbio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnobex.kpdbio.R;

public final class QuizFragmentCategoryBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ListView list;

  private QuizFragmentCategoryBinding(@NonNull RelativeLayout rootView, @NonNull ListView list) {
    this.rootView = rootView;
    this.list = list;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QuizFragmentCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent to build layout params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QuizFragmentCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.quiz_fragment_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QuizFragmentCategoryBinding bind(@NonNull View rootView) {
    int id = R.id.list;
    ListView list = ViewBindings.findChildViewById(rootView, id);
    if (list == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root is cast only after the list is found, so a wrong root type shows up as a
    // ClassCastException, not as a missing ID.
    return new QuizFragmentCategoryBinding((RelativeLayout) rootView, list);
  }
}
