/*
 * Builds a row of four equal-width boxes that each take one digit. When a digit is typed, that
 * box's watcher moves focus to the next box. It then joins the text of all four boxes and passes
 * the code to the listener once the joined text is four characters long. The listener can be set
 * at any time, and no callback is made while it is null.
 */
package com.q1.sdk.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.q1.sdk.core.ResourceUtil;

/**
 * Four one-digit boxes. A typed digit moves on to the next box; once all four hold one, the
 * listener gets the code.
 */
public class VerificationCodeView extends LinearLayout {

    /**
     * The array length sets the box count, and the loop, focus step and completeness check all
     * read boxes.length.
     */
    private final EditText[] boxes = new EditText[4];
    private OnCodeFinishListener listener;

    public VerificationCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < boxes.length; i++) {
            // A final copy of the index, so each watcher knows its own box.
            final int index = i;
            EditText box = new EditText(context);
            box.setInputType(InputType.TYPE_CLASS_NUMBER);
            // One character per box means a joined length of four can only happen when every box
            // is filled.
            box.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
            box.setGravity(Gravity.CENTER);
            box.setBackgroundResource(ResourceUtil.getDrawableId("q1_code_box"));
            box.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Deleting a digit empties the box; then there is no focus move and no
                    // callback.
                    if (s.length() == 0) {
                        return;
                    }
                    // The last box keeps focus, since it has no next box.
                    if (index < boxes.length - 1) {
                        boxes[index + 1].requestFocus();
                    }
                    StringBuilder code = new StringBuilder();
                    for (EditText b : boxes) {
                        code.append(b.getText());
                    }
                    // With boxes 1, 2, empty, 4 the join is "124", so there is no callback; typing
                    // 3 into the third box gives "1234" and the listener fires. Changing any digit
                    // while all four are full fires it again.
                    if (code.length() == boxes.length && listener != null) {
                        listener.onCodeFinish(code.toString());
                    }
                }
            });
            boxes[i] = box;
            // Width 0 with weight 1 gives each box an equal share of the row.
            addView(box, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setOnCodeFinishListener(OnCodeFinishListener listener) {
        this.listener = listener;
    }

    public interface OnCodeFinishListener {

        void onCodeFinish(String code);
    }
}
