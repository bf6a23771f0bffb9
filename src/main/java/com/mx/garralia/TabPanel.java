/*
 * A custom tab bar: a ViewGroup that lays out a TabGroup container holding a TabWidget row of tab
 * views, with an add-tab button placed right after the container. Tab clicks, long clicks and
 * removals flow from TabWidget to the TabPanelEventListener set by the owner, and selecting a tab
 * asks the container to scroll when that tab sits near either edge. A fromOutside flag keeps
 * caller-driven selections and removals from calling back into the listener. Tab, button and panel
 * backgrounds come from SkinResource and are reapplied whenever a "skin_broadcast" action arrives.
 */
package com.mx.garralia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.app.plurk.R;
import com.mx.braretro.BroadcastDispatcher;
import com.mx.braretro.SkinResource;
import com.mx.utils.Log;

/**
 * 支持分页浏览的自制标签栏控件
 */
public class TabPanel extends ViewGroup implements View.OnClickListener, BroadcastDispatcher.BroadcastListener {

    private static final String LOGTAG = "TabPanel";
    
    public interface TabPanelEventListener {
    	/**
    	 * 添加新的标签
    	 */
        void onAddNewTab();
       /**
        * 标签切换
        * @param tabIndex
        */
        void onTabChange(int tabIndex);
        /**
         * 长按标签
         * @param tabIndex 标签index
         */
        void onLongClick(int tabIndex);
        
        /**
         * Called before a user-driven removal; returning false keeps the tab in place.
         */
        boolean onRemoveTab(int tabIndex);
        /**
         * 点击标签
         * @param tabIndex 标签index
         */
        void onTabClick(int tabIndex);
    }

    /**
     * Internal link through which TabWidget hands a clicked, not-yet-selected tab back to the
     * panel, which selects it.
     */
    interface OnTabChangedListener {
        void onTabSelectionChanged(int tabIndex, boolean clicked);
    }

    class TabItem {
        String mTitle;

        TabItem(String str) {
            mTitle = str;

        }

        /**
         * Builds a fresh tab view from the layout, applies the current skin's tab background and
         * puts mTitle in its title TextView.
         */
        View createItemView() {
        	//为标签动态创建布局文件
            View view = View.inflate(getContext(), R.layout.tp_tab_indicator,null);
            //设置标签背景
            view.setBackgroundDrawable(SkinResource.getInstance().getDrawable(R.drawable.tp_tab_indicator));
            //显示标签文字
            TextView tv = (TextView)view.findViewById(R.id.title);
            tv.setText(mTitle);

            return view;

        }

    }

    //增加标签按钮
    private LinearLayout mAddNewBtn;

    private TabGroup mTabGroup;

    public class TabWidget extends LinearLayout {
        /**
         * Index of the selected child, or -1 once every tab has been removed.
         */
        private int mSelectedTab = 0;

        private OnTabChangedListener mTabChangeListener;

        private OnClickListener mTabClickListener = new OnClickListener() {
            public void onClick(View v) {
                // A tap on the tab that is already selected is reported as onTabClick; a tap on
                // any other tab goes through mTabChangeListener, which selects it and in turn
                // fires onTabChange.
                int tabIndex = getViewIndex(v);
                if ((mSelectedTab == tabIndex)) {
                    mTabPanelEventListener.onTabClick(tabIndex);
                } else if(mTabChangeListener!=null){
                    mTabChangeListener.onTabSelectionChanged(tabIndex, true);
                }
            }

        };
        
        private  OnLongClickListener mTabLongClickListener = new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if(mTabPanelEventListener==null)return false;
                int selIndex = getCurTabIndex();
                View selView =mTabWidget.getSelectItemView();
                // Only the currently selected tab reacts to a long press; for any other tab,
                // returning false leaves the event unconsumed.
                if(selView==null||selView!=v)return false;
                
                mTabPanelEventListener.onLongClick(selIndex);
                
                return true;
            }
            
        };

        protected boolean mSelectChanged;

        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            mSelectChanged = true;
            super.onSizeChanged(w, h, oldw, oldh);
        }

        public TabWidget(Context context) {
            super(context);
            initTabWidget();
        }

        void setTabChangeListener(OnTabChangedListener tabChangeListener) {
            mTabChangeListener = tabChangeListener;
        }

        private void initTabWidget() {
            setOrientation(HORIZONTAL);
            setFocusable(false);// 屏蔽焦点
        }

        public void setCurrentTab(int index, boolean fromOutside) {

            // Indexes outside the child range are ignored without any change.
            if (index < 0 || index >= getChildCount()) {
                return;
            }
            if (getChildAt(mSelectedTab) != null) {
                getChildAt(mSelectedTab).setSelected(false);
            }
            // fromOutside suppresses onTabChange, so a caller that selects a tab itself is not
            // notified of its own change; reselecting the current index also sends no callback.
            if (index != mSelectedTab && !fromOutside) {
                if (mTabPanelEventListener != null) {
                    mTabPanelEventListener.onTabChange(index);
                }
            }

            mSelectedTab = index;
            View v = getChildAt(mSelectedTab);
            v.setSelected(true);
            mSelectChanged = true;
            // After marking the new tab as selected, the container may be scrolled to bring it
            // into view.
            checkTabPostion(v);
        }

        @Override
        public void addView(View child, int index) {
            if (child.getLayoutParams() == null) {
                // Tabs added without layout params get the configured tab width and height with
                // weight 1.
                final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        TAB_ITEM_WIDTH,
                        TAB_ITEM_HEIGHT, 1);
                lp.setMargins(0, 0, 0, 0);
                child.setLayoutParams(lp);
            }
            child.setClickable(true);
            super.addView(child, index);
            // Listeners are attached on every add, so tabs built elsewhere also report clicks and
            // long presses.
            child.setOnClickListener(mTabClickListener);
            child.setOnLongClickListener(mTabLongClickListener);
        }

        public void setCurrentTab(int index) {
            setCurrentTab(index, false);
        }

        // 用户关闭某一标签之后触发
        // tabIndex 当前关闭标签的index
        // fromOutSide 是否由外部触发
        // nextIndex 下一激活标签的index
        public void removeTab(int tabIndex, boolean fromOutSide, int nextIndex) {
            // Removal goes ahead when there is no listener, when the caller triggered it, or when
            // onRemoveTab agrees; otherwise nothing changes.
            if (mTabPanelEventListener == null || fromOutSide
                    || mTabPanelEventListener.onRemoveTab(tabIndex)) {
            	Log.i("TabcontextMenu", "TabPanel :mTabPanelEventListener  removeTab is working");
                removeViewAt(tabIndex);
                int tabCount = getChildCount();
                if (tabCount > 0) {
                	//判断当前所有的标签数目与控件中记录的下一标签的index
                	//如果控件中记录的数值大于标签数目
                	//则将标签总数减一赋值给下一激活标签的index
                	//保证处于激活状态的标签在正确的范围内
                    int activeIndex = (nextIndex >= tabCount) ? tabCount - 1
                            : nextIndex;
                    //调试
                    Log.d(LOGTAG, "removeTab(); next active index=" + activeIndex);
                    setCurrentTab(activeIndex, fromOutSide);
                } else {
                	//标签总数为0情况下，即用户把所有的标签全部删除
                    mSelectedTab = -1;
                }
            }
        }

        //用户关闭某一标签触发的函数，这是入口函数
        public void removeTab(int tabIndex, boolean fromOutSide) {
            // The tab to the left becomes active, or index 0 when the closed tab was 0 or 1; for
            // example, closing tab 3 activates 2.
            int nextTab = tabIndex-1>0?tabIndex-1:0;
            Log.i("TabcontextMenu", "TabPanel removeTab is workingnextTab" + nextTab +"  tabIndex" + tabIndex);
            removeTab(tabIndex, fromOutSide, nextTab);
        }

        public int getCurTabIndex() {
            return mSelectedTab;
        }

        public View getTab(int index) {
            return getChildAt(index);
        }

        public View getSelectItemView() {
            if (mSelectedTab < 0 && mSelectedTab >= getChildCount()) {
                throw new IllegalStateException("invalid selected index :"
                        + mSelectedTab);
            }
            return getChildAt(mSelectedTab);
        }

        public void checkTabPostion(View v) {
            Rect tabRect = new Rect();
            v.getGlobalVisibleRect(tabRect);
            
            Rect parentRect = new Rect();
            mTabGroup.getGlobalVisibleRect(parentRect);
            
            // The scroll happens only when the tab's right edge is less than one tab width from
            // the screen's left edge or from the container's right edge.
            if (tabRect.right < TAB_ITEM_WIDTH || (parentRect.right-tabRect.right)<TAB_ITEM_WIDTH) {
                // Example: a width of 110 and a selected index of 3 give x = 330 - 55 = 275, half
                // a tab before that tab's left edge at 330.
                int x = TAB_ITEM_WIDTH * getCurTabIndex()
                        - TAB_ITEM_WIDTH / 2;
                int y = mTabGroup.getHeight() + mTabGroup.getPaddingTop();
                mTabGroup.setSmoothScrollingEnabled(true);
                mTabGroup.smoothScrollTo(x, y);
            }
        }

        private int getViewIndex(View v) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Identity search over the children; -1 means the view is not a tab of this row.
                if (child.equals(v)) {
                    return i;
                }
            }
            return -1;
        }

    }

    /**
     * A default that setupTabPanel replaces with the R.dimen.tb_new_tab_width resource.
     */
    protected int mNewBtnPanelWidth = 31;//new tab panel default width

    /**
     * Public and mutable: setupTabPanel overwrites both defaults from dimension resources, and
     * they set the size and scroll steps of tabs.
     */
    public int TAB_ITEM_WIDTH = 110;
    public int TAB_ITEM_HEIGHT = 41;
    
    private TabWidget mTabWidget;

    private TabPanelEventListener mTabPanelEventListener;

    public TabPanel(Context context) {
        super(context);
        setupTabPanel();
        //注册换肤广播监听器，换肤时触发onReceiveAction
        BroadcastDispatcher.getInstance().registerBroadcastListener(
                "skin_broadcast", this);

    }

    public TabPanel(Context context, AttributeSet attr, int defStyles) {
        super(context, attr, defStyles);
        setupTabPanel();
    }

    void setupTabPanel() {
    	//增加标签按钮宽度
        mNewBtnPanelWidth = (int)getContext().getResources().getDimension(
                R.dimen.tb_new_tab_width);
        //标签宽度
        TAB_ITEM_WIDTH = (int)getContext().getResources().getDimension(R.dimen.tb_tab_width);

        TAB_ITEM_HEIGHT = (int)getContext().getResources().getDimension(R.dimen.tb_tab_height);
        
        //标签容器
        mTabGroup = (TabGroup) View.inflate(getContext(),
                R.layout.tp_custom_tab_group, null);
        //标签列表
        mTabWidget = new TabWidget(getContext());
        //标签切换监听
        mTabWidget.setTabChangeListener(new OnTabChangedListener() {

            @Override
            public void onTabSelectionChanged(int tabIndex, boolean clicked) {
                mTabWidget.setCurrentTab(tabIndex);

            }
        });
        mTabGroup.addView(mTabWidget);
        mAddNewBtn = (LinearLayout)View.inflate(getContext(), R.layout.tp_new_tbl_panel, null);
        mAddNewBtn.setClickable(true);
        mAddNewBtn.setOnClickListener(this);
        // Both the button panel and the inner button send clicks to onClick, which asks the
        // listener for a new tab.
        mAddNewBtn.findViewById(R.id.add_new_tab_btn).setOnClickListener(this);

        addView(mTabGroup);
        addView(mAddNewBtn);
        // The skin is applied once at setup; afterwards it changes only through onReceiveAction.
        changeSkin();
    }

    public void addItem(String title,boolean focus, int index) {
    	//调试
        Log.v(LOGTAG, "addItem(); title=" + title + "; index=" + index);
        TabItem item = new TabItem(title);
        View itemView = item.createItemView();
        mTabWidget.addView(itemView, index);
        // A focused tab is selected through mTabHandler on a later message-loop pass; otherwise
        // the view of the current selection is only checked for scrolling.
        if (focus) {
            mTabHandler.obtainMessage(MSG_ACTIVITE_TAB, index, -1)
                    .sendToTarget();
        } else {
            mTabWidget.checkTabPostion(mTabWidget.getSelectItemView());
        }

    }

    public void addItem(String title,boolean focus) {
        // Without an index, the new tab goes at the end of the row.
        addItem(title,focus,getTabCount());
    }

    public void addItem(String title,int index) {
        addItem(title,true, index);
    }

    public void addItem(String title) {
        addItem(title,true);
    }

    /**
     * 重载onMeasure
     * 测量标签容器及增加标签按钮
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	//初始化宽度及高度
        int widthSize = 0, heightSize = 0;
        //取得真实宽度，以像素为单位
        int resolvedWidth = resolveSize(widthSize, widthMeasureSpec);
        //取得真实高度为单位
        int resolvedHeight = resolveSize(heightSize, heightMeasureSpec);
        //计算标签容器可以显示的宽度
        widthSize = resolvedWidth - mNewBtnPanelWidth - getPaddingLeft();
        //计算标签容器可以显示的高度
        heightSize = resolvedHeight - getPaddingTop();
        //设置标签容器
        if (mTabGroup != null) {
        	//计算标签容器宽度
            int measureSpec = MeasureSpec.makeMeasureSpec(widthSize,
                    MeasureSpec.EXACTLY);
            //设置标签容器的测量模式和标签宽度
            mTabGroup.measure(measureSpec, MeasureSpec.makeMeasureSpec(heightSize,
                    MeasureSpec.EXACTLY));
        }
        //设置增加标签按钮
		if (mAddNewBtn != null) {
			//取得增加标签按钮宽度
			int widthMeasureSpec2 = MeasureSpec.makeMeasureSpec(mNewBtnPanelWidth,
					MeasureSpec.EXACTLY);
			//取得增加标签按钮高度
			int heightMeasureSpec2 = MeasureSpec.makeMeasureSpec(heightSize,
					MeasureSpec.EXACTLY);
			//设置增加标签按钮的宽度和高度
			mAddNewBtn.measure(widthMeasureSpec2, heightMeasureSpec2);
		}
        // Only the resolved spec sizes are reported, not the sizes of the children.
        setMeasuredDimension(resolvedWidth, resolvedHeight);
    }


    /**
     * 
     * 布局所有的控件，并放置控件
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    	//左边界绑定
        int l = getPaddingLeft();
        //上边界绑定
        int t = getPaddingTop();
        //设置标签容器边界
        if(mTabGroup!=null){
            // The container starts at the padding origin and the button follows right after its
            // measured width, both with the same top.
            mTabGroup.layout(l, t, l + mTabGroup.getMeasuredWidth(), t + mTabGroup.getMeasuredHeight());
        }
        //设置增加标签按钮边界
		if((mAddNewBtn!=null)&&(mTabGroup!=null)) {

			int btnLeft = l + mTabGroup.getMeasuredWidth();
			int btnTop = t;
			int btnRight = btnLeft + mAddNewBtn.getMeasuredWidth();
			int btnBottom = btnTop + mAddNewBtn.getMeasuredHeight();
			mAddNewBtn.layout(btnLeft, btnTop, btnRight, btnBottom);
		}
    }

    

    public void setCurrentTab(int index) {
        mTabWidget.setCurrentTab(index, false);
    }

    public void setCurrentTab(int index, boolean fromOutside) {
        mTabWidget.setCurrentTab(index, fromOutside);
    }

    public void removeTab(int index, boolean fromOutside) {
    	Log.i("TabcontextMenu", "TabPanel :removeTab is working");
        mTabWidget.removeTab(index, fromOutside);
    }

    public void removeTab(int index, boolean fromOutside, int nextIndex) {
        mTabWidget.removeTab(index, fromOutside, nextIndex);
    }

    public int getCurTabIndex() {
        return mTabWidget.getCurTabIndex();

    }

    public View getTab(int index) {
        return mTabWidget.getTab(index);

    }

    public void setTabPanelEventListener(TabPanelEventListener tPanelEventListener) {
        mTabPanelEventListener = tPanelEventListener;
    }

    @Override
    public void onClick(View v) {
        if (mTabPanelEventListener != null)
            mTabPanelEventListener.onAddNewTab();
    }

    public void reset() {
        // Only the tab views are removed; mSelectedTab keeps its last value.
        this.mTabWidget.removeAllViews();
    }

    public int getTabCount() {
        return mTabWidget.getChildCount();
    }

    public void setTabTitle(String tabTitle,int index) {
    	//调试
        Log.v(LOGTAG, "setTabTitle(\"" + tabTitle + "\", \"" + index + "\")");
        View view = mTabWidget.getTab(index);
        if (view != null) {
            TextView titleView = (TextView) view.findViewById(R.id.title);
            // Every title update also forces the text colour to opaque white.
            titleView.setTextColor(0xFFFFFFFF);//设置标签的文字颜色
            //调试
            Log.v(LOGTAG, "setTabTitle(); "+titleView.getText()+" => "+tabTitle);
            titleView.setText(tabTitle);
        }
    }
    
    public void setTabTitle(String tabTitle) {
        int index = getCurTabIndex();
        
        // When no tab is selected the index is -1, getChildAt returns null, and the title is not
        // changed.
        setTabTitle(tabTitle,index);
    }

    // The message for handler
    private static final int MSG_ACTIVITE_TAB = 256;

    /**
     * Runs the deferred selection posted by addItem, with the tab index carried in arg1.
     */
    private Handler mTabHandler = new Handler() {
    	//激活指定的标签，并且控制tab在标签容器中的位置
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_ACTIVITE_TAB: {
                mTabWidget.setCurrentTab(msg.arg1);
                break;
            }
            default:
                break;
            }

        }

    };
    
    /**
     * Reapplies the current skin's drawables to the panel, the add button and every existing tab.
     */
    private void changeSkin() {
    	//SkinResource用来取得当前皮肤中的图片
        setBackgroundDrawable(SkinResource.getInstance().getDrawable(
                R.drawable.tp_bg));
        //设置增加标签按钮的皮肤
        mAddNewBtn.findViewById(R.id.add_new_tab_btn).setBackgroundDrawable(
                SkinResource.getInstance().getDrawable(
                        R.drawable.tp_new_tbl_panel_bg));
        //得到属于标签控件下的所有标签，并且变换其背景
        for (int i = 0; i < mTabWidget.getChildCount(); i++) {
            mTabWidget.getChildAt(i).setBackgroundDrawable(
                    SkinResource.getInstance().getDrawable(
                            R.drawable.tp_tab_indicator));
        }
    }

	@Override
	public void onReceiveAction(Context context, Intent intent) {
		// Only the skin action triggers a reskin; any other action is ignored.
		if(intent.getAction().equals("skin_broadcast")) {
			changeSkin();
			Log.e("TabPanel", "TabPanel change skin");
		}
		
	}

}
