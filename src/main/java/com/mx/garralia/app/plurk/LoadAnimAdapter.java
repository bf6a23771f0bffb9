/*
 * Supplies a single footer row for a list: either a loading animation or a centered message saying
 * there is nothing more or no network. The type field chooses which, and setType creates the
 * needed view lazily when switching. Every returned row gets full width and a fixed height of 68
 * pixels.
 */
package com.mx.garralia.app.plurk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LoadAnimAdapter extends BaseAdapter {
	
	public static final int ANIM = 0;
	public static final int TEXT_NO_MORE = 1;
	public static final int TEXT_NO_NETWORKS = 2;
	
	/**
	 * One of ANIM, TEXT_NO_MORE or TEXT_NO_NETWORKS; any other value shows the text view with
	 * whatever text it already has.
	 */
	public int type = ANIM;

	private Context mContext;
	private Anim anim;
	private String mText;
	TextView tv;
	
	public LoadAnimAdapter(Context c, int type) {
		mContext = c;
		this.type = type;
		if (type == ANIM) {
			anim = new Anim(c);
		} else {
			tv = new TextView(c);
		}
	}

	public void setType(int type) {
		this.type = type;
		if (type == ANIM && anim == null) {
			anim = new Anim(mContext);
		} else if (type != ANIM && tv == null) {
			tv = new TextView(mContext);
		}
	}

	public int getType() {
		return type;
	}

	public int getCount() {
		// Always exactly one row.
		return 1;
	}

	/**
	 * Returns the animation holder even for text types, where it may be null.
	 */
	public Object getItem(int position) {
		return anim;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only for the animation, when it is a LinearLayout; text rows
		// always use the shared TextView. The animation start is posted so it runs after the view
		// is attached.
		if (type == ANIM
				&& (convertView == null 
						|| !(convertView instanceof LinearLayout))) {
			convertView = anim.getView();
			// Color.alpha(0x00) is 0, so the background is fully transparent.
			convertView.setBackgroundColor(Color.alpha(0x00));
			convertView.post(new Runnable() {
				public void run() {
					anim.startIndeterminateAnimation();
				}
			});
		} else if (type != ANIM) {
			if (tv == null)
				tv = new TextView(mContext);
			if (type == TEXT_NO_MORE) {
				tv.setText(mContext.getString(R.string.plurk_no_more));
			} else if (type == TEXT_NO_NETWORKS) {
				tv.setText(mContext.getString(R.string.plurk_no_networks));
			}
			tv.setGravity(Gravity.CENTER);
			convertView = tv;
		}
		convertView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT, 68));

		return convertView;
	}
}
