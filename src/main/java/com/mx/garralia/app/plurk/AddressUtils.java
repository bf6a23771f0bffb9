/*
 * Static helpers that build Plurk web addresses by string concatenation and take the last path
 * segment of a URL.
 */
package com.mx.garralia.app.plurk;

import android.content.Context;
import android.location.Location;

public class AddressUtils {

    public static CharSequence getImHereGoogleMapAddress(Context context,Location location) {
        return null;
    }

    /**
     * 获得Plurk的本地URL
     */
    public static String fixPlurkLocalAddress(String address) {
        // The address is appended as given, so it must already start with a slash to form a valid
        // URL.
        return "http://www.plurk.com"+address;
    }
    
    /**
     * 获得Plurk的的浏览地址
     */
    public static String getPlurkAddress(String id) {
        StringBuilder stringBuilder = new StringBuilder();
    
        stringBuilder.append("http://www.plurk.com/p/");
    
        // Parses id as a decimal int and writes it in base 36, e.g. "46655" becomes "zzz"; a
        // non-numeric id throws NumberFormatException.
        return stringBuilder.append(Integer.toString(Integer.parseInt(id), 36).toLowerCase()).toString();
    }
    
    /**
     * 获得文件名
     */
    public static String getFilenameFromAddress(String url){
        // With no slash, lastIndexOf gives -1 and adding 1 gives 0, so the whole string is
        // returned; "a/b/c.png" yields "c.png", and a trailing slash yields an empty string.
        int lastindex=url.lastIndexOf("/")+1;
        return url.substring(lastindex);
    }
}
