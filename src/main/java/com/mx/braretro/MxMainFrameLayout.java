/*
 * Serves as a root frame that shows its own context menu for requests from descendants, placed at
 * the last touch-down point. It also draws a black overlay over its children for a night mode.
 * dispatchTouchEvent records the ACTION_DOWN position. showContextMenuForChild then creates the
 * menu once, or clears the existing one. It picks who fills the menu: the child itself when it
 * implements the listener, otherwise the frame's listener. The menu is shown when that listener
 * returns true; otherwise the default handling runs. Item clicks reach the current click listener
 * together with mCurMenuInfo.
 */
package com.mx.braretro;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.mx.garralia.app.plurk.R;
import com.mx.utils.Log;
import com.mx.utils.ReflectionUtils;

public class MxMainFrameLayout extends FrameLayout {

    public MxMainFrameLayout(Context context) {
        super(context);
    }

    public MxMainFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MxMainFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    ContextMenu.ContextMenuInfo mCurMenuInfo = null;
    @Override
    public boolean showContextMenuForChild(View originalView) {
        Log.v("showContext", "call mxMainFrame showContextMenuForChild; originalView="+originalView);
        // Reset first so the info of an earlier menu cannot reach a click on this one.
        mCurMenuInfo = null;
        if (mContextMenu == null)
            mContextMenu = new MxContextMenu(this, mListener,
                    (int)getResources().getDimension(R.dimen.context_menu_width), ViewGroup.LayoutParams.WRAP_CONTENT) {
                @Override
                protected void onContextMenuItemClick(MxMenuItem item) {
                    // mCurMenuInfo is read when the click happens, so the click sees the info of
                    // the most recent request.
                    mItemClickListener.onMxMenuItemClick(item, MxMainFrameLayout.this.mCurMenuInfo);
                }
            };
        else
            mContextMenu.clear();
        boolean ret = false;
        // EditText keeps the platform context menu with its text actions.
        if (originalView instanceof EditText) {
            ret = super.showContextMenuForChild(originalView);
        } else {
            if (originalView instanceof MxContextMenu.MxContextMenuListener) {
                MxContextMenu.MxContextMenuListener l = (MxContextMenu.MxContextMenuListener) originalView;
                mContextMenu.setItemClickListener(l);
                try {
                    // getContextMenuInfo is a protected View method, so it is called through
                    // reflection; if that fails, the menu is still built, with null info.
                    mCurMenuInfo = (ContextMenu.ContextMenuInfo) ReflectionUtils.executeMethod(
                            View.class, originalView, "getContextMenuInfo", new Class[0], new Object[0]);
                } catch (ReflectionUtils.ReflectionException e) {
                    Log.w("MxMainFrameLayout", "getContextMenuInfo;"+e);
                    mCurMenuInfo = null;
                }
                ret = l.onCreateMxContextMenu(mContextMenu, originalView, mCurMenuInfo);
            } else {
                mContextMenu.setItemClickListener(mListener);
                if (mListener != null)
                    ret = mListener.onCreateMxContextMenu(mContextMenu, originalView, null);
            }
            if (ret) {
                // mX and mY come from events dispatched to this frame, so they are in this frame's
                // coordinates.
                mContextMenu.showMenu(Gravity.TOP | Gravity.LEFT, mX, mY);
            } else {
                // The default FrameLayout handling passes the request further up the hierarchy.
                ret = super.showContextMenuForChild(originalView);
            }
        }
        return ret;

    }



    int mX = 0;
    int mY = 0;
    MxContextMenu mContextMenu;
    MxContextMenu.MxContextMenuListener mListener;
    public void setMxContextMenuListener(MxContextMenu.MxContextMenuListener listener) {
        mListener = listener;
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
           // Only the press position is recorded, so the menu opens where the finger went down
           // even if it moved before the long press fired.
           mX = (int)ev.getX();
           mY = (int)ev.getY();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Static, so all instances share the last alpha that setNightMode set.
     */
    private static int mAlpha = 0;
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The overlay is drawn after the children so it covers them.
        super.dispatchDraw(canvas);
        // Shifting the alpha into the top byte gives black with that alpha: 128 gives 0x80000000,
        // half-dark. Only 0–255 is meaningful; 256 shifts out entirely and gives no overlay.
        canvas.drawColor(mAlpha << 24);
    }
    public void setNightMode(int alpha) {
        mAlpha = alpha;
        invalidate();
    }

}
