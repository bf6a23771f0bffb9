/*
 * Base client view: a FrameLayout bound to its MxActivity, whose navigation calls go to the
 * activity's active group and whose window attach and detach drive activation. Attaching outside
 * any other client view marks it activated, runs onActive, and posts MSG_CLIENT_VIEW_ACTIVITY so
 * that afterActive runs later from the activity's handler. Detaching a view activated this way
 * runs onDeActive. A static counter of live instances rises in the constructors and falls in
 * finalize.
 */
package com.mx.braretro;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.mx.utils.Log;

public abstract class MxClientView extends FrameLayout implements ClientView {

    public static final String TAG = "clientView";

    MxActivity mActivity = null;

    /**
     * Raised on each construction and lowered on finalization, both under the class lock.
     */
    public static int sInstance = 0;

    /**
     * Set only when an attach counted as an activation, so nested views never receive onDeActive.
     */
    private boolean mActivated = false;

    public MxClientView(Context context, MxActivity activity) {
        super(context);
        synchronized (MxClientView.class) { sInstance++; }
        mActivity = activity;
    }

    public MxClientView(MxActivity activity) {
        super(activity);
        synchronized (MxClientView.class) { sInstance++; }
        mActivity = activity;
    }

    @Override
    public void cleanData() {
    }

    @Override
    public void destory() {

    }

    @Override
    public View getView() {
        return this;
    }

    public SkinResource getSkinResource() {
        return getActivity().getSkinResource();
    }

    public MxActivity getActivity() {
        return mActivity;
    }

    public void showToastMessage(String msg) {
        mActivity.showToastMessage(msg);
    }

    /**
     * Asks the activity's active group, not necessarily the group that holds this view.
     */
    @Override
    public boolean canForward() {
        return mActivity.getViewManager().getActiveGroup().canForward();
    }

    @Override
    public boolean canGoBack() {
        return mActivity.getViewManager().getActiveGroup().canGoBack();
    }

    @Override
    public void goBack() {
        mActivity.getViewManager().getActiveGroup().goBack();
    }

    @Override
    public void goForward() {
        mActivity.getViewManager().getActiveGroup().goForward();
    }

    public boolean isActive() {
        return mActivity.getViewManager().isActiveClientView(this);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Log.d(TAG, "now client view was desotry instance id:" + sInstance);
        synchronized (MxClientView.class) { sInstance--; }
    }

    @Override
    protected final void onAttachedToWindow() {
        // Nested inside another client view: not an activation of this view
        for (ViewParent p = getParent(); p != null; p = p.getParent()) {
            if (p != null && p instanceof ClientView) {
                super.onAttachedToWindow();
                return;
            }
        }

        // onActive runs before the superclass attach; afterActive is deferred through the posted
        // message until after the current attach completes.
        mActivated = true;
        onActive();
        super.onAttachedToWindow();

        mActivity.getNotifyHandler().obtainMessage(MxActivity.MSG_CLIENT_VIEW_ACTIVITY).sendToTarget();
    }

    /**
     * Runs on every detach of a view activated on attach, including when the container clears it to show another view.
     */
    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mActivated) {
            mActivated = false;
            onDeActive();
        }
    }

    @Override
    public void afterActive() {
    }

    @Override
    public void onActive() {
    }

    @Override
    public void onDeActive() {
    }

    @Override
    public void onScreenSizeChange() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    /**
     * Replaces all children with the single given view.
     */
    public void setContentView(View view) {
        removeAllViews();
        addView(view);
    }

    @Override
    public boolean handleCommand(int commandid, View view) {
        return false;
    }
}
