/*
 * Autocomplete text field that passes the hint of an enclosing TextInputLayout to the keyboard
 * when its own editor info has none.
 */
package com.garsanex.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.google.android.material.textfield.TextInputLayout;

public class TextInputAutoCompleteView extends AppCompatAutoCompleteTextView {

    public TextInputAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        final InputConnection connection = super.onCreateInputConnection(editorInfo);
        // Fills the hint only when a connection exists and no hint is set. It walks up the
        // ancestors to the first TextInputLayout; if none is found, the editor info is left
        // unchanged.
        if (connection != null && editorInfo.hintText == null) {
            ViewParent parent = getParent();
            while (parent instanceof View) {
                if (parent instanceof TextInputLayout) {
                    editorInfo.hintText = ((TextInputLayout) parent).getHint();
                    break;
                }
                parent = parent.getParent();
            }
        }
        return connection;
    }
}
