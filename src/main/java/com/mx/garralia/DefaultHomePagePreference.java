/*
 * An EditTextPreference whose edit dialog gains a button that fills the text field with the
 * default home page string resource. The button is added to the EditText's parent after the
 * superclass has placed the field. EditTextPreference stores the text only if the user then
 * confirms the dialog.
 */
package com.mx.garralia;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mx.garralia.app.plurk.R;

public class DefaultHomePagePreference extends EditTextPreference {
    public DefaultHomePagePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DefaultHomePagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DefaultHomePagePreference(Context context) {
        super(context);
    }

    /**
     * Defers wholly to EditTextPreference, which persists the field's text only when
     * positiveResult is true.
     */
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);


    }

    @Override
    protected void onAddEditTextToDialogView(View dialogView, final EditText editText) {       
        super.onAddEditTextToDialogView(dialogView, editText);        
        // The parent is looked up after the super call has attached the field, so the button joins
        // the same container; the cast requires that container to be a ViewGroup.
        ViewGroup parent = (ViewGroup)editText.getParent();
        Context context = getContext();       
        Button btn = new Button(context);        
        btn.setText(R.string.pref_restore_default_homepage);
        btn.setOnClickListener(new View.OnClickListener() {         
            public void onClick(View v) {
                // Changes only the visible text; nothing is saved until the dialog closes with a
                // positive result.
                editText.setText(R.string.default_homepage_value);
            }
        });
        // Centering happens only for a LinearLayout container; any other container receives the
        // button with its default placement.
        if(parent instanceof LinearLayout) {
            ((LinearLayout)parent).setGravity(Gravity.CENTER);
        }
        parent.addView(btn, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
