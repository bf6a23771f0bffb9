package com.mx.braretro;

/**
 * The activity's options menu.
 */
public interface MxMenu {
    void show();

    void hide();

    boolean isShowing();

    void add(MxMenuItem item);
}
