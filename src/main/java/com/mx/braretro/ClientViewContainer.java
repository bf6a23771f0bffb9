/*
 * Defines where client views are shown and removed from display.
 */
package com.mx.braretro;

public interface ClientViewContainer extends ViewWrapper {
    void addClientView(ClientView view);

    void removeClientView(ClientView view);
}
