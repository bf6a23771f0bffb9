/*
 * A Button styled by SkinResource's ctr_link_btn_bg drawable, applied when constructed and
 * reapplied on every "skin_broadcast" action from the BroadcastDispatcher.
 */
package com.mx.garralia.skin;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

import com.mx.garralia.app.plurk.R;
import com.mx.braretro.BroadcastDispatcher;
import com.mx.braretro.SkinResource;

public class MxLinkButton extends Button implements BroadcastDispatcher.BroadcastListener{
	public MxLinkButton(Context context, AttributeSet attr) {
		super(context, attr);
		init();
	}

	public MxLinkButton(Context context) {
		super(context);
		init();
	}
	private void init(){
		setSkin();
		BroadcastDispatcher.getInstance().registerBroadcastListener(
				"skin_broadcast", this);
	}
	/**
	 * Protected, so a subclass can override it to choose a different drawable for both the initial
	 * and the later reloads.
	 */
	protected void setSkin() {
		setBackgroundDrawable(SkinResource.getInstance().getDrawable(R.drawable.ctr_link_btn_bg));
	}
	@Override
	public void onReceiveAction(Context context, Intent intent) {
		if(intent.getAction().equals("skin_broadcast")){
			setSkin();
		}
	}
}
