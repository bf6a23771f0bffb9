package com.mx.garralia.app.plurk;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Colour effects for the photo effect screen. Each tint turns the picture into one tone of its
 * colour, deg being how far the tone leans from gray; the source bitmap is left as it is.
 */
public class ImageEffectUtils {

	public static Bitmap TintPictureBlue(Bitmap src, int deg) {
		return tint(src, -deg, 0, deg);
	}

	public static Bitmap TintPictureBrown(Bitmap src, int deg) {
		return tint(src, 2 * deg, deg, -deg);
	}

	public static Bitmap TintPictureGreen(Bitmap src, int deg) {
		return tint(src, -deg, deg, -deg);
	}

	public static Bitmap TintPictureDark(Bitmap src, int deg) {
		return tint(src, -deg, -deg, -deg);
	}

	/** Gray level of each pixel plus the given shift per channel, alpha kept. */
	private static Bitmap tint(Bitmap src, int dr, int dg, int db) {
		int w = src.getWidth();
		int h = src.getHeight();
		int[] pixels = new int[w * h];
		src.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			int gray = (Color.red(p) * 77 + Color.green(p) * 150 + Color.blue(p) * 29) >> 8;
			pixels[i] = Color.argb(Color.alpha(p), clamp(gray + dr), clamp(gray + dg), clamp(gray + db));
		}
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, w, 0, 0, w, h);
		return out;
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : v > 255 ? 255 : v;
	}

	/** Writes the bitmap as a JPEG file at path; false if it could not be written. */
	public static boolean saveThePicture(Bitmap bitmap, String path) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
