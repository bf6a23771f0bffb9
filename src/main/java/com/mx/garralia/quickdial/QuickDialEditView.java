/*
 * Builds the quick dial form from its layout and decides once, in the constructor, whether it
 * edits or adds, reading the action, title, URL and id from QuickDialActivity's static getters,
 * which must be set before the view is created. OK runs save, which checks the title, then the
 * URL, and writes through QuickDialDbWrapper; Cancel closes the activity without writing.
 */
package com.mx.garralia.quickdial;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.mx.braretro.MxActivity;
import com.mx.braretro.MxClientView;
import com.mx.garralia.MxActionDefine;
import com.mx.garralia.app.plurk.R;

/**
 * The add/edit form of QuickDialActivity. With the EDIT_QUICKDIAL action it changes the entry the
 * activity was given, otherwise it adds a new one; then the activity finishes.
 */
public class QuickDialEditView extends MxClientView
{
    private EditText mTitleEd;
    
    private EditText mUrlEd;
    
    private boolean mEdit;
    
    public QuickDialEditView(MxActivity activity)
    {
        super(activity);
        View.inflate(getContext(), R.layout.quickdial_add_view, this);
        mTitleEd = (EditText) findViewById(R.id.qd_title_edit);
        mUrlEd = (EditText) findViewById(R.id.qd_url_edit);
        
        // The mode is fixed at construction, so a later change of the activity's action does not
        // affect this form.
        mEdit = MxActionDefine.QUICKDIAL_EDIT_ACTION.equals(QuickDialActivity.getQuickDialAction());
        if (mEdit)
        {
            mTitleEd.setText(QuickDialActivity.getQuickDialTitle());
            mUrlEd.setText(QuickDialActivity.getQuickDialUrl());
        }
        
        findViewById(R.id.qd_ok).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                save();
            }
        });
        findViewById(R.id.qd_cancel).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                getActivity().finish();
            }
        });
    }
    
    private void save()
    {
        String title = mTitleEd.getText().toString();
        String url = mUrlEd.getText().toString();
        // Only the first empty field is flagged, so with both fields empty just the title shows an
        // error.
        if (TextUtils.isEmpty(title))
        {
            mTitleEd.setError(getContext().getString(R.string.bm_error_title_empty));
            mTitleEd.requestFocus();
        }
        else if (TextUtils.isEmpty(url))
        {
            mUrlEd.setError(getContext().getString(R.string.bm_error_url_empty));
            mUrlEd.requestFocus();
        }
        else if (mEdit)
        {
            QuickDialDbWrapper.updateQuickDial(title, url, QuickDialActivity.getQuickDialId());
            getActivity().finish();
        }
        else if (QuickDialDbWrapper.addQuickDial(getContext(), title, url))
        {
            // Reached only when the entry was stored; after the duplicate-URL toast the form stays
            // open for another URL.
            getActivity().finish();
        }
    }
}
