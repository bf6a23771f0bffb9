package com.mx.utils;

import android.view.MotionEvent;

public final class GestureUtils {
    public static final int DIRECTION_RIGHT = 0;
    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_DOWN = 2;
    public static final int DIRECTION_UP = 3;

    private GestureUtils() {
    }

    /**
     * The main direction of the move from one event to the other: 0 right, 1 left, 2 down, 3 up.
     * The longer axis wins; a tie counts as horizontal.
     */
    public static int DetectorScrollDirectoin(MotionEvent from, MotionEvent to) {
        float dx = to.getX() - from.getX();
        float dy = to.getY() - from.getY();
        if (Math.abs(dx) >= Math.abs(dy))
            return dx > 0 ? DIRECTION_RIGHT : DIRECTION_LEFT;
        return dy > 0 ? DIRECTION_DOWN : DIRECTION_UP;
    }
}
