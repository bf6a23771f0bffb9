package com.mx.braretro;

import android.view.View;

/**
 * Anything that wraps a View: client views and their containers.
 */
public interface ViewWrapper {
    View getView();

    void cleanData();

    void destory();
}
