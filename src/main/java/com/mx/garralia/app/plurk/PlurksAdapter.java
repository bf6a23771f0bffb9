/*
 * Feeds a list view with one row per plurk from a Plurks set, binding each row's owner name,
 * elapsed time, content, counts, status icons, qualifier badge and avatar. Avatars come from an
 * image cache. On a miss with network available, an async download starts with this adapter as
 * callback, and imageLoaded refreshes the list so the next bind can use the loaded image. Tapping
 * an avatar posts VIEW_USER_INFO with the owner uid to the supplied Handler. The adapter reads the
 * live Plurks list, so changes to it show after a data-set refresh.
 */
package com.mx.garralia.app.plurk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.jplurk.Qualifier;
import com.mx.utils.AppUtils;

import java.util.Date;

public class PlurksAdapter extends BaseAdapter implements AsyncImageDownloader.ImageCallback {
	private static final String LOGTAG = "PlurksAdapter";
	private Plurks mPlurks;

	private Context mContext;
	private Handler mHandler;

	public PlurksAdapter(Context c, Plurks plurks, Handler handler) {
		mPlurks = plurks;
		mContext = c;
		mHandler = handler;
	}

	public int getCount() {
		return mPlurks.getPlurks().size();
	}

	public Object getItem(int position) {
		return mPlurks.getPlurks().get(position);
	}

	/**
	 * Row ids are positions, not plurk ids, so they shift when plurks are inserted at the start.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are rebound in full, so every view state below, visibility included, is
		// set explicitly on each bind.
		if (null == convertView) {
			convertView = ((LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.plurk, null);
		}
		bindView(convertView, position);
		return convertView;
	}

	private void bindView(View v, int position) {
		final Plurk plurk = mPlurks.getPlurks().get(position);
		ImageView icon = (ImageView) v.findViewById(R.id.plurk_icon);
		TextView uname = (TextView) v.findViewById(R.id.plurk_uname);
		TextView time = (TextView) v.findViewById(R.id.plurk_time);
		TextView content = (TextView) v.findViewById(R.id.plurk_content);
		TextView response_count = (TextView) v
				.findViewById(R.id.plurk_response_count);
		TextView favorite_count = (TextView) v
				.findViewById(R.id.plurk_favorite_count);

		ImageView private_icon = (ImageView) v
				.findViewById(R.id.plurk_private);
		ImageView favorite_icon = (ImageView) v
				.findViewById(R.id.plurk_favorite);
		ImageView muted_icon = (ImageView) v.findViewById(R.id.plurk_muted);

		TextView qualifier = (TextView) v.findViewById(R.id.plurk_qualifier);
		TextView new_notifier = (TextView) v.findViewById(R.id.plurk_new);
		// Unread state 1 shows the new marker, and state 2 shows the muted icon further down.
		if (plurk.getIsUnread() == 1) {
			new_notifier.setVisibility(View.VISIBLE);
		} else {
			new_notifier.setVisibility(View.GONE);
		}
		// A limitedTo value of "[0]" hides the private icon, and any other value shows it.
		private_icon
				.setVisibility(plurk.getLimitedTo().equals("[0]") ? View.GONE
						: View.VISIBLE);
		favorite_icon.setVisibility(plurk.getFavorite() ? View.VISIBLE
				: View.GONE);
		muted_icon
				.setVisibility(plurk.getIsUnread() == 2 ? View.VISIBLE
						: View.GONE);
		String response_str = plurk.getResponseCount() + " "
				+ mContext.getString(R.string.plurk_responses);
		Spannable color_span = new SpannableString(response_str);
		ForegroundColorSpan forspan = new ForegroundColorSpan(Color.rgb(177, 95,
				78));
		// Only the number is coloured: for 12 responses, the span covers characters 0 to 2 of "12
		// " plus the label.
		color_span.setSpan(forspan, 0,
				(plurk.getResponseCount() + "").length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		response_count.setText(color_span);

		String favorite_str = plurk.getFavoriteCount() + " "
				+ mContext.getString(R.string.plurk_likes);
		Spannable color_span2 = new SpannableString(favorite_str);
		color_span2.setSpan(forspan, 0,
				(plurk.getFavoriteCount() + "").length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		favorite_count.setText(color_span2);
		String qualifier_str = plurk.getQualifier();
		String qualifier_translated = plurk.getQualifierTranslated();
		Qualifier qua = Qualifier.fromString(qualifier_str);

		// A translation already on the plurk is used as is; otherwise one is looked up, unless the
		// qualifier is null or ":".
		if (qualifier_str != null && !":".equals(qualifier_str)
				&& qualifier_translated == null) {
			qualifier_translated = QualifierUtils.getQualiferString(mContext,
					qua);
		}
		qualifier.setText(qualifier_translated);
		if (qua != Qualifier.NULL) {
			if (qualifier.getVisibility() != View.VISIBLE)
				qualifier.setVisibility(View.VISIBLE);
			int color = mContext.getResources().getColor(
					ColorUtils.getColor(qua));
			BitmapDrawable bd = QualifierUtils.getRoundedCornerBgFromRef(
					mContext, qualifier_translated);
			// The fallback order is a prepared bitmap for this text, then one drawn at the view's
			// current size, then a flat colour when the view has not been laid out yet and reports
			// zero size.
			if (bd != null) {
				qualifier.setBackgroundDrawable(bd);
			} else if (qualifier.getWidth() != 0 && qualifier.getHeight() != 0) {
				qualifier.setBackgroundDrawable(QualifierUtils
						.getRoundedCornerBg(mContext, qualifier.getWidth(),
								qualifier.getHeight(), qua,
								qualifier_translated));
			} else {
				qualifier.setBackgroundColor(color);
			}
		} else {
			qualifier.setVisibility(View.GONE);
		}
		uname.setText(mPlurks.getUserName(plurk.getOwnerId()));
		java.util.Date at = null;
		// The posted string is parsed with Date.parse, and the elapsed time is measured against
		// the current clock.
		at = new java.util.Date(Date.parse(plurk.getPosted()));
		java.util.Date now = new java.util.Date(System.currentTimeMillis());
		time.setText(Utils.getPassed(mContext, now, at));
		// The getter is handed this adapter, whose imageLoaded refreshes the whole list.
		PlurkContentImageGetter imageGetter = new PlurkContentImageGetter(mContext, this);

		Spanned span = Html.fromHtml(plurk.getContent(), imageGetter, null);

		content.setText(span);
		String url = mPlurks.getProfileImgUrl(plurk.getOwnerId());
		Drawable d = ImageCache.getBitmapDrawable(url, 3f);
		icon.setImageDrawable(d);
		// Without network, the cached result, which may be null, stays in place and nothing is
		// fetched.
		if (d == null && AppUtils.isNetworkAvailable(mContext)) {
			AsyncImageDownloader.getInstance().loadDrawable(url, this);
		}
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = mHandler
						.obtainMessage(Constant.MSG.VIEW_USER_INFO);
				Bundle b = new Bundle();
				// The plurk is captured at each bind, so a recycled row reports the owner of the
				// plurk it currently shows.
				b.putLong("uid", plurk.getOwnerId());
				msg.setData(b);
				mHandler.sendMessage(msg);
			}

		});
	}

	public Plurks getPlurks() {
		return mPlurks;
	}

	public void setPlurks(Plurks plurks) {
		mPlurks = plurks;
	}

	@Override
	public void imageLoaded(String imageUrl, Drawable imageDrawable) {
		this.notifyDataSetChanged();
	}
}
