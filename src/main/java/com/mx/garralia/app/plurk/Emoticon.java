/*
 * Plain holder pairing an emoticon's text with its image URL.
 */
package com.mx.garralia.app.plurk;

class Emoticon {

    String name;
    String url;

    public Emoticon(String name, String url) {
        super();
        this.name = name;
        this.url = url;
    }

}
