/*
 * Hosts a swipeable set of home screens (navigation, quick dial and history) with a row of
 * indicator images. The SlidableScreen and the indicator layout are static, shared by every
 * instance and reference-counted through sInstanceCount. Each instance reparents them into itself
 * on construction and activation, and destory drops them when the count reaches zero. Screen
 * changes reported by SlidableScreen update the indicators and move activation between child
 * screens. Lifecycle and scroll queries go to the child at the current index, which must be an
 * MxBrowserClientView.
 */
package com.mx.garralia.clientviews;

import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mx.garralia.BrowserClientViewListener;
import com.mx.garralia.MxBrowserClientView;
import com.mx.garralia.SlidableScreen;
import com.mx.garralia.app.plurk.R;
import com.mx.garralia.quickdial.MxQuickDialClientView;
import com.mx.braretro.MxActivity;
import com.mx.utils.Log;

/**
 * 可滑屏功能
 */
public class MxSlidableScreenClientView extends MxBrowserClientView implements
        SlidableScreen.SrceenChangeListener {
    private static LinearLayout mPositionLayout;
    private static int sInstanceCount = 0;
    /** Shared by all instances; released when the last instance is destroyed. */
    private static SlidableScreen mSlidable;
    private String mAppId = "";
    private int count = 0;
    
    public MxSlidableScreenClientView(MxActivity context, BrowserClientViewListener listener) {
        super(context, listener);

        if (mSlidable == null) {
            mSlidable = new SlidableScreen(context);
        }

        if (mPositionLayout == null) {
            mPositionLayout = new LinearLayout(context);
            mPositionLayout.setBackgroundResource(R.drawable.screen_position_bg);
            mPositionLayout.setOrientation(LinearLayout.HORIZONTAL);
        }

        sInstanceCount++;
        bindContentView();
        // Screens are added only when the shared SlidableScreen is empty, so later instances reuse
        // the three screens built by the first. The order makes navigation index 0, quick dial 1
        // and history 2, which doLoadUrl relies on.
        if (mSlidable != null && getScreenCount() == 0) {
            MxBrowserClientView his = new MxHistoryClientView(context, listener);
            his.loadUrl(null);
            addScreenView(new MxNavigationClientView(context, listener));
            addScreenView(new MxQuickDialClientView(context, listener));
            addScreenView(his);

            if (mPositionLayout != null) {
                ((ImageView) mPositionLayout.getChildAt(getCurrentScreen())).setImageLevel(1);
            }
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	((MxBrowserClientView)(mSlidable.getChildAt(getCurrentScreen()))).onConfigurationChanged(newConfig);
    }
    
    @Override
    public void destory() {
        super.destory();
        // When the last instance goes away, the shared views are released so the next constructor
        // creates and populates fresh ones.
        sInstanceCount--;
        if (sInstanceCount == 0) {
            mSlidable = null;
            mPositionLayout = null;
            Log.v("MxSlidableScreenClientView", "no reference to slidable screen, clear data.");
        }
    }
    
    private boolean mActivised;
    
    /**
     * A view can have only one parent, so each shared view is detached from whichever instance
     * holds it and added here; if this instance already holds it, nothing changes. The
     * SlidableScreen goes in at index 0, so the indicator row is drawn over it.
     */
    private void bindContentView() {
        // The listener is switched to this instance on every bind, so only the instance that bound
        // last receives screen-change callbacks.
        mSlidable.setSrceenChangeListener(this);
        ViewParent slidableParent = mSlidable.getParent();
        if (slidableParent == null) {
            this.addView(mSlidable, 0);
        } else if (slidableParent != this && slidableParent instanceof ViewGroup) {
            ((ViewGroup) slidableParent).removeView(mSlidable);
            this.addView(mSlidable, 0);
        }
        
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The indicator row sits centred at the bottom, raised by the
        // screen_position_bottom_margin dimension.
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        lp.bottomMargin = (int) (getResources().getDimension(R.dimen.screen_position_bottom_margin));
        
        ViewParent positionParent = mPositionLayout.getParent();
        if (positionParent == null) {
            this.addView(mPositionLayout, lp);
        } else if (positionParent != this && positionParent instanceof ViewGroup) {
            ((ViewGroup) positionParent).removeView(mPositionLayout);
            this.addView(mPositionLayout, lp);
        }
    }

    public void addScreenView(View view) {
        if (mSlidable != null) {
            mSlidable.addScreenView(view);
            if (mPositionLayout != null) {
                // One indicator per screen, starting at level 0; level 1 marks the current screen,
                // so indicator indices mirror screen indices.
                ImageView posImg = new ImageView(getContext());
                posImg.setImageResource(R.drawable.screen_position_indicator);
                posImg.setImageLevel(0);
                mPositionLayout.addView(posImg);
            }
        }
    }
    
    public int getCurrentScreen() {
        return mSlidable != null ? mSlidable.getCurrentScreen() : 0; 
    }
    
    public void snapToScreen(int whichScreen) {
        if (mSlidable != null)
            mSlidable.snapToScreen(whichScreen);
    }
    
    public void setToScreen(int whichScreen) {
        if (mSlidable != null)
            mSlidable.setToScreen(whichScreen);
    }

    @Override
	protected void doLoadUrl(String url) {
    	Log.d("MxSlidableScreenClientView", "doLoadUrl(); " + url);
    	if(mAppId!=null){
    		if(mAppId.equals("mx://nav")){
    			setToScreen(0);
    		}else if(mAppId.equals("mx://blank")){
    			setToScreen(1);
    		}
    	}
	}

	@Override
    public String getTitle() {
    	String title;
    	if(mAppId!=null && mAppId.equals("mx://blank")){
    		title = getActivity().getResources().getString(R.string.view_title_blankpage);
    	}else{
    		title = getActivity().getResources().getString(R.string.view_title_home);
    	}
        return title;
    }

    @Override
    public void onSrceenChange(int lastScreen, int curScreen) {
        ((ImageView)mPositionLayout.getChildAt(lastScreen)).setImageLevel(0);
        ((ImageView)mPositionLayout.getChildAt(curScreen)).setImageLevel(1);
        // Stored so that afterScreenChanged can activate this screen once the transition
        // completes.
        mCurrentViewIndex = curScreen;
        ((MxBrowserClientView)(mSlidable.getChildAt(lastScreen))).onDeActive();
    }
    
    
    /**
     * 当屏幕的焦点变化完成之后，调用此方法
     */
    @Override
    public void afterScreenChanged() {
    	((MxBrowserClientView)(mSlidable.getChildAt(mCurrentViewIndex))).onActive();
    	((MxBrowserClientView)(mSlidable.getChildAt(mCurrentViewIndex))).afterActive();
    }
    
    @Override
    public void onResume() {
        ((MxBrowserClientView)(mSlidable.getChildAt(getCurrentScreen()))).onResume();
    }

    @Override
    public void onActive() {
        // Guards against repeated activation rebinding or resetting the screen; onDeActive clears
        // the flag. Rebinding takes the shared views back from another instance, and setToScreen
        // restores the screen this instance last recorded.
        if(!mActivised) {
            mActivised=true;
            super.onActive();
            bindContentView();
            setToScreen(mCurrentViewIndex);
        }
    }
    
    @Override
    public void onDeActive() {
        mActivised=false;
        super.onDeActive();
    }

    private int mCurrentViewIndex = 0;
    @Override
    public void afterActive() {
        super.afterActive();
        ((MxBrowserClientView)(mSlidable.getChildAt(getCurrentScreen()))).afterActive();
    }
    
    
    
    public int getScreenCount() {
    	return mSlidable != null ? mSlidable.getChildCount() : 0;
    }

	@Override
	public boolean canScrollDown() {
        return ((MxBrowserClientView)(mSlidable.getChildAt(getCurrentScreen()))).canScrollDown();
	}
	
	public void SetAppId(String appId){
		mAppId = appId;
	}

}
