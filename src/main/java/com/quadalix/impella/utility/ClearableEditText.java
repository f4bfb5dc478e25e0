/*
 * Inflates its own layout into itself, links the field and the button, and exposes only the
 * field's text through getText. The button's visibility changes only through the text watcher, so
 * it follows both typing and the clear tap, since emptying the field is itself a text change.
 */
package com.quadalix.impella.utility;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.quadalix.impella.R;

/**
 * A text field (R.id.clearable_edit) with a clear button (R.id.clearable_button_clear) that shows
 * while the field holds text and empties it when tapped.
 */
public class ClearableEditText extends RelativeLayout {

    EditText editText;
    Button clearButton;

    /**
     * This two-argument form is the constructor XML inflation calls, so the view works when it is
     * declared in a layout.
     */
    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot true adds the inflated children under this layout, which the findViewById
        // calls below depend on.
        LayoutInflater.from(context).inflate(R.layout.clearable_edit_text, this, true);
        editText = (EditText) findViewById(R.id.clearable_edit);
        clearButton = (Button) findViewById(R.id.clearable_button_clear);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText("");
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Until the first text change, the button keeps whatever visibility the layout XML
                // gave it.
                clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Returns the field's live Editable, so a caller that needs a fixed value should call toString
     * on it.
     */
    public Editable getText() {
        return editText.getText();
    }
}
