/*
 * Row layout that paints a progress bar over its own inflated children: after they draw, it
 * stretches a translucent drawable from the left edge in proportion to progress over max progress.
 * setProgress repaints at once, while setMaxProgress takes effect on the next draw.
 */
package com.mx.garralia.download;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.mx.garralia.app.plurk.R;

public class DownloadsItemView extends RelativeLayout {
    private float mProgress = 0;
    private float mMaxProgress = 100;
    private Drawable mProgressDrawable;
    
    public DownloadsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.download_list_item_view, this);
        loadResource();
    }
    
    private void loadResource() {
        mProgressDrawable = getContext().getResources().getDrawable(R.drawable.download_running_bg);
    }
    
    public void setProgressDrawable(Drawable drawable) {
        mProgressDrawable = drawable;
    }
    
    public void setProgress(int val) {
        mProgress = val;
        invalidate();
    }
    
    public int getProgress() {
        return (int)mProgress;
    }
    
    public int getMaxProgress() {
        return (int)mMaxProgress;
    }
    
    public void setMaxProgress(int val) {
        mMaxProgress = val;
    }
    
    /**
     * Drawn after the children so the bar sits on top, and skipped when progress is 0. For
     * example, progress 25 of 100 on a rect from left 0 to right 400 gives a right edge of 100.
     * Alpha is reset to 100 on every draw, including for drawables passed to setProgressDrawable.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mProgress > 0) {
            float percent = mProgress/mMaxProgress;
            Rect rect = new Rect();
            getDrawingRect(rect);
            int right = rect.left + (int)(rect.right*percent);
            mProgressDrawable.setBounds(rect.left, rect.top, right, rect.bottom);
            mProgressDrawable.setAlpha(100);
            mProgressDrawable.draw(canvas);
        }
    }
}
