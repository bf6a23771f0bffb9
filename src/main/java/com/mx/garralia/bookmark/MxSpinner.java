/*
 * Drop-down that shows the current choice as a text label and opens a popup list beneath it when
 * tapped. Two labels share the row: the selection label with a collapse icon, and a prompt label
 * with an expand icon that replaces it while the popup is open. hideFolderList dismisses the popup
 * and swaps the labels back. A list click goes to the listener given to setOnItemClickListener,
 * or, when none is set, copies the tapped row's text into the label, and the popup then closes.
 */
package com.mx.garralia.bookmark;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mx.garralia.app.plurk.R;

public class MxSpinner extends LinearLayout {

	private TextView mContentPanel;
	private TextView mContentPanelTitle;
	private PopupWindow pw;
	private ListView mContentList;
	/**
	 * Optional. When set, it receives each list click and must update the label itself.
	 */
	private AdapterView.OnItemClickListener mDelegateListener;

	public MxSpinner(Context context) {
		this(context, null);
	}

	public MxSpinner(Context context, AttributeSet attr) {
		super(context, attr);
		mContentPanel = new TextView(context);
		mContentPanel.setGravity(Gravity.CENTER_VERTICAL);
		mContentPanel.setTextColor(getResources().getColor(R.color.bm_folder_list_title_color));
		mContentPanel.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.lastopen_collapse), null);
		// Single line, so long folder titles cannot grow the row.
		mContentPanel.setLines(1);
		initTextView(context);
		setupUI();
	}

	private void initTextView(Context context) {
		mContentPanelTitle = new TextView(context);
		mContentPanelTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.lastopen_expand), null);
		mContentPanelTitle.setText(R.string.bm_select_folder);
		mContentPanelTitle.setGravity(Gravity.CENTER_VERTICAL);
		mContentPanelTitle.setTextColor(getResources().getColor(R.color.bm_folder_list_title_color));
		mContentPanelTitle.setLines(1);
		// Hidden until the popup opens.
		mContentPanelTitle.setVisibility(View.GONE);
	}

	/**
	 * Uses the caller's label as given, without the styling that the other constructor applies.
	 */
	public MxSpinner(TextView contentPanel, Context context) {
		super(context);
		mContentPanel = contentPanel;
		initTextView(context);
		setupUI();
	}

	public void setSpinnerContent(String value) {
		mContentPanel.setText(value);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.mDelegateListener = listener;
	}

	private void hideFolderList() {
		pw.dismiss();
		mContentPanelTitle.setVisibility(GONE);
		mContentPanel.setVisibility(VISIBLE);
	}

	public void setupUI() {
	    this.setBackgroundResource(R.drawable.navigation_label_normal);
		FrameLayout myView = new FrameLayout(getContext()) {
			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				boolean ret = true;
				// Back closes the popup on both key-down and key-up, while Menu closes it only on
				// key-down. Returning true keeps these keys from going further, and all other keys
				// go on to the list.
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					hideFolderList();
				} else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
					hideFolderList();
				} else {
					ret = super.dispatchKeyEvent(event);
				}
				return ret;
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
			    boolean ret = true;
			    int x = (int)event.getX();
			    int y = (int)event.getY();
			    // A down touch outside the frame's bounds closes the popup, and so does
			    // ACTION_OUTSIDE.
			    if (event.getAction() == MotionEvent.ACTION_DOWN
			            && (x < 0 || x >= getWidth() || y < 0 || y >= getHeight())) {
			        hideFolderList();
			    } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			        hideFolderList();
			    } else {
			        ret = super.onTouchEvent(event);
			    }
			    return ret;
			}

		};
		// The last argument makes the popup focusable, which is what lets the frame above receive
		// key events.
		pw = new PopupWindow(myView, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);

		mContentList = new ListView(getContext());
		// A transparent cache colour hint keeps the list's background drawable visible while it
		// scrolls.
		mContentList.setCacheColorHint(0);
		mContentList.setBackgroundResource(R.drawable.bg);
		mContentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mDelegateListener != null) {
					mDelegateListener.onItemClick(parent, view, position, id);
				} else {
					// This fallback assumes each row view is itself a TextView.
					mContentPanel.setText(((TextView) view).getText());
				}
				hideFolderList();
			}
		});
		myView.setPadding(getContext().getResources().getDimensionPixelSize(R.dimen.bm_edit_folder_left_padding), 0, getContext().getResources().getDimensionPixelSize(R.dimen.bm_edit_folder_left_padding), 0);
		mContentList.setPadding(2, 0, 2, 0);
		myView.addView(mContentList, new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		mContentPanel.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		mContentPanel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the popup 3 pixels below the label and shows the prompt label until
				// hideFolderList swaps the labels back.
				pw.showAsDropDown(mContentPanel, 0, 3);
				mContentPanel.setVisibility(GONE);
				mContentPanelTitle.setVisibility(VISIBLE);
			}

		});
		addView(mContentPanel, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1));
		addView(mContentPanelTitle, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1));

	}

	/**
	 * Adapter rows are what the popup lists, and the ids it reports are passed unchanged to the
	 * click listener.
	 */
	public void setAdapter(ListAdapter adapter) {
		mContentList.setAdapter(adapter);
	}

	public ListAdapter getAdapter() {
		return mContentList.getAdapter();
	}

	public interface UpdateSpinnerListener {
		public void setSpinnerContent(View view);
	}

}
