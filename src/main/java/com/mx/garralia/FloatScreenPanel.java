/*
 * A floating hint panel that lets the user lock or unlock screen orientation. A rotation listener
 * maps the device to portrait or landscape. When that differs from the last value seen, the panel
 * shows a lock or unlock hint for the current state, and a handler message hides it 3000 ms later.
 * Tapping the hint toggles mScreenState and asks the Activity for a fixed or user-chosen
 * orientation, so setActivity must be called before the first tap. The listener is created in init
 * but senses only between startOrientationListener and stopOrientationListener.
 */
package com.mx.garralia;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mx.garralia.app.plurk.R;
import com.mx.utils.Log;

public class FloatScreenPanel extends LinearLayout {
	static protected final String LOGTAG = null;

	private TextView mScreenPanelView;

	/**
	 * Milliseconds a hint stays visible before the handler hides it.
	 */
	public static final int DELAY = 3000;

	private Activity mActivity;

	/**
	 * Starts undefined so the first reading is adopted without counting as a change; after that,
	 * only portrait or landscape is stored.
	 */
	private int mLastOrientation = Configuration.ORIENTATION_UNDEFINED;

	public static final int SCREEN_LOCK_LANDSCAPE = 1;
	public static final int SCREEN_LOCK_PORTRAIT = 0;
	public static final int SCREEN_UNLOCK_PORTRAIT = 2;
	public static final int SCREEN_UNLOCK_LANDSCAPE = 3;
	private static final int SCREEN_LOCK_STATE = 0;
	private static final int SCREEN_UNLOCK_STATE = 1;
	/**
	 * Starts at 1, the unlocked state, so the first tap locks.
	 */
	private int mScreenState = 1;

	private WindowOrientationListener mOrientationListener = null;

	public FloatScreenPanel(Context context, AttributeSet aSet) {
		super(context, aSet);
		init();
	}

	public FloatScreenPanel(Context context) {
		super(context);
		init();
	}

	private static final int MSG_DISMISS = 0x100;

	/**
	 * Bound to the thread that constructs the view, so delayed dismissals run on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DISMISS:
				dismiss();
				break;
			}
		}
	};

	protected void dismiss() {
		mScreenPanelView.setVisibility(View.GONE);
	}

	/**
	 * A non-negative delay replaces any pending dismissal, so each new hint restarts the 3000 ms
	 * countdown. A negative delay hides at once but leaves any queued message in place.
	 */
	public void dismiss(long delayMillis) {
		if (delayMillis >= 0) {
			mHandler.removeMessages(MSG_DISMISS);
			mHandler.sendEmptyMessageDelayed(MSG_DISMISS, delayMillis);
		} else {
			dismiss();
		}
	}

	private void init() {
		mScreenPanelView = new TextView(getContext());
		mScreenPanelView.setBackgroundResource(R.drawable.screen_bg);
		mScreenPanelView.setTextColor(Color.WHITE);
		mScreenPanelView.setGravity(Gravity.CENTER);
		int padding_top = getContext().getResources().getDimensionPixelSize(
				R.dimen.screen_padding);

		mScreenPanelView.setPadding(padding_top, padding_top, padding_top,
				padding_top);

		mScreenPanelView.setShadowLayer(3, 0, 0, Color.WHITE);
		mScreenPanelView.setVisibility(View.GONE);
		addView(mScreenPanelView);
		mScreenPanelView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Locking pins the last orientation the listener reported. If none has arrived yet
				// (still undefined), the else branch pins portrait.
				if (mScreenState == SCREEN_UNLOCK_STATE) {
					setScreenState(SCREEN_LOCK_STATE);
					if (mLastOrientation == Configuration.ORIENTATION_LANDSCAPE) {
						mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else {
						mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
					Toast.makeText(getContext(), R.string.screen_lock_tip,
							Toast.LENGTH_SHORT).show();
				} else {
					setScreenState(SCREEN_UNLOCK_STATE);
					mActivity
							.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
					Toast.makeText(getContext(), R.string.screen_unlock_tip,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Only builds the listener; no rotation events arrive until startOrientationListener
		// enables it.
		setupOrientationListener();
	}

	public void setupEvent() {

	};

	private void setScreenState(int screenState) {

		mScreenState = screenState;
	}

	private void setScreenTip(int imgId, int contentId) {
		mScreenPanelView.setVisibility(View.VISIBLE);
		mScreenPanelView.setCompoundDrawablesWithIntrinsicBounds(0, imgId, 0, 0);
		mScreenPanelView.setText(contentId);
		dismiss(DELAY);
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Only portrait and landscape produce a hint. In the locked state, both orientations show the
	 * same landscape unlock image and text.
	 */
	private void changeScreenPanelStatus(int orientation) {
		if (mScreenState == SCREEN_UNLOCK_STATE) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setScreenTip(R.drawable.screen_lock_landscape,
						R.string.screen_lock_landscape);
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				setScreenTip(R.drawable.screen_lock_portrait,
						R.string.screen_lock_portrait);
			}
		} else if (mScreenState == SCREEN_LOCK_STATE) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setScreenTip(R.drawable.screen_unlock_landscape,
						R.string.unlock_screen);
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				setScreenTip(R.drawable.screen_unlock_landscape,
						R.string.unlock_screen);
			}
		}
	}

	/**
	 * Example: with last=UNDEFINED and new=PORTRAIT, the value is adopted and false is returned. A
	 * later LANDSCAPE is stored and returns true, and LANDSCAPE again returns false.
	 */
	private boolean isOrientationChanged(int newOrientation) {
		boolean changed = false;
		if (mLastOrientation == Configuration.ORIENTATION_UNDEFINED) {
			mLastOrientation = newOrientation;
		}
		if (mLastOrientation != newOrientation) {
			mLastOrientation = newOrientation;
			changed = true;
		}

		return changed;
	}

	private void setupOrientationListener() {
		mOrientationListener = new WindowOrientationListener(getContext()) {
			@Override
			public void onOrientationChanged(int orientation) {

				// Rotations 0 and 180, and any other value, count as portrait.
				int deviceOrientation = Configuration.ORIENTATION_PORTRAIT;

				// rotations of 90 and 270 degrees mean the device is held in landscape
				if (orientation == Surface.ROTATION_90
						|| orientation == Surface.ROTATION_270) {
					deviceOrientation = Configuration.ORIENTATION_LANDSCAPE;
				}

				if (isOrientationChanged(deviceOrientation)) {
					changeScreenPanelStatus(deviceOrientation);
				}

				Log.e(LOGTAG, "onOrientationChanged=" + orientation
						+ ",device orientation="
						+ Configuration.ORIENTATION_LANDSCAPE);
			}
		};
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back and Menu are reported as handled without reaching children, so they do nothing
		// while this panel holds focus; every other key dispatches normally.
		boolean handle = false;
		Log.e(LOGTAG, "event=" + event);
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_MENU:
			handle = true;
			break;
		default:
			handle = super.dispatchKeyEvent(event);
			break;
		}
		return handle;
	}

	public void startOrientationListener() {
		if (mOrientationListener != null)
			mOrientationListener.enable();
	}

	public void stopOrientationListener() {
		if (mOrientationListener != null)
			mOrientationListener.disable();
	}

}
