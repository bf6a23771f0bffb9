/*
 * A LinearLayout that hosts one TextView, supplied through setTextViewImpl, and draws a
 * translucent progress bar over it whose width follows progress divided by max. It can also show a
 * looping animation in the text view's right compound-drawable slot while something loads. The
 * touch and focus listeners installed on the text view copy its pressed and focused state onto
 * this container's background. setTextViewImpl must run before the animation methods, because they
 * all dereference mTextView.
 */
package com.mx.garralia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.app.plurk.R;
import com.mx.utils.ReflectionUtils;

/**
 * 带进度背景和加载动画的文本框容器
 */
public class ProgressTextView extends LinearLayout {
    /**
     * Null until setTextViewImpl runs; the animation and soft-input methods use it without a null
     * check.
     */
    TextView mTextView = null;

    private AnimationDrawable mIndeterminateDrawble;

    private Drawable mProgressDrawable;

    /**
     * True while no animation is running, so a second stopIndeterminateAnimation call does
     * nothing.
     */
    private boolean mStopAnmationState = true;

    /**
     * Kept as a float so the division in dispatchDraw gives a fraction; a value of 0 or less draws
     * no bar.
     */
    private float mProgress = 0;

    private float mMaxProgress = 100;

    public ProgressTextView(Context context) {
        super(context);
        loadResource();
    }

    public ProgressTextView(Context context, AttributeSet attr) {
        super(context, attr);
        loadResource();
    }

    private void loadResource() {
        // Both constructors call this, so a default bar and animation exist before any setter
        // runs.
        mProgressDrawable = getContext().getResources().getDrawable(
                R.drawable.addr_progress_bg);
        // The cast only succeeds if the resource is an animation-list drawable.
        mIndeterminateDrawble = (AnimationDrawable) getContext().getResources()
                .getDrawable(R.anim.addr_progress_anim);
    }

    public void setProgressDrawable(Drawable drawable) {
        mProgressDrawable = drawable;
    }

    public void setProgress(int val) {
        mProgress = val;
        invalidate();
    }

    private void hideSoftInput() {
        // Called when loading starts, so the keyboard tied to the text view's window is closed.
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mTextView.getWindowToken(), 0);
    }

    public int getProgress() {
        return (int) mProgress;
    }

    public int getMaxProgress() {
        return (int) mMaxProgress;
    }

    public void setMaxProgress(int val) {
        mMaxProgress = val;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The bar is drawn after the children, so it lies over the text instead of under it.
        super.dispatchDraw(canvas);
        if (mProgress > 0.0F) {
            float percent = mProgress / mMaxProgress;
            Rect rect = new Rect();
            getDrawingRect(rect);
            // Worked example: progress 30, max 100 and a drawing rect from 0 to 200 give percent
            // 0.3 and right = 0 + 60 = 60, which fills 30 percent of the width.
            int right = rect.left + (int) (rect.right * percent);
            mProgressDrawable.setBounds(rect.left, rect.top, right, rect.bottom);
            // An alpha of 150 out of 255 keeps the text readable through the bar.
            mProgressDrawable.setAlpha(150);
            mProgressDrawable.draw(canvas);
        }
    }

    public void setTextViewImpl(TextView textView) {
        // Any earlier text view is removed, so the container holds only the one passed in.
        this.removeAllViews();
        mTextView = textView;
        mTextView.setSingleLine();
        mTextView.setBackgroundDrawable(null);

        setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        mTextView.setCompoundDrawablePadding(5);
        mTextView.setPadding(8, 0, 8, 0);
        addView(mTextView, lp);

        setupTextViewListener();
    }

    private void setupTextViewListener() {
        OnTouchListener touchListener = null;

        // 取出文本框原有的触摸监听器，以便在新监听器中继续调用
        try {
            // View offers no public getter for its touch listener, so the private field is read by
            // reflection; if the lookup fails, origLis stays null and only the state mirroring
            // below runs.
            touchListener = (OnTouchListener) ReflectionUtils.getFiled(
                    View.class, mTextView, "mOnTouchListener");
        } catch (ReflectionUtils.ReflectionException e) {
        }

        final OnTouchListener origLis = touchListener;
        mTextView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = false;
                if (origLis != null) {
                    // The original listener runs first and its result is returned, so adding the
                    // state mirroring does not change whether the touch is consumed.
                    ret = origLis.onTouch(v, event);
                }
                Drawable background = getBackground();
                if (background != null) {
                    if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                        background
                                .setState(View.PRESSED_FOCUSED_SELECTED_STATE_SET);
                    }

                    if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                        background.setState(View.FOCUSED_STATE_SET);
                    }
                }

                return ret;
            }
        });

        // The focus listener has a public getter, so it is chained directly: the old listener runs
        // first, then the background follows the focus state.
        final OnFocusChangeListener fcl = mTextView.getOnFocusChangeListener();
        mTextView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (fcl != null) {
                    fcl.onFocusChange(v, hasFocus);
                }
                Drawable background = getBackground();
                if (background != null) {
                    if (hasFocus) {
                        background.setState(View.FOCUSED_STATE_SET);
                    } else {
                        // When focus is lost, the background goes back to the container's own
                        // drawable state.
                        background.setState(getDrawableState());
                    }
                }
            }
        });
    }

    public TextView getTextView() {
        return mTextView;
    }

    public void startIndeterminateAnimation() {
        Drawable[] d = mTextView.getCompoundDrawables();

        // The left, top and bottom compound drawables are kept and only the right slot is swapped
        // for the animation, sized to its intrinsic bounds.
        mTextView.setCompoundDrawablesWithIntrinsicBounds(d[0], d[1],
                mIndeterminateDrawble, d[3]);
        mIndeterminateDrawble.start();
        mStopAnmationState = false;

        hideSoftInput();
    }

    public void stopIndeterminateAnimation() {
        if (mStopAnmationState == false) {
            mIndeterminateDrawble.stop();
            Drawable[] d = mTextView.getCompoundDrawables();

            // The right slot is cleared while the other three slots keep their existing bounds;
            // progress is also reset to 0.
            mTextView.setCompoundDrawables(d[0], d[1], null, d[3]);
            mStopAnmationState = true;
            mProgress = 0;
        }

    }
}
