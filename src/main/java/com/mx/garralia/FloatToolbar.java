/*
 * A floating toolbar of skinned image buttons that hides itself after a delay. show() makes an
 * invisible bar visible and schedules a dismiss message 3000 ms ahead. Each button tap runs its
 * command through the given CommandHandler and then posts a keep message, which clears pending
 * dismissals and schedules a fresh one, so the bar stays up while it is being used. Each button
 * sits alone in its own weighted LinearLayout cell, and the position-based methods rely on the
 * button being child 0 of that cell. A "skin_broadcast" intent reapplies the button background
 * from SkinResource.
 */
package com.mx.garralia;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mx.garralia.app.plurk.R;
import com.mx.braretro.CommandHandler;
import com.mx.braretro.MxToolBar;
import com.mx.braretro.SkinResource;
import com.mx.utils.Log;

public class FloatToolbar extends MxToolBar {

    private static final String LOGTAG = "FloatToobar";

    /**
     * Hides the bar when handled.
     */
    private static final int MSG_DISMISS_FLOAT_TOOLBAR = 0x010001;

    /**
     * Restarts the 3000 ms hide countdown when handled.
     */
    private static final int MSG_KEEP_FLOAT_TOOLBAR = 0x010002;

    static int count = 0;

    public FloatToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == MSG_DISMISS_FLOAT_TOOLBAR) {
                // Drops any other queued dismiss messages so the bar hides once, not once per
                // message.
                removeMessages(MSG_DISMISS_FLOAT_TOOLBAR);
                setVisibility(View.INVISIBLE);
            } else if (msg.what == MSG_KEEP_FLOAT_TOOLBAR) {
                // Clearing both kinds before rescheduling leaves exactly one dismiss pending, due
                // 3000 ms after the latest tap.
                removeMessages(MSG_KEEP_FLOAT_TOOLBAR);
                removeMessages(MSG_DISMISS_FLOAT_TOOLBAR);
                sendMessageDelayed(obtainMessage(MSG_DISMISS_FLOAT_TOOLBAR), 3 * 1000);
            }
        };
    };

    // button state 1 enables a button, 0 disables it
    public void enableZoomControls(boolean state) {
        // With no buttons, nothing changes. Cells 2 and 3 are the third and fourth cells; if there
        // are fewer, changeImageButtonState skips them or throws, depending on a property.
        if (getChildCount() != 0) {
            if (state) {
                changeImageButtonState(2, 1);
                changeImageButtonState(3, 1);
            } else {
                changeImageButtonState(2, 0);
                changeImageButtonState(3, 0);
            }
        }
    }

    public void show() {

        // Acts only when INVISIBLE, so calling it while visible neither reapplies button states
        // nor extends the timer. When built-in zoom controls are off, cells 2 and 3 are disabled
        // each time the bar appears.
        if (getVisibility() == View.INVISIBLE) {
            if (!BrowserSettings.getInstance().buildInZoomControls) {
                changeImageButtonState(2, 0);
                changeImageButtonState(3, 0);
            }
            setVisibility(View.VISIBLE);
            mhandler.sendMessageDelayed(mhandler.obtainMessage(MSG_DISMISS_FLOAT_TOOLBAR), 3 * 1000);
        }
    }

    @Override
    protected void init() {
    }

    @Override
    public void setImageButton(int pos, final int commandId, int btnImageRes, int btnBgRes,
            final CommandHandler cmdHandler) {
        // Expects a cell built by addImageButton, a LinearLayout whose first child is the
        // ImageButton; unlike changeImageButtonState, pos is not range-checked first.
        LinearLayout view = (LinearLayout) getChildAt(pos);
        ImageButton btn = (ImageButton) view.getChildAt(0);
        if (btn == null) {
            throw new IllegalStateException("invalid button index:" + pos);
        }
        Drawable image = SkinResource.getInstance().getDrawable(btnImageRes);
        btn.setImageDrawable(image);
        Drawable bgImg = SkinResource.getInstance().getDrawable(btnBgRes);
        btn.setBackgroundDrawable(bgImg);

        btn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                cmdHandler.handleCommand(commandId, null);
                // Sent after the command runs, so every tap pushes the auto-hide back by 3000 ms.
                mhandler.sendMessage(mhandler.obtainMessage(MSG_KEEP_FLOAT_TOOLBAR));
            }
        });

    }

    @Override
    public void addImageButton(final int commandId, int btnImageRes, int btnBgRes,
            final CommandHandler cmdHandler) {
        // Width 0 with weight 1 gives each cell an equal share of the bar; with four buttons, each
        // gets a quarter of the width.
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        lParams.weight = 1;
        lParams.gravity = Gravity.CENTER;

        LinearLayout layout = new LinearLayout(getContext());
        LinearLayout.LayoutParams innerParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        ImageButton btn = new ImageButton(getContext());

        Drawable image = SkinResource.getInstance().getDrawable(btnImageRes);
        btn.setImageDrawable(image);
        Drawable bgImg = SkinResource.getInstance().getDrawable(btnBgRes);
        btn.setBackgroundDrawable(bgImg);

        btn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                cmdHandler.handleCommand(commandId, null);
                mhandler.sendMessage(mhandler.obtainMessage(MSG_KEEP_FLOAT_TOOLBAR));
            }
        });
        layout.addView(btn, innerParams);
        addView(layout, lParams);

    }

    @Override
    public void changeImageButtonState(int pos, int state) {
        // An out-of-range position throws only when the throwExptionFlag property is set;
        // otherwise the call does nothing.
        if (pos < 0 || pos >= getChildCount()) {
            if (MxBrowserProperties.getInstance().throwExptionFlag) {
                throw new IllegalStateException("invalid button index:" + pos);
            }
            return;
        }
        LinearLayout view = (LinearLayout) getChildAt(pos);
        ImageButton btn = (ImageButton) view.getChildAt(0);
        if (btn == null) {
            throw new IllegalStateException("invalid button index:" + pos);
        }
        setButtonState(btn, state);

    }

    private void changeSkin() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Covers both an ImageView placed directly in the bar and buttons wrapped in cells
            // (ImageButton is an ImageView); any other child is cast to ViewGroup.
            if (child instanceof ImageView) {
                child.setBackgroundDrawable(SkinResource.getInstance().getDrawable(
                        R.drawable.tb_float_btn_bg));
            } else {
                ViewGroup vg = (ViewGroup) child;
                for (int j = 0; j < vg.getChildCount(); j++) {
                    View forSkin = vg.getChildAt(j);
                    if (forSkin instanceof ImageView) {
                        vg.getChildAt(j).setBackgroundDrawable(
                                SkinResource.getInstance().getDrawable(R.drawable.tb_float_btn_bg));
                    }
                }
            }
        }
    }

    @Override
    public void onReceiveAction(Context ctx, Intent intent) {
        // Only the skin broadcast action triggers a reskin; other actions are ignored.
        if (intent.getAction().equals("skin_broadcast")) {
            Log.e(LOGTAG, "FloatToolbarWrapper change skin");
            changeSkin();
        }
    }

}
