/*
 * Builds a context menu that shows its items as rows of a ListView inflated from the context-menu
 * layout. The ListView uses the inherited mAdapter. initlize refills that adapter with the visible
 * entries of mMenuItems, and getItemView gives each entry a full-width row of fixed height. A row
 * click takes the item at that position, calls hide() and clear(), and passes the item to
 * onContextMenuItemClick, a no-op hook that subclasses override to act on the choice.
 */
package com.mx.braretro;

import android.content.Context;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mx.garralia.app.plurk.R;

public class MxContextMenu extends MxMenuBase {
    boolean centerLayout = false;
    private Context mContext;
    public MxContextMenu(ViewGroup mainViewContainer, MxMenuItem.MxMenuItemClickListener l, int width, int height) {
        super(mainViewContainer, l, width, height);
        mContext = mainViewContainer.getContext();
        final View menuView = View.inflate(mContext, R.layout.context_menu_view, null);
        ListView gridView = (ListView)menuView.findViewById(R.id.context_menu_grid_view);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is looked up before hide() and clear() run, so the position is resolved
                // against the entries as they were shown.
                MxMenuItem item = getItemAt(position);
                hide();
                clear();
                onContextMenuItemClick(item);
            }
        });
        setMenuView(menuView);
        gridView.setAdapter(mAdapter);

    }

    public MxContextMenu(ViewGroup mainViewContainer, MxMenuItem.MxMenuItemClickListener l) {
        // Both menu dimensions wrap their content.
        this(mainViewContainer, l, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void show() {}
    @Override
    public View getItemView(int position) {
        // Adapter entries are the item views themselves, so every item added to the adapter must
        // be an MxMenuItemImpl, or this cast throws ClassCastException.
        MxMenuItemImpl itemView = (MxMenuItemImpl)mAdapter.getItem(position);
        // A list child needs AbsListView.LayoutParams; the height comes from a dimension resource
        // and the cast to int truncates it.
        itemView.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int)mContext.getResources().getDimension(R.dimen.context_menu_item_height)));
        return itemView;
    }
    @Override
    public MxMenuItem createMenuItemImpl() {
        return new MxMenuItemImpl(mContext, R.layout.context_menu_item, R.id.context_menu_item_title,
                R.id.context_menu_item_icon);
    }

    @Override
    public void initlize() {
        // Automatic change notification is switched off so the clear and each add do not refresh
        // the list one by one; a single notifyDataSetChanged at the end does it.
        mAdapter.setNotifyOnChange(false);
        mAdapter.clear();
        for (MxMenuItem item: mMenuItems) {
            // Hidden items are left out, so adapter positions, and the positions seen by the click
            // listener, count only visible items.
            if (item.isVisible())
                mAdapter.add(item);
        }
        mAdapter.notifyDataSetChanged();
    }

    protected void onContextMenuItemClick(MxMenuItem item) {}

    /**
     * The create callback returns true when it has filled the menu and wants it shown;
     * MxMainFrameLayout uses a false return to fall back to the default context menu.
     */
    public static interface MxContextMenuListener extends MxMenuItem.MxMenuItemClickListener {
        public boolean onCreateMxContextMenu(MxContextMenu menu, View view,
                ContextMenu.ContextMenuInfo menuInfo);
    }
}
