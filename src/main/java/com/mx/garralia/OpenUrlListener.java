package com.mx.garralia;

/**
 * Opens a typed address, or searches for text that is not one.
 */
public interface OpenUrlListener {

    /**
     * @param url an address or search text
     * @param newWindow true to open it in a new tab, false to use the current one
     */
    void notifyOpenUrlOrSearch(String url, boolean newWindow);
}
