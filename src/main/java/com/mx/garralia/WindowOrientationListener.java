package com.mx.garralia;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.Surface;

/**
 * Reports the screen rotation the device is held in, as Surface.ROTATION_*, each time it changes.
 * A new rotation is taken only within 30 degrees of its axis, so holding the device near 45
 * degrees does not make it flip back and forth.
 */
public abstract class WindowOrientationListener {

    private static final int SNAP_DEGREES = 30;

    private final OrientationEventListener mSensorListener;

    private int mRotation = -1;

    public WindowOrientationListener(Context context) {
        mSensorListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int degrees) {
                if (degrees == ORIENTATION_UNKNOWN) {
                    return;
                }
                int axis = ((degrees + 45) / 90) % 4;
                int distance = Math.abs(degrees - axis * 90);
                if (Math.min(distance, 360 - distance) > SNAP_DEGREES) {
                    return;
                }
                // the device turned clockwise by axis*90 degrees turns the screen the other way
                int rotation = ROTATIONS[(4 - axis) % 4];
                if (rotation != mRotation) {
                    mRotation = rotation;
                    WindowOrientationListener.this.onOrientationChanged(rotation);
                }
            }
        };
    }

    private static final int[] ROTATIONS = { Surface.ROTATION_0, Surface.ROTATION_90,
            Surface.ROTATION_180, Surface.ROTATION_270 };

    public void enable() {
        mSensorListener.enable();
    }

    public void disable() {
        mSensorListener.disable();
        mRotation = -1;
    }

    /**
     * @param rotation one of Surface.ROTATION_0, _90, _180, _270
     */
    public abstract void onOrientationChanged(int rotation);
}
