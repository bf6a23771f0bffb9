/*
 * Maps a jplurk Qualifier to the color resource id for that qualifier, falling back to black for
 * any constant not listed.
 */
package com.mx.garralia.app.plurk;

import com.google.jplurk.Qualifier;

public class ColorUtils {
    
    public static int getColor(Qualifier q){
        // Returns a resource id, not a color value, so callers resolve it through Resources. A
        // null qualifier throws NullPointerException at the switch.
        int color = R.color.black;
        
        switch (q){
            // NULL uses the same freestyle color as FREESTYLE.
            case NULL:color=R.color.qualifier_color_freestyle;break;
            case WANTS:color=R.color.qualifier_color_wants;break;
            case NEEDS:color=R.color.qualifier_color_needs;break;
            case SAYS:color=R.color.qualifier_color_says;break;
            case ASKS:color=R.color.qualifier_color_asks;break;
            case WONDERS:color=R.color.qualifier_color_wonders;break;
            case FREESTYLE:color=R.color.qualifier_color_freestyle;break;                
            case IS:color=R.color.qualifier_color_is;break;
            case SHARES:color=R.color.qualifier_color_shares;break;
            case WILL:color=R.color.qualifier_color_will;break;
            case FEELS:color=R.color.qualifier_color_feels;break;
            case WISHES:color=R.color.qualifier_color_wishes;break;
            case LIKES:color=R.color.qualifier_color_likes;break;
            case LOVES:color=R.color.qualifier_color_loves;break;
            case HAS:color=R.color.qualifier_color_has;break;
            case WAS:color=R.color.qualifier_color_was;break;
            case THINKS:color=R.color.qualifier_color_thinks;break;
            case HATES:color=R.color.qualifier_color_hates;break;
            case GIVES:color=R.color.qualifier_color_gives;break;
            case HOPES:color=R.color.qualifier_color_hopes;break;
        }
        
        return color;
    }
}
