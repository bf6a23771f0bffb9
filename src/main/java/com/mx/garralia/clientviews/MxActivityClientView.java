/*
 * Hosts an MxWebView that always loads one check-in page whose query carries the device's IMEI and
 * country code. Page progress is forwarded through notifyUpdateProgress. Links other than "about:"
 * urls are loaded in the same view. A load error replaces the page with a bundled 404 asset. The
 * view's web settings follow BrowserSettings through the observer list.
 */
package com.mx.garralia.clientviews;

import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mx.garralia.BrowserClientViewListener;
import com.mx.garralia.BrowserSettings;
import com.mx.garralia.MxBrowserClientView;
import com.mx.garralia.MxBrowserProperties;
import com.mx.garralia.MxWebView;
import com.mx.braretro.MxActivity;
import com.mx.utils.Log;

public class MxActivityClientView extends MxBrowserClientView {

	private static final String LOGTAG = "MxActivityClientView";

	private static String ACTIVITY_URL = "https://checkin.example/mxbrowser2/checkin/checkin.php?country=%country%&imei=%imei%";

	MxWebView mWM;

	public MxActivityClientView(MxActivity context,
			BrowserClientViewListener listener) {
		super(context, listener);
		mWM = new MxWebView(context);
		mWM.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				notifyUpdateProgress(newProgress);
			}
		});

		mWM.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets WebView handle "about:" urls itself; any other url is
				// loaded here and true is returned.
				if (url.startsWith("about:")) {
					return false;
				} else {
					view.loadUrl(url);
					return true;
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				view.loadUrl("file:///android_asset/404.html");
			}
		});
		BrowserSettings settings = BrowserSettings.getInstance();
		// update is invoked at once on the returned observer, so the current settings apply before
		// any later change.
		settings.addObserver(mWM.getSettings()).update(settings, null);
		addView(mWM);
	}

	// Placeholders left unfilled are replaced by a full-width equals sign.
	private String fillParameters(String url) {

		// For IMEI 123 and country "cn" this gives "...country=cn&imei=123". Because the pattern
		// includes "=", a leftover placeholder loses its ASCII "=" as well.
		return url.replaceAll("%imei%", MxBrowserProperties.IMEI + "")
				.replaceAll("%country%", MxBrowserProperties.COUNTRY_CODE)
				.replaceAll("=%[\\w]+%", "＝");
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only a down event moves focus to the web view, and the event is still dispatched
		// normally afterwards.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mWM != null
				&& !mWM.hasFocus()) {
			mWM.requestFocus();
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onLoadFinish() {
	}

	@Override
	protected void doLoadUrl(String url) {
		// The url passed in is ignored; the placeholders are filled anew on every load.
		String checkinUrl = fillParameters(ACTIVITY_URL);
		Log.e(LOGTAG, "url=" + checkinUrl);
		mWM.loadUrl(checkinUrl);
	}

	public void destory() {
		super.destory();
	}
}
