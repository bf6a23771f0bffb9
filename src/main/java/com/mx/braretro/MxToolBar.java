/*
 * Builds a toolbar row of image buttons whose drawables come from SkinResource, so the buttons
 * follow the skin package chosen in preferences. Callers add buttons with addImageButton, then
 * replace or rebind them by child index with setImageButton and bindButtonEvent. Each click
 * forwards its command id to a CommandHandler. The bar registers for SKIN_BROADCAST and reapplies
 * its backgrounds each time that broadcast arrives. The mItemChange flag tells a caller whether
 * the buttons changed since its last finishUpdate call.
 */
package com.mx.braretro;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mx.garralia.MxBrowserProperties;
import com.mx.garralia.app.plurk.R;

public class MxToolBar extends LinearLayout implements BroadcastDispatcher.BroadcastListener {
	/**
	 * These are the button states read by setButtonState; any other value leaves the button
	 * untouched.
	 */
	public static final int STATE_INVISBLE = 0;
	public static final int STATE_VISBLE = 1;
	public static final int STATE_DISABLE = 2;
	public static final int STATE_ENABLED = 3;
	public static final int STATE_GONE = 4;

	/**
	 * Starts true, so the first itemHasChange call reports a change; setImageButton, startUpdate
	 * and reset set it, and finishUpdate clears it.
	 */
	private boolean mItemChange = true;

	public MxToolBar(Context context) {
		super(context);
		init();
	}

	public MxToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	protected void init() {
		setSkin();
		BroadcastDispatcher.getInstance().registerBroadcastListener(
				SkinResource.SKIN_BROADCAST, this);
	}


	public void addImageButton(int commandId, int btnImageRes, int btnBgRes,
			CommandHandler cmdHandler) {
		// With weight 1.0 the buttons share the spare width equally.
		addImageButton(commandId, btnImageRes, btnBgRes, cmdHandler, 1.0f, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	public void bindButtonEvent(int i, final int commandId,
			final CommandHandler cmdHandler) {
		ImageView btn = null;
		View view = getChildAt(i);
		// getChildAt returns null for an index outside the child range, so the index must name an
		// existing child.
		if (view == null) {
			throw new IllegalStateException("invalid button index:" + i);
		}
		if (view instanceof ImageView) {
			btn = (ImageView) view;
		} else if (view instanceof ViewGroup) {
			// A button wrapped in a container is taken to be that container's first child.
			btn = (ImageView) ((ViewGroup) view).getChildAt(0);
			btn = (ImageView) btn;
		}
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cmdHandler.handleCommand(commandId, null);

			}
		});
	}

	public void addImageButton(final int commandId, int btnImageRes,
			int btnBgRes, final CommandHandler cmdHandler, float weight,
			int width) {
		// The height always comes from the app's own tools_bar_height dimension, not through
		// SkinResource.
		int height = getResources().getDimensionPixelSize(R.dimen.tools_bar_height);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width,
				height);
		lp.weight = weight;
		ImageButton btn = new ImageButton(getContext());

		Drawable image = SkinResource.getInstance().getDrawable(btnImageRes);
		btn.setImageDrawable(image);

		Drawable bgImg = SkinResource.getInstance().getDrawable(btnBgRes);
		// This per-button background is replaced by the shared tb_btn_bg the next time setSkin
		// runs.
		btn.setBackgroundDrawable(bgImg);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cmdHandler.handleCommand(commandId, null);
			}
		});
		this.addView(btn, lp);

	}

	public void setImageButton(int i, final int commandId, int btnImageRes,
			int btnBgRes, final CommandHandler cmdHandler) {
		ImageButton btn = (ImageButton) getChildAt(i);
		if (btn == null) {
			// A missing index either throws or is silently ignored, depending on the global
			// throwExptionFlag property.
			if (MxBrowserProperties.getInstance().throwExptionFlag)
				throw new IllegalStateException("invalid button index:" + i);
			else
				return;
		}
		Drawable image = SkinResource.getInstance().getDrawable(btnImageRes);
		btn.setImageDrawable(image);

		Drawable bgImg = SkinResource.getInstance().getDrawable(btnBgRes);
		btn.setBackgroundDrawable(bgImg);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cmdHandler.handleCommand(commandId, null);
			}
		});
		mItemChange = true;
	}

	/**
	 * @param i
	 *            Button index
	 * @param state
	 *            Button state
	 *            {@link #STATE_DISABLE}
	 *            {@link #STATE_ENABLED}
	 *            {@link #STATE_INVISBLE}
	 *            {@link #STATE_VISBLE}
	 *            {@link #STATE_GONE}
	 */
	public void changeImageButtonState(int i, int state) {
		// Out-of-range indexes give null and are ignored here, whereas setImageButton may throw
		// for them.
		ImageButton btn = ((ImageButton) getChildAt(i));
		if (btn != null) {
			setButtonState(btn, state);
		}
	}

	protected void setButtonState(ImageButton btn, int state) {
		if (state == STATE_INVISBLE) {
			btn.setVisibility(View.INVISIBLE);
		} else if (state == STATE_VISBLE) {
			btn.setVisibility(View.VISIBLE);
		} else if (state == STATE_DISABLE) {
			// An image alpha of 100 out of 255 dims the icon, and visibility is left as it was, so
			// a hidden button stays hidden while disabled.
			btn.setAlpha(100);
			btn.setEnabled(false);
			btn.setFocusable(false);
		} else if (state == STATE_ENABLED) {
			// Enabling also forces the button visible and restores full image alpha, which undoes
			// both STATE_DISABLE and the hiding states.
			btn.setVisibility(View.VISIBLE);
			btn.setAlpha(255);
			btn.setFocusable(true);
			btn.setEnabled(true);
		} else if (state == STATE_GONE) {
			btn.setVisibility(View.GONE);
		}

	}

	/**
	 * Check tool buttons info is change 
	 *  
	 * @return true if the buttons changed since the last finishUpdate
	 */
	public boolean itemHasChange() {
		return mItemChange;
	}

	public final void startUpdate() {
		mItemChange = true;
	}

	public final void finishUpdate() {
		mItemChange = false;
	}

	/**
	 * Removes every button and sets the flag, so itemHasChange reports the emptied bar as a
	 * change.
	 */
	public final void reset() {
		removeAllViews();
		mItemChange = true;
	}

	@Override
	public void onReceiveAction(Context context, Intent intent) {
		setSkin();
	}

	protected void setSkin() {
		this.setBackgroundDrawable(SkinResource.getInstance().getDrawable(
				R.drawable.tb_bg));
		// Every child gets the shared tb_btn_bg background, including buttons that were added with
		// a different background resource.
		for (int i = 0; i < this.getChildCount(); i++) {
			getChildAt(i).setBackgroundDrawable(
					SkinResource.getInstance().getDrawable(R.drawable.tb_btn_bg));
		}
	}

}
