/*
 * View binding for the book_page layout, whose single view is an ObservableWebView root. inflate
 * creates it unattached and adds it to the parent only when attachToParent is true. bind casts the
 * root, so webView and getRoot return the same object.
 */
package com.velnobex.kpdbio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.velnobex.kpdbio.ObservableWebView;
import com.velnobex.kpdbio.R;

public final class BookPageBinding implements ViewBinding {
  @NonNull
  private final ObservableWebView rootView;

  @NonNull
  public final ObservableWebView webView;

  private BookPageBinding(@NonNull ObservableWebView rootView, @NonNull ObservableWebView webView) {
    this.rootView = rootView;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ObservableWebView getRoot() {
    return rootView;
  }

  @NonNull
  public static BookPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BookPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout parameters; attachment happens in the addView call,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.book_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BookPageBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    ObservableWebView webView = (ObservableWebView) rootView;

    return new BookPageBinding((ObservableWebView) rootView, webView);
  }
}
