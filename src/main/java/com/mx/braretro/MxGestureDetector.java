/*
 * Wraps the platform GestureDetector with its own long press turned off and times long presses
 * itself, so each instance can use its own delay. onTouchEvent keeps a copy of each DOWN and posts
 * mLongPress for mLongPressTimeout ms. The post is withdrawn when the finger leaves the touch
 * slop, a second pointer lands, or the gesture ends or is cancelled. If the runnable fires, it
 * sets mInLongPress and passes the saved DOWN to the listener, and from then on events reach the
 * platform detector only as cancels.
 */
package com.mx.braretro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * A GestureDetector whose long-press delay can be set. The platform detector does every gesture
 * but the long press, which is timed here.
 */
public class MxGestureDetector {
    private final GestureDetector mDetector;
    private final GestureDetector.OnGestureListener mListener;
    /**
     * Bound to the main looper, so the long-press callback runs on the main thread whichever
     * thread builds the detector.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Squared so MOVE can compare squared distances without a square root; a slop of 8 px gives
     * 64, and a move of dx 6, dy 6 (72) withdraws the long press.
     */
    private final int mTouchSlopSquare;
    private int mLongPressTimeout = ViewConfiguration.getLongPressTimeout();

    /**
     * Recycled when the next DOWN replaces it; onLongPress receives this copy.
     */
    private MotionEvent mDownEvent = null;
    private boolean mInLongPress = false;

    private final Runnable mLongPress = new Runnable() {
        @Override
        public void run() {
            mInLongPress = true;
            mListener.onLongPress(mDownEvent);
        }
    };

    public MxGestureDetector(Context context, GestureDetector.OnGestureListener listener) {
        mListener = listener;
        mDetector = new GestureDetector(context, listener);
        mDetector.setIsLongpressEnabled(false);
        int slop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTouchSlopSquare = slop * slop;
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        mDetector.setOnDoubleTapListener(listener);
    }

    /**
     * Read only when a DOWN posts the callback, so a press already being timed keeps its old
     * delay.
     */
    public void setLongPressTimeout(int timeout) {
        mLongPressTimeout = timeout;
    }

    public void resetLongPressTimeout() {
        mLongPressTimeout = ViewConfiguration.getLongPressTimeout();
    }

    /**
     * After a long press the rest of the stream reaches the platform detector as a cancel, so no
     * tap or fling follows it.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mHandler.removeCallbacks(mLongPress);
            if (mDownEvent != null)
                mDownEvent.recycle();
            // A copy is kept because the long-press callback reads it after this call returns.
            mDownEvent = MotionEvent.obtain(ev);
            mInLongPress = false;
            mHandler.postDelayed(mLongPress, mLongPressTimeout);
            break;
        case MotionEvent.ACTION_MOVE:
            // A MOVE with no earlier DOWN has no start point to measure from.
            if (mDownEvent == null)
                break;
            float dx = ev.getX() - mDownEvent.getX();
            float dy = ev.getY() - mDownEvent.getY();
            if (dx * dx + dy * dy > mTouchSlopSquare)
                mHandler.removeCallbacks(mLongPress);
            break;
        // A second finger turns the gesture into multi-touch, which is never a long press.
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mHandler.removeCallbacks(mLongPress);
            break;
        }
        // The flag stays set until the next DOWN, so every later event of this gesture, UP
        // included, reaches the platform detector as a cancel and is reported as consumed.
        if (mInLongPress) {
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            mDetector.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return mDetector.onTouchEvent(ev);
    }
}
