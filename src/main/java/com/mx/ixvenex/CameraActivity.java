/*
 * Full-screen landscape camera screen in which the int extra FLAG decides what happens to the
 * captured photo. onCreate wires the SurfaceView holder callbacks, which open the camera when the
 * surface is created, size and start the preview when it changes, and release the camera when it
 * is destroyed. A tap, or one of the keys in onKeyUp, calls catchPicture, and pictureCallBack then
 * saves the bytes through CameraUtils.storeByteImage, rotated by the last reading of an
 * OrientationEventListener. Depending on the flag it opens CropImage, records a row in the mxlife
 * table, or broadcasts the saved path, then finishes. Without a FLAG extra no surface callback is
 * set, so the camera is never opened.
 */
package com.mx.ixvenex;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.mx.garralia.BrowserDatabase;
import com.mx.garralia.account.AccountActivity;
import com.mx.garralia.app.plurk.Configuration;
import com.mx.garralia.app.plurk.R;
import com.mx.utils.Log;

import java.io.IOException;
import java.util.List;

/**
 * MXBrowser Camera, used for account pictures, MxLife and Plurk photos.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * Values of the FLAG extra; pictureCallBack and dispatchKeyEvent switch on them, and -1 (no
     * extra) skips all camera setup in onCreate.
     */
    public static final int MXLIFE_FLAG = 1;
    public static final int ACCOUNT_FLAG = 0;
    public static final int PLURK_PIC_FLAG = 2;
    public static final int PLURK_AVATAR_FLAG = 3;
    public static final String MXLIFE_ACTION = "com.mx.garralia.action.mxlife";
    public static final String ACCOUNT_ACTION = "com.mx.garralia.action.account";
    public static final String FLAG = "startFlag";
    /**
     * Last known sensor angle in degrees; it stays -1 until the listener reports a known angle, so
     * roundOrientation(-1 + 90) gives 90 before any reading.
     */
    private int mLastOrientation = -1;
    public int mStartFlag = -1;
    private LocationManager mLocationManager;
    private OrientationEventListener mOrientationListener;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    /**
     * True from startPreview in surfaceChanged until surfaceDestroyed, so a repeated
     * surfaceChanged stops the running preview before resizing it.
     */
    private boolean isPreview;
    /**
     * Once true, later catchPicture calls do nothing; no code in this class sets it back to false.
     */
    private boolean canCamera;// 防止快速点击引起的照相机bug
    public static final String MXLIFE_PIC_PATH = "/sdcard/mx";
    private static final String TAG = "CameraActivity";
    private String mAction;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window format, the no-title feature and the fullscreen flags are set before
        // setContentView, because requestWindowFeature must come before content is added.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Landscape is fixed, which is why sensor readings are shifted by 90 before rounding.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.camera);
        // 接受照相机开始的标志
        mStartFlag = getIntent().getIntExtra(FLAG, -1);// 0是帐户拍照，1是mxlife拍照
        if (mStartFlag != -1) {
            surfaceView = (SurfaceView) this.findViewById(R.id.surface_camera);
            surfaceHolder = surfaceView.getHolder();

            // These callbacks drive the camera lifecycle: surfaceCreated opens it and
            // surfaceChanged starts the preview.
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            surfaceView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    catchPicture();
                }
            });

            // 在单独的线程中初始化定位服务和方向检测
            Thread loadServiceThread = new Thread(new Runnable() {

                public void run() {
                    mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                    // 检测方向
                    mOrientationListener = new OrientationEventListener(
                            CameraActivity.this) {
                        @Override
                        public void onOrientationChanged(int orientation) {
                            // Unknown readings, such as a device lying flat, are dropped so the
                            // last real angle stays in use.
                            if (orientation != ORIENTATION_UNKNOWN) {
                                mLastOrientation = orientation;
                            }
                            Log.e(TAG, "x=" + orientation + ",testx="
                                    + roundOrientation(mLastOrientation + 90));
                        }
                    };

                }
            });
            loadServiceThread.start();
            try {
                // join blocks onCreate until both objects exist, so the onResume that follows
                // finds mOrientationListener set and enables it; an interrupt only ends the wait
                // early.
                loadServiceThread.join();
            } catch (InterruptedException e) {
            }

        }

    }

    /**
     * The listener exists only when a FLAG extra was given; enabling here and disabling in onPause
     * keeps sensor readings to the time the screen is in front.
     */
    public void onResume() {
        super.onResume();
        if (mOrientationListener != null) {
            mOrientationListener.enable();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        // The preview must be stopped before its size changes; the flag prevents stopping a
        // preview that never started.
        if (isPreview) {
            camera.stopPreview();
        }
        Camera.Parameters p = camera.getParameters();
        // Picks the supported size nearest the surface; if none are listed, the surface's own
        // width and height are used.
        Camera.Size size = getPreviewSize(p, width, height);
        if (size != null) {
            p.setPreviewSize(size.width, size.height);
        } else {
            p.setPreviewSize(width, height);
        }
        Log.e(TAG, "w=" + width + ",h=" + height);
        // Parameters are applied before the display is attached and the preview restarted; an
        // IOException from attaching is only printed, and startPreview still runs.
        camera.setParameters(p);
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.startPreview();
        isPreview = true;
    }

    /**
     * Returns the supported size with the smallest sum of width and height differences from the
     * target, or null if none are listed. For 800x480, 640x480 scores 160 and 800x600 scores 120,
     * so 800x600 wins; on a tie the earlier entry is kept because the comparison is strict.
     */
    private Camera.Size getPreviewSize(Camera.Parameters p, int width, int height) {
        List<Camera.Size> sizes = p.getSupportedPreviewSizes();
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size s : sizes) {
                if (best == null || Math.abs(s.width - width) + Math.abs(s.height - height)
                        < Math.abs(best.width - width) + Math.abs(best.height - height)) {
                    best = s;
                }
            }
        }
        return best;
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // Opens the default camera; surfaceChanged, which the holder calls after this, reads its
        // parameters.
        camera = Camera.open();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops the preview and releases the camera once this surface goes away, so the device can
        // be opened again later.
        camera.stopPreview();
        isPreview = false;
        camera.release();
    }

    /**
     * Snaps an angle to 0, 90, 180 or 270, with boundaries at 45, 135, 225 and 315. Example:
     * mLastOrientation 300 gives 390, modulo 360 is 30, below 45, so 0; 200 gives 290, below 315,
     * so 270. Negative remainders fall into the first branch and give 0.
     */
    private int roundOrientation(int orientationInput) {
        int orientation = orientationInput;

        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            orientation = 0;
        }

        orientation = orientation % 360;
        int retVal;
        if (orientation < (0 * 90) + 45) {
            retVal = 0;
        } else if (orientation < (1 * 90) + 45) {
            retVal = 90;
        } else if (orientation < (2 * 90) + 45) {
            retVal = 180;
        } else if (orientation < (3 * 90) + 45) {
            retVal = 270;
        } else {
            retVal = 0;
        }

        return retVal;
    }

    /**
     * Writes the rounded angle as the camera's "orientation" parameter, using the same +90 shift
     * as the saved images.
     */
    private void setCameraOrientation() {
        Camera.Parameters p = camera.getParameters();
        int o = roundOrientation(mLastOrientation + 90);
        p.set("orientation", o);

        Log.e(TAG, "test=" + o);
        camera.setParameters(p);
    }

    Camera.PictureCallback pictureCallBack = new Camera.PictureCallback() {
        // Each branch acts only when data arrived: it saves the bytes at quality 100, rotated by
        // the current rounded angle, and finishes; with null data the activity stays open.
        public void onPictureTaken(byte[] _data, Camera _camera) {
            switch (mStartFlag) {
            case ACCOUNT_FLAG:// mx account stuff

                if (_data != null) {
                    // The account photo goes to one fixed file, then to CropImage with mAction as
                    // the intent action.
                    CameraUtils.storeByteImage(CameraActivity.this
                            .getBaseContext(), _data, 100,
                            "/data/data/com.mx.garralia/files/picture.png",
                            roundOrientation(mLastOrientation + 90));
                    startActivity(new Intent(CameraActivity.this,
                            CropImage.class).setAction(mAction));
                    finish();
                }
                break;

            case MXLIFE_FLAG:// mxlife start by camera

                if (_data != null) {
                    // The same millisecond value is the filename suffix and the pdate column, so a
                    // row's picpath and pdate agree.
                    long time = System.currentTimeMillis();
                    String fn = MXLIFE_PIC_PATH + time + ".png";
                    CameraUtils.storeByteImage(CameraActivity.this
                            .getBaseContext(), _data, 100, fn,
                            roundOrientation(mLastOrientation + 90));
                    ContentValues cv = new ContentValues();
                    cv.put("picpath", fn);
                    cv.put("pdate", time);

                    long mxId = BrowserDatabase.getInstance().getUserDb().insert("mxlife",
                            null, cv);
                    // The returned row id is only logged; no branch depends on it.
                    Log.i(TAG, " the insert id is: " + mxId);
                    finish();
                }
                break;
            case PLURK_AVATAR_FLAG:
                if (_data != null) {
                    long time = System.currentTimeMillis();
                    String fn = Configuration.PIC_PATH + time + ".png";
                    CameraUtils.storeByteImage(CameraActivity.this
                            .getBaseContext(), _data, 100, fn,
                            roundOrientation(mLastOrientation + 90));
                    // Other screens learn the saved path only through the "path" extra of this
                    // broadcast.
                    Intent intent = new Intent("com.mx.garralia.plurk.action.TAKEN_AVATAR");
                    intent.putExtra("path", fn);
                    sendBroadcast(intent);
                    finish();
                }
                break;
            case PLURK_PIC_FLAG:
                if (_data != null) {
                    long time = System.currentTimeMillis();
                    String fn = Configuration.PIC_PATH + time + ".png";
                    CameraUtils.storeByteImage(CameraActivity.this
                            .getBaseContext(), _data, 100, fn,
                            roundOrientation(mLastOrientation + 90));
                    Intent intent = new Intent("com.mx.garralia.plurk.action.TAKEN_PHOTO");
                    intent.putExtra("path", fn);
                    sendBroadcast(intent);
                    finish();
                }
                break;
            default:
                // Unknown flags save nothing and only close the screen.
                if (_data != null) {
                    finish();
                }
                break;
            }
        }
    };

    /**
     * Starts at most one capture per instance, because the guard stays true afterwards and later
     * taps or keys are ignored. It expects camera to be open; the tap path does not check for
     * null.
     */
    public void catchPicture() {
        if (!canCamera) {
            camera.takePicture(null, null, pictureCallBack);
            canCamera = true;
        }

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // These keys capture instead of doing their usual action, and they are consumed even when
        // the camera is not open.
        if (keyCode == android.view.KeyEvent.KEYCODE_CAMERA
                || keyCode == android.view.KeyEvent.KEYCODE_CALL
                || keyCode == 247
                || keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER) {
            if (camera != null) {
                catchPicture();
            }
            return true;

        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is handled for every key event with this code, down or up, and always finishes the
        // activity; only ACCOUNT_FLAG first returns to AccountActivity.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            switch (mStartFlag) {
            case ACCOUNT_FLAG:
                startActivity(new Intent(CameraActivity.this,
                        AccountActivity.class));
                break;
            case PLURK_AVATAR_FLAG:
                // do nothing
                break;
            case PLURK_PIC_FLAG:
                // do nothing
                break;
            case MXLIFE_FLAG:
                // do nothing
                break;
            }

            finish();
            return true;
        }

        return super.dispatchKeyEvent(event);
    }
}
