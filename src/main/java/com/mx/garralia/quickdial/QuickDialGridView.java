/*
 * Passes the MxContextMenu callbacks of this grid on to whatever MxGridViewContextMenuListener was
 * set last, so the code that owns the grid's items builds the menu and handles its clicks. The
 * listener may be null; then menu creation returns false and item clicks are dropped.
 */
package com.mx.garralia.quickdial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.GridView;

import com.mx.braretro.MxContextMenu;
import com.mx.braretro.MxMenuItem;

/**
 * A GridView whose context menu is an MxContextMenu; building it and its clicks go to the
 * MxGridViewContextMenuListener.
 */
public class QuickDialGridView extends GridView implements MxContextMenu.MxContextMenuListener
{
    /**
     * Implemented by the owner of the grid: the first method fills the menu and its result is
     * returned unchanged from onCreateMxContextMenu, the second receives the chosen item with the
     * same menu info.
     */
    public static interface MxGridViewContextMenuListener
    {
        boolean onCreateMxGridViewContextMenu(MxContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo);
        
        void onMxGridViewMenuItemClick(MxMenuItem item, ContextMenu.ContextMenuInfo menuInfo);
    }
    
    private MxGridViewContextMenuListener mListener;
    
    public QuickDialGridView(Context context)
    {
        super(context);
    }
    
    public QuickDialGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public QuickDialGridView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    public void setMxGridViewContextMenuListener(MxGridViewContextMenuListener listener)
    {
        // Replaces any earlier listener; passing null detaches it.
        mListener = listener;
    }
    
    /**
     * Without a listener no menu is built, and the platform menu is tried instead.
     */
    @Override
    public boolean onCreateMxContextMenu(MxContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        return mListener != null ? mListener.onCreateMxGridViewContextMenu(menu, view, menuInfo) : false;
    }
    
    @Override
    public void onMxMenuItemClick(MxMenuItem item, ContextMenu.ContextMenuInfo menuInfo)
    {
        if (mListener != null)
            mListener.onMxGridViewMenuItemClick(item, menuInfo);
    }
}
