/*
 * Shows an indeterminate spinner dialog that the user cannot cancel, with an optional message that
 * falls back to the loading string. The onScreen flag is set by either show overload and cleared
 * by dismiss, so dismiss does nothing on a fragment that was never shown. Both show and dismiss
 * commit while allowing state loss, so they still run after the host's state has been saved.
 */
package com.velnobex.kpdbio.components;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velnobex.kpdbio.R;

public class ProgressFragment extends DialogFragment {

    private String message;
    private boolean onScreen = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here so that back presses and taps outside the dialog cannot close the spinner.
        setCancelable(false);
    }

    public ProgressFragment setText(String message) {
        this.message = message;
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity(), getTheme());
        progressDialog.setMessage(message != null ? message : getString(R.string.loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return progressDialog;
    }

    @Override
    public void dismiss() {
        if(onScreen)
            super.dismissAllowingStateLoss();
        onScreen = false;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        onScreen = true;
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }

    public void show(@IdRes int layoutId, FragmentManager manager, String tag) {
        onScreen = true;
        manager.beginTransaction().add(layoutId, this, tag).commitAllowingStateLoss();
    }

}
