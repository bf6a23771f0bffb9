package com.mx.garralia.clientviews;

import android.graphics.Color;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.mx.garralia.BrowserClientViewListener;
import com.mx.garralia.MxBrowserClientView;
import com.mx.braretro.MxActivity;
import com.mx.braretro.MxContextMenu;
import com.mx.braretro.MxMenuItem;

public class BrowserClientViewIndex extends MxBrowserClientView{
	protected BrowserClientViewListView mList;
	
	/**
	 * setupListView must run here, because doLoadUrl uses mList without a null check.
	 */
	public BrowserClientViewIndex(MxActivity context,BrowserClientViewListener listener){
		super(context,listener);
		setupListView();
	}
	@Override
	protected void doLoadUrl(String url) {
		// The url argument is ignored; every load rebuilds the same list.
		mList.loadTestList();
		getClientViewListener().onReceivedTitle(this, "ViewIndex", false);
	}
	private void setupListView(){
		mList = new BrowserClientViewListView(getContext()){
			@Override
			public void onMxMenuItemClick(MxMenuItem item,	ContextMenu.ContextMenuInfo menuInfo) {
				// The cast assumes the menu came from a row of an AdapterView.
				AdapterView.AdapterContextMenuInfo i = (AdapterView.AdapterContextMenuInfo)menuInfo;
				BrowserClientViewIndex.this.showToastMessage("you click menu item "+i.position);
			}
			@Override
			public boolean onCreateMxContextMenu(MxContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
				menu.add("item1-1", 1000);
				menu.add("item2-2", 1001);
				return true;
			}
			@Override
			public void onloadTestClass(String className) {
				String url = "mx://views/"+className;
				BrowserClientViewIndex.this.showToastMessage(url);
				BrowserClientViewIndex.this.openNewUrl(url);
			}
		};
		mList.setBackgroundColor(Color.WHITE);
		mList.setTestTargetPackage("com.mx.garralia");
		mList.setTestSuper(MxBrowserClientView.class);
		// Ignored names include this index view itself.
		mList.addToIgnoreList(MxWebClientView.class.getName());
		mList.addToIgnoreList(BrowserClientViewIndex.class.getName());
		mList.addToIgnoreList("com.mx.garralia.sample.SampleWebClient");
		mList.addToIgnoreList("com.mx.garralia.sample.developer.DeveloperView");
		mList.addToIgnoreList("com.mx.garralia.sample.developer.DeveloperAndyProfile");
		addView(mList);		
	}
}
