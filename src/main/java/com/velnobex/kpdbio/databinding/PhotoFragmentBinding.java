/*
 * Inflates or binds the photo_fragment layout and keeps typed references to its text view, panel,
 * pager and web view, so callers never look these views up by ID. Both inflate overloads end in
 * bind, which checks each required child in a fixed order and throws a NullPointerException naming
 * the first ID it cannot find. The layout root must itself be a SlidingUpPanelLayout, and getRoot
 * and slidingLayout return that same object.
 */
package com.velnobex.kpdbio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnobex.kpdbio.PhotoViewPager;
import com.velnobex.kpdbio.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public final class PhotoFragmentBinding implements ViewBinding {
  /**
   * Also held in slidingLayout; kept private and reached only through getRoot.
   */
  @NonNull
  private final SlidingUpPanelLayout rootView;

  @NonNull
  public final TextView mainText;

  @NonNull
  public final LinearLayout panel;

  /**
   * Same instance as rootView, not a child looked up by ID.
   */
  @NonNull
  public final SlidingUpPanelLayout slidingLayout;

  @NonNull
  public final PhotoViewPager viewPager;

  @NonNull
  public final WebView webView;

  private PhotoFragmentBinding(@NonNull SlidingUpPanelLayout rootView, @NonNull TextView mainText,
      @NonNull LinearLayout panel, @NonNull SlidingUpPanelLayout slidingLayout,
      @NonNull PhotoViewPager viewPager, @NonNull WebView webView) {
    this.rootView = rootView;
    this.mainText = mainText;
    this.panel = panel;
    this.slidingLayout = slidingLayout;
    this.viewPager = viewPager;
    this.webView = webView;
  }

  @Override
  @NonNull
  public SlidingUpPanelLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PhotoFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhotoFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout params for the root, but attaching is
    // left to the next step, so a true attachToParent needs a non-null parent or addView throws.
    View root = inflater.inflate(R.layout.photo_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhotoFragmentBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID first, so a break leaves the missing one in id; with main_text
    // present but panel absent, the message names panel.
    missingId: {
      id = R.id.main_text;
      TextView mainText = ViewBindings.findChildViewById(rootView, id);
      if (mainText == null) {
        break missingId;
      }

      id = R.id.panel;
      LinearLayout panel = ViewBindings.findChildViewById(rootView, id);
      if (panel == null) {
        break missingId;
      }

      // A root of another type fails here with a ClassCastException, not with the missing-ID
      // exception.
      SlidingUpPanelLayout slidingLayout = (SlidingUpPanelLayout) rootView;

      id = R.id.view_pager;
      PhotoViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      id = R.id.web_view;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new PhotoFragmentBinding((SlidingUpPanelLayout) rootView, mainText, panel,
          slidingLayout, viewPager, webView);
    }
    // getResourceName gives the ID in its full package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
