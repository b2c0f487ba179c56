/*
 * Declares the abstract binding for a search hit. The row's views are public final fields, which
 * the constructor fills from the views its subclass passes in. Code that builds the row reads
 * these fields directly to set the unit, chapter, concept and snippet text.
 */
package com.velnobex.kpdbio.databinding;

import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Binding for item_search_result: one search hit (unit row, chapter, concept, highlighted snippet).
 */
public abstract class ItemSearchResultBinding extends ViewDataBinding {
  @NonNull
  public final TableRow trUnit;

  @NonNull
  public final TextView tvChapter;

  @NonNull
  public final TextView tvConcept;

  @NonNull
  public final TextView tvResult;

  @NonNull
  public final TextView tvUnit;

  /**
   * _localFieldCount goes on to ViewDataBinding; the implementation passes 0, because nothing in
   * this layout is observed.
   */
  protected ItemSearchResultBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TableRow trUnit, TextView tvChapter, TextView tvConcept, TextView tvResult,
      TextView tvUnit) {
    super(_bindingComponent, _root, _localFieldCount);
    this.trUnit = trUnit;
    this.tvChapter = tvChapter;
    this.tvConcept = tvConcept;
    this.tvResult = tvResult;
    this.tvUnit = tvUnit;
  }
}
