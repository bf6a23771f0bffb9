/*
 * Defines what a menu entry offers: a command id, an icon and a title as resource ids or as a
 * drawable and text, a group id, visibility, and setItem to copy another entry. The nested
 * listener receives the clicked item together with the ContextMenuInfo of the view the menu was
 * opened for.
 */
package com.mx.braretro;

import android.graphics.drawable.Drawable;
import android.view.ContextMenu;

public interface MxMenuItem {
    public interface MxMenuItemClickListener {
        void onMxMenuItemClick(MxMenuItem item, ContextMenu.ContextMenuInfo menuInfo);
    }
    public int getCommandId();

    public void setCommandId(int commandId);
    public void setIcon(Drawable icon);
    public void setTitle(CharSequence title);
    public int getIconId();
    public int getTitleId();
    public int getGroupId();
    public void setGroupId(int groupId);
    public boolean isVisible();
    public void setVisible(boolean visible);
    public void setItem(MxMenuItem item);
    public Drawable getIcon();
   public CharSequence getTitle();
}
