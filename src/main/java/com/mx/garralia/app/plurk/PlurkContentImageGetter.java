/*
 * Supplies images for Android's Html rendering of plurk content from the in-memory ImageCache and
 * enlarges small images by screen density. When an image is not cached and the network is
 * available, it starts a download through AsyncImageDownloader, returns null, and leaves the
 * callback to act once the image arrives.
 */
package com.mx.garralia.app.plurk;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.mx.utils.AppUtils;

public class PlurkContentImageGetter implements Html.ImageGetter {
	private final Context mContext;
	private AsyncImageDownloader.ImageCallback mCallBack;
	
	public PlurkContentImageGetter(Context c, AsyncImageDownloader.ImageCallback callBack) {
		mContext = c;
		mCallBack = callBack;
	}
	
	@Override
	public Drawable getDrawable(String url) {		
		String path = url;
        // Paths starting with / are rewritten by AddressUtils.fixPlurkLocalAddress first, so the
        // cache lookup and the download both use the rewritten path.
        if (path.startsWith("/")) {
            path = AddressUtils.fixPlurkLocalAddress(path);
        }
        BitmapDrawable bitmap = ImageCache.getBitmapDrawable(path);
        if (bitmap != null && !bitmap.getBitmap().isRecycled()) {
        	float den = Utils.getDentisy(mContext);
            int width = bitmap.getIntrinsicWidth();
            int height = bitmap.getIntrinsicHeight();
            // Small images (such as emoticons) are scaled up by the screen density
            if (width < 100) {
                // The factor is density plus 0.5, truncated by the int cast. For density 2.0, a
                // 20×20 emoticon becomes 50×50; images 100 pixels wide or more keep their size.
                width = (int) (width * (den + 0.5f));
                height = (int) (height * (den + 0.5f)); 
            }
            // A Drawable's bounds start at zero size, so they must be set here for the image to
            // take up space.
            bitmap.setBounds(0, 0, width, height);
        } else if (AppUtils.isNetworkAvailable(mContext)) {
            AsyncImageDownloader.getInstance().loadDrawable(path, mCallBack);
        }
		// Returns null when the image is not cached or its bitmap was recycled, whether or not a
		// download was started.
		return bitmap;
	}
}
