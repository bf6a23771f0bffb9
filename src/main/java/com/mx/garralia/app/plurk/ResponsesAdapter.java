/*
 * Binds each Response of the shared Responses object to a plurk_response row, filling in the
 * author's name, the qualifier label in its colour, the post's age, the HTML content and the
 * avatar. Avatars come from ImageCache first; when one is missing and the device is online,
 * AsyncImageDownloader fetches it and calls imageLoaded, which redraws the rows so the next bind
 * looks in the cache again.
 */
package com.mx.garralia.app.plurk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.jplurk.Qualifier;
import com.mx.utils.AppUtils;

import java.util.Date;

/**
 * The "Responses" section of the plurk view. A tap on an avatar posts Constant.MSG.VIEW_USER_INFO with the author's
 * "uid"; a tap on a row's reply posts Constant.MSG.REPLY_RESPONSE with the plurk id ("pid") and the text the reply
 * starts with ("content", "@nick: ").
 */
public class ResponsesAdapter extends BaseAdapter implements AsyncImageDownloader.ImageCallback {
	private Context mContext;
	/**
	 * The rows index this object's live list, so a removeResponseById or addResponse shows only
	 * after the next notifyDataSetChanged.
	 */
	private Responses mResponses;
	private Handler mHandler;

	public ResponsesAdapter(Context c, Responses responses, Handler handler) {
		mContext = c;
		mResponses = responses;
		mHandler = handler;
	}

	public int getCount() {
		return mResponses.getResponses().size();
	}

	public Object getItem(int position) {
		return mResponses.getResponses().get(position);
	}

	public long getItemId(int position) {
		// The position is the id, so ids shift after a removal and cannot be relied on to stay
		// stable.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// The list may hand over a row of the plurk section; only a response row is reused.
		if (convertView == null || convertView.findViewById(R.id.plurk_response_uname) == null) {
			convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.plurk_response, null);
		}
		bindView(convertView, position);
		return convertView;
	}

	private void bindView(View v, int position) {
		final Response response = mResponses.getResponses().get(position);
		ImageView icon = (ImageView) v.findViewById(R.id.plurk_response_icon);
		TextView uname = (TextView) v.findViewById(R.id.plurk_response_uname);
		TextView qualifier = (TextView) v.findViewById(R.id.plurk_response_qualifier);
		TextView time = (TextView) v.findViewById(R.id.plurk_response_time);
		TextView content = (TextView) v.findViewById(R.id.plurk_response_content);

		// An author missing from "friends" gives null, and the name field then shows as empty.
		uname.setText(mResponses.getUserName(response.getUserId()));
		Qualifier qua = Qualifier.fromString(response.getQualifier());
		// NULL and FREESTYLE show no label; GONE lets the row close up the space.
		if (qua != Qualifier.NULL && qua != Qualifier.FREESTYLE) {
			qualifier.setVisibility(View.VISIBLE);
			qualifier.setText(QualifierUtils.getQualiferString(mContext, qua));
			qualifier.setTextColor(mContext.getResources().getColor(ColorUtils.getColor(qua)));
		} else {
			qualifier.setVisibility(View.GONE);
		}
		// Date.parse reads the "posted" string, and getPassed turns the gap between now and then
		// into the shown age.
		time.setText(Utils.getPassed(mContext, new Date(), new Date(Date.parse(response.getPosted()))));
		// Inline images load through PlurkContentImageGetter with this adapter as callback, so
		// their arrival also redraws the rows.
		content.setText(Html.fromHtml(response.getContent(), new PlurkContentImageGetter(mContext, this), null));

		String url = mResponses.getProfileImgUrl(response.getUserId());
		Drawable d = ImageCache.getBitmapDrawable(url, 3f);
		icon.setImageDrawable(d);
		// Offline with no cached avatar, the icon stays empty and no download is queued.
		if (d == null && AppUtils.isNetworkAvailable(mContext)) {
			AsyncImageDownloader.getInstance().loadDrawable(url, this);
		}
		// The listeners are set again on every bind because a reused row would otherwise keep the
		// one holding the previous response.
		icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Message msg = mHandler.obtainMessage(Constant.MSG.VIEW_USER_INFO);
				Bundle b = new Bundle();
				b.putLong("uid", response.getUserId());
				msg.setData(b);
				mHandler.sendMessage(msg);
			}
		});
		v.findViewById(R.id.plurk_response_reply).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Message msg = mHandler.obtainMessage(Constant.MSG.REPLY_RESPONSE);
				Bundle b = new Bundle();
				b.putLong("pid", response.getPlurkId());
				// The reply prefix uses the nick name, not the display name shown in the row.
				b.putString("content", "@" + mResponses.getUserNickName(response.getUserId()) + ": ");
				msg.setData(b);
				mHandler.sendMessage(msg);
			}
		});
	}

	public Responses getResponses() {
		return mResponses;
	}

	public void setResponses(Responses responses) {
		mResponses = responses;
	}

	/** An avatar or content image arrived: redraw the rows. */
	public void imageLoaded(String imageUrl, Drawable imageDrawable) {
		// Every row rebinds whatever URL arrived; each bind then looks in ImageCache again.
		notifyDataSetChanged();
	}
}
