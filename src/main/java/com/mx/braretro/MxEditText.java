/*
 * Combines a single-line text field with a clear button in a horizontal layout. The EditText has
 * no background of its own and takes all width the button leaves. Touch and focus events on the
 * editor set the state of the outer layout's background, so the whole widget looks pressed or
 * focused as one piece. setText and getText pass through to the inner editor, and the button
 * empties it.
 */
package com.mx.braretro;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mx.garralia.app.plurk.R;

public class MxEditText extends LinearLayout {
    private EditText mEditor;
    private ImageView mClearBtn;

    public MxEditText(Context context) {
        super(context);
        init();
    }

    public MxEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    /**
     * Returns this so calls can be chained.
     */
    public MxEditText setText(CharSequence text) {
        if (mEditor != null)
            mEditor.setText(text);
        return this;
    }

    public CharSequence getText() {
        // Both constructors call init, so mEditor is set after construction and this returns the
        // editor's Editable.
        return mEditor != null? mEditor.getText(): null;
    }

    public EditText getEditText() {
        return mEditor;
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mEditor = new EditText(getContext());
        mEditor.setSingleLine();
        mEditor.setMaxLines(1);
        // Removing the editor's own background leaves the container's background as the only
        // visible frame, which the listeners below keep in step.
        mEditor.setBackgroundDrawable(null);
        mEditor.setPadding(5, 0, 5, 0);
        mEditor.setOnTouchListener(new OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                Drawable bg = getBackground();
                if (bg != null) {
                    // ACTION_DOWN shows pressed, focused and selected, and ACTION_UP shows
                    // focused; any other action, for example a move, leaves the state as it is.
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        bg.setState(PRESSED_FOCUSED_SELECTED_STATE_SET);
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        bg.setState(FOCUSED_STATE_SET);
                }
                // Returning false lets the EditText still handle the touch itself, so placing the
                // cursor and taking focus keep working.
                return false;
            }
        });
        mEditor.setOnFocusChangeListener(new OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                Drawable bg = getBackground();
                if (bg != null) {
                    // When focus is lost, the background takes the container's own drawable state
                    // again.
                    if (hasFocus)
                        bg.setState(FOCUSED_STATE_SET);
                    else
                        bg.setState(getDrawableState());
                }
            }
        });
        // The weight of 1 lets the editor take the width left over after the wrap-content clear
        // button.
        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
        lp.gravity= Gravity.CENTER_VERTICAL;
        addView(mEditor, lp);
        mClearBtn = new ImageView(getContext());
        mClearBtn.setImageResource(R.drawable.search_back_delete);
        mClearBtn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // TextView treats null as empty text, so this clears the field.
                mEditor.setText(null);

            }
        });
        LayoutParams clp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(mClearBtn, clp);
    }
}
