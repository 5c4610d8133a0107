package com.gallaria.logistics.util

import android.widget.EditText

/**
 * Input rules for amount fields, called from TextWatcher.onTextChanged with the new text.
 */
object EidtTextInputUtil {

    /**
     * Cuts the text to at most places digits after the ".".
     */
    fun limitInputPointPlaces(editText: EditText, s: CharSequence, places: Int) {
        val point = s.indexOf('.')
        if (point >= 0 && s.length - point - 1 > places) {
            val text = s.subSequence(0, point + places + 1)
            editText.setText(text)
            editText.setSelection(text.length)
        }
    }

    /**
     * A leading "." becomes "0.".
     */
    fun limitInputAddStratOneZero(editText: EditText, s: CharSequence) {
        if (s.startsWith(".")) {
            val text = "0$s"
            editText.setText(text)
            editText.setSelection(2)
        }
    }

    /**
     * Extra leading zeros are removed: "00" becomes "0", "05" becomes "5", "00.5" becomes "0.5".
     */
    fun limitInputClearStartMultiZero(editText: EditText, s: CharSequence) {
        if (s.length > 1 && s[0] == '0' && s[1] != '.') {
            var text = s.toString().trimStart('0')
            if (text.isEmpty() || text.startsWith(".")) {
                text = "0$text"
            }
            editText.setText(text)
            editText.setSelection(text.length)
        }
    }
}
