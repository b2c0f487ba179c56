/*
 * Gives dialog code typed access to the text field; the final field is set once by the Impl
 * constructor from the inflated views, and the layout binds no variables.
 */
package com.velnobex.kpdbio.databinding;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Binding for dialog_with_edit_text: the text field of a dialog that asks for one value (the e-mail
 * of the access check), under a FrameLayout root.
 */
public abstract class DialogWithEditTextBinding extends ViewDataBinding {
  @NonNull
  public final EditText editText;

  protected DialogWithEditTextBinding(Object _bindingComponent, View _root, int _localFieldCount,
      EditText editText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.editText = editText;
  }
}
