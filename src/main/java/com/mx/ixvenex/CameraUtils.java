package com.mx.ixvenex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.mx.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files of the pictures the camera takes.
 */
public class CameraUtils {
    private static final String TAG = "CameraUtils";

    /**
     * Writes the camera's JPEG to path, turned clockwise by rotation degrees and encoded again as
     * JPEG at the given quality. Returns whether the file was written.
     */
    public static boolean storeByteImage(Context context, byte[] imageData, int quality,
            String path, int rotation) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        if (bitmap == null) {
            return false;
        }
        if (rotation % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
        }
        File file = new File(path);
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.close();
            return written;
        } catch (IOException e) {
            Log.e(TAG, "storeByteImage " + path + ": " + e);
            return false;
        }
    }

    /** The picture in the file, or null when it cannot be decoded. */
    public static Bitmap file2Bitmap(File file) {
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public static void deleteFile(String path) {
        new File(path).delete();
    }
}
