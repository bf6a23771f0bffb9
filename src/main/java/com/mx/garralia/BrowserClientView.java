package com.mx.garralia;

import android.graphics.Bitmap;

import com.mx.braretro.ClientView;

/**
 * Content view the browser drives: URL loading, zoom and offline mode, plus page state such as
 * title, URL, favicon and progress.
 */
public interface BrowserClientView extends ClientView {

    /**
     * Load url
     * 
     * @param url url that need load
     */
    void loadUrl(String url);
    
	/**
	 * stop the action that browser loading url
	 */
    void stopLoading();
    
    void reload();
    
    void onResume();

    void zoomIn();
    
    void zoomOut();

    String getAppId();

    boolean supportZoom();

    void setoffline(boolean yes);

    boolean offline();
    
    /**
     * get client view title text
     * @return title content
     */
    String getTitle();

    String getUrl();
    
    Bitmap getFavicon();
    
    int getLoadingProgress();
    
    void selectText();
    
    boolean consumeUrl(CharSequence url);
    
    boolean canScrollUp();
    
    boolean canScrollDown();
	
}
