/*
 * Gives RegisterFragment typed access to the sign-up form and holds the fragment its buttons call.
 * The view fields are set once by the Impl constructor. mListener changes only through
 * setListener, which the Impl implements to rewire both buttons, and until one is set neither
 * button has a click handler.
 */
package com.velnobex.kpdbio.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.velnobex.kpdbio.ui.register.RegisterFragment;

/**
 * Binding for fragment_register: the access sign-up form. Variable listener: the photo button calls
 * onChoosePhotoClick, the send button onSendClick.
 */
public abstract class FragmentRegisterBinding extends ViewDataBinding {
  @NonNull
  public final Button bChooseFile;

  @NonNull
  public final CheckBox cbConfirmation;

  @NonNull
  public final EditText etAccount;

  @NonNull
  public final EditText etFIO;

  /**
   * Null until setListener; getListener returns it as is.
   */
  protected RegisterFragment mListener;

  protected FragmentRegisterBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button bChooseFile, CheckBox cbConfirmation, EditText etAccount, EditText etFIO) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bChooseFile = bChooseFile;
    this.cbConfirmation = cbConfirmation;
    this.etAccount = etAccount;
    this.etFIO = etFIO;
  }

  public abstract void setListener(@Nullable RegisterFragment listener);

  @Nullable
  public RegisterFragment getListener() {
    return mListener;
  }
}
