/*
 * Shows one client view at a time inside a given ViewGroup; adding a view clears the group first,
 * so the new view replaces whatever was displayed.
 */
package com.mx.braretro;

import android.view.View;
import android.view.ViewGroup;

public class DefaultClientViewContainer implements ClientViewContainer {

    ViewGroup mContainerView;

    DefaultClientViewContainer(ViewGroup containerView) {
        mContainerView = containerView;
    }

    @Override
    public void addClientView(ClientView view) {
        // Clearing first keeps exactly one client view as a child of the container.
        mContainerView.removeAllViews();
        mContainerView.addView(view.getView());
        view.getView().requestFocus();
    }

    @Override
    public void removeClientView(ClientView view) {
        // removeViewInLayout removes the child without requesting a new layout pass.
        mContainerView.removeViewInLayout(view.getView());
    }

    public void cleanData() {
        mContainerView.removeAllViews();
    }

    public void destory() {
        mContainerView.removeAllViews();
    }

    @Override
    public View getView() {
        return mContainerView;
    }

    public void onGoBack() {
    }

    public void onGoForward() {
    }
}
