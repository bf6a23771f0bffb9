package com.mx.braretro;

import android.view.View;

/**
 * Receives command ids sent by clicks, toolbars and menus. Returns true when it handled the id.
 */
public interface CommandHandler {
    boolean handleCommand(int commandid, View view);
}
