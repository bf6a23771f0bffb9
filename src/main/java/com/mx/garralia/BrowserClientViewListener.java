package com.mx.garralia;

import android.graphics.Bitmap;

/**
 * Callbacks from a client view to its host. Each one names the originating client view, so a
 * single listener can serve several views at once.
 */
public interface BrowserClientViewListener {

    /**
     * Report load Progress
     * 
     * @param progress the progress
     * @param isSystemLoad Whether it is loaded by system
     */
    void onLoadProgressChange(BrowserClientView clientViewWrapper, int progress, boolean isSystemLoad);

    /**
     * report new title
     * 
     * @param title the title of the Web page
     * @param isSystemLoad Whether it is loaded by system
     */
    void onReceivedTitle(BrowserClientView clientViewWrapper, String title, boolean isSystemLoad);

    /**
     * report favicon
     * 
     * @param icon the icon of the Web page
     * @param isSystemLoad Whether it is loaded by system
     */
    void onReceivedIcon(BrowserClientView clientViewWrapper, Bitmap icon, boolean isSystemLoad);

    /**
     * report new url
     * 
     * @param url web page url that start load
     * @param icon favorite icon for the url
     * @param isSystemLoad Whether it is loaded by system
     */
    void onLoadStart(BrowserClientView clientViewWrapper, String url, Bitmap icon, boolean isSystemLoad);

    /**
     * report Load finished
     * 
     * @param url load finish url
     * @param isSystemLoad Whether it is loaded by system
     */
    void onLoadFinish(BrowserClientView clientViewWrapper, String url, boolean isSystemLoad);

    /**
     * Whether the browser should load a new URL.
     * 
     * @param clientViewWrapper The client view that is initiating the callback.
     * @param url The url to be loaded.
     * @return True if the browser doesn't need to load the URL, false otherwise
     */
    boolean shouldOverrideUrlLoading(BrowserClientView clientViewWrapper,String url);
    
    /**
     * to tell manage what action we want.
     * @param view the clientview who want to open a new window
     */
    void onCreateWindow(BrowserClientView view);
    
    /**
     * Update the database for visited urls.
     * @param url the url that we have visited.
     * @param isReload Whether the page was reloaded.
     */
    public void doUpdateVisitedHistory(BrowserClientView clientViewWrapper, String url, boolean isReload);
}
