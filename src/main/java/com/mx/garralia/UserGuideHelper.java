/*
 * Each tip flag is a single bit, and the bits of tips already shown are ORed into one int
 * preference, so markShown tests and records a tip in one step. showTips finds the flag's row in
 * TIPS and builds a centered long toast from that row's picture and texts. isAutoFullScreenTip
 * uses the same record but shows nothing. Only one tip toast is held, and each new one cancels the
 * last.
 */
package com.mx.garralia;

import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mx.garralia.app.plurk.R;

/**
 * One-time tips. Each tip has a flag bit; once shown, the bit is kept in the preferences and the
 * tip never shows again.
 */
public class UserGuideHelper {

    private static final String PREF_SHOWN_TIPS = "user_guide_shown_tips";

    /**
     * The values are distinct powers of two, so all of them fit in one int without overlapping.
     */
    static final int TIP_NEW_TAB = 1;
    static final int TIP_CLOSE_TAB = 8;
    static final int TIP_PREV_TAB = 16;
    static final int TIP_NEXT_TAB = 32;
    static final int TIP_FULLSCREEN = 4096;
    static final int TIP_UNDO_CLOSE = 16384;

    /** flag, picture, first line, second line (0 for none) */
    private static final int[][] TIPS = {
            { TIP_NEW_TAB, R.drawable.tip_icon_new_tab, R.string.user_guide_new_tab_text_1, R.string.user_guide_new_tab_text_2 },
            { TIP_CLOSE_TAB, R.drawable.tip_icon_close, R.string.user_guide_close_tab_text_1, 0 },
            { TIP_PREV_TAB, R.drawable.tip_icon_pre_tab, R.string.user_guide_pre_tab_text_1, 0 },
            { TIP_NEXT_TAB, R.drawable.tip_icon_next_tab, R.string.user_guide_next_tab_text_1, 0 },
            { TIP_FULLSCREEN, 0, R.string.user_guide_fullscreen_text, 0 },
            { TIP_UNDO_CLOSE, R.drawable.tip_icon_undo, R.string.user_guide_undo_close, 0 }, };

    private final MxBrowserActivity mActivity;

    private final SharedPreferences mPrefs;

    private Toast mToast;

    public UserGuideHelper(MxBrowserActivity activity) {
        mActivity = activity;
        mPrefs = activity.getMxSharedPreferences();
    }

    /**
     * Tip about the mouse gesture for what the user just did another way.
     */
    public void showGestureTips(int flag) {
        // When gestures are turned off the tip is neither shown nor recorded, so it can still show
        // later.
        if (BrowserSettings.getInstance().gestureType != BrowserSettings.GestureType.No) {
            showTips(flag);
        }
    }

    public void showTips(int flag) {
        // The flag is recorded before the lookup, so a flag with no TIPS row is marked as shown
        // and displays nothing.
        if (!markShown(flag)) {
            return;
        }
        for (int[] tip : TIPS) {
            if (tip[0] == flag) {
                show(tip[1], tip[2], tip[3]);
                return;
            }
        }
    }

    /**
     * True only the first time it is asked for flag.
     */
    public boolean isAutoFullScreenTip(int flag) {
        return markShown(flag);
    }

    /**
     * Takes any tip still on screen away.
     */
    public void resetState() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }

    private boolean markShown(int flag) {
        int shown = mPrefs.getInt(PREF_SHOWN_TIPS, 0);
        // A tip counts as shown only when all its bits are set: shown = 9 holds 1 and 8, so flag 8
        // returns false, while flag 16 stores 25 and returns true.
        if ((shown & flag) == flag) {
            return false;
        }
        // commit writes synchronously, so the record is stored before the tip appears.
        mPrefs.edit().putInt(PREF_SHOWN_TIPS, shown | flag).commit();
        return true;
    }

    private void show(int picture, int text1, int text2) {
        View v = View.inflate(mActivity, R.layout.tip_user_guide_toast, null);
        ((ImageView) v.findViewById(R.id.user_guide_tip_icon)).setImageResource(R.drawable.tip_icon_icon);
        ImageView pic = (ImageView) v.findViewById(R.id.user_guide_pic_tip);
        // A resource id of 0 means the row has no picture, and the view is hidden rather than left
        // empty.
        if (picture != 0) {
            pic.setImageResource(picture);
        } else {
            pic.setVisibility(View.GONE);
        }
        ((TextView) v.findViewById(R.id.user_guide_pre_tip)).setText(text1);
        TextView next = (TextView) v.findViewById(R.id.user_guide_next_tip);
        if (text2 != 0) {
            next.setText(text2);
        } else {
            next.setVisibility(View.GONE);
        }
        // Cancels the previous tip so that toasts do not queue behind each other.
        resetState();
        mToast = new Toast(mActivity);
        mToast.setView(v);
        mToast.setDuration(Toast.LENGTH_LONG);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.show();
    }
}
