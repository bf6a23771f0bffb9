/*
 * Children are laid out edge to edge, child i starting at i times this view's width, and the view
 * moves between them by scrolling horizontally. onInterceptTouchEvent claims a gesture once its
 * horizontal travel exceeds both the touch slop and the vertical travel. onTouchEvent then drags
 * the scroll position and, on release, picks a target and calls snapToScreen. changeScreen updates
 * mCurrentScreen and reports the switch at once, while afterChange waits in computeScroll until
 * the Scroller finishes, or is called directly by setToScreen.
 */
package com.mx.garralia;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Screens side by side, each as wide as this view. A horizontal drag moves them; on release the
 * nearest screen, or the next one after a fling, snaps into place. The listener hears which screen
 * was left and which is shown, and then that the move has ended.
 */
public class SlidableScreen extends ViewGroup {

    public interface SrceenChangeListener {
        void onSrceenChange(int lastScreen, int curScreen);

        void afterScreenChanged();
    }

    /**
     * Release speed in pixels per second above which a fling moves one screen, however far the
     * drag went.
     */
    private static final int SNAP_VELOCITY = 600;

    private final Scroller mScroller;
    private final int mTouchSlop;
    private VelocityTracker mVelocityTracker;
    private SrceenChangeListener mListener;

    /**
     * Index of the screen shown or being slid to; it changes when a snap starts, before the scroll
     * ends.
     */
    private int mCurrentScreen = 0;
    private boolean mScrolling = false;
    /**
     * Set by snapToScreen so that computeScroll calls afterChange once, when the Scroller has run
     * out.
     */
    private boolean mNotifyAfterScroll = false;
    private float mLastMotionX;
    private float mDownX;
    private float mDownY;

    public SlidableScreen(Context context) {
        super(context);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSrceenChangeListener(SrceenChangeListener l) {
        mListener = l;
    }

    public void addScreenView(View view) {
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public int getCurrentScreen() {
        return mCurrentScreen;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Every child is measured to exactly this view's size, so each screen fills one page
        // whatever its own layout params ask for.
        int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(w, h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        // Re-aligns to the current screen after a size change, but not while a snap is animating,
        // which would make it jump.
        if (changed && mScroller.isFinished()) {
            scrollTo(mCurrentScreen * width, 0);
        }
    }

    /**
     * Shows the screen at once.
     */
    public void setToScreen(int whichScreen) {
        // Clamps to 0 through childCount - 1; with no children, min gives -1 and max lifts it to
        // 0.
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        mScroller.forceFinished(true);
        changeScreen(whichScreen);
        scrollTo(whichScreen * getWidth(), 0);
        afterChange();
    }

    /**
     * Slides to the screen.
     */
    public void snapToScreen(int whichScreen) {
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        changeScreen(whichScreen);
        int dx = whichScreen * getWidth() - getScrollX();
        // The duration is twice the distance in ms, capped at 600: a 480-pixel page gives 600 ms,
        // and a 100-pixel correction gives 200 ms.
        mScroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx) * 2, 600));
        mNotifyAfterScroll = true;
        invalidate();
    }

    private void changeScreen(int whichScreen) {
        int last = mCurrentScreen;
        mCurrentScreen = whichScreen;
        // The listener hears nothing when the index is unchanged or the view has no screens.
        if (last != whichScreen && mListener != null && getChildCount() > 0) {
            mListener.onSrceenChange(last, whichScreen);
        }
    }

    private void afterChange() {
        if (mListener != null && getChildCount() > 0) {
            mListener.afterScreenChanged();
        }
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset is true while the animation runs; each step scrolls and asks for
        // another frame, and the first false ends the snap.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        } else if (mNotifyAfterScroll) {
            mNotifyAfterScroll = false;
            afterChange();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastMotionX = ev.getX();
                mDownY = ev.getY();
                // A down during a running snap is claimed at once, so a finger can catch a moving
                // screen.
                mScrolling = !mScroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX);
                // If the slop were 16, a move 20 px across and 30 px down would stay with the
                // child, because the vertical travel is larger.
                if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
                    mScrolling = true;
                    mLastMotionX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mScrolling = false;
                break;
        }
        return mScrolling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                mLastMotionX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE: {
                // A finger moving left gives a positive delta and scrolls toward later screens;
                // the result stays between 0 and the last screen's offset.
                int delta = (int) (mLastMotionX - ev.getX());
                mLastMotionX = ev.getX();
                int max = (getChildCount() - 1) * getWidth();
                scrollTo(Math.max(0, Math.min(getScrollX() + delta, max)), 0);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                mVelocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) mVelocityTracker.getXVelocity();
                // At least 1, so the division below cannot be by zero before the first layout.
                int width = Math.max(getWidth(), 1);
                // Rounds to the nearest page: with a width of 480, scrollX 250 gives (250+240)/480
                // = 1, and scrollX 230 gives 0.
                int target = (getScrollX() + width / 2) / width;
                // A positive velocity is a rightward fling, which goes back one screen counted
                // from mCurrentScreen rather than from the rounded position; a leftward fling goes
                // forward one.
                if (velocity > SNAP_VELOCITY && mCurrentScreen > 0) {
                    target = mCurrentScreen - 1;
                } else if (velocity < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
                    target = mCurrentScreen + 1;
                }
                snapToScreen(target);
                // The tracker is released after each gesture and obtained again on the next event.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mScrolling = false;
                break;
            }
        }
        return true;
    }
}
