package com.mx.garralia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.mx.garralia.app.plurk.PlurkUtils;
import com.mx.garralia.app.plurk.R;

public class SplashActivity extends Activity {

    private static final String LOGTAG = "SplashActivity";

    /**
     * handleMessage is empty, so messages sent here are dropped; the handler serves as the target
     * for the delayed launch and is passed to updateConfiguration.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        }

    };

    @Override
    public void onCreate(Bundle state) {
        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(state);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(lp);

        layout.setBackgroundResource(R.drawable.flash);

        setContentView(layout, lp);

        UpdateManager.getInstance(getApplicationContext()).updateConfiguration(
                mHandler);
        startBrowser();
    }

    private void startBrowser() {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                String homepage = PreferenceManager
                        .getDefaultSharedPreferences(getBaseContext())
                        .getString("default_homepage_setting", "mx://plurk");

                // An empty stored value is treated the same as the default.
                if (homepage.equals("")) {
                    homepage = "mx://plurk";
                }

                String url = "";
                if (homepage.equals("mx://plurk")) {
                    url = PlurkUtils.login(getApplicationContext());
                } else {
                    url = homepage;
                }

                Intent in = new Intent(SplashActivity.this,
                        MxBrowserActivity.class);
                in.setData(Uri.parse(url));
                startActivity(in);
                finish();
            }

        }, 100);

    }
}
