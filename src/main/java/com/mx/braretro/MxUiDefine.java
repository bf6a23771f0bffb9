package com.mx.braretro;

import android.view.ViewGroup;

public final class MxUiDefine {
    /**
     * A plain ViewGroup.LayoutParams: each addView copies it into the parent's own type.
     */
    public static final ViewGroup.LayoutParams COVER_PARENT_PARAMS = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

    private MxUiDefine() {
    }
}
