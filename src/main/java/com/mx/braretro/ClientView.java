package com.mx.braretro;

import android.content.res.Configuration;

/**
 * The unit shown in a tab: a view with activation hooks, history navigation and commands.
 */
public interface ClientView extends ViewWrapper, CommandHandler {
    boolean canForward();

    boolean canGoBack();

    void goBack();

    void goForward();

    void afterActive();

    void onActive();

    void onDeActive();

    void onScreenSizeChange();

    void onConfigurationChanged(Configuration newConfig);
}
