/*
 * Address bar that pairs an auto-complete URL editor, placed inside a ProgressTextView, with a
 * control button and a clear-text button. mState decides what the control button does (open the
 * typed URL, stop loading or refresh) and also sets its drawable level. The state changes through
 * changeState, which typed text, load progress and show all call. Submitted URLs, chosen
 * suggestions and button presses go to an AddressPanelListener held by weak reference. The panel
 * also reapplies its skin drawables when the skin broadcast arrives.
 */
package com.mx.garralia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mx.garralia.app.plurk.R;
import com.mx.braretro.BroadcastDispatcher;
import com.mx.braretro.SkinResource;
import com.mx.utils.Log;

import java.lang.ref.WeakReference;

@SuppressWarnings("deprecation")
public class AddressPanel extends LinearLayout implements BroadcastDispatcher.BroadcastListener {

	private static final String LOG_TAG = "AddressPanelWrapper";
	/**
	 * The state values double as drawable levels: changeState and changeSkin set the control
	 * button's image level to mState.
	 */
	public static final int SEARCH_STAT = 3;
	public static final int LOAD_FININSH_STATE = 2;
	public static final int LOADING_STATE = 1;
	public static final int PREPARE_GO_STATE = 0;

    ProgressTextView mEditorWithPorgress;
    
    /**
     * Held weakly, so the panel does not keep the listener alive; each use checks for null.
     */
    private WeakReference<AddressPanelListener> mListenerRef;
	private ImageView mCtrBtn;
	
	private int mState = PREPARE_GO_STATE;
	private ImageView mCleanTextBtn;
    
    /**
     * Listener for Address bar
     */
    public interface AddressPanelListener extends OpenUrlListener {

        void notifyPrepareInput();

    	void notifyRefresh();

    	void notifyStopLoad();

		void notifyTextChanged(CharSequence s);	
    }
    
	/**
	 * layoutId is inflated first, because the findViewById calls that follow need its views; the
	 * clear button can only be added after initAddressEditor has found the progress view.
	 */
	public AddressPanel(Context context, int layoutId, AddressPanelListener listener) {
		super(context);
		// create layout
		inflate(context, layoutId, this);
		
        // init pointer
        mListenerRef = new WeakReference<AddressPanelListener>(listener);

        // init editor with progress
        initAddressEditor();
        
        mCtrBtn = (ImageView) findViewById(R.id.control_btn);
        mCtrBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AutoCompleteTextEditor  editor = (AutoCompleteTextEditor)mEditorWithPorgress.getTextView();
				editor.dismissDropDown();
				AddressPanelListener  l = getAddressPanelListener();
				if ( l != null ) {
					// With no listener, or in SEARCH_STAT, a press does nothing past closing the
					// drop-down.
					switch(mState) {
					case PREPARE_GO_STATE :
						gotoUrl();
						break;
					case LOADING_STATE :
						l.notifyStopLoad();
						break;
					case LOAD_FININSH_STATE :
						l.notifyRefresh();
						break;
					}
                    
				}
			}
		});
        
        mCleanTextBtn = new ImageView(getContext());
        mCleanTextBtn.setBackgroundResource(R.drawable.search_back_delete);
        mCleanTextBtn.setVisibility(View.GONE);
        mCleanTextBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing fires afterTextChanged, which switches to LOAD_FININSH_STATE unless a
				// load is running.
				mEditorWithPorgress.getTextView().setText(null);
				setFavIcon(null);
			}
		});
        
        mEditorWithPorgress.addView(mCleanTextBtn);
        BroadcastDispatcher.getInstance().registerBroadcastListener("skin_broadcast", this);
        changeSkin();
	}
	
	/**
	 * The editor ends non-editable, with a threshold of Integer.MAX_VALUE, so no suggestions
	 * filter until the user taps it.
	 */
	private void initAddressEditor() {
		mEditorWithPorgress = (ProgressTextView) findViewById(R.id.address_editor_with_progress);
        final AutoCompleteTextEditor autoCompTextEdit = (new AutoCompleteTextEditor(getContext()));
        autoCompTextEdit.setBackgroundDrawable(null);
        autoCompTextEdit.setSingleLine();        
        autoCompTextEdit.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_URI
				| InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        autoCompTextEdit.setDropDownWidth(LayoutParams.FILL_PARENT);
        autoCompTextEdit.setDropDownAnchor(R.id.address_editor_with_progress);
        autoCompTextEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				UrlSuggestionProvider.UrlSuggestion suggestion = (UrlSuggestionProvider.UrlSuggestion) autoCompTextEdit.getAdapter().getItem(
						position);		
		        final AddressPanelListener  l = getAddressPanelListener();
				// A suggestion with a URL opens directly; one without a URL is copied into the
				// editor with the cursor at its end.
				if (!TextUtils.isEmpty(suggestion.url)) {
					if ( l != null ) {
						setAddressEditable(false);
						l.notifyOpenUrlOrSearch(suggestion.url, false);
						hideSoftInputWindow();
					}
				} else {
					autoCompTextEdit.setText(suggestion.textLine1);
					autoCompTextEdit.setSelection(suggestion.textLine1.length());
				}
			}
		});
        
        // AutoCompleteTextEditor wraps this listener, so the same tap also shows the drop-down and
        // selects all the text.
        autoCompTextEdit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    mCleanTextBtn.setVisibility(View.VISIBLE);
				setAddressEditable(true);
			}
		});
        autoCompTextEdit.setOnKeyListener(new View.OnKeyListener() {
			
    		@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				switch (keyCode) {
				// Enter acts on key-up only, but both key-down and key-up are consumed, so no
				// default Enter handling runs.
				case KeyEvent.KEYCODE_ENTER :
					if (event.getAction() == KeyEvent.ACTION_UP)
						gotoUrl();
					return true;
				}
				return false;
			}
		});
        
        autoCompTextEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				notifyTextChanged(s);
			}
		});
        
        autoCompTextEdit.requestFocus();
        mEditorWithPorgress.setTextViewImpl(autoCompTextEdit);
        setAddressEditable(false);
        
	}
	
	/**
	 * Empty text only shows a toast. Otherwise the URL goes to the listener, if it is still
	 * present, and is then written back through setText, which runs either way and ends editing.
	 */
	private void gotoUrl() {
		String url = mEditorWithPorgress.getTextView().getText().toString();
		if (!TextUtils.isEmpty(url)) {
			AddressPanelListener  l = getAddressPanelListener();
			if ( l != null ) {
				l.notifyOpenUrlOrSearch(url, false);
				hideSoftInputWindow();
			}
			
			setText(url);
			return;
		} else {
		    Toast.makeText(getContext(), getContext().getText(R.string.address_panel_error_empty), Toast.LENGTH_SHORT).show();		    
		}
	}
	
    /**
     * Notify app text has changed
     * 
     * @param s
     *            the text changed
     */
    private void notifyTextChanged(Editable s) {
        // Edits never change the state during a load. Otherwise empty text gives
        // LOAD_FININSH_STATE (the button refreshes) and other text gives PREPARE_GO_STATE. For
        // example, typing "a" after a load switches the button to go.
        final AddressPanelListener listener = getAddressPanelListener();
        if (listener != null) {
        	listener.notifyTextChanged(s);
            
        }
        
        if ( mState != LOADING_STATE ) {
        	if ( s == null || s.length() == 0){
        		changeState(LOAD_FININSH_STATE);
            } else {
            	changeState(PREPARE_GO_STATE);
            }
        }
    }

    /**
     * Get Listener for Address bar
     */
    private AddressPanelListener getAddressPanelListener() {
        return mListenerRef != null ? (AddressPanelListener) mListenerRef.get() : null;
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    	super.onLayout(changed, left, top, right, bottom);
    	// This runs only when the layout changed while the panel is visible. The drop-down is
    	// moved down by the gap between the panel's bottom and the editor's bottom, so it opens
    	// below the whole panel. For example, bottoms of 120 and 100 give an offset of 20.
    	if (changed
				&& getVisibility() == View.VISIBLE) {
			TextView textview = mEditorWithPorgress.getTextView();
			if (textview instanceof AutoCompleteTextEditor) {
				AutoCompleteTextEditor autoCompTextEdit = (AutoCompleteTextEditor) textview;
				Rect panelRect = new Rect();
				Rect editRect = new Rect();
				getGlobalVisibleRect(panelRect);
				mEditorWithPorgress.getGlobalVisibleRect(editRect);
				int offset = panelRect.bottom - editRect.bottom;
				autoCompTextEdit.setDropDownVerticalOffset(offset);
			}
		}
    }
    
    /**
     * true shows the cursor and sets the threshold to 0, so filtering can run. false hides the
     * cursor and sets Integer.MAX_VALUE, which AutoCompleteTextEditor.enoughToFilter treats as
     * filtering off.
     */
    private void setAddressEditable(boolean len) {
    	TextView view = mEditorWithPorgress.getTextView();
		view.setCursorVisible(len);
		
		if ( view instanceof AutoCompleteTextView ) {
			AutoCompleteTextView temp = (AutoCompleteTextView)view;
			temp.setThreshold(len ? 0 : Integer.MAX_VALUE);
		}
    }

	public void setText(CharSequence text) {
		Log.d("AddressPanel", "set url:" + text);
		mCleanTextBtn.setVisibility(View.GONE);
		TextView view = mEditorWithPorgress.getTextView();
		view.setText(text);
		setAddressEditable(false);
	}
	
	public void setHintText(CharSequence text) {
		TextView view = mEditorWithPorgress.getTextView();
		view.setHint(text);
	}


	public void show(int iconStat) {
		setVisibility(View.VISIBLE);
		
		changeState(iconStat);
	}

	public void setFavIcon(Bitmap favIcon) {
		TextView view = mEditorWithPorgress.getTextView();
		Drawable[] temp = view.getCompoundDrawables();
		// Only the left compound drawable is replaced and the other three are kept; a null bitmap
		// removes the icon.
		temp[0] = favIcon == null ? null : new BitmapDrawable(favIcon);
		view.setCompoundDrawablesWithIntrinsicBounds(temp[0], temp[1], temp[2], temp[3]);		
	}
	
	public void setProgresss(int progress) {
		// A value at or above the maximum finishes the load. Below it, the first value enters
		// LOADING_STATE, which resets the bar and starts the animation, and later values only move
		// the bar. For example, with a maximum of 100, 30 starts loading, 60 updates the bar and
		// 100 finishes.
		if ( progress >= mEditorWithPorgress.getMaxProgress() ) {
			changeState(LOAD_FININSH_STATE);
		} else {
			if(mState != LOADING_STATE) changeState(LOADING_STATE);
			mEditorWithPorgress.setProgress(progress);
		}
	}
	
	/**
	 * The state is stored without checking. Finished and go stop the progress display, loading
	 * starts it, and any other value changes only the button level.
	 */
	public void changeState(int state) {
		mState = state;
		
		if ((state == LOAD_FININSH_STATE) || (state == PREPARE_GO_STATE))
			stopShowProgress();
		else if (state == LOADING_STATE)
			startShowProgress();
        mCtrBtn.getDrawable().setLevel(state);
	}
	
	public final int getState() {
		return mState;
	}

	private void startShowProgress() {
		mEditorWithPorgress.setProgress(0);		
        mCleanTextBtn.setVisibility(View.GONE);
		mEditorWithPorgress.startIndeterminateAnimation();
	}
	
	private void stopShowProgress() {
		mEditorWithPorgress.setProgress(0);
		mEditorWithPorgress.stopIndeterminateAnimation();
	}
	
    /**
     * Hide soft input window
     */
    private void hideSoftInputWindow() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditorWithPorgress.getTextView().getWindowToken(), 0);
    }
    
    private void changeSkin() {
    	setBackgroundDrawable(SkinResource.getInstance().getDrawable(R.drawable.addr_panel_bg));
    	mEditorWithPorgress.setBackgroundDrawable(SkinResource.getInstance().getDrawable(R.drawable.addr_input_bg));
    	mCtrBtn.setImageDrawable(SkinResource.getInstance().getDrawable(R.drawable.addr_btn_change));
    	// The level is set again because the image drawable was just replaced.
    	mCtrBtn.setImageLevel(mState);
    	mCtrBtn.setBackgroundDrawable(SkinResource.getInstance().getDrawable(R.drawable.addr_btn_go_bg));
    }

	@Override
	public void onReceiveAction(Context context, Intent intent) {
		if ( intent.getAction().equals("skin_broadcast")) {
			changeSkin();
			Log.e(LOG_TAG, "AddressPanelWrapper change skin");
		}
	}

}
