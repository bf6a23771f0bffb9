/*
 * Loads, caches, resizes and reshapes Bitmaps. downloadImage opens the URL with URL.getContent,
 * decodes the stream once and hands the result to ImageCache.putAndWriteToFile. getImage checks
 * ImageCache first, downloads only on a miss, and can then round the corners. The sampled decoders
 * read the image bounds in a first pass and choose inSampleSize from the ratio to a target size;
 * readFromFile and fetchAndDecodeImage use them to get small bitmaps from cached files. Failures
 * are printed and returned as null or false rather than thrown.
 */
package com.mx.garralia.app.plurk;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class BitmapUtils {
    private static final String TAGTAG = "BitmapUtils";
    private static final int ROUND_DIPS = 10;
    
    public static int convertDipsToPixels(Context context, int dips) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10 dips at density 1.75
        // gives 17.5 + 0.5 = 18 pixels.
        return (int)(dips * scale + 0.5f);
    }
    
    /**
     * Copies byte by byte through a buffer; on IOException it returns the bytes read so far.
     */
    private static byte[] convertInputStreamToByteArray(InputStream inputStream) {
        BufferedInputStream bis = new BufferedInputStream(inputStream);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int result;
        try {
            result = bis.read();
            while(result != -1) {
                byte b = (byte)result;
                bos.write(b);
                result = bis.read();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }
    
    public static Bitmap decodeByteArrayInSampleSize(byte[] data, int targetWidth, int targetHeight) {
        Bitmap ret = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        
        int bitLenth = data.length;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled, and no pixels are
        // allocated.
        BitmapFactory.decodeByteArray(data, 0, bitLenth, opts);
        
        opts.inJustDecodeBounds = false;
        opts.inDither = true;
        
        int sampleWidthRatio = opts.outWidth / targetWidth;
        int sampleHeightRatio = opts.outHeight / targetHeight;
        // The larger ratio wins, e.g. 640x480 toward 120x90 gives 5 and 5, so 5, which the decoder
        // may round down to a power of two. A source smaller than the target gives 0, which is
        // treated as 1, and a zero target throws ArithmeticException.
        int ratio = Math.max(sampleWidthRatio, sampleHeightRatio);
        
        opts.inSampleSize = ratio;
        try {
            ret = BitmapFactory.decodeByteArray(data, 0, bitLenth, opts);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        
        return ret;
    }
    
    public static Bitmap decodeFileInSampleSize(String path, int targetWidth, int targetHeight) {
        Bitmap ret = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        
        opts.inJustDecodeBounds = false;
        opts.inDither = true;
        
        int sampleWidthRatio = opts.outWidth / targetWidth;
        int sampleHeightRatio = opts.outHeight / targetHeight;
        // Follows the same rule as the byte-array version; e.g. a 1000x600 file read by
        // readFromFile toward 120x90 gives 8 and 6, so 8.
        int ratio = Math.max(sampleWidthRatio, sampleHeightRatio);
        
        opts.inSampleSize = ratio;
        try {
            ret = BitmapFactory.decodeFile(path, opts);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        
        return ret;
    }

    private static String downloadToImageCacheAndGetDownloadedPath(String url, InputStream ins) {
        String ret = null;
        String imageCachePath = Configuration.IMAGE_PATH;
        File imageDir = new File(imageCachePath);
        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }
        
        String fname;
        try {
            fname = URLEncoder.encode(url, "utf-8");
            Bitmap bi = BitmapFactory.decodeStream(ins);
            ImageCache.putAndWriteToFile(url, bi);
            ret = imageCachePath + fname;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        return ret;
    }
    
    private static Bitmap downloadToImageCache(String url, InputStream ins) {
        Bitmap ret = null;
        ret = BitmapFactory.decodeStream(ins);
        ImageCache.putAndWriteToFile(url, ret);
        return ret;
    }
    
    public static Bitmap fetchAndDecodeImage(String imageUrl) {
        Bitmap ret = null;
        try {
            URL url = new URL(imageUrl);
            InputStream ins = (InputStream)url.getContent();
            String path = downloadToImageCacheAndGetDownloadedPath(imageUrl, ins);
            // The stream was already fully decoded into the cache above; this second read loads
            // the cached file at a sample size aimed at 48x48.
            ret = decodeFileInSampleSize(path, 48, 48);
            ins.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return ret;
    }

    /**
     * 下载图片并写入缓存
     */
    public static Bitmap downloadImage(String imageUrl) {
        Bitmap ret = null;
        try {
            URL url = new URL(imageUrl);
            InputStream ins = (InputStream)url.getContent();
            // The bitmap is decoded at full size and also written through ImageCache; a malformed
            // URL or an I/O failure leaves ret null.
            ret = downloadToImageCache(imageUrl, ins);

            ins.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }
    
    public static Drawable getImage(String url, float roundCornerPx) {
        BitmapDrawable drawable =  ImageCache.getBitmapDrawable(url);
        if (drawable == null) {
            Bitmap b = downloadImage(url);
            if (b != null) {
                drawable = new BitmapDrawable(b); 
            }
        }
        
        // A zero or negative radius skips rounding. getRoundedCornerBitmap recycles its source, so
        // the bitmap taken from the cached or downloaded drawable cannot be used afterwards.
        if (roundCornerPx > 0 && drawable != null) {
            Bitmap notRoundedBitmap = drawable.getBitmap();
            Bitmap roundedBitmap = getRoundedCornerBitmap(notRoundedBitmap, roundCornerPx);
            drawable = new BitmapDrawable(roundedBitmap);
        }
        
        return drawable;
    }
    
    public static Bitmap getDownScaledBitmap(Bitmap source, float scale) {
        Bitmap ret = null;
        int width = source.getWidth();
        int height = source.getHeight();
        
        // Each side is rounded separately: 101x50 at 0.5 gives 51x25, since Math.round(50.5) is
        // 51; a scale that rounds either side to 0 returns null.
        int scaledWidth = Math.round(width * scale); 
        int scaledHeight = Math.round(height * scale);
        
        if (scaledWidth > 0 && scaledHeight > 0) {
            try {
                ret = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        
        return ret;
    }
    
    /**
     * This is plain concatenation, so path needs its own trailing separator.
     */
    static String getFileFullPath(String path, String file) {
        return new StringBuilder().append(path).append(file).toString();
    }
    
    public static String getImagePathFromMediaStore(ContentResolver resolver, Uri contentUrl){ 
        String ret = null;
        String path = null;
        // Only the DATA column, which holds the file path, is requested.
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = null; 
        try { 
            cursor = resolver.query(contentUrl, projection, null, null, null);
            if(cursor!=null){ 
                int index = cursor.getColumnIndexOrThrow(projection[0]); 
                cursor.moveToFirst(); 
                path = cursor.getString(index); 
            } 
            if(cursor == null) {
                ret = path;
                return ret;
            }
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
            return ret; 
        } finally {
            if (cursor != null)
                cursor.close();
        }
        
        ret = path;
        return ret; 
    } 
    
    public static Bitmap getRoundedCornerBitmap(Bitmap source, float roundPx) {
        // This works by masking: an opaque rounded rectangle is drawn on a transparent ARGB_8888
        // canvas, then SRC_IN keeps source pixels only where that shape has alpha, which leaves
        // the corners transparent. The mask color matters only for its full alpha.
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
     
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
        final RectF rectF = new RectF(rect);
 
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
     
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, rect, rect, paint);
     
        // The source is recycled here, so callers must use only the returned bitmap.
        source.recycle();
        
        return output;
    }
    
    
    public static Bitmap readFromFile(String fullPath) {
        Bitmap ret = null;
        File file = new File(fullPath);
        // A missing file gives null without any decoding.
        if (file.exists()) {
            ret = BitmapUtils.decodeFileInSampleSize(fullPath, 120, 90);
        }
        
        return ret;
    }

    public static boolean writeToFile(Bitmap bitmap, String path, String fname) {
        boolean ret = false;
        FileOutputStream fouts = null;
        
        File file = new File(path+fname);
        try {
            // A failed createNewFile is only logged; opening the stream then decides whether
            // writing goes ahead.
            file.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        try {
            fouts = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return ret;
        }
        
        // PNG is lossless, so the quality value 100 is ignored. The result is true once flush
        // succeeds, and errors on close do not change it.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fouts);
        try {
            fouts.flush();
            ret = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        try {
            fouts.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return ret;
    }
    
    public static Bitmap getRoundedCornerColorBitmap(int width, int height, int color, float roundPx) {
        //创建指定大小的图形
          Bitmap roundPaintic= Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
          
          Canvas canvas =new Canvas(roundPaintic);          
          Paint paint =new Paint(Paint.ANTI_ALIAS_FLAG);
          paint.setColor(color);
          // The color fills a width-by-height rounded rectangle with corner radius roundPx on both
          // axes; the area outside it stays transparent.
          RectF rect =new RectF(0,0,width,height);      
          //按照指定的宽和高来绘制圆角矩形
          canvas.drawRoundRect(rect, roundPx, roundPx, paint);
          paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN));
         
        return roundPaintic;
    }
    
    /**
     * 将图片缩放到指定的宽和高
     */
    public static Bitmap zoomImage(Bitmap bmp,int destWidth,int destHeight){
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        Matrix matrix = new Matrix();
        // The axes scale independently, so the aspect ratio is not kept: 200x100 to 100x100 uses
        // 0.5 and 1.0.
        float scaleWidht = ((float)destWidth / width);
        float scaleHeight = (float)destHeight / height;
        matrix.postScale(scaleWidht, scaleHeight);
        return Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
    }
}
