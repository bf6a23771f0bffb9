/*
 * Hosts a QuickDialEditView and copies the launching intent's action, title, url and id into
 * static fields, which the static getters expose.
 */
package com.mx.garralia.quickdial;

import android.os.Bundle;

import com.mx.braretro.MxActivity;
import com.mx.braretro.MxClientView;
import com.mx.braretro.MxMenu;

public class QuickDialActivity  extends MxActivity
{
    /**
     * Static, so the values outlive this instance until the next onCreateMxActivity. An intent
     * without extras gives a null title and url and an id of -1.
     */
    private static String mTitle = "";
    private static String mUrl = "";
    private static int mId = -1;
    private static String mAction = "";
    
    
    @Override
    protected void onCreateMxActivity(Bundle savedInstanceState)
    {
        mAction = getIntent().getAction();
        mTitle = getIntent().getStringExtra("title");
        mUrl = getIntent().getStringExtra("url");
        mId = getIntent().getIntExtra("id", -1);
    }
    
    @Override
    protected void setupUI()
    {
        MxClientView clientView = new QuickDialEditView(this);
        activeClientView(clientView);
    }
    
    @Override
    protected void initMainMenu(MxMenu menu)
    {
    }
    
    public static String getQuickDialTitle(){
        return mTitle;
    }
    
    public static String getQuickDialUrl(){
        return mUrl;
    }
    
    public static int getQuickDialId(){
        return mId;
    }
    
    public static String getQuickDialAction(){
        return mAction;
    }
    
    
}
