/*
 * Interface with one no-argument method, removeObserver, returning nothing.
 */
package com.mx.garralia.app.plurk;

public interface ObservableAdapter {
    public void removeObserver();

}
