/*
 * A LinearLayout title bar backed by SkinResource's title_bg drawable, set on construction and set
 * again whenever the BroadcastDispatcher delivers "skin_broadcast".
 */
package com.mx.garralia.skin;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.mx.garralia.app.plurk.R;
import com.mx.braretro.BroadcastDispatcher;
import com.mx.braretro.SkinResource;

public class MxTitleView extends LinearLayout implements BroadcastDispatcher.BroadcastListener{
	public MxTitleView(Context context, AttributeSet attr) {
		super(context, attr);
		init();
	}

	public MxTitleView(Context context) {
		super(context);
		init();
	}
	private void init(){
		setSkin();
		BroadcastDispatcher.getInstance().registerBroadcastListener(
				"skin_broadcast", this);
	}
	protected void setSkin() {
		setBackgroundDrawable(SkinResource.getInstance().getDrawable(R.drawable.title_bg));
	}
	@Override
	public void onReceiveAction(Context context, Intent intent) {
		// Each matching broadcast repeats the full lookup, so the title bar follows the current
		// skin without being rebuilt.
		if(intent.getAction().equals("skin_broadcast")){
			setSkin();
		}
	}
}
