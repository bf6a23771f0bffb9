/*
 * Skins the list by tiling the plurk background drawable behind it and using the plurk item
 * drawable as its selection highlight.
 */
package com.mx.garralia.app.plurk;

import android.content.Context;
import android.util.AttributeSet;

import com.mx.braretro.MxListView;
import com.mx.utils.AppUtils;

public class MxPlurkListView extends MxListView {

    public MxPlurkListView(Context context) {
        super(context);
    }

    public MxPlurkListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setSkin() {
        AppUtils.setTileBackground(getResources(), R.drawable.bg, this);
        setSelector(R.drawable.plurk_list_item_bg);
    }
}
