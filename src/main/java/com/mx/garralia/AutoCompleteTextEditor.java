/*
 * URL auto-complete field whose drop-down opens on a tap and selects all text, while filtering
 * runs only when the threshold is below Integer.MAX_VALUE. It uses UrlSuggestionAdapter and stops
 * that adapter's filter whenever the drop-down is closed. It sets the drop-down offset by
 * reflection and rewrites the input method's action options.
 */
package com.mx.garralia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import com.mx.utils.Log;
import com.mx.utils.ReflectionUtils;

public class AutoCompleteTextEditor extends AutoCompleteTextView {
	private static final String LOGTAG = "AutoCompleteTextEditor";
	
	private boolean mInLongClick;

    public AutoCompleteTextEditor(Context context) {
        this(context, null);
    }

    public AutoCompleteTextEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        UrlSuggestionAdapter adapter = new UrlSuggestionAdapter(getContext(), AutoCompleteTextEditor.this);
        setAdapter(adapter);
        
        // A null listener still installs the wrapper, so clicks show the drop-down even with no
        // outside listener.
        setOnClickListener(null);
        setOnLongClickListener(new OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				mInLongClick = true;
				return false;
			}
        });
    }
    
    @Override
	public void setOnClickListener(final OnClickListener l) {
    	super.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
		        Log.v(LOGTAG, "onClick(); isPopupShowing=" + AutoCompleteTextEditor.this.isPopupShowing());
				
				if (l != null)
					l.onClick(v);
				showOnClicked();
			}
		});
	}
    
    @Override
    public boolean enoughToFilter() {
    	Log.d("AutoCompleteTextEditor", "enoughToFilter:" + (getThreshold() < Integer.MAX_VALUE) + "; threshold:" + getThreshold());
    	// Any threshold below Integer.MAX_VALUE lets filtering run, even on empty text.
    	return getThreshold() < Integer.MAX_VALUE;
    }
    
    @Override
	public void dismissDropDown() {
    	ListAdapter a = getAdapter();
    	if (a instanceof UrlSuggestionAdapter) {
    		((UrlSuggestionAdapter)a).stopFilter();
    	}
    	super.dismissDropDown();
	}
    
    @Override
    public void setDropDownVerticalOffset(int offset) {
    	try {
			// Writes AutoCompleteTextView's private field directly; if that fails, the error is
			// only logged and the offset is left unchanged.
			ReflectionUtils.setFieldValue(AutoCompleteTextView.class, this, "mDropDownVerticalOffset", offset);
		} catch (Exception e) {
			Log.e(LOGTAG, "setDropDownVerticalOffset; " + e);
		}
    }
    
    @Override
    public InputConnection onCreateInputConnection(final EditorInfo outAttrs) {
    	InputConnection connection = super.onCreateInputConnection(outAttrs);

    	// An action that shares bits with DONE is replaced by DONE. For example, GO (2) & DONE (6)
    	// is nonzero, so the action bits become 6. The flag that suppresses the Enter action is
    	// then cleared.
    	int actions = outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION;
    	if ((actions & EditorInfo.IME_ACTION_DONE) != 0) {
    		outAttrs.imeOptions ^= actions;
    		outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
    	}
    	
    	if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
    		outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
    	}

    	return connection;
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		requestFocus();
		boolean result = super.onTouchEvent(event);

		if (event.getAction() == MotionEvent.ACTION_UP) {
			// After a long press, this touch-up does not open the drop-down; the flag stays set
			// until showOnClicked clears it.
			if (!mInLongClick) {
				mInLongClick = false;
				showOnClicked();
			}
		}
		
		return result;
	}
	
	private void showOnClicked() {
		if (!isPopupShowing()) {
			mInLongClick = false;
			showDropDown();
			selectAll();
		}
	}
}
