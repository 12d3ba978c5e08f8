// Stand-in for FloatLabeledEditText (com.wrapp.floatlabelededittext; the served 0.0.6 lacks the
// members the app calls): an EditText whose hint floats above it as a small label once text is
// entered. From a layout it takes android:hint and android:inputType.
package com.wrapp.floatlabelededittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FloatLabeledEditText extends LinearLayout {

    private TextView label;
    private EditText editText;

    public FloatLabeledEditText(Context context) {
        super(context);
        init(context, null);
    }

    public FloatLabeledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FloatLabeledEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        label = new TextView(context);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        label.setVisibility(View.INVISIBLE);
        editText = new EditText(context);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        if (attrs != null) {
            // Attribute ids in ascending order, as obtainStyledAttributes needs them.
            TypedArray a = context.obtainStyledAttributes(attrs,
                    new int[]{android.R.attr.hint, android.R.attr.inputType});
            CharSequence hint = a.getText(0);
            if (hint != null) {
                setHint(hint);
            }
            int inputType = a.getInt(1, InputType.TYPE_NULL);
            if (inputType != InputType.TYPE_NULL) {
                editText.setInputType(inputType);
            }
            a.recycle();
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override public void afterTextChanged(Editable s) {
                // The label shows or hides at once, where the library animates it in and out.
                label.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }

    public EditText getEditText() {
        return editText;
    }

    public void setHint(CharSequence hint) {
        label.setText(hint);
        editText.setHint(hint);
    }

    public Editable getText() {
        return editText.getText();
    }

    public String getTextString() {
        return editText.getText().toString();
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public void setError(String error) {
        editText.setError(error);
    }
}
