/*
 * Binds the word_activity layout: a FrameLayout root with a child frame named flLoading and two
 * text views, word and tvDescription. bind checks flLoading, tvDescription and word in that order
 * and throws a NullPointerException naming the first one it cannot find; on success every field is
 * non-null.
 */
package com.velnobex.kpdbio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnobex.kpdbio.R;

public final class WordActivityBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * A child frame found by ID, separate from the root even though both are FrameLayouts.
   */
  @NonNull
  public final FrameLayout flLoading;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView word;

  private WordActivityBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout flLoading,
      @NonNull TextView tvDescription, @NonNull TextView word) {
    this.rootView = rootView;
    this.flLoading = flLoading;
    this.tvDescription = tvDescription;
    this.word = word;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WordActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WordActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater; the root is added below instead, so a true
    // value requires a non-null parent.
    View root = inflater.inflate(R.layout.word_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WordActivityBinding bind(@NonNull View rootView) {
    int id;
    // If tvDescription is missing, id still holds its value at the break, so the message names
    // tvDescription even when word is absent too.
    missingId: {
      id = R.id.flLoading;
      FrameLayout flLoading = ViewBindings.findChildViewById(rootView, id);
      if (flLoading == null) {
        break missingId;
      }

      id = R.id.tvDescription;
      TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDescription == null) {
        break missingId;
      }

      id = R.id.word;
      TextView word = ViewBindings.findChildViewById(rootView, id);
      if (word == null) {
        break missingId;
      }

      return new WordActivityBinding((FrameLayout) rootView, flLoading, tvDescription, word);
    }
    // Reached only through a break from the block above, with id set to the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
