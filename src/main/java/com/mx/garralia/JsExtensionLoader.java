/*
 * A contract for installing JavaScript extensions into a given WebView.
 */
package com.mx.garralia;

import android.webkit.WebView;

public interface JsExtensionLoader {
    void installJsExtendsion(WebView webview);
}
