/*
 * A LinearLayout that takes its background from SkinResource's account_login_top_bg drawable when
 * built and registers with the BroadcastDispatcher singleton, so that each "skin_broadcast" action
 * applies the drawable again.
 */
package com.mx.garralia.skin;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.mx.garralia.app.plurk.R;
import com.mx.braretro.BroadcastDispatcher;
import com.mx.braretro.SkinResource;

public class MxAccountTopBg extends LinearLayout implements BroadcastDispatcher.BroadcastListener{
	public MxAccountTopBg(Context context, AttributeSet attr) {
		super(context, attr);
		init();
	}

	public MxAccountTopBg(Context context) {
		super(context);
		init();
	}
	/**
	 * Both constructors end here, so views inflated from XML and views built in code alike
	 * register as skin listeners.
	 */
	private void init(){
		setSkin();
		BroadcastDispatcher.getInstance().registerBroadcastListener(
				"skin_broadcast", this);
	}
	protected void setSkin() {
		setBackgroundDrawable(SkinResource.getInstance().getDrawable(R.drawable.account_login_top_bg));
	}
	@Override
	public void onReceiveAction(Context context, Intent intent) {
		if(intent.getAction().equals("skin_broadcast")){
			setSkin();
		}
	}
}
