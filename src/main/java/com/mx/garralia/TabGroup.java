package com.mx.garralia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * The scrolling strip that holds the tab widgets of TabPanel (root of tp_custom_tab_group).
 */
public class TabGroup extends HorizontalScrollView {

    public TabGroup(Context context) {
        this(context, null);
    }

    public TabGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
    }
}
