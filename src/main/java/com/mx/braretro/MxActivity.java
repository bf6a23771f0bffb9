/*
 * Base activity that builds a frame with top, main and bottom panels, places a client view
 * container in the main panel, and routes commands, keys and messages to the active client view.
 * onCreate sets up the frame and menu, creates the ClientViewManager on that container, and then
 * calls the subclass hooks onCreateMxActivity and setupUI, so the manager is usable from those
 * hooks. Commands go to the active view first and fall back to handleDefaultCommand. A handler
 * receives the activation notices that client views post, along with other messages. Switching to
 * landscape enters fullscreen, which hides the top and bottom panels.
 */
package com.mx.braretro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.mx.garralia.MainMenu;
import com.mx.garralia.app.plurk.R;
import com.mx.lorrivex.ExceptionHandler;
import com.mx.utils.Log;

public abstract class MxActivity<T extends ClientView> extends Activity implements CommandHandler,
        MxMenuItem.MxMenuItemClickListener, MxContextMenu.MxContextMenuListener, MainMenu.MenuDismissListener,
        ClientViewManager.ClientViewChangeListener {
    private static final String LOG_TAG = "MxActivity";
    /**
     * Posted by a client view when it is attached; handling it calls afterActive and
     * onClientViewActivised on whichever view is active when the message runs.
     */
    public static final int MSG_CLIENT_VIEW_ACTIVITY = 1002;
    public static final ViewGroup.LayoutParams PANEL_LAYOUT_PARAMS = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

    private ClientViewContainer mClientViewContainer;

    ClientViewManager<T> mViewManager = null;

    Bundle mBundle = null;

    private MxMainFrameLayout mMainFrame;

    /**
     * When false, a return to portrait cancels fullscreen; fullScreen(true) keeps fullscreen
     * through later orientation changes.
     */
    private boolean mManualFullscreen = true;

    protected boolean mFullScreenMode = false;

    private MxMenu mMenu = null;

    /**
     * True until the first onResume, so onMxPause runs only after a matching resume.
     */
    public boolean mActivityInPause = true;

    public Handler getNotifyHandler() {
        return mNotifyHandler;
    }

    public Bundle getBundle() {
        return mBundle;
    }

    /**
     * The activation code is checked first; any other code with bit 0x800000 set goes to
     * handTaskExcuteEvent with arg1 as state, arg2 as progress and obj as result; everything else
     * goes to handleMessage.
     */
    private Handler mNotifyHandler = new Handler() {
        public void handleMessage(Message msg) {

            if (msg.what == MSG_CLIENT_VIEW_ACTIVITY) {
                // Reads the active view at handling time, which may differ from the view that
                // posted the message.
                T cv = getViewManager().getActiveClientView();
                if (cv != null) {
                    cv.afterActive();
                    onClientViewActivised(cv);
                }
            } else if ((msg.what & 0x800000) == 0x800000) {
                handTaskExcuteEvent(msg.what, msg.arg1, msg.arg2, msg.obj);
            } else
                MxActivity.this.handleMessage(msg);
        }
    };

    public void activeClientView(String className, Bundle bundle) {

    }

    public void activeClientView(T cient) {
        mViewManager.activeClientView(cient);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for getBundle; null on a fresh start.
        mBundle = savedInstanceState;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ExceptionHandler.register(this);
        // The frame and container must exist before the manager is built, because the manager
        // keeps this container reference.
        setupMainFrame();
        mViewManager = new ClientViewManager<T>(mClientViewContainer, this);
        if (!mViewManager.restoreState(savedInstanceState)) {
        }
        onCreateMxActivity(savedInstanceState);
        setupUI();
    }

    public MxMainFrameLayout getMainFrame() {
        return mMainFrame;
    }

    public void hideTopContent() {
        findViewById(R.id.top_content).setVisibility(View.GONE);
    }
    

    public void resetTopPanel()
    {
        FrameLayout top = (FrameLayout)findViewById(R.id.top_content);
        top.removeAllViews();
    }
    
    public void resetBottomPanel()
    {
        FrameLayout bottom = (FrameLayout)findViewById(R.id.bottom_content);
        bottom.removeAllViews();
    }

    public void showTopContent() {
        findViewById(R.id.top_content).setVisibility(View.VISIBLE);
    }

    public void hideBottomContent() {
        findViewById(R.id.bottom_content).setVisibility(View.GONE);
    }

    public void showBottomContent() {
        findViewById(R.id.bottom_content).setVisibility(View.VISIBLE);
    }

    /**
     * Acts only when not already fullscreen, but the manual flag is updated either way; the active
     * client view is told its size changed, so a view must be active.
     */
    public void fullScreen(boolean manual) {
        mManualFullscreen = manual;
        if (!mFullScreenMode) {
            makeFullScreen(true);
            mFullScreenMode = true;
            getViewManager().getActiveClientView().onScreenSizeChange();
        }
    }

    protected void makeFullScreen(boolean makFull) {
        if (makFull) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            hideTopContent();
            hideBottomContent();
        } else {
            // Clears FLAG_FULLSCREEN, which is the mask here, before the side panels are shown
            // again.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            showTopContent();
            showBottomContent();
        }
    }

    public void cancelFullScreen() {
        if (mFullScreenMode) {
            makeFullScreen(false);
            mFullScreenMode = false;
            getViewManager().getActiveClientView().onScreenSizeChange();
        }
    }

    /**
     * Inflates the frame, adds it as content, and builds and fills the menu before any subclass
     * setup. The container comes from createContainerImpl: the default wraps main_content itself,
     * while a container whose view is different is added inside main_content.
     */
    protected void setupMainFrame() {
        mMainFrame = (MxMainFrameLayout) View.inflate(this, R.layout.main_frame, null);
        mMainFrame.setMxContextMenuListener(this);
        addContentView(mMainFrame, MxUiDefine.COVER_PARENT_PARAMS);
        FrameLayout topPanel = (FrameLayout) mMainFrame.findViewById(R.id.top_content);
        topPanel.setFocusableInTouchMode(true);
        mMenu = createMxMenuImpl();
        initMainMenu(mMenu);
        FrameLayout mainContent = (FrameLayout) mMainFrame.findViewById(R.id.main_content);
        mainContent.setFocusableInTouchMode(true);
        mClientViewContainer = createContainerImpl();

        if (mClientViewContainer.getView() != mainContent) {
            mainContent.addView(mClientViewContainer.getView(), MxUiDefine.COVER_PARENT_PARAMS);
        }
    }

    /**
     * A nonzero cmdId is sent as the command; zero falls back to viewid, which is how
     * bindTouchEvent reports clicks.
     */
    public static void bindClickEvent(final int viewid, final View view, final int cmdId, final CommandHandler cmdHandler) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cmdId != 0)
                    cmdHandler.handleCommand(cmdId, view);
                else
                    cmdHandler.handleCommand(viewid, view);
            }
        });
    }

    public static void bindTouchEvent(int viewid, View view, CommandHandler cmdHandler) {
        bindClickEvent(viewid, view, 0, cmdHandler);
    }

    public void setTopContentView(int resId) {
        FrameLayout top = (FrameLayout) mMainFrame.findViewById(R.id.top_content);
        // Inflates into the panel without clearing it, so repeated calls stack layouts; the View
        // overloads clear the panel first.
        View.inflate(this, resId, top);
    }

    public void setBottomContentView(int resId) {
        FrameLayout bottom = (FrameLayout) mMainFrame.findViewById(R.id.bottom_content);
        View.inflate(this, resId, bottom);
    }

    public void setTopContentView(View view) {
        FrameLayout top = (FrameLayout) mMainFrame.findViewById(R.id.top_content);
        top.removeAllViews();
        top.addView(view, MxUiDefine.COVER_PARENT_PARAMS);
    }

    public void setBottomContentView(View view) {
        FrameLayout bottom = (FrameLayout) mMainFrame.findViewById(R.id.bottom_content);
        bottom.removeAllViews();
        bottom.addView(view, MxUiDefine.COVER_PARENT_PARAMS);
    }

    /**
     * Must run after the frame has been added as content, because findViewById searches the
     * activity's content views.
     */
    public ClientViewContainer createContainerImpl() {
        FrameLayout containerView = (FrameLayout) findViewById(R.id.main_content);
        return new DefaultClientViewContainer(containerView);
    }

    protected MxMenu createMxMenuImpl() {
        return new MainMenu(getMainFrame(), this, this);
    }

    protected void showMenu() {
        showBottomContent();
        mMenu.show();
    }

    protected abstract void onCreateMxActivity(Bundle savedInstanceState);

    protected abstract void initMainMenu(MxMenu mainMenu);

    protected abstract void setupUI();

    protected boolean isMenuShowing() {
        return mMenu.isShowing();
    }

    public MxMenu getMxMenu() {
        return mMenu;
    }

    public boolean isFullScreenMode() {
        return mFullScreenMode;
    }

    @Override
    public void onMxMenuItemClick(MxMenuItem item, ContextMenu.ContextMenuInfo menuInfo) {
        handleCommand(item.getCommandId(), null);
    }

    @Override
    public boolean onCreateMxContextMenu(MxContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Shows the menu on MENU key down and still passes the event on.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN)
            showMenu();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected void onResume() {
        super.onResume();
        mActivityInPause = false;
        onMxResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!mActivityInPause) {
            mActivityInPause = true;
            onMxPause();
        }
    }

    @Override
    protected void onDestroy() {
        // The menu is hidden and every group's views are destroyed before onMxDestroy runs.
        super.onDestroy();
        mMenu.hide();
        mViewManager.destory();
        onMxDestroy();
        Log.i(LOG_TAG, "MxActivity destoryed .........");

    }

    protected void onMxDestroy() {
    }

    protected void onMxPause() {
    }

    protected void onMxResume() {
    }

    public ClientViewManager<T> getViewManager() {
        return mViewManager;
    }

    public SkinResource getSkinResource() {
        return SkinResource.getInstance();
    }

    public SharedPreferences getMxSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    protected void handTaskExcuteEvent(int taskId, int state, int progress, Object result) {

    }

    protected void handleMessage(Message msg) {
    }

    public void sendMessage(int what) {
        mNotifyHandler.sendMessage(mNotifyHandler.obtainMessage(what));
    }

    public void sendMessageDelayed(int what, long delayMillis) {
        mNotifyHandler.sendMessageDelayed(mNotifyHandler.obtainMessage(what), delayMillis);
    }

    public void removeMessage(int what) {
        mNotifyHandler.removeMessages(what);
    }

    @Override
    public boolean handleCommand(int commandid, View view) {
        // The active view handles the command first; if it declines, or if there is no active
        // view, handleDefaultCommand decides the result. A view that accepts the command yields
        // true without calling the default handler.
        T v = getViewManager().getActiveClientView();
        if (v != null && !v.handleCommand(commandid, view)) {
            return handleDefaultCommand(commandid, view);
        }
        return v != null || handleDefaultCommand(commandid, view);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.w(LOG_TAG, newConfig.toString());
        // Landscape hides the menu and enters fullscreen marked as automatic; portrait leaves
        // fullscreen only if it was entered automatically.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mMenu.hide();
            if (!isFullScreenMode())
                fullScreen(false);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && !mManualFullscreen) {
            cancelFullScreen();
        }

    }

    @Override
    public void onMenuDismiss() {

    }

    public void showToastMessage(CharSequence message) {
         Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClientViewChange(ClientView newView) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the active group's history; at the start of that history the key goes
        // to the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && getViewManager().getActiveClientView().canGoBack()) {
            getViewManager().getActiveClientView().goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onClientViewActivised(T t) {
    }

    public boolean handleDefaultCommand(int commandid, View view) {
        return false;
    }
    
    public View getSearchComponentView()
    {
        return null;
    }
}
