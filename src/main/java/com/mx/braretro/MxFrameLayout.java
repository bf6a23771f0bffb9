package com.mx.braretro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose touch dispatch can be watched or taken over by a hook.
 */
public class MxFrameLayout extends FrameLayout {

    protected MxTouchHook mTouchHook = null;

    public MxFrameLayout(Context context) {
        super(context);
    }

    public MxFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MxFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTouchHook(MxTouchHook hook) {
        mTouchHook = hook;
    }

    /**
     * A hook that returns true from beforeDispatchTouchEvent consumes the event; the children and
     * afterDispatchTouchEvent do not see it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mTouchHook != null && mTouchHook.beforeDispatchTouchEvent(ev))
            return true;
        boolean ret = doDispatchTouchEvent(ev);
        if (mTouchHook != null)
            mTouchHook.afterDispatchTouchEvent(ev);
        return ret;
    }

    /**
     * The plain FrameLayout dispatch, without the hook.
     */
    public boolean doDispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    public static abstract class MxTouchHook {
        public abstract boolean beforeDispatchTouchEvent(MotionEvent e);

        public abstract void afterDispatchTouchEvent(MotionEvent e);
    }
}
