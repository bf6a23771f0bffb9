/*
 * Hosts a single browser client view inside a gesture-aware frame layout and stacks overlay views
 * above it: an optional debug panel, a full-screen float panel and a floating toolbar pinned to
 * the bottom. The constructor builds the overlays once, and each addClientView call clears the
 * layout and re-adds the client and the overlays in drawing order. Two observers on the
 * BrowserSettings singleton keep the toolbar's zoom controls and the requested screen orientation
 * in step with the settings; destory removes them and stops the orientation listener. Recognised
 * touch strokes become hyphen-joined letter strings that are matched against GestureConfig entries
 * to run activity commands.
 */
package com.mx.garralia;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mx.garralia.app.plurk.R;
import com.mx.braretro.BroadcastDispatcher;
import com.mx.braretro.ClientView;
import com.mx.braretro.ClientViewContainer;
import com.mx.braretro.MxFrameLayout;
import com.mx.braretro.MxUiDefine;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MxClientViewContainer implements ClientViewContainer {

	private FloatToolbar mFloatingToolbar;
	private MxBrowserActivity mActivity;
	private MxFrameLayout mContainer;
	private FloatScreenPanel mFloatScreenPanel;
	/**
	 * Set and read only by the debug panel buttons, to check whether the weakly held string
	 * survives a garbage collection.
	 */
	private WeakReference<String> mTestRef;
	private View mDebugPanel;
	private Observer mOrientationObserver;
	private Observer mZoomObserver;

	/**
	 * The debug panel is built only if the debug flag is set at construction time. The toolbar and
	 * screen panel are always built and then reused by every addClientView call.
	 */
	public MxClientViewContainer(MxBrowserActivity activity,
			MxFrameLayout.MxTouchHook hooker) {
		mActivity = activity;
		MxGestureView container = new MxGestureView(mActivity);
		container.setTouchHook(hooker);
		container.setGestureListener(new SimpleGestureListener());
		mContainer = container;
		if (MxBrowserProperties.getInstance().enableDebugPanelFlag) {
			buildDebugPanel();
		}
		buildFloatingToolbar();
		buildScreenPanel();
	}

	/**
	 * removeAllViews leaves at most one client view in the layout. Views added later draw on top,
	 * so the order is client, debug panel, screen panel, then toolbar topmost.
	 */
	public void addClientView(ClientView client) {
		mContainer.removeAllViews();
		mContainer.addView(client.getView(),
				MxUiDefine.COVER_PARENT_PARAMS);
		if (MxBrowserProperties.getInstance().enableDebugPanelFlag) {
			mContainer.addView(mDebugPanel);
			TextView debugInfo = (TextView) mDebugPanel
					.findViewById(R.id.debug_info);
			debugInfo.setText(getDebugText());
		}
		// Focus is requested on the client before the overlays are added, so the overlays do not
		// take focus from it.
		client.getView().requestFocus();

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		lp.gravity = Gravity.CENTER;
		mContainer.addView(mFloatScreenPanel, lp);

		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		flp.gravity = Gravity.BOTTOM;
		mContainer.addView(mFloatingToolbar, flp);
	}

	/**
	 * removeViewInLayout does not request a new layout pass, and the overlay views stay in place.
	 */
	public void removeClientView(ClientView client) {
		mContainer.removeViewInLayout(client.getView());
	}

	public void cleanData() {
		mContainer.removeAllViews();
	}

	/**
	 * The observers must be removed because the settings singleton holds references to them and,
	 * through them, to this container and its views.
	 */
	public void destory() {
		BrowserSettings.getInstance().deleteObserver(mOrientationObserver);
		BrowserSettings.getInstance().deleteObserver(mZoomObserver);
		mFloatScreenPanel.stopOrientationListener();
		cleanData();
	}

	public View getView() {
		return mContainer;
	}

	public void onGoBack() {
	}

	public void onGoForward() {
	}

	public void reDispatchTouchEvent(MotionEvent event) {
		mContainer.doDispatchTouchEvent(event);
	}

	private class SimpleGestureListener extends
			MxGestureView.MxGestureListener {

		/**
		 * Puts a hyphen before every letter except the first, so 'R' followed by 'D' gives "R-D".
		 */
		private void appendGestureDes(StringBuffer buff, char d) {

			if (buff.length() > 0) {
				buff.append('-');
			}

			buff.append(d);
		}

		/**
		 * Codes outside 0 to 3 are skipped and not counted. At least two recognised strokes are
		 * needed; the first GestureConfig item whose stroke text matches, ignoring case, runs.
		 * Example: [0, 2] gives "R-D" with a count of 2, so it is checked against the list.
		 */
		@Override
		public void onGestureProformed(View gestureView,
				List<Integer> guestures) {
			StringBuffer gestureDes = new StringBuffer();
			int controlCount = 0;
			// stroke codes: 0 right, 1 left, 2 down, 3 up
			for (Integer i : guestures) {
				switch (i) {
				case 0:
					appendGestureDes(gestureDes, 'R');
					controlCount++;
					break;
				case 2:
					appendGestureDes(gestureDes, 'D');
					controlCount++;
					break;
				case 1:
					appendGestureDes(gestureDes, 'L');
					controlCount++;
					break;
				case 3:
					appendGestureDes(gestureDes, 'U');
					controlCount++;
					break;
				}
			}

			if (controlCount >= 2) {
				for (GestureConfig.GestureItem item : GestureConfig.getGestureItems()) {
					if (gestureDes.toString().equalsIgnoreCase(item.mStokes)) {
						mActivity.handleCommand(item.mId, mContainer);
						break;
					}

				}
			}

		}

	}

	/**
	 * The toolbar listens for "skin_broadcast" events and starts out invisible. Its zoom controls
	 * follow buildInZoomControls whenever the settings notify their observers.
	 */
	private void buildFloatingToolbar() {
		FloatToolbar floatingWrapper = (FloatToolbar) View.inflate(mActivity,
				R.layout.mx_float_toolbar, null);
		BroadcastDispatcher.getInstance().registerBroadcastListener(
				"skin_broadcast", floatingWrapper);
		mZoomObserver = new Observer() {
			public void update(Observable observable, Object data) {
				boolean enableZoomControl = ((BrowserSettings) observable).buildInZoomControls;
				floatingWrapper.enableZoomControls(enableZoomControl);
			}
		};
		BrowserSettings.getInstance().addObserver(mZoomObserver);
		mFloatingToolbar = floatingWrapper;
		mFloatingToolbar.setVisibility(View.INVISIBLE);
	}

	/**
	 * The listener is started first, then the current setting is applied, which stops it again
	 * unless the orientation type is Auto.
	 */
	private void buildScreenPanel() {
		mFloatScreenPanel = (FloatScreenPanel) View.inflate(mActivity,
				R.layout.float_screen_layout, null);
		mFloatScreenPanel.setActivity(mActivity);
		mFloatScreenPanel.startOrientationListener();

		setScreenOrientation(BrowserSettings.getInstance().screenOrientationType);

		mOrientationObserver = new Observer() {
			public void update(Observable observable, Object data) {
				BrowserSettings.ScreenOrientationType orientationType = ((BrowserSettings) observable).screenOrientationType;
				setScreenOrientation(orientationType);
			}
		};
		BrowserSettings.getInstance().addObserver(mOrientationObserver);
	}

	/**
	 * Auto starts the sensor listener and allows user rotation; Landscape locks to landscape; any
	 * other type stops the listener and locks to portrait.
	 */
	private void setScreenOrientation(BrowserSettings.ScreenOrientationType orientationType) {
		if (orientationType == BrowserSettings.ScreenOrientationType.Auto) {
			mFloatScreenPanel.startOrientationListener();
			mActivity
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} else {
			mFloatScreenPanel.stopOrientationListener();
			if (orientationType == BrowserSettings.ScreenOrientationType.Landscape) {
				mActivity
						.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				mActivity
						.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}

	/**
	 * The panel's buttons do four things: force a GC and refresh the memory text, launch a test
	 * runner by action name, create a weak reference, and show the weakly held value.
	 */
	private void buildDebugPanel() {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		View dPanel = View.inflate(mActivity, R.layout.debug_info_panel, null);
		final TextView debugInfo = (TextView) dPanel
				.findViewById(R.id.debug_info);
		debugInfo.setTextColor(Color.GREEN);
		debugInfo.setTextSize(20);
		debugInfo.setText(getDebugText());
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		Button btnRunGc = (Button) dPanel.findViewById(R.id.btnrungc);
		btnRunGc.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Toast.makeText(mActivity, "start run gcc", Toast.LENGTH_SHORT)
						.show();
				System.gc();
				debugInfo.setText(getDebugText());
			}
		});

		Button btnLoadTest = (Button) dPanel.findViewById(R.id.btntestsuite);
		btnLoadTest.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// setAction overwrites ACTION_VIEW, so the intent is resolved only by the custom
				// action string.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setAction("com.mx.testrunner.TestRunnerActivity");
				mActivity.startActivity(intent);
			}
		});

		Button btnTestAddWeakRef = (Button) dPanel.findViewById(R.id.btn_test_ref);
		btnTestAddWeakRef.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mTestRef = new WeakReference<String>("hello browser");
			}
		});

		Button btnTestShowWeakRef = (Button) dPanel.findViewById(R.id.btn_show_ref);
		btnTestShowWeakRef.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (mTestRef != null){
					try{
						mActivity.showToastMessage(mTestRef.get());
					}catch(Exception e){
						mActivity.showToastMessage(e.getMessage());
					}
				}
			}
		});
		mDebugPanel = dPanel;

	}

	/**
	 * Each byte count is divided by 1024 to give kilobytes, so a totalMemory of 8388608 shows as
	 * "8192k". The lines report, in order, the runtime's totalMemory, its maxMemory, then the
	 * system's availMem and threshold, and finally the client view's static instance.
	 */
	private String getDebugText() {
		StringBuffer buff = new StringBuffer();
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		ActivityManager manager = (ActivityManager) mActivity
				.getSystemService(Context.ACTIVITY_SERVICE);
		manager.getMemoryInfo(info);
		buff.append("use memeory: "
				+ Runtime.getRuntime().totalMemory()
				/ 1024 + "k \n");
		buff.append("max memeory: "
				+ Runtime.getRuntime().maxMemory()
				/ 1024 + "k \n");
		buff.append("total memeory:" + info.availMem / 1024 + "k \n");
		buff.append("threshold memeory:" + info.threshold / 1024 + "k\n");
		buff.append("Client View instance is:["
				+ MxBrowserClientView.sInstance + "]\n");

		return buff.toString();
	}

}
