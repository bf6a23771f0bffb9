/*
 * Checks that ImageEffectUtils' blue and brown tints return new bitmaps whose channels follow each
 * tint's tone while the source pixels stay unchanged, and that saveThePicture writes a JPEG file.
 * NATIVE graphics mode makes Robolectric run real pixel operations, so the colours can be
 * compared.
 */
package com.mx.garralia.app.plurk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEffectUtilsTest {

    /** A tint is a new picture in its own tone; the picture it starts from stays as it was. */
    @Test
    public void tintsLeaveTheSourceAndSaveWritesAJpeg() throws Exception {
        Bitmap src = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The source already has red above green and green above blue; the blue check therefore
        // shows that the tint changed the channel order.
        src.eraseColor(Color.rgb(200, 120, 40));
        int[] before = new int[16];
        src.getPixels(before, 0, 4, 0, 0, 4, 4);

        Bitmap blue = ImageEffectUtils.TintPictureBlue(src, 20);
        Bitmap brown = ImageEffectUtils.TintPictureBrown(src, 20);
        assertNotSame(src, blue);
        // Every pixel has the same colour, so pixel (1, 1) stands for the whole picture.
        int b = blue.getPixel(1, 1), r = brown.getPixel(1, 1);
        assertTrue(Color.blue(b) > Color.red(b));
        assertTrue(Color.red(r) > Color.green(r) && Color.green(r) > Color.blue(r));
        int[] after = new int[16];
        src.getPixels(after, 0, 4, 0, 0, 4, 4);
        assertArrayEquals(before, after);

        File out = File.createTempFile("effect", ".jpg");
        assertTrue(ImageEffectUtils.saveThePicture(blue, out.getPath()));
        byte[] data = Files.readAllBytes(out.toPath());
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the header is decoded, which is enough to read the image type without building a
        // bitmap.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, o);
        assertEquals("image/jpeg", o.outMimeType);
    }
}
