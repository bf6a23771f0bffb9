/*
 * Builds a context-menu row as a LinearLayout inflated from the context_menu_item layout, with its
 * title and icon views filled in by the constructors. Callers can supply the title and icon as
 * text, resource ids or a drawable. The command, icon and title ids are kept in fields. setItem
 * copies those ids from another MxMenuItem and shows them after resolving them through the app
 * resources.
 */
package com.mx.braretro;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.app.plurk.R;

public class MxContextMenuItem extends LinearLayout implements MxMenuItem {
    private int mCommandId;
    private int mIconId;
    private int mTitleId;

    /**
     * Only inflates the layout: no title or icon is set, and all three ids stay 0.
     */
    public MxContextMenuItem(Context c) {
        super(c);
        LayoutInflater factory = LayoutInflater.from(c);
        factory.inflate(R.layout.context_menu_item, this);

    }
    /**
     * Sets the title text only, so the icon view keeps whatever the layout gives it and getIconId
     * and getTitleId return 0.
     */
    public MxContextMenuItem(Context c, CharSequence title, int commandId) {
        super(c);
        LayoutInflater.from(c).inflate(R.layout.context_menu_item, this);
        ((TextView)findViewById(R.id.context_menu_item_title)).setText(title);
        mCommandId = commandId;
    }

    /**
     * This is the only constructor that records the icon and title resource ids, so getIconId and
     * getTitleId return them afterwards.
     */
    public MxContextMenuItem(Context c, int iconId, int cmdId, int titleId) {
        super(c);
        LayoutInflater.from(c).inflate(R.layout.context_menu_item, this);
        ((ImageView)findViewById(R.id.context_menu_item_icon)).setImageResource(iconId);
        ((TextView)findViewById(R.id.context_menu_item_title)).setText(titleId);
        mIconId = iconId;
        mCommandId = cmdId;
        mTitleId = titleId;
    }

    /**
     * Shows the given drawable and text directly; no resource ids exist for them, so the icon and
     * title ids stay 0.
     */
    public MxContextMenuItem(Context c, CharSequence title, Drawable icon, int commandId) {
        super(c);
        LayoutInflater.from(c).inflate(R.layout.context_menu_item, this);
        ((ImageView)findViewById(R.id.context_menu_item_icon)).setImageDrawable(icon);
        ((TextView)findViewById(R.id.context_menu_item_title)).setText(title);
        mCommandId = commandId;
    }

    public int getCommandId() {
        return mCommandId;
    }

    public void setCommandId(int commandId) {
        mCommandId = commandId;
    }

    /**
     * Changes only the icon view, not mIconId, so getIconId can afterwards disagree with what is
     * shown; setTitle behaves the same way for the title.
     */
    public void setIcon(Drawable icon) {
        ((ImageView)findViewById(R.id.context_menu_item_icon)).setImageDrawable(icon);
    }

    public void setTitle(CharSequence title) {
        ((TextView)findViewById(R.id.context_menu_item_title)).setText(title);
    }

    public int getIconId() {
        return mIconId;
    }
    public int getTitleId() {
        return mTitleId;
    }
    /**
     * Both ids of the source item must be valid resource ids, because they are resolved through
     * Resources here; an id such as 0 or -1 makes the lookup throw Resources.NotFoundException.
     */
    public void setItem(MxMenuItem item) {
        mCommandId = item.getCommandId();
        mIconId = item.getIconId();
        mTitleId = item.getTitleId();
        ((ImageView)findViewById(R.id.context_menu_item_icon)).setImageDrawable(getContext().getResources().getDrawable(item.getIconId()));
        ((TextView)findViewById(R.id.context_menu_item_title)).setText(getContext().getResources().getText(item.getTitleId()));
    }
	@Override
	public int getGroupId() {
		return 0;
	}
	@Override
	public Drawable getIcon() {
		return null;
	}
	@Override
	public CharSequence getTitle() {
		return null;
	}
	@Override
	public boolean isVisible() {
		return false;
	}
	@Override
	public void setGroupId(int groupId) {
		
	}
	@Override
	public void setVisible(boolean visible) {

	}
}
