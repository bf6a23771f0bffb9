/*
 * Shows a paged grid menu of at most mColumns × mRows cells, built from the visible entries of
 * mMenuItems. updateView picks the next page after mPageTail or the previous page before
 * mPageHead. It gives up one cell to a back item when earlier visible items exist and one to a
 * more item when later ones exist. Tapping those items pages again, while any other tap hides the
 * menu and passes the item on to the click listener. hide resets the page bounds to -1, so
 * initlize rebuilds from the first page, and skin broadcasts re-apply the background and selector.
 */
package com.mx.garralia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.mx.garralia.app.plurk.R;
import com.mx.braretro.BroadcastDispatcher;
import com.mx.braretro.MxMenuBase;
import com.mx.braretro.MxMenuItem;
import com.mx.braretro.MxMenuItemImpl;
import com.mx.braretro.SkinResource;
import com.mx.utils.Log;
import com.mx.utils.Utils;

import java.util.ArrayList;

public class MainMenu extends MxMenuBase implements BroadcastDispatcher.BroadcastListener {
    private static final String LOGTAG = "MainMenu";
    private View mMainView;
    protected MxMenuItem mBackItem;
    protected MxMenuItem mMoreItem;
    protected int mColumns = 4;
    protected int mRows = 2;
    /**
     * mPageHead and mPageTail are mMenuItems indices, not positions in the visible list, of the
     * first and last items on the current page. A value of -1 means no page has been built.
     */
    private int mPageHead = -1;
    private int mPageTail = -1;
    /**
     * hide calls this listener without a null check, so it must be non-null whenever hide runs.
     */
    MenuDismissListener mMenuDismissListener = null;

    public static interface MenuDismissListener{
        void onMenuDismiss();
    }

    public MainMenu(ViewGroup mainContainer, MxMenuItem.MxMenuItemClickListener itemListener, MenuDismissListener dismissListener) {
        super(mainContainer, itemListener);
        mMenuDismissListener = dismissListener;
        mMainView = View.inflate(mContext, R.layout.menu_main_view, null);
        GridView grid = (GridView) mMainView.findViewById(R.id.menu_main_grid_view);
        grid.setNumColumns(4);
        grid.setSelector(SkinResource.getInstance().getDrawable(
                R.drawable.m_menu_item_bg));

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds the page items followed by any back or more item, so the
                // command id decides between paging and a regular action.
                MxMenuItem item = mAdapter.getItem(position);
                switch (item.getCommandId()) {
                // "more" item
                case CommandDef.EVENT_MENU_SHOW_MORE:updateView(true);
                    break;
                // "back" item
                case CommandDef.EVENT_MENU_BACK_MAIN:updateView(false);
                    break;
                // hide runs before the listener is told, so the page state has already been reset
                // when the item's action executes.
                default:hide();
                    mItemClickListener.onMxMenuItemClick(item, null);
                    break;
                }
            }
        });

        setMenuView(mMainView);
        grid.setAdapter(mAdapter);
        changeSkin();
        // After this registration, every "skin_broadcast" action reruns changeSkin through
        // onReceiveAction.
        BroadcastDispatcher.getInstance().registerBroadcastListener(
                "skin_broadcast", this);
    }

    /**
     * Returns the mMenuItems positions of the visible items, in ascending order.
     */
    private ArrayList<Integer> getAllVisibleItemIndexs() {
        ArrayList<Integer> itemToShow = new ArrayList<Integer>();
        for (int i = 0; i < mMenuItems.size(); i++) {
            if (mMenuItems.get(i).isVisible()) {
                itemToShow.add(i);
            }
        }
        return itemToShow;
    }

    /**
     * A forward pick collects up to max visible indices above mPageTail in ascending order. A
     * backward pick walks from the end, collects up to max indices below mPageHead, then reverses
     * them so the result is ascending. For example, with visible items 0–14, max 8 and mPageHead
     * 13, the backward pick is 5–12.
     */
    private ArrayList<Integer> getItemToShowIndexs(ArrayList<Integer> allVisibleItem, boolean nextPage) {
        int max = mColumns * mRows;
        ArrayList<Integer> itemToShow = new ArrayList<Integer>(max);
        if (nextPage) {
            for (int i = 0; i < allVisibleItem.size() && itemToShow.size() < max; i++) {
                if (allVisibleItem.get(i) > mPageTail) {
                    itemToShow.add(allVisibleItem.get(i));
                }
            }
        } else {
            for (int i = allVisibleItem.size() - 1; i >= 0 && itemToShow.size() < max; i--) {
                if (allVisibleItem.get(i) < mPageHead) {
                    itemToShow.add(allVisibleItem.get(i));
                }
            }
            Integer[] tempArr = itemToShow.toArray(new Integer[0]);
            itemToShow.clear();
            for (int i = tempArr.length - 1; i >= 0; i--) {
                itemToShow.add(tempArr[i]);
            }
        }
        Log.v("MxMainMenu", "visible=" + allVisibleItem.size() + "; show=" + itemToShow.size());
        return itemToShow;
    }

    private void updateView(boolean nextPage) {
        ArrayList<Integer> allVisibleItem = getAllVisibleItemIndexs();
        ArrayList<Integer> showItem = getItemToShowIndexs(allVisibleItem, nextPage);
        // An empty pick leaves the current page as it is. A non-empty pick also guarantees that
        // allVisibleItem is non-empty for the get calls below.
        if (showItem.isEmpty()) return;

        int showCount = showItem.size();
        int avaibleUnit = mColumns * mRows;
        
        int showFirstPos = showItem.get(0);
        int showLastPos = showItem.get(showCount - 1);
        int visbleFirstPos = allVisibleItem.get(0);
        int visbleLastPos = allVisibleItem.get(allVisibleItem.size() - 1);
        // Back or more is needed only when visible items exist before or after the picked range.
        boolean showBack = showFirstPos > visbleFirstPos ? true : false;
        boolean showMore = showLastPos < visbleLastPos ? true : false;
        // Back and more each take one cell from avaibleUnit. For example, with 15 visible items
        // 0–14 and a first page ending at 6, the forward pick is 7–14. Back is needed, which
        // leaves 7 cells, and eight items exceed that, so more is added as well and cells remain
        // for 7–12.
        if (showBack) avaibleUnit--;
        // A forward page whose collected items do not all fit still needs the more item.
        if (nextPage && showCount > avaibleUnit) showMore = true;
        if (showMore) avaibleUnit--;

        // Notifications are held back while the adapter is rebuilt and sent once by
        // notifyDataSetChanged at the end.
        mAdapter.setNotifyOnChange(false);
        mAdapter.clear();
        if (nextPage) {
            int i = 0;
            for (i = 0; i < avaibleUnit && i < showItem.size(); i++) {
                mAdapter.add(mMenuItems.get(showItem.get(i)));
            }
            mPageHead = showItem.get(0);
            // mPageTail becomes the last item actually added, so items cut off to make room for
            // back or more start the next forward page.
            mPageTail = showItem.get(i - 1);
        } else {
            // A backward page keeps the last avaibleUnit items of the pick, so it ends right
            // before the old head. For example, a pick of 5–12 with 6 cells gives start 2 and
            // shows items 7–12.
            int start = showItem.size() - avaibleUnit;
            mPageHead = showItem.get(start);
            mPageTail = showItem.get(showItem.size() - 1);
            for (int i = start; i < showItem.size(); i++) {
                mAdapter.add(mMenuItems.get(showItem.get(i)));
            }
        }
        // Default back and more items are created only if setBackMenuItem or setMoreMenuItem has
        // not already supplied them.
        if (mBackItem == null) {
            createBackMenuItem();
        }

        if (mMoreItem == null) {
            createMoreMenuItem();
        }

        // Back and more are added after the page items, so they fill the last cells.
        if (showBack) {
            mAdapter.add(mBackItem);
        }

        if (showMore) {
            mAdapter.add(mMoreItem);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void initlize() {
        // The first page is built only when no page is current.
        if (mPageHead == -1 && mPageTail == -1) {
            updateView(true);
        }
    }

    @Override
    public void show() {
        if (isShowing()) {
            return;
        }
        // The menu is raised by the height of bottom_content, and mContext must be an Activity for
        // this lookup. Before that view is laid out its height reads 0, so address_panel_height
        // minus one Utils.getDentisy unit is used instead.
        View bottomPanel = ((Activity)mContext).findViewById(R.id.bottom_content);
        int vGap = bottomPanel.getHeight();
        if (vGap == 0) {
            vGap = (int) ((int) mContext.getResources().getDimension(R.dimen.address_panel_height) - 1.0F*Utils.getDentisy(mContext));
        }
        showMenu(Gravity.BOTTOM, 0, vGap);
    }

    @Override
    public void hide() {

        mPageHead = -1;
        mPageTail = -1;
        mAdapter.clear();
        super.hide();
        mMenuDismissListener.onMenuDismiss();
    }

    @Override
    public MxMenuItem createMenuItemImpl() {
        return new MxMenuItemImpl(mContext, R.layout.menu_grid_item, R.id.menu_main_view_item_text, R.id.menu_main_view_item_icon);
    }

    @Override
    public View getItemView(int position) {
        MxMenuItemImpl v = (MxMenuItemImpl) mAdapter.getItem(position);
        // Each cell is sized to menu_item_width by menu_item_height.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams((int) mContext.getResources().getDimension(R.dimen.menu_item_width), (int) mContext.getResources().getDimension(R.dimen.menu_item_height));
        v.setLayoutParams(lp);
        return v;
    }

    public void setMoreMenuItem(MxMenuItem item) {
        // Setting the paging command id makes the grid click handler treat a caller-supplied item
        // as the more item.
        item.setCommandId(CommandDef.EVENT_MENU_SHOW_MORE);
        mMoreItem = item;
    }

    public void setBackMenuItem(MxMenuItem item) {
        item.setCommandId(CommandDef.EVENT_MENU_BACK_MAIN);
        mBackItem = item;
    }
    private void createMoreMenuItem() {
        mMoreItem = createMenuItemImpl();
        mMoreItem.setCommandId(CommandDef.EVENT_MENU_SHOW_MORE);
        mMoreItem.setIcon(mContext.getResources().getDrawable(R.drawable.m_menu_more));
        mMoreItem.setTitle(mContext.getResources().getString(R.string.menu_more));
    }
    private void createBackMenuItem() {
        mBackItem = createMenuItemImpl();
        mBackItem.setCommandId(CommandDef.EVENT_MENU_BACK_MAIN);
        mBackItem.setIcon(mContext.getResources().getDrawable(R.drawable.tb_btn_return));
        mBackItem.setTitle(mContext.getResources().getString(R.string.menu_back));
    }
    private void changeSkin() {
        mMainView.setBackgroundDrawable(SkinResource.getInstance().getDrawable(R.drawable.m_menu_bg));
        GridView grid=(GridView)mMainView.findViewById(R.id.menu_main_grid_view);
        grid.setSelector(SkinResource.getInstance().getDrawable(R.drawable.m_menu_item_bg));
    }
    @Override
    public void onReceiveAction(Context context, Intent intent) {
        // Only the skin action triggers a re-skin, and any other action is ignored.
        if (intent.getAction().equals("skin_broadcast")) {
            changeSkin();
            Log.e(LOGTAG, "mainMenu change skin");
        }
    }
}
