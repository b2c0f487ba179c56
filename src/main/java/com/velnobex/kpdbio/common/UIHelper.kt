/*
 * Closes the soft keyboard for a text field through the system InputMethodManager, using the
 * field's window token.
 */
package com.velnobex.kpdbio.common

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

object UIHelper {
    /**
     * Hides the soft keyboard shown for editText.
     */
    fun hideKeyboard(editText: EditText) {
        val imm = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editText.windowToken, 0)
    }
}
