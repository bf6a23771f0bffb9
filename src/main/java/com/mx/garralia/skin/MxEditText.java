/*
 * An EditText that uses SkinResource's ctr_text_edit_bg drawable as background and reloads it each
 * time the BroadcastDispatcher sends "skin_broadcast" to it.
 */
package com.mx.garralia.skin;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.EditText;

import com.mx.garralia.app.plurk.R;
import com.mx.braretro.BroadcastDispatcher;
import com.mx.braretro.SkinResource;

public class MxEditText extends EditText implements BroadcastDispatcher.BroadcastListener{
	public MxEditText(Context context, AttributeSet attr) {
		super(context, attr);
		init();
	}

	public MxEditText(Context context) {
		super(context);
		init();
	}
	/**
	 * Skin is applied before registering, so the view has its background even if no broadcast ever
	 * arrives.
	 */
	private void init(){
		setSkin();
		BroadcastDispatcher.getInstance().registerBroadcastListener(
				"skin_broadcast", this);
	}
	protected void setSkin() {
		setBackgroundDrawable(SkinResource.getInstance().getDrawable(R.drawable.ctr_text_edit_bg));
	}
	@Override
	public void onReceiveAction(Context context, Intent intent) {
		if(intent.getAction().equals("skin_broadcast")){
			setSkin();
		}
	}
}
