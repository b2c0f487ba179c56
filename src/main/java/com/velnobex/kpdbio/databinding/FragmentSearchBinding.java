/*
 * Gives SearchFragment typed access to the search form's inputs and holds the fragment that the
 * clickable views call. The view fields are set once by the Impl constructor. mListener changes
 * only through setListener, which the Impl implements to rewire all four click handlers. Before a
 * listener is set, none of those views has a click handler.
 */
package com.velnobex.kpdbio.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.ViewDataBinding;

import com.velnobex.kpdbio.ui.fragments.SearchFragment;

/**
 * Binding for fragment_search: the full-text search form. Variable listener: the clear icon calls
 * onClearClick, the units and chapters fields onChooseUnitsClick and onChooseChaptersClick, the
 * search button onSearchClick.
 */
public abstract class FragmentSearchBinding extends ViewDataBinding {
  @NonNull
  public final EditText etSearch;

  @NonNull
  public final ImageView ivClear;

  @NonNull
  public final SwitchCompat scFullMatch;

  @NonNull
  public final Spinner spMaxMatches;

  @NonNull
  public final Spinner spSearchBook;

  @NonNull
  public final Spinner spSort;

  @NonNull
  public final TextView tvChapters;

  @NonNull
  public final TextView tvUnits;

  /**
   * Null until setListener; getListener hands it back unchanged.
   */
  protected SearchFragment mListener;

  protected FragmentSearchBinding(Object _bindingComponent, View _root, int _localFieldCount,
      EditText etSearch, ImageView ivClear, SwitchCompat scFullMatch, Spinner spMaxMatches,
      Spinner spSearchBook, Spinner spSort, TextView tvChapters, TextView tvUnits) {
    super(_bindingComponent, _root, _localFieldCount);
    this.etSearch = etSearch;
    this.ivClear = ivClear;
    this.scFullMatch = scFullMatch;
    this.spMaxMatches = spMaxMatches;
    this.spSearchBook = spSearchBook;
    this.spSort = spSort;
    this.tvChapters = tvChapters;
    this.tvUnits = tvUnits;
  }

  public abstract void setListener(@Nullable SearchFragment listener);

  @Nullable
  public SearchFragment getListener() {
    return mListener;
  }
}
