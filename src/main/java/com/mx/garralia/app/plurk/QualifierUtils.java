package com.mx.garralia.app.plurk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.jplurk.Qualifier;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Qualifier labels and their rounded colour badges.
 */
public class QualifierUtils {

	/** The API words of R.array.plurk_qualifiers_values, loaded once; same order as the labels. */
	public static CharSequence[] sQualifierValues;

	/** Badges drawn so far, by label; the label's text decides the badge's size. */
	private static final Map<String, SoftReference<BitmapDrawable>> sBadges = new HashMap<String, SoftReference<BitmapDrawable>>();

	/**
	 * The R.array.plurk_qualifiers label at the index of the qualifier's word, or the word itself
	 * when it is not listed.
	 */
	public static String getQualiferString(Context c, Qualifier q) {
		CharSequence[] values = values(c);
		CharSequence[] labels = c.getResources().getTextArray(R.array.plurk_qualifiers);
		for (int i = 0; i < values.length && i < labels.length; i++) {
			if (values[i].toString().equals(q.toString())) {
				return labels[i].toString();
			}
		}
		return q.toString();
	}

	/** sQualifierValues, loaded on first use. */
	static CharSequence[] values(Context c) {
		if (sQualifierValues == null) {
			sQualifierValues = c.getResources().getTextArray(R.array.plurk_qualifiers_values);
		}
		return sQualifierValues;
	}

	/** The badge drawn before for this label, or null. */
	public static BitmapDrawable getRoundedCornerBgFromRef(Context c, String label) {
		SoftReference<BitmapDrawable> ref = sBadges.get(label);
		return ref == null ? null : ref.get();
	}

	/** Draws a rounded badge of the qualifier's colour and keeps it for the label. */
	public static Drawable getRoundedCornerBg(Context c, int width, int height, Qualifier q, String label) {
		int color = c.getResources().getColor(ColorUtils.getColor(q));
		Bitmap bitmap = BitmapUtils.getRoundedCornerColorBitmap(width, height, color, 3 * Utils.getDentisy(c));
		BitmapDrawable d = new BitmapDrawable(c.getResources(), bitmap);
		sBadges.put(label, new SoftReference<BitmapDrawable>(d));
		return d;
	}
}
