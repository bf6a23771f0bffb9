/*
 * Builds a ListView with a transparent cache colour, no dividers and a skinned tiled background. A
 * long click opens a context menu. Both context-menu callbacks go to the delegate set with
 * setMxContextMenuListener; with no delegate, creation returns false and item clicks are dropped.
 * Each constructor registers the view for "skin_broadcast" with the BroadcastDispatcher singleton,
 * and a received skin broadcast re-applies the background and refreshes the rows.
 */
package com.mx.braretro;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.mx.garralia.app.plurk.R;
import com.mx.utils.AppUtils;

public class MxListView extends ListView implements MxContextMenu.MxContextMenuListener ,
    BroadcastDispatcher.BroadcastListener {

    public void setMxContextMenuListener(MxContextMenu.MxContextMenuListener listener) {
        mDelegateListener = listener;
    }
    public MxListView(Context context) {
        super(context);
        init();
    }

    public MxListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MxListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // A transparent cache colour hint lets the tiled background show through while the list
        // scrolls.
        setCacheColorHint(Color.TRANSPARENT);
        setDividerHeight(0);
        setLongClickable(true);
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // showContextMenu passes the request up through the parents'
                // showContextMenuForChild, which MxMainFrameLayout overrides to show its own menu.
                showContextMenu();
                // Returning true consumes the long click.
                return true;
            }
        });
        setSkin();
        BroadcastDispatcher.getInstance().registerBroadcastListener("skin_broadcast", this);
    }

    /**
     * Shown again (the client view container re-adds a view on every switch): the list lays out
     * what its adapter changed meanwhile, or it takes no touches until it does.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        requestLayout();
    }

    private MxContextMenu.MxContextMenuListener mDelegateListener;
    public boolean onCreateMxContextMenu(MxContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {

        // A false result tells the caller not to show the custom menu.
        return mDelegateListener != null ? mDelegateListener.onCreateMxContextMenu(menu, view, menuInfo)
                : false;
    }

    public void onMxMenuItemClick(MxMenuItem item,
            ContextMenu.ContextMenuInfo menuInfo) {
        if (mDelegateListener != null)
            mDelegateListener.onMxMenuItemClick(item, menuInfo);

    }
    /**
     * The background tile is looked up by its skin resource id, so it follows the skin that is
     * currently active.
     */
    protected void setSkin() {
        AppUtils.setTileBackground(SkinResource.getInstance().getSkinResources(),
                SkinResource.getInstance().getSkinResourceId(R.drawable.list_bg), this);
        // Rows are refreshed for the new skin, but only when the adapter is a BaseAdapter; other
        // adapters are left alone.
        if (getAdapter() instanceof BaseAdapter)
            ((BaseAdapter)getAdapter()).notifyDataSetChanged();
    }
    @Override
    public void onReceiveAction(Context context, Intent intent) {
        if (intent.getAction().equals("skin_broadcast")) {
            setSkin();
        }


    }
}
