/*
 * Shows a looping loading animation inside an inflated layout. getView inflates the layout once
 * and hides it, startIndeterminateAnimation makes it visible and starts an AnimationDrawable, and
 * stopIndeterminateAnimation stops it and hides the view again. getView must run before either
 * start method, because they use mView without a null check. addAnim does this setup for a
 * FrameLayout.
 */
package com.mx.garralia.app.plurk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class Anim {
    private Context mContext;
    
    private View mView;
    
    private AnimationDrawable mIndeterminateDrawble;

    public Anim(Context ctx) {
        mContext = ctx;
    }
    
    /**
     * The inflated view is reused on later calls, but it is reset to GONE every time.
     */
    public View getView() {
        if (mView == null)
            mView = createView();
        
        mView.setVisibility(View.GONE);
        return mView;
    }
    
    public View createView() {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root, layout params from the XML root are not applied; the parent supplies
        // params when the view is added.
        return inflater.inflate(R.layout.plurk_load_anim, null);
    }
    
    public void startIndeterminateAnimation(Resources r,ImageView image,int animid){
        mView .setVisibility(View.VISIBLE);
        mIndeterminateDrawble=(AnimationDrawable) r.getDrawable(animid);
        image.setImageDrawable(mIndeterminateDrawble);
        mIndeterminateDrawble.start();
    }
    
    public void startIndeterminateAnimation() {
        mView .setVisibility(View.VISIBLE);
        // A fresh drawable is fetched on each start, and the stop method only stops the most
        // recent one.
        mIndeterminateDrawble=(AnimationDrawable) mContext.getResources().getDrawable(R.anim.plurk_load_anim);
        ImageView image=(ImageView)mView.findViewById(R.id.anim);
        image.setImageDrawable(mIndeterminateDrawble);
        mIndeterminateDrawble.start();
    }
    
    /**
     * The null checks let stop be called before the view or the animation exist.
     */
    public void stopIndeterminateAnimation(){
        if(mIndeterminateDrawble!=null)
            mIndeterminateDrawble.stop();
        if(mView!=null)
            mView.setVisibility(View.GONE);
    }
    
    public static Anim addAnim(FrameLayout parent,boolean start) {
        final Anim anim = new Anim(parent.getContext());
        View load = anim.getView();
        parent.addView(load);
        if(start){
            // Posting queues the start on the view's message queue, so it runs after this call
            // returns and the view has been added to the parent.
            load.post(new Runnable(){
                public void run() {
                    anim.startIndeterminateAnimation();
                }
            });
        }
        
        return anim;
    }
}
