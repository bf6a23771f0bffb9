/*
 * Shows any given View as a client view by adding it as a child; doLoadUrl does nothing.
 */
package com.mx.garralia;

import android.view.View;

import com.mx.braretro.MxActivity;

public class BrowserClientViewWrapper extends MxBrowserClientView {
	
	public BrowserClientViewWrapper(MxActivity<?> activity, View view, BrowserClientViewListener listener) {
		super(activity, listener);
		addView(view);
	}
	
	@Override
    protected void doLoadUrl(String url) {
	}

}
