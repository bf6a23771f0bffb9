/*
 * An AutoCompleteTextView skinned with SkinResource's ctr_text_edit_bg drawable, set once on
 * construction and set again whenever the BroadcastDispatcher delivers a "skin_broadcast" action.
 */
package com.mx.garralia.skin;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.mx.garralia.app.plurk.R;
import com.mx.braretro.BroadcastDispatcher;
import com.mx.braretro.SkinResource;

public class MxAutoCompleteTextView extends AutoCompleteTextView implements BroadcastDispatcher.BroadcastListener{
	public MxAutoCompleteTextView(Context context, AttributeSet attr) {
		super(context, attr);
		init();
	}

	public MxAutoCompleteTextView(Context context) {
		super(context);
		init();
	}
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
		// getDrawable is called afresh on every broadcast, so the field shows whatever
		// SkinResource returns for that id at that moment.
		if(intent.getAction().equals("skin_broadcast")){
			setSkin();
		}
	}
}
