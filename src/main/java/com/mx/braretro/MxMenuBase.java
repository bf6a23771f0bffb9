package com.mx.braretro;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu shown in a PopupWindow over mainViewContainer. Items are kept in mMenuItems; the
 * subclass's initlize() fills mAdapter from them before each show, and its rows are the views
 * getItemView returns.
 */
public abstract class MxMenuBase implements MxMenu {
    protected Context mContext;
    protected ArrayAdapter<MxMenuItem> mAdapter;
    protected List<MxMenuItem> mMenuItems = new ArrayList<MxMenuItem>();
    protected MxMenuItem.MxMenuItemClickListener mItemClickListener;

    private ViewGroup mMainViewContainer;
    private PopupWindow mPopup;
    /**
     * Set while hide() dismisses the popup, so the dismiss listener does not call hide() again.
     */
    private boolean mHiding = false;

    public MxMenuBase(ViewGroup mainViewContainer, MxMenuItem.MxMenuItemClickListener l, int width, int height) {
        mMainViewContainer = mainViewContainer;
        mContext = mainViewContainer.getContext();
        mItemClickListener = l;
        mAdapter = new ArrayAdapter<MxMenuItem>(mContext, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getItemView(position);
            }
        };
        mPopup = new PopupWindow(width, height);
        mPopup.setFocusable(true);
        mPopup.setOutsideTouchable(true);
        // A background lets a touch outside or the back key dismiss the popup.
        mPopup.setBackgroundDrawable(new ColorDrawable(0));
        mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (!mHiding)
                    hide();
            }
        });
    }

    public MxMenuBase(ViewGroup mainViewContainer, MxMenuItem.MxMenuItemClickListener l) {
        this(mainViewContainer, l, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setMenuView(View view) {
        mPopup.setContentView(view);
    }

    /**
     * Rebuilds the rows, then shows the popup at x, y relative to gravity in the container's window.
     */
    public void showMenu(int gravity, int x, int y) {
        initlize();
        mPopup.showAtLocation(mMainViewContainer, gravity, x, y);
    }

    @Override
    public void hide() {
        mHiding = true;
        mPopup.dismiss();
        mHiding = false;
    }

    @Override
    public boolean isShowing() {
        return mPopup.isShowing();
    }

    public void clear() {
        mMenuItems.clear();
        mAdapter.clear();
    }

    public MxMenuItem getItemAt(int index) {
        return mMenuItems.get(index);
    }

    /**
     * The first item with this command id, or null.
     */
    public MxMenuItem getItemById(int commandId) {
        for (MxMenuItem item : mMenuItems) {
            if (item.getCommandId() == commandId)
                return item;
        }
        return null;
    }

    @Override
    public void add(MxMenuItem item) {
        mMenuItems.add(item);
    }

    /**
     * A null icon keeps the item layout's own image.
     */
    public void add(String title, Drawable icon, int commandId) {
        MxMenuItem item = createMenuItemImpl();
        item.setTitle(title);
        if (icon != null)
            item.setIcon(icon);
        item.setCommandId(commandId);
        add(item);
    }

    public void add(String title, int commandId) {
        add(title, null, commandId);
    }

    public void setItemClickListener(MxMenuItem.MxMenuItemClickListener l) {
        mItemClickListener = l;
    }

    public abstract MxMenuItem createMenuItemImpl();

    public abstract View getItemView(int position);

    public abstract void initlize();
}
