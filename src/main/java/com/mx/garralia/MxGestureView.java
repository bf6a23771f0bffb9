/*
 * Tracks every touch that passes through this layout, drawing a translucent trail and reducing the
 * motion to a list of directions. dispatchTouchEvent hands each event to processTouchEvent before
 * the children see it. In processTouchEvent, ACTION_DOWN resets the state, ACTION_MOVE extends the
 * path and classifies segments, and ACTION_UP or ACTION_CANCEL reports the gesture and clears
 * everything. A gesture reaches the listener only on ACTION_UP, and only when the near-axis
 * segments outweigh the rest. draw paints the collected path over the children.
 */
package com.mx.garralia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mx.garralia.app.plurk.R;
import com.mx.braretro.MxFrameLayout;
import com.mx.utils.GestureUtils;

import java.util.ArrayList;
import java.util.List;

public class MxGestureView extends MxFrameLayout {
	/**
	 * Largest deviation, in degrees, from a segment's axis that still counts the segment as
	 * recognized; dx=30, dy=10 gives atan(1/3) ≈ 18.4°, which passes.
	 */
	private static final double GESTURE_MAX_ANGLE = 20;
	/**
	 * Static, so every instance shares the value last read in init; a move must exceed it on
	 * either axis before a segment is classified.
	 */
	private static int sGestureMinDeltaSlot;
	public static class MxGestureListener{
		public void onGestureProformed(View view,List<Integer> strokes){
			
		}
	}
	/**
	 * Directions of the current gesture, never holding the same value twice in a row.
	 */
	private List<Integer> mStrokes = new ArrayList<Integer>();
	private Path mPath = new Path();
	private Rect mDrawRect = new Rect();
	private Paint mPaint = new Paint();
	/**
	 * End of the last quadratic curve, kept at the midpoint between the anchor and the newest
	 * sample so that successive curves join smoothly.
	 */
	private float mCurveEndX;
	private float mCurveEndY;
	/**
	 * Private copy of the anchor event, since the framework may reuse the event it passes in; it
	 * advances only when a segment is classified, not on every trail update.
	 */
	private MotionEvent mLastEvent;
	private long mMotionDownEventTime;
	private boolean mGesturing = false;
	/**
	 * Running sums of squared segment lengths, split by whether the segment stayed within
	 * GESTURE_MAX_ANGLE of its axis.
	 */
	private int mUnRegonizedStrokesLength = 0;
	private int mRegonizedStrokesLength = 0;
	private MxGestureListener mListener = null;
	private boolean mEnableGesture = true;
	public MxGestureView(Context context) {
		super(context);
		init();
	}

	public MxGestureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MxGestureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		// Without this the framework can skip draw() on a layout, and the trail would never be
		// painted.
		setWillNotDraw(false);
		sGestureMinDeltaSlot = this.getContext().getResources().getDimensionPixelSize(R.dimen.gesture_min_delta_slot);
		mPaint.setAntiAlias(true);
		// ARGB colour with a low alpha byte, so the trail stays translucent over the page beneath
		// it.
		mPaint.setColor(0x48ffff00);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(12);
		mPaint.setDither(true);
		
	}
	
	public MxGestureView setGestureEnable(boolean enable){
		mEnableGesture = enable;
		return this;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A hook returning true consumes the event, which skips both gesture tracking and dispatch
		// to the children.
		if(mTouchHook == null || !mTouchHook.beforeDispatchTouchEvent(ev)){
			if(mEnableGesture){
				processTouchEvent(ev);
			}
			doDispatchTouchEvent(ev);
			if(mTouchHook!=null){
				mTouchHook.afterDispatchTouchEvent(ev);
			}
		}
		// Reports every event as handled to the parent, whatever the hook or the children did with
		// it.
		return true;
	}

	
	private void processTouchEvent(MotionEvent event) {
		float curX = event.getX();
		float curY = event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mPath.moveTo(curX, curY);
			mStrokes.clear();
			mDrawRect.set((int) curX - 10, (int) curY - 10,
					(int) curX + 10, (int) curY + 10);
			mCurveEndX = curX;
			mCurveEndY = curY;
			mLastEvent = MotionEvent.obtain(event);
			mMotionDownEventTime = event.getEventTime();
			mGesturing = true;
			mUnRegonizedStrokesLength = 0;
			mRegonizedStrokesLength = 0;
			
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if(mGesturing){
				float lastX = mLastEvent.getX();
				float lastY = mLastEvent.getY();
				float dx = Math.abs(curX - lastX);
				float dy = Math.abs(curY - lastY);
				// The trail grows only after 10 px on either axis; the dirty rect joins the old
				// curve end, the control point and the new end, each padded by 10 px. Going from
				// (100,100) to (120,104) puts the new end at (110,102).
				if (dx >= 10 || dy >= 10) {
					Rect areaToRefresh = mDrawRect;
					areaToRefresh.set((int) mCurveEndX - 10,
							(int) mCurveEndY - 10, (int) mCurveEndX + 10,
							(int) mCurveEndY + 10);
					mCurveEndX = (curX + lastX) / 2;
					mCurveEndY = (curY + lastY) / 2;
					mPath.quadTo(lastX, lastY, mCurveEndX, mCurveEndY);
					areaToRefresh.union((int) lastX - 10, (int) lastY - 10,
							(int) lastX + 10, (int) lastY + 10);
					areaToRefresh.union((int) mCurveEndX - 10,
							(int) mCurveEndY - 10, (int) mCurveEndX + 10,
							(int) mCurveEndY + 10);

					invalidate(areaToRefresh);
				}
				
				if(dx > sGestureMinDeltaSlot ||dy > sGestureMinDeltaSlot){
					int dir = GestureUtils.DetectorScrollDirectoin(mLastEvent, event);
					
					boolean regonized = false;
					switch(dir){
					// directions 0 and 1 are checked against the horizontal axis
					case 0:
					case 1:
						// When dx is 0 the float division gives infinity, atan gives 90° and the
						// segment is not recognized; a direction outside 0–3 also stays
						// unrecognized.
						if(Math.toDegrees(Math.atan(dy/dx))<GESTURE_MAX_ANGLE){
							regonized = true;
						}
						break;
					// directions 2 and 3 are checked against the vertical axis
					case 2:
					case 3:
						if(Math.toDegrees(Math.atan(dx/dy))<GESTURE_MAX_ANGLE){
							regonized = true;
						}
						break;
					}
					// Squared length truncated to int, with no square root taken; dx=30, dy=10
					// adds 1000.
					int distance =(int) (dx*dx + dy*dy);
					if(mStrokes.isEmpty()){
						mStrokes.add(dir);
					}else{
						// Directions 0,0,2 collapse to [0,2].
						if(dir != mStrokes.get(mStrokes.size()-1)){
							mStrokes.add(dir);
						}
					}
					
					if(regonized){
						mRegonizedStrokesLength = mRegonizedStrokesLength + distance;
					}else{
						mUnRegonizedStrokesLength = mUnRegonizedStrokesLength + distance;
					}
					mLastEvent = MotionEvent.obtain(event);
				}
				
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			// Equal sums, say 1000 and 1000, report nothing. The listener gets a copy because
			// mStrokes is cleared just below.
			if(event.getAction() == MotionEvent.ACTION_UP && mListener != null && mUnRegonizedStrokesLength < mRegonizedStrokesLength){
				mListener.onGestureProformed(this,new ArrayList<Integer>(mStrokes));
			}
			
			// Full invalidate so the erased trail also disappears from the screen.
			invalidate();

			mPath.rewind();
			mStrokes.clear();
			mLastEvent = null;
			mMotionDownEventTime = Integer.MIN_VALUE;
			mGesturing = false;
			mUnRegonizedStrokesLength = 0;
			mRegonizedStrokesLength = 0;
			
		}
	
		
	}
	
	@Override
	public void draw(Canvas canvas) {
		// The path is drawn after super.draw, so it sits on top of the children.
		super.draw(canvas);
		if(mEnableGesture)
			canvas.drawPath(mPath, mPaint);
	}
	
	public void setGestureListener(MxGestureListener listener){
		mListener = listener;
	}
}
