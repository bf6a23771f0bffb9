/*
 * Loads the camera's picture from a fixed file into CropView, where the crop square lives in view
 * coordinates over the fitted picture. On save, CropView maps the square back to picture pixels.
 * The result is scaled down to at most AVATAR_SIZE, written to CROPPED_PATH and passed to a new
 * AccountActivity. Both save and discard finish this activity after starting AccountActivity.
 */
package com.mx.ixvenex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.mx.garralia.account.AccountActivity;
import com.mx.garralia.app.plurk.R;
import com.mx.utils.ImageUtils;
import com.mx.utils.Log;

import java.io.File;
import java.io.IOException;

/**
 * Crops the picture the camera took for the account avatar to a square. The square moves by
 * dragging it and grows or shrinks by dragging its corner handle. Save writes it to
 * files/update.png and returns to AccountActivity with that path as pictureKey; discard returns
 * without one.
 */
public class CropImage extends Activity {
    private static final String TAG = "CropImage";
    /**
     * Written by the camera step; read here at creation and deleted only by discard.
     */
    private static final String PICTURE_PATH = "/data/data/com.mx.garralia/files/picture.png";
    /**
     * Overwritten by each save and handed to AccountActivity under "pictureKey".
     */
    private static final String CROPPED_PATH = "/data/data/com.mx.garralia/files/update.png";
    /** Side of the saved avatar in pixels; a smaller crop is kept as it is. */
    private static final int AVATAR_SIZE = 120;

    private CropView mCropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cropimage);
        mCropView = (CropView) findViewById(R.id.image);
        // Set before the first layout so onSizeChanged can fit it. When the file is missing or
        // undecodable it stays null: the view draws nothing and save returns without a picture.
        mCropView.mBitmap = CameraUtils.file2Bitmap(new File(PICTURE_PATH));
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.discard).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Discard drops the raw picture and starts AccountActivity with no pictureKey.
                CameraUtils.deleteFile(PICTURE_PATH);
                startActivity(new Intent(CropImage.this, AccountActivity.class));
                // Finishing keeps Back from returning to the crop screen.
                finish();
            }
        });
    }

    private void save() {
        Bitmap cropped = mCropView.getCroppedBitmap();
        Intent intent = new Intent(this, AccountActivity.class);
        if (cropped != null) {
            // The crop is square, so checking the width is enough: a 300×300 crop becomes 120×120,
            // while a 90×90 crop is kept as it is.
            if (cropped.getWidth() > AVATAR_SIZE) {
                cropped = Bitmap.createScaledBitmap(cropped, AVATAR_SIZE, AVATAR_SIZE, true);
            }
            try {
                // If the write fails, AccountActivity still starts, but without pictureKey.
                ImageUtils.saveBitmap(new File(CROPPED_PATH), cropped);
                intent.putExtra("pictureKey", CROPPED_PATH);
            } catch (IOException e) {
                Log.e(TAG, "save " + CROPPED_PATH + ": " + e);
            }
        }
        startActivity(intent);
        finish();
    }

    /** The picture fitted into the view, with the crop square over it. */
    public static class CropView extends View {
        private Bitmap mBitmap;
        /**
         * Where the picture is drawn, in view pixels; empty until the first onSizeChanged.
         */
        private final Rect mImageRect = new Rect();
        /**
         * The crop square in view pixels; its left and top stay fixed while the user resizes.
         */
        private final RectF mCrop = new RectF();
        private final Paint mPaint = new Paint();
        private final Drawable mHandle;
        /**
         * Decided on ACTION_DOWN and kept for the rest of the gesture.
         */
        private boolean mResizing;
        /**
         * Previous touch position, used to turn each move into a drag delta.
         */
        private float mLastX;
        private float mLastY;

        public CropView(Context context, AttributeSet attrs) {
            super(context, attrs);
            mHandle = context.getResources().getDrawable(R.drawable.indicator_autocrop);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(3);
            mPaint.setColor(Color.WHITE);
        }

        /** Fits the picture and starts with a centred square of 4/5 of its shorter side. */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            if (mBitmap == null) {
                return;
            }
            // Example: a 480×800 view and a 960×1280 picture give scale min(0.5, 0.625) = 0.5, so
            // the picture is drawn 480×640 at (0,80)-(480,720). half = 192, so the square is
            // (48,208)-(432,592) with side 384 = 4/5 × 480.
            float scale = Math.min((float) w / mBitmap.getWidth(), (float) h / mBitmap.getHeight());
            int bw = (int) (mBitmap.getWidth() * scale);
            int bh = (int) (mBitmap.getHeight() * scale);
            mImageRect.set((w - bw) / 2, (h - bh) / 2, (w + bw) / 2, (h + bh) / 2);
            float half = Math.min(bw, bh) * 0.4f;
            mCrop.set(w / 2f - half, h / 2f - half, w / 2f + half, h / 2f + half);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (mBitmap == null) {
                return;
            }
            canvas.drawBitmap(mBitmap, null, mImageRect, null);
            canvas.save();
            // The DIFFERENCE clip shades everything except the square; save/restore keeps the
            // outline and handle from being clipped.
            canvas.clipRect(mCrop, Region.Op.DIFFERENCE);
            canvas.drawColor(0x99000000);
            canvas.restore();
            canvas.drawRect(mCrop, mPaint);
            // The handle is centred on the square's bottom-right corner.
            int hw = mHandle.getIntrinsicWidth() / 2;
            int hh = mHandle.getIntrinsicHeight() / 2;
            mHandle.setBounds((int) mCrop.right - hw, (int) mCrop.bottom - hh, (int) mCrop.right + hw,
                    (int) mCrop.bottom + hh);
            mHandle.draw(canvas);
        }

        /**
         * A touch near the corner handle resizes the square, any other drags it. The square stays
         * on the picture.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            // A touch counts as on the handle when it is within one handle size of the corner on
            // both axes.
            int reach = Math.max(mHandle.getIntrinsicWidth(), mHandle.getIntrinsicHeight());
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mResizing = Math.abs(x - mCrop.right) < reach && Math.abs(y - mCrop.bottom) < reach;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (mResizing) {
                    // The larger drag extent sets the side, which keeps the shape square. Example:
                    // left 48, top 208, touch at (400,500) gives max(352,292) = 352, under the
                    // limit min(480−48, 720−208) = 432. The side is then kept at least 2 × reach.
                    float side = Math.max(x - mCrop.left, y - mCrop.top);
                    side = Math.min(side,
                            Math.min(mImageRect.right - mCrop.left, mImageRect.bottom - mCrop.top));
                    side = Math.max(side, 2 * reach);
                    mCrop.right = mCrop.left + side;
                    mCrop.bottom = mCrop.top + side;
                } else {
                    // Each delta is capped so the square's right and bottom edges stay on the
                    // picture, and the max below does the same for left and top. Example: right
                    // edge at 432 with the image edge at 480 turns a +100 drag into +48.
                    float dx = Math.min(x - mLastX, mImageRect.right - mCrop.right);
                    float dy = Math.min(y - mLastY, mImageRect.bottom - mCrop.bottom);
                    mCrop.offset(Math.max(mImageRect.left - mCrop.left, dx),
                            Math.max(mImageRect.top - mCrop.top, dy));
                }
                invalidate();
            }
            // This is updated on ACTION_DOWN too, so the first move measures from the touch-down
            // point.
            mLastX = x;
            mLastY = y;
            // Returning true for ACTION_DOWN is what makes the view receive the gesture's later
            // move events.
            return true;
        }

        /** The part of the picture under the square, at the picture's own resolution. */
        Bitmap getCroppedBitmap() {
            // Null before the first layout or when there is no picture.
            if (mBitmap == null || mImageRect.isEmpty()) {
                return null;
            }
            // One factor serves both axes because the fit kept the aspect ratio. With the example
            // above (scale 2): left 96, top (208−80)×2 = 256, side 768, within min(960−96,
            // 1280−256).
            float scale = (float) mBitmap.getWidth() / mImageRect.width();
            int left = Math.max(0, (int) ((mCrop.left - mImageRect.left) * scale));
            int top = Math.max(0, (int) ((mCrop.top - mImageRect.top) * scale));
            int side = Math.min((int) (mCrop.width() * scale),
                    Math.min(mBitmap.getWidth() - left, mBitmap.getHeight() - top));
            return Bitmap.createBitmap(mBitmap, left, top, side, side);
        }
    }
}
