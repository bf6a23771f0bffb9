/*
 * Describes a JavaScript-facing object: its name, the object itself, and a script.
 */
package com.mx.garralia;

public interface JsExtension {
    String getJsObjectName();
    Object getJsObject();
    String getScript();
}
