/*
 * Small view utilities: one forwards trimmed text to a callback after every edit of an EditText,
 * the other focuses an EditText, moves the cursor to the end and asks for the soft keyboard.
 */
package com.lorvavex.singbus.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class ViewHelper {

    public interface TextChangeListener {
        void onTextChanged(String text);
    }

    /**
     * A null edit text adds no watcher. The listener fires after every change, including setText,
     * and gets trimmed text, so "  bus " arrives as "bus".
     */
    public static void onEditTextTextChanged(EditText editText, TextChangeListener listener) {
        if(editText != null) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Not used
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Not used
                }

                @Override
                public void afterTextChanged(Editable s) {
                    listener.onTextChanged(s.toString().trim());
                }
            });
        }
    }
    public static void focusEditTextAndOpenKeyboard(EditText editText) {
        if (editText != null) {
            // Posted to the view's queue to run 200 ms later instead of at once; a null edit text
            // does nothing.
            editText.postDelayed(() -> {
                editText.requestFocus();
                // Puts the cursor after the last character, e.g. text of length 5 gives index 5.
                editText.setSelection(editText.length());
                InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Keyboard request is skipped when the input method service is not returned.
                if (imm != null) {
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 200);
        }
    }
}
