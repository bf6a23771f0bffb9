/*
 * Two-level bitmap cache keyed by image URL: a static in-memory map of soft references in front of
 * files on disk named by the URL-encoded URL. getBitmap checks memory first and falls back to
 * decoding the file, and putAndWriteToFile fills both levels. Emoticon URLs are stored under
 * Configuration.EMOTICON_PATH and all others under Configuration.IMAGE_PATH; getBitmapFromFile and
 * putAndWriteToFile apply the same prefix test, so both must change together. clearImageCache
 * trims only the IMAGE_PATH directory.
 */
package com.mx.garralia.app.plurk;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.HashMap;

public class ImageCache {
	
	private static final String LOGTAG = "ImageCache";

	/**
	 * Soft references let the garbage collector reclaim bitmaps under memory pressure; the map
	 * entry then remains with a cleared reference.
	 */
	private static HashMap<String, SoftReference<Bitmap>> mCache = new HashMap<String, SoftReference<Bitmap>>();
	
	/**
	 * Empties only the memory map; files on disk stay.
	 */
	public static void clear() {
		Log.v(LOGTAG, "clear ImageCache");
		mCache.clear();
	}
	
	public static void clearImageCache() {
		clearImageCache(0);
	}
	
	/**
	 * targetCacheSize is in megabytes. Files are deleted one at a time in listing order and the
	 * size is re-measured after each, stopping once below target; e.g. 12 MB with target 10
	 * deletes until under 10. With target 0 the size is never below it, so every entry is tried.
	 */
	public static void clearImageCache(int targetCacheSize) {

		String cachePath = Configuration.IMAGE_PATH;

		File cache = new File(cachePath);
		float currentSize = FileUtils.getDirSizeInMegaBytes(cache);
		if(currentSize < targetCacheSize) {
			Log.v(LOGTAG, "skip clearing ImageCache on ExternalStorage, current storage used: " + currentSize + " (MB)");
			return;
		}
		
		if(false == cache.exists() || false == cache.canWrite()) {
			return;
		}
		
		Log.v(LOGTAG, "clear ImageCache on ExternalStorage");
				
		Log.v(LOGTAG, "ExternalStorage size (used) = " + currentSize + " (MB)");
		
		String[] flist = cache.list();
		for(String f : flist) {
			File file = new File(cachePath + f);
			if(true == file.delete()) {
				Log.d(LOGTAG, "deleted: " + file.getPath());
			}
			else {
				Log.d(LOGTAG, "not deleted: " + file.getPath());
			}
			
			//check if we could stop
			
			float newSize = FileUtils.getDirSizeInMegaBytes(cache);
			if(newSize < targetCacheSize) {
				Log.v(LOGTAG, "ExternalStorage size (after clean up) = " + newSize + " (MB)");
				return;
			}
		}
	}
	
	public static Bitmap getBitmap(String url) {
		Bitmap ret = null;
		
		if(mCache.containsKey(url)) {
			SoftReference<Bitmap> ref = mCache.get(url);
			// A cleared or recycled bitmap is decoded again from disk, and that fresh copy is
			// returned without being put back into the map.
			Bitmap tmp = ref.get();
			if(null != tmp && false == tmp.isRecycled()) {
				ret = tmp;	
			}
			else {
				ret = getBitmapFromFile(url);
			}
		}
		else {
			ret = getBitmapFromFile(url);
			if(null != ret) {
				put(url, ret);
			}
		}
		
		return ret;
	}
	
	private static Bitmap getBitmapFromFile(String url)
	{
		Bitmap bitmap = null;
		
		if(null == url) {
			return bitmap;	
		}
		
		try {
			String cachePath = Configuration.IMAGE_PATH;
			String fname = URLEncoder.encode(url, "utf-8");
			String path =  cachePath + fname;
			if(url.startsWith("http://statics.plurk.com/") || url.startsWith("http://www.plurk.com/static/emoticons/"))
				path = Configuration.EMOTICON_PATH + fname;
			
			BitmapDrawable bd = (BitmapDrawable) BitmapDrawable.createFromPath(path);
			if(null != bd) {
				bitmap = bd.getBitmap();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	public static void put(String url, Bitmap bitmap) {
		// Replaces any earlier reference for the same URL.
		if(mCache.containsKey(url)) {
			mCache.remove(url);
		}
		SoftReference<Bitmap> ref = new SoftReference<Bitmap>(bitmap);
		mCache.put(url, ref);
	}
	
	public static void putAndWriteToFile(String url, Bitmap bitmap)
	{
		ImageCache.put(url, bitmap);

		try {
			String cachePath = Configuration.IMAGE_PATH;
			if(url.startsWith("http://statics.plurk.com/") || url.startsWith("http://www.plurk.com/static/emoticons/"))
				cachePath = Configuration.EMOTICON_PATH;
			String fname = URLEncoder.encode(url, "utf-8");
			BitmapUtils.writeToFile(bitmap, cachePath, fname);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public static BitmapDrawable getBitmapDrawable(String url)
	{
		BitmapDrawable ret = null;
		
		Bitmap bitmap = getBitmap(url);
		if(null != bitmap) {
			ret = new BitmapDrawable(bitmap);
		}
		
		return ret;
	}
	
	public static BitmapDrawable getBitmapDrawable(String url, float roundPixels)
	{
		BitmapDrawable ret = null;
		
		Bitmap bitmap = getBitmap(url);
		if(null != bitmap) {
			// Corners are rounded through BitmapUtils only when roundPixels is positive; otherwise
			// the cached bitmap is wrapped as is.
			if(0 < roundPixels) {
				bitmap = BitmapUtils.getRoundedCornerBitmap(bitmap, roundPixels);
			}
			ret = new BitmapDrawable(bitmap);
		}
		
		return ret;
	}
}
