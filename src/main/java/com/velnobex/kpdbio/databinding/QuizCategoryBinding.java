/*
 * Binds the quiz_category layout, whose root is a ViewPager holding a PagerTabStrip, and returns
 * both as typed fields. Inflation always goes through bind, which throws a NullPointerException
 * naming pager_title_strip when that child is absent.
 */
package com.velnobex.kpdbio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.velnobex.kpdbio.R;

public final class QuizCategoryBinding implements ViewBinding {
  @NonNull
  private final ViewPager rootView;

  /**
   * Same object as the root returned by getRoot, since the pager is the layout root rather than a
   * child.
   */
  @NonNull
  public final ViewPager pager;

  @NonNull
  public final PagerTabStrip pagerTitleStrip;

  private QuizCategoryBinding(@NonNull ViewPager rootView, @NonNull ViewPager pager,
      @NonNull PagerTabStrip pagerTitleStrip) {
    this.rootView = rootView;
    this.pager = pager;
    this.pagerTitleStrip = pagerTitleStrip;
  }

  @Override
  @NonNull
  public ViewPager getRoot() {
    return rootView;
  }

  @NonNull
  public static QuizCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QuizCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand below so bind works on the root itself; parent must be non-null
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.quiz_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QuizCategoryBinding bind(@NonNull View rootView) {
    // A root of any other type causes a ClassCastException here, before the tab strip is checked.
    ViewPager pager = (ViewPager) rootView;

    int id = R.id.pager_title_strip;
    PagerTabStrip pagerTitleStrip = ViewBindings.findChildViewById(rootView, id);
    if (pagerTitleStrip == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new QuizCategoryBinding((ViewPager) rootView, pager, pagerTitleStrip);
  }
}
