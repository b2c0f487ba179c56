/*
 * Binds the settings layout: a ScrollView root holding a colour palette, an account text field, a
 * margin spinner, a remove-all button, a WebView and a text-size seek bar. The inflate overloads
 * create the root and pass it to bind, which looks the six children up in a fixed order and stops
 * at the first absent one. A caller gets either a binding whose fields are all non-null or a
 * NullPointerException naming the missing ID, never a partly filled object.
 */
package com.velnobex.kpdbio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnobex.kpdbio.R;
import com.thebluealliance.spectrum.SpectrumPalette;

public final class SettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final SpectrumPalette colorItem;

  @NonNull
  public final EditText etAccount;

  @NonNull
  public final Spinner margin;

  @NonNull
  public final Button removeAll;

  @NonNull
  public final WebView testTextView;

  @NonNull
  public final SeekBar textSize;

  private SettingsBinding(@NonNull ScrollView rootView, @NonNull SpectrumPalette colorItem,
      @NonNull EditText etAccount, @NonNull Spinner margin, @NonNull Button removeAll,
      @NonNull WebView testTextView, @NonNull SeekBar textSize) {
    this.rootView = rootView;
    this.colorItem = colorItem;
    this.etAccount = etAccount;
    this.margin = margin;
    this.removeAll = removeAll;
    this.testTextView = testTextView;
    this.textSize = textSize;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching after inflation keeps bind working on the layout root itself; a null parent with
    // attachToParent true throws at addView.
    View root = inflater.inflate(R.layout.settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsBinding bind(@NonNull View rootView) {
    int id;
    // Lookup order decides which ID is reported when several are missing: if both margin and
    // text_size are absent, the message names margin, because id still holds margin's value when
    // the block is left.
    missingId: {
      id = R.id.color_item;
      SpectrumPalette colorItem = ViewBindings.findChildViewById(rootView, id);
      if (colorItem == null) {
        break missingId;
      }

      id = R.id.etAccount;
      EditText etAccount = ViewBindings.findChildViewById(rootView, id);
      if (etAccount == null) {
        break missingId;
      }

      id = R.id.margin;
      Spinner margin = ViewBindings.findChildViewById(rootView, id);
      if (margin == null) {
        break missingId;
      }

      id = R.id.remove_all;
      Button removeAll = ViewBindings.findChildViewById(rootView, id);
      if (removeAll == null) {
        break missingId;
      }

      id = R.id.test_text_view;
      WebView testTextView = ViewBindings.findChildViewById(rootView, id);
      if (testTextView == null) {
        break missingId;
      }

      id = R.id.text_size;
      SeekBar textSize = ViewBindings.findChildViewById(rootView, id);
      if (textSize == null) {
        break missingId;
      }

      // The root cast comes last, so a root that is not a ScrollView fails only after all six
      // children were found.
      return new SettingsBinding((ScrollView) rootView, colorItem, etAccount, margin, removeAll,
          testTextView, textSize);
    }
    // Reached only through a break, so id holds the ID whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
