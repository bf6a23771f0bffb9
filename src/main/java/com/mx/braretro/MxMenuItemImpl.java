/*
 * Builds a menu row as a LinearLayout inflated from a caller-chosen layout, and is told the ids of
 * its title and icon subviews, so one class serves any row layout. The initlize overloads fill
 * those views and the stored ids, and return this for chaining. getTitle and getIcon read back
 * from the views. setItem copies ids from another item. New items are visible and in group 0, and
 * MxContextMenu.initlize shows only visible ones.
 */
package com.mx.braretro;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MxMenuItemImpl extends LinearLayout implements MxMenuItem {
    private int mCommandId;
    /**
     * -1 marks an icon or title resource id that was never set; setItem checks it before
     * resolving.
     */
    private int mIconId = -1;
    private int mTitleId = -1;
    private int mGroup; 
    private boolean mVisible = true;
    private int mTitleViewId = -1;
    private int mIconViewId = -1;
    /**
     * The inflated layout must contain a TextView with titleViewId and an ImageView with
     * iconViewId; otherwise the setters and getters fail on a null findViewById result.
     */
    public MxMenuItemImpl(Context c, int itemViewId, int titleViewId, int iconViewId) {
        super(c);
        LayoutInflater factory = LayoutInflater.from(c);
        factory.inflate(itemViewId, this);
        mTitleViewId = titleViewId;
        mIconViewId = iconViewId;
    }

    /**
     * For example, initlize(titleRes, iconRes, 5) shows both resources, records both ids and sets
     * command 5.
     */
    public MxMenuItemImpl initlize(int titleId, int iconId, int cmdId) {
        ((TextView)findViewById(mTitleViewId)).setText(titleId);
        ((ImageView)findViewById(mIconViewId)).setImageResource(iconId);
        mTitleId = titleId;
        mIconId = iconId;
        mCommandId = cmdId;
        return this;
    }

    /**
     * The icon view keeps the image from the layout, and mIconId keeps its earlier value, -1 on a
     * fresh item.
     */
    public MxMenuItemImpl initlize(int titleId, int cmdId) {
        ((TextView)findViewById(mTitleViewId)).setText(titleId);
        mTitleId = titleId;
        mCommandId = cmdId;
        return this;
    }
    /**
     * Text and drawable are shown, but mTitleId and mIconId are not updated, so a fresh item built
     * this way still reports -1 for both.
     */
    public MxMenuItemImpl initlize(Context c, CharSequence title, Drawable icon, int cmdId) {
        ((TextView)findViewById(mTitleViewId)).setText(title);
        // A null icon leaves the layout's image in place.
        if (icon != null)
            ((ImageView)findViewById(mIconViewId)).setImageDrawable(icon);
        mCommandId = cmdId;
        return this;
    }

    public int getCommandId() {
        return mCommandId;
    }

    public void setCommandId(int commandId) {
        mCommandId = commandId;
    }

    public void setIcon(Drawable icon) {
        ((ImageView)findViewById(mIconViewId)).setImageDrawable(icon);
    }

    public void setTitle(CharSequence title) {
        ((TextView)findViewById(mTitleViewId)).setText(title);
    }

    public int getIconId() {
        return mIconId;
    }
    public int getTitleId() {
        return mTitleId;
    }

    @Override
    public CharSequence getTitle() {
        TextView t = (TextView)findViewById(mTitleViewId);
        return t.getText();
    }

    @Override
    public Drawable getIcon() {
        return ((ImageView)findViewById(mIconViewId)).getDrawable();
    }
    public void setItem(MxMenuItem item) {
        mCommandId = item.getCommandId();
        mIconId = item.getIconId();
        mTitleId = item.getTitleId();
        // A view is changed only when both the resource id and the view id are set. A source item
        // built with the CharSequence overload reports -1 ids, so only the command id (and the -1
        // ids) are copied and both views stay as they were.
        if (-1 != mIconId && -1 != mIconViewId)
            ((ImageView)findViewById(mIconViewId)).setImageDrawable(getContext().getResources().getDrawable(mIconId));
        if (-1 != mTitleId && -1 != mTitleViewId)
            ((TextView)findViewById(mTitleViewId)).setText(getContext().getResources().getText(mTitleId));
    }

    @Override
    public int getGroupId() {
        return mGroup;
    }
    
    @Override
    public void setGroupId(int groupId) {
        mGroup = groupId;
    }
    
    @Override
    public void setVisible(boolean visible) {
        mVisible = visible;
    }
    @Override
    public boolean isVisible() {
        return mVisible;
    }

}
