/*
 * Runs the account screen, which shows either a login form or the signed-in user's details
 * depending on whether the anonymous user is online. Login, profile query, avatar download and
 * avatar upload each run as background tasks, and their results come back through
 * handTaskExcuteEvent. A successful verify starts the query and bookmark sync, and a successful
 * query starts the avatar download. Bookmark sync progress arrives through SyncHandler, which
 * updates the status text, icon and the sync/cancel buttons. The static cancel flags in
 * AccountManager are cleared before each verify or query and set by onCancel when the user cancels
 * a progress dialog.
 */
package com.mx.garralia.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.MxBrowserProperties;
import com.mx.garralia.app.plurk.R;
import com.mx.garralia.bookmark.BookmarkAutoSyncTask;
import com.mx.garralia.bookmark.BookmarkSyncTask;
import com.mx.ixvenex.CameraActivity;
import com.mx.ixvenex.CameraUtils;
import com.mx.braretro.MxActivity;
import com.mx.braretro.MxAsyncTaskRequest;
import com.mx.braretro.MxClientView;
import com.mx.braretro.MxMenu;
import com.mx.braretro.MxTaskManager;
import com.mx.braretro.MxToolBar;
import com.mx.braretro.SkinResource;
import com.mx.datasync.SyncPreferenceConfig;
import com.mx.calnezo.spds.SyncReport;
import com.mx.utils.AppUtils;
import com.mx.utils.Log;
import com.mx.utils.Utils;
import com.mx.calsato.MxTaskDefine;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

/**
 * Registers itself as the cancel listener of both progress dialogs, so a user cancel reaches
 * onCancel and sets the matching AccountManager flag.
 */
public class AccountActivity extends MxActivity implements DialogInterface.OnCancelListener {
	
	private static final String LOGTAG = "AccountActivity";
	/**
	 * Command ids for the toolbar and the bound buttons; handleCommand switches on them.
	 */
	private static final int EVENT_ACCOUNT_BACK_KEY = 0x8001;
	private static final int EVENT_ACCOUNT_FORGET_PASSWORD = 0x8002;
	private static final int EVENT_ACCOUNT_REGISTER = 0x8003;
	private static final int EVENT_ACCOUNT_LOGIN = 0x8004;
	private static final int EVENT_ACCOUNT_LOGOUT = 0x8005;
	private static final int EVENT_ACCOUNT_MODIFY = 0x8006;
	private static final int EVENT_FAV_SYNC = 0x8007;
	private static final int EVENT_FAV_SYNC_CANCEL = 0x8008;
	
   	/**
   	 * Dialog ids shared by showDialog, onCreateDialog and dismissDialogById.
   	 */
   	public static final int VERIFY_DIALOG_KEY = 0;
    public static final int QUERY_DIALOG_KEY = 1;
    public static String mLoginUID;
	private String mLoginUsername;
	private String mLoginPassword;
	
    ProgressDialog mVerifyDialog;
    ProgressDialog mQueryDialog; 
    /**
     * Held weakly; onSynchronizing reuses the animation while it is still reachable and creates a
     * new one once it has been collected, and MSG_SYNC_END stops it.
     */
    private WeakReference<AnimationDrawable> mSyncAnimDrawableRef = null;
    /**
     * Both views are created lazily by updateUiState and kept, so switching between login and user
     * info reuses the same instance instead of inflating again.
     */
    private MxClientView mUserInfoView = null;
    private MxClientView mLoginView = null;
    
	protected void initMainMenu(MxMenu mainmenu) {

	}

	@Override
	protected void onCreateMxActivity(Bundle savedInstanceState) {
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A new intent carries the path of a picture under "pictureKey"; updateHeadIcon ignores a
		// null path, so other intents change nothing.
		String fileKey = intent.getStringExtra("pictureKey");
		updateHeadIcon(fileKey);
	}

	/**
	 * Shows the new picture at once, then uploads it in the background; the outcome arrives as an
	 * UPLOAD_MODIFY_AVATAR event. If decoding the file throws, the exception is printed and no
	 * upload is started.
	 */
	private void updateHeadIcon(String fileKey) {
		if (fileKey != null) {
			try {
				Bitmap bitmap = CameraUtils.file2Bitmap(new File(fileKey));

				updateAvatar(bitmap);

				MxTaskManager.getInstance().executeTask(new MxAsyncTaskRequest(getNotifyHandler(),
						MxTaskDefine.UPLOAD_MODIFY_AVATAR) {
					
					protected void doTaskInBackground() {
						// The upload returns a link, which is then passed to modifyAvator; that
						// call's string is the task result that handTaskExcuteEvent checks.
						String avata_link = AccountManager.instance().uploadAvatar(
								fileKey);
						String result = AccountManager.instance().modifyAvator(avata_link);
						putExecuteResult(result);
					}
				});
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		
			
		}
	}
   
     
    @Override
    protected void handTaskExcuteEvent(int eventId, int status, int arg1,
			Object result) {
		// Results that arrive while the activity is paused are dropped here and are not replayed
		// on resume.
		if (mActivityInPause) {
			return;
		}
		if (eventId == MxTaskDefine.UPLOAD_MODIFY_AVATAR) {
			if (status == 1 && result != null) {
				// A result string of "0" is treated as success; any other non-null string shows
				// the failure toast.
				if (((String) result).equals("0")) {
					Toast.makeText(this, R.string.camera_update_avatar_success,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, R.string.camera_update_avatar_fail,
							Toast.LENGTH_LONG).show();
					
				}
				//保存头像并改名
				try {
					// Whatever the result, the uploaded file is renamed to the "USER" plus uid
					// path with ".png", the same name initUi builds when it looks for a cached
					// avatar.
					String pathname = getAvatarPath()+".png";
					new File("/data/data/com.mx.garralia/files/update.png").renameTo(new File(pathname));
				} catch (Exception e) {
					e.printStackTrace();
				}
				//删除源文件
				CameraUtils.deleteFile("/data/data/com.mx.garralia/files/picture.png");
			}
		} else if (eventId == MxTaskDefine.ACCOUNT_VERIFY) {
    		// Only a result of 1 with the verify dialog not cancelled goes on to the profile
    		// query, the switch to the user-info view and bookmark sync; other results are only
    		// passed to AccountManager.
    		if (result != null && status == 1) {
    			dismissDialogById(VERIFY_DIALOG_KEY);
    			int verifyResult = (Integer)result;
    			AccountManager.instance().handleVerifyResult(verifyResult);
    			if (1 == verifyResult && !AccountManager.VERIFY_CANCELED) {
    				// The query dialog is shown and its cancel flag reset before the task starts,
    				// so a cancel from an earlier query does not carry over.
    				showDialog(QUERY_DIALOG_KEY);
    				AccountManager.QUERY_CANCELED = false;
                    queryUserInfo();
            		updateUiState(true);
                    //同步
                    startSynchronize();
    			}
    		}
    			
    	} else if (eventId == MxTaskDefine.ACCOUNT_QUERY_USER_INFO) {
    		// When the anonymous user is online, query results are ignored, so a stale result
    		// cannot redraw the user-info view.
    		if (!AccountManager.instance().isAnonyMousUserOnline()) {
    			if (result != null ) {
    				if (status == 1) {
    					dismissDialogById(QUERY_DIALOG_KEY);
    					int queryResult = (Integer)result;
    					AccountManager.instance().handleQueryUserInfoResult(queryResult);
    					// A query result of 1 refreshes the user-info view with the new data and
    					// starts the avatar download; any other value only shows the failure
    					// toast.
    					if (1 == queryResult) {
    						Toast.makeText(this, getResources().getString(R.string.account_update_user_info_succeed), Toast.LENGTH_SHORT).show();
    						updateUiState(true);
    						downloadAvatar();
    					} else {
    						Toast.makeText(this, getResources().getString(R.string.account_update_user_info_failed), Toast.LENGTH_SHORT).show();
    					}
    				}
    			}
    		}
    	} else if (eventId == MxTaskDefine.ACCOUNT_GET_USER_AVATAR) {
    		if (!AccountManager.instance().isAnonyMousUserOnline()) {
    			// With status 1, a null result counts as a failed download and a non-null Bitmap
    			// replaces the head icon.
    			if (result == null && 1 == status) {
    				Toast.makeText(this, getResources().getString(R.string.account_update_avatar_failed), Toast.LENGTH_SHORT).show();
    			} else if (status == 1){
    				Bitmap avatar = (Bitmap)result;
    				if (avatar != null) {
    					Toast.makeText(this, getResources().getString(R.string.account_update_avatar_succeed), Toast.LENGTH_SHORT).show();
    					updateAvatar(avatar);
    				}
    			}
    		}
    	}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// Account data is saved each time the activity stops.
    	AccountManager.instance().saveUsersData();
    }

	/**
	 * Chooses the first content view from the login state. updateUiState then activates its own
	 * lazily created view and binds its buttons. A picture path passed in the launching intent is
	 * handled the same way as in onNewIntent.
	 */
	protected void setupUI() {
		setTopContentView(createTopPanel());
        MxClientView maincontent;
        if(!AccountManager.instance().isAnonyMousUserOnline())
            maincontent = new UserInfoView(this);
        else
            maincontent = new LoginView(this);
         
	    getViewManager().activeClientView(maincontent);
	    setBottomContentView(createBootmView());
	    
	    updateUiState(!AccountManager.instance().isAnonyMousUserOnline());
	    updateHeadIcon(getIntent().getStringExtra("pictureKey"));
	}
	
	private View createBootmView() {
        // The bottom toolbar has one return button, which sends EVENT_ACCOUNT_BACK_KEY to
        // handleCommand and closes the screen.
        MxToolBar toolbar = (MxToolBar) View.inflate(this, R.layout.mx_tool_bar, null);
        toolbar.addImageButton(EVENT_ACCOUNT_BACK_KEY, R.drawable.tb_btn_return, 
        	R.drawable.tb_btn_bg, this, 0, getResources().getDimensionPixelSize(R.dimen.tools_bar_btn_width));
		return toolbar;
	}
	
	protected ViewGroup createTopPanel() {
		LinearLayout topPanel = (LinearLayout) LayoutInflater.from(
				getBaseContext()).inflate(R.layout.top_panel, null);
		
		TextView tv = (TextView) topPanel.findViewById(R.id.title);
		tv.setText(getText(R.string.account_top_panel_title).toString());
		
		return topPanel;
	}

    @Override
    protected Dialog onCreateDialog(int id) {
    	// Both progress dialogs can be cancelled and report to onCancel. An unknown id falls
    	// through and returns null.
    	Dialog dialog = null;
        
    	switch (id) {
    	case VERIFY_DIALOG_KEY:
    		mVerifyDialog = new ProgressDialog(this);
    		mVerifyDialog.setMessage(getResources().getString(R.string.account_verify_account));
    		mVerifyDialog.setIndeterminate(true);
    		mVerifyDialog.setCancelable(true);
    		mVerifyDialog.setOnCancelListener(this);
    		dialog = mVerifyDialog;
    		break;
    	case QUERY_DIALOG_KEY:
    		mQueryDialog = new ProgressDialog(this);
    		mQueryDialog.setMessage(getResources().getString(R.string.account_update_user_info));
    		mQueryDialog.setIndeterminate(true);
    		mQueryDialog.setCancelable(true);
    		mQueryDialog.setOnCancelListener(this);
    		dialog = mQueryDialog;
    		break;
    	}
    	
		return dialog;
    	
    }

    @Override
	public boolean handleCommand(int commandID, View view) {
    	// Every branch returns false.
    	switch (commandID) {
		case EVENT_ACCOUNT_BACK_KEY:
			finish();
			break;
		case EVENT_ACCOUNT_LOGIN:
			// Both fields are read from the login layout when the button is pressed and trimmed
			// before they reach login.
			mLoginUsername = ((EditText)findViewById(R.id.account_login_username_edit)).getText().toString();
			mLoginPassword = ((EditText)findViewById(R.id.account_login_password_edit)).getText().toString();
			//先隐藏输入法	
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden using the password field's window token.
			imm.hideSoftInputFromWindow(((EditText)findViewById(R.id.account_login_password_edit)).getWindowToken(), 0);
			//登录
			login(mLoginUsername.trim(), mLoginPassword.trim());
			break;
		case EVENT_ACCOUNT_FORGET_PASSWORD:
		    {
		        // for browser
		        Intent i = new Intent(Intent.ACTION_VIEW);
            
		        i.setClass(this, MxBrowserActivity.class);
		        // Opens the in-app browser activity on the password recovery page and tags the
		        // intent with the application id extra.
		        Uri uri = Uri.parse("http://passport.browser-vendor.example/new/recover.html");
	            i.setData(uri);
	            i.putExtra("com.mx.garralia.application_id", "com.mx.garralia.local");
	            startActivity(i);

		        break;
		    }
		case EVENT_ACCOUNT_REGISTER:
		    {   
		        Intent intent = new Intent(Intent.ACTION_VIEW);  
            
		        intent.setClass(this, MxBrowserActivity.class);
            
		        Uri uri;
		        // The registration page depends on whether the country code contains "CN".
		        if(MxBrowserProperties.getInstance().getCountryCode().contains("CN"))
		            uri = Uri.parse("http://my.browser-vendor-cn.example/wap/reg.html");
		        else
		            uri = Uri.parse("http://my.browser-vendor.example/wap/reg.html");
		        intent.setData(uri);
		        intent.putExtra("com.mx.garralia.application_id", "com.mx.garralia.local");
		        startActivity(intent);

		        break;
		    }
		case EVENT_ACCOUNT_LOGOUT:
			logout();
			break;
		case EVENT_ACCOUNT_MODIFY:
		   {
		        // for browser
		        Intent i = new Intent(Intent.ACTION_VIEW);
            
		        i.setClass(this, MxBrowserActivity.class);
		        Uri uri = Uri.parse("http://passport.browser-vendor.example");
	            i.setData(uri);
	            i.putExtra("com.mx.garralia.application_id", "com.mx.garralia.local");
	            startActivity(i);
		        
		    	
		        break;
		   }
		case EVENT_FAV_SYNC :
			startSynchronize();
			break;
		case EVENT_FAV_SYNC_CANCEL:
			{
		    	// Asks the task manager to cancel the running sync. The status reads "canceling"
		    	// until SyncHandler gets MSG_SYNC_END and shows the final status.
		    	MxTaskManager.getInstance().tryCancelTask(MxTaskDefine.CHECK_BOOKMARK_SYNC, true);
		    	
		    	TextView statusView = (TextView) findViewById(R.id.account_fav_sync_status);
		    	if (statusView != null) {
		    		statusView.setText(R.string.canceling);
		    	}
			}
			break;
		}
    	return false;
	}
    
    @Override
    protected void onMxResume() {
    	// A sync task that is still running (status other than 1) gets a new SyncHandler on
    	// resume, so its progress updates this activity and the animation and cancel button are
    	// shown again.
    	MxAsyncTaskRequest task = MxTaskManager.getInstance().findTask(MxTaskDefine.CHECK_BOOKMARK_SYNC);
		if (task != null && task.getStatus() != 1){
    		BookmarkSyncTask bmTask = (BookmarkSyncTask) task;
    		bmTask.setSyncHandler(new SyncHandler());
    		onSynchronizing(bmTask);
    	}
    }
    
    private void logout() {
    	// The logout prompt has a checkbox, unchecked by default. When it is checked, the stored
    	// info for the online user is removed before logout; Cancel does nothing.
    	LinearLayout layout = new LinearLayout(this);
    	final CheckBox cb = new CheckBox(this);
    	layout.addView(cb);
    	cb.setText(getResources().getString(R.string.account_clear_logined_info));
    	cb.setChecked(false);
    	layout.setPadding(10, 5, 0, 5);
        new AlertDialog.Builder(this)
        .setIcon(R.drawable.icon)
        .setTitle(getResources().getString(R.string.account_sure_logout))
        .setView(layout)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	if (cb.isChecked()) {
                	AccountManager.instance().removeOnlineUserInfo();
                }
            	AccountManager.instance().logout();
            	updateUiState(false);
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	
            }
        })
        .create().show();
    }

    /**
     * Activates the matching view and then binds its buttons, which are looked up with
     * findViewById, before filling the view through initUi.
     */
    public void updateUiState(boolean login_success) {
    	if (login_success) {
    		if (mUserInfoView == null)
    			mUserInfoView = new UserInfoView(this);
    		getViewManager().activeClientView(mUserInfoView, true);
    		bindClickEvent(R.id.account_logout_btn, findViewById(R.id.account_logout_btn), EVENT_ACCOUNT_LOGOUT, this);
    		bindClickEvent(R.id.account_modify_btn, findViewById(R.id.account_modify_btn), EVENT_ACCOUNT_MODIFY, this);	
    		bindClickEvent(R.id.account_sync_btn, findViewById(R.id.account_sync_btn), EVENT_FAV_SYNC, this);
    		bindClickEvent(R.id.account_cancel_sync_btn, findViewById(R.id.account_cancel_sync_btn), EVENT_FAV_SYNC_CANCEL, this);
    		initUi(R.layout.account_user_info_view);
    	} else {
    		if (mLoginView == null)
    			mLoginView = new LoginView(this);
    		getViewManager().activeClientView(mLoginView, true);
    		bindClickEvent(R.id.account_login_btn, findViewById(R.id.account_login_btn), EVENT_ACCOUNT_LOGIN, this);
            bindClickEvent(R.id.account_forget_pwd_btn, findViewById(R.id.account_forget_pwd_btn), EVENT_ACCOUNT_FORGET_PASSWORD, this);
            bindClickEvent(R.id.account_register_btn, findViewById(R.id.account_register_btn), EVENT_ACCOUNT_REGISTER, this);
            initUi(R.layout.account_login_view);
    	}
    }
    
    private void initUi(int layout) {
    	switch (layout) {
    	case R.layout.account_login_view:
            // Stored user names feed the autocomplete. Each text change looks up a stored password
            // for the exact name and fills the password field, or clears the field when none is
            // stored.
            AutoCompleteTextView actv = (AutoCompleteTextView)findViewById(R.id.account_login_username_edit);
            if (actv != null) {
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					                this, android.R.layout.simple_dropdown_item_1line, AccountManager.instance().getUserNames());
                actv.setAdapter(adapter);
                actv.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						String name = s.toString();
						EditText e = (EditText)findViewById(R.id.account_login_password_edit);
						String pwd = AccountManager.instance().getPasswordByUserName(name);
						if (pwd != null) {
							e.setText(pwd);
						} else {
							e.setText("");
						}
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
					}
					
					@Override
					public void afterTextChanged(Editable s) {
					
					}
				});
            }
			break;
    	case R.layout.account_user_info_view:
            // An empty or null nickname is shown as "unknown".
            String uname = AccountManager.instance().getOnlineUser()._nickname;
            if (uname == null || uname.equals("")) {
                uname = "unknown";
            }
            TextView tv = (TextView)findViewById(R.id.account_user_name);
            if (tv != null){
            	tv.setText(uname);
            }
            
            ImageView iv = (ImageView)findViewById(R.id.account_head_icon);
            if (iv != null) {
            	// The cached avatar is "USER" plus uid with the extension taken from the avatar
            	// URL's last dot; for uid 42 and a URL ending "a.jpg" the file is
            	// avatar/USER42.jpg. If that file decodes, it replaces the head icon.
            	String prefix = "USER" + AccountManager.getOnlineUser()._uid;
            	if(prefix != null && prefix.length() > 0){
            		String url = AccountManager.getOnlineUser()._avatarurl;
	            	if(url!=null&&url.length()>0){
	            		String suffix = url.substring(url.lastIndexOf("."),url.length());
	            		Bitmap  icon = BitmapFactory.decodeFile("/data/data/com.mx.garralia/files/avatar/"  + prefix + suffix);
	            		if(icon != null){
	            			updateAvatar(icon);
	            			Toast.makeText(this, R.string.camera_custom_image_tip, Toast.LENGTH_SHORT).show();
	            			}
	            		}
            		}
            		// Tapping the head icon opens the camera screen with startFlag 0; the chosen
            		// picture comes back through onNewIntent.
            		iv.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							startActivity(new Intent(AccountActivity.this, CameraActivity.class)
							.putExtra("startFlag", 0));
							
						}
					});
            }
               
            TextView points = (TextView)findViewById(R.id.account_user_points);
            if (points != null) {
                // Builds label plus grade plus online hours; grade "5" and online time "12" give
                // the label followed by "5(12h)". An empty grade shows the unknown string and
                // empty hours add nothing.
                String user_point = AccountManager.getOnlineUser()._grade;
                String user_onlinetime = AccountManager.getOnlineUser()._onlinetime;
                String point = getResources().getString(R.string.account_points);
                if (user_point == null || user_point.length() == 0) {
                    user_point = getResources().getString(R.string.unknown);
                }
                
                if (user_onlinetime != null && 0 < user_onlinetime.length()) {
                    user_onlinetime = "(" + user_onlinetime + "h)";
                } else {
                    user_onlinetime = "";
                }
                
                point = point + user_point + user_onlinetime;
                points.setText(point);
            }
            
            TextView credits = (TextView)findViewById(R.id.account_user_credits);
            if(credits != null){
                // Credits show the label plus the user's point value, or the unknown string when
                // it is empty.
                String user_credit = AccountManager.getOnlineUser()._point;
                String credit = getResources().getString(R.string.account_credits);
                if (user_credit == null || user_credit.length() == 0) {
                    user_credit = getResources().getString(R.string.unknown);
                }
                credit = credit + user_credit;
                credits.setText(credit);
            }
            // Fills the sync area from the stored anchor and status, so it is current before any
            // sync message arrives.
            showSyncInfo();
    		break;
    	}
    	
    }
    
    /**
     * Returns the path without an extension; the upload handler appends ".png".
     */
    private String getAvatarPath(){
    	String prefix = "USER" + AccountManager.getOnlineUser()._uid;
    	return "/data/data/com.mx.garralia/files/avatar/" +prefix ;
    }
    
    private void showSyncInfo() {
    	// Sync state is stored per uid under the "mxfav" anchor and status keys. The defaults of 0
    	// produce the unsynced text in updateSyncStatus.
    	String uid = AccountManager.getOnlineUser()._uid;
    	SyncPreferenceConfig config = new SyncPreferenceConfig(this, uid);
    	long anchor = config.loadLongKey("SOURCE_ANCHOR_mxfav", 0);
    	int statusCode = config.loadIntKey("SOURCE_STATUS_mxfav", 0);
    	
    	updateSyncStatus(statusCode, anchor, -1);
    }
    
    /**
     * An anchor above 0 means a sync has finished before. The text then shows its formatted time
     * and a status line, and the icon level is 1 for success, 0 for cancelled or never synced, and
     * 2 for any error. Returns early if the sync views are absent.
     */
    private void updateSyncStatus(int statusCode, long anchor, int sentCounter) {
    	 TextView statusView = (TextView) findViewById(R.id.account_fav_sync_status);
    	 ImageView syncIconView = (ImageView) findViewById(R.id.account_sync_icon);
    	 
    	 if (statusView == null || syncIconView == null)
    		 return;
    	 
    	 Drawable syncIcon = syncIconView.getDrawable();
    	 StringBuffer status = new StringBuffer();
    	 if (anchor > 0) {
    		 status.append(getString(R.string.sync_last_time)).append(' ')
    		 	.append(DateFormat.format("yyyy-MM-dd kk:mm", anchor)).append('\n');
    		 
    		 status.append(getString(R.string.sync_last_status)).append(' ');
    		 switch (statusCode) {
    		 case BookmarkSyncTask.STATUS_SUCCESS:
    			 if (syncIcon != null) {
    				 syncIcon.setLevel(1);
    			 }
    			 status.append(getString(R.string.bm_sync_ok));
    			 break;
    			 
    		 case BookmarkSyncTask.STATUS_CANCELLED:
    			 if (syncIcon != null) {
 					syncIcon.setLevel(0);
 				}
    			 status.append(getString(R.string.canceled));
    			 break;
    			 
    		 case BookmarkSyncTask.STATUS_INVALID_CREDENTIALS:
    			 if (syncIcon != null) {
    				 syncIcon.setLevel(2);
    			 }
    			 status.append(getString(R.string.invalid_credentials));
    			 break;
    			 
    		 case BookmarkSyncTask.STATUS_FORBIDDEN:
    			 if (syncIcon != null) {
    				 syncIcon.setLevel(2);
    			 }
    			 status.append(getString(R.string.forbidden_error));
    			 break;
    		 
    		 default:
    			 // these codes are reported as network errors
    			 if (statusCode == BookmarkSyncTask.STATUS_READ_SERVER_RESPONSE_ERROR
    					 || statusCode == BookmarkSyncTask.STATUS_WRITE_SERVER_REQUEST_ERROR
    					 || statusCode == BookmarkSyncTask.STATUS_CONN_NOT_FOUND) {
    				 status.append(getString(R.string.network_error));
    			 } else {
    				 status.append(getString(R.string.bm_sync_failed));
    			 }
    			 syncIcon.setLevel(2);
        		 break;
    		 }
    	 } else {
    		 syncIcon.setLevel(0);
    		 status.append(getString(R.string.bm_unsync));
    	 }
		 statusView.setText(status.toString());
    	
    }
    
    public void updateAvatar(Bitmap bitmap) {
        ImageView iv = (ImageView)findViewById(R.id.account_head_icon);
        if (iv != null && bitmap != null) {
            iv.setImageBitmap(bitmap);
        }
    }
    
    /**
     * Dismisses only a dialog that exists and is showing, so a dialog that was never shown or is
     * already closed is not dismissed again.
     */
    public void dismissDialogById(int dialogId) {
    	if ((VERIFY_DIALOG_KEY == dialogId && mVerifyDialog != null && mVerifyDialog.isShowing()) 
    			|| (QUERY_DIALOG_KEY == dialogId && mQueryDialog != null && mQueryDialog.isShowing())) {
    		dismissDialog(dialogId);
    	}   	
    }
    
	/**
	 * Only flags the cancel. The background task keeps running, and the verify path checks
	 * VERIFY_CANCELED before going on.
	 */
	public void onCancel(DialogInterface dialog) {
		if (dialog == mVerifyDialog) {
			AccountManager.VERIFY_CANCELED = true;
		} else if (dialog == mQueryDialog) {
			AccountManager.QUERY_CANCELED = true;
		}
	}
    
	/**
	 * Stops with a toast when there is no network. Input that AccountManager rejects returns
	 * without a message from this method. Otherwise the verify dialog is shown, its cancel flag
	 * reset, and the integer verify result is delivered as an ACCOUNT_VERIFY event.
	 */
	public void login(String username, String password) {
		if (!AppUtils.isNetworkAvailable(this)) {
			Toast.makeText(this, getResources().getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
			return;
		}

		AccountManager accountManager = AccountManager.instance();
		boolean validInput = accountManager.isValidLoginInput(username,password);
		if (validInput) {
			showDialog(VERIFY_DIALOG_KEY);
			AccountManager.VERIFY_CANCELED = false;
			MxTaskManager.getInstance().executeTask(new MxAsyncTaskRequest(getNotifyHandler(),
					MxTaskDefine.ACCOUNT_VERIFY) {

				protected void doTaskInBackground() {
					int result = AccountManager.instance().accountVerify(
							username, password);
					putExecuteResult(result);
				}
			});
		}
	}
	
	/**
	 * The integer query result is delivered as an ACCOUNT_QUERY_USER_INFO event.
	 */
	private void queryUserInfo() {
    	MxTaskManager.getInstance().executeTask(new MxAsyncTaskRequest(getNotifyHandler(), MxTaskDefine.ACCOUNT_QUERY_USER_INFO) {
			
			protected void doTaskInBackground() {
				int result = AccountManager.instance().queryUserInfo();
				putExecuteResult(result);
			}
		});
	}
	
	/**
	 * The downloaded Bitmap, possibly null, is delivered as an ACCOUNT_GET_USER_AVATAR event.
	 */
	private void downloadAvatar() {
    	MxTaskManager.getInstance().executeTask(new MxAsyncTaskRequest(getNotifyHandler(), MxTaskDefine.ACCOUNT_GET_USER_AVATAR) {
			
			protected void doTaskInBackground() {
				Bitmap result = AccountManager.instance().downloadAvatar();
				putExecuteResult(result);
			}
		});
	}
    
	/**
	 * A null task, or one whose status is 1, gets no handler and shows no progress; any other task
	 * gets a new SyncHandler and the progress UI.
	 */
	void startSynchronize() {
		BookmarkSyncTask syncTask = BookmarkAutoSyncTask.getInstance(this).startSynchronization();
		if (syncTask != null && syncTask.getStatus() != 1) {
			syncTask.setSyncHandler(new SyncHandler());
			onSynchronizing(syncTask);
		} 
	}
    
    /**
     * Receives BookmarkSyncTask messages on the main thread and turns them into status text.
     * Messages are ignored while paused or when the anonymous user is online.
     */
    private class SyncHandler extends Handler {
    	private String LOGTAG = "MxFavSync";
    	
    	@Override
    	public void handleMessage(Message msg) {
    		if (mActivityInPause|(AccountManager.instance().isAnonyMousUserOnline()))
    			return;
        	
        	TextView statusView = (TextView) findViewById(R.id.account_fav_sync_status);
        	switch(msg.what) {
        	case BookmarkSyncTask.MSG_NO_NETWORK:
        		Log.d(LOGTAG, "no network");
    			statusView.setText(R.string.sync_no_network);
    			break;
        	case BookmarkSyncTask.MSG_SYNC_BEGIN:
        		Log.d(LOGTAG, "msg sync begin");
        		statusView.setText(R.string.sync_init);
        		break;
            case BookmarkSyncTask.MSG_SYNC_END:
        	
            	Log.d(LOGTAG, "msg sync end");
            	
            	// Stops the spinning animation only if it is still reachable; the static sync icon
            	// then replaces it and the sync button takes the cancel button's place.
            	if (mSyncAnimDrawableRef != null && mSyncAnimDrawableRef.get() != null) {
            		AnimationDrawable anim = mSyncAnimDrawableRef.get();
            		anim.stop();
            	}
            	
            	ImageView statusImage = (ImageView) findViewById(R.id.account_sync_icon);
				Drawable statusIcon = getResources().getDrawable(R.drawable.tb_btn_bm_sync);
				statusImage.setImageDrawable(statusIcon);
				findViewById(R.id.account_cancel_sync_btn).setVisibility(View.GONE);
				findViewById(R.id.account_sync_btn).setVisibility(View.VISIBLE);
				
				SyncReport report = (SyncReport) msg.obj;
				int status = report.getSyncStatus();
				
				// Invalid credentials log the user out and switch to the login view, returning
				// before the stored sync status is redrawn.
				if (status == BookmarkSyncTask.STATUS_INVALID_CREDENTIALS) {
					showToastMessage(getString(R.string.invalid_credentials));
					//退出授权
					AccountManager.instance().logout();
					updateUiState(false);
					return ;
				}
            	
				// Any final status other than success or cancelled is sent on through
				// Utils.sendSyncReport together with the online user.
				if (status != BookmarkSyncTask.STATUS_SUCCESS && status != BookmarkSyncTask.STATUS_CANCELLED){
					Utils.sendSyncReport(AccountManager.getOnlineUser(), report);
				}
            	updateSyncStatus(status, report.getSyncSource().getLastAnchor(), -1);
				break;
            	
            case BookmarkSyncTask.MSG_RECEIVING:
            	// Shows the label then arg2/arg1; arg1 10 and arg2 3 give the label followed by
            	// "3/10".
            	Log.d(LOGTAG, "msg sync recving: [" + msg.arg1 + "]; ["+ msg.arg2 + "]");
            	StringBuilder text = new StringBuilder(getString(R.string.sync_recving));
            	text.append(' ').append(msg.arg2).append('/').append(msg.arg1);
				statusView.setText(text.toString());
				break;
            case BookmarkSyncTask.MSG_RECEIVE_END:
            	Log.d(LOGTAG, "msg sync end recv");
            	break;
            case BookmarkSyncTask.MSG_SENDING:
            	Log.d(LOGTAG, "msg sync sending: [" + msg.arg1 + "]; ["+ msg.arg2 + "]");
            	StringBuilder text2 = new StringBuilder(getString(R.string.sync_sending));
            	text2.append(' ').append(msg.arg2).append('/').append(msg.arg1);
            	statusView.setText(text2.toString());
            	break;

            case 65288:
            	Log.d(LOGTAG, "msg syncing: [" + msg.arg1 + "]; ["+ msg.arg2 + "]");
            	// For arg1 204 or 201 the text is the downloading label, plus arg2 formatted by
            	// formatDataSize when arg2 is positive. 202 shows the uploading label, and other
            	// arg1 values leave the text unchanged.
            	if (msg.arg1 == 204 ||
            			msg.arg1 == 201) {
            		text = new StringBuilder(getString(R.string.sync_downloading));
                	if (msg.arg2 > 0) {
                		text.append(' ').append(formatDataSize(msg.arg2));
                	}
            		statusView.setText(text.toString());
            	} else if (msg.arg1 == 202) {
            		statusView.setText(getString(R.string.sync_uploading));
            	}
            	break;
            	
            case 65289:
            	Log.d(LOGTAG, "msg batch recv end");
            	statusView.setText(R.string.synchronizing);
            	break;
            case BookmarkSyncTask.MSG_INVALID_CREDENTIALS:
            	Log.d(LOGTAG, "error cread");
            	statusView.setText(R.string.sync_invalid_account);
            	break;
        	}
    	}
    	
    }
    
    /**
     * Shows the waiting text, starts the animation on the sync icon and swaps the sync button for
     * the cancel button; the MSG_SYNC_END branch reverses the swap.
     */
    void onSynchronizing(BookmarkSyncTask syncTask) {
    	((TextView)findViewById(R.id.account_fav_sync_status)).setText(R.string.waiting_sync);
    	
    	// Keeps the existing animation when the weak reference still holds one, so a resumed sync
    	// does not create a second drawable.
    	if (mSyncAnimDrawableRef == null || mSyncAnimDrawableRef.get() == null) {
    		mSyncAnimDrawableRef = new WeakReference<AnimationDrawable>(
    	            (AnimationDrawable) getResources().getDrawable(R.anim.bm_sync_anim));
    	}

		ImageView statusImage = (ImageView) findViewById(R.id.account_sync_icon);
		statusImage.setImageDrawable(mSyncAnimDrawableRef.get());
		mSyncAnimDrawableRef.get().start();
    	findViewById(R.id.account_cancel_sync_btn).setVisibility(View.VISIBLE);
    	findViewById(R.id.account_sync_btn).setVisibility(View.GONE);
    }
    
	/**
	 * From 10240 up, integer kilobytes: 20480 gives "20KB". From 1024 up, one decimal: 1536 gives
	 * "1.5KB". Below that, bytes: 500 gives "500B".
	 */
	public static String formatDataSize(int size) {
		if (size >= 10 * 1024) {
			return new DecimalFormat("#KB").format(size / 1024);
		} else if (size >= 1024) {
			return new DecimalFormat("#.#KB").format(size / 1024.0);
		} else {
			return size + "B";
		}
	}
    
    /**
     * Puts the login layout, inside a ScrollView, into a client view with the skin's tiled list
     * background.
     */
    class LoginView extends MxClientView {

		public LoginView(MxActivity activity) {
			super(activity);
			ScrollView maincontent = (ScrollView) LayoutInflater.from(
					getBaseContext()).inflate(R.layout.account_login_view, null);
			AppUtils.setTileBackground(SkinResource.getInstance()
					.getSkinResources(), SkinResource.getInstance()
					.getSkinResourceId(R.drawable.list_bg), maincontent);
			addView(maincontent);
		}
    	
    }
    
    /**
     * Builds the user-info layout with the same tiled skin background as LoginView, so initUi can
     * find its fields once it is active.
     */
    class UserInfoView extends MxClientView {

		public UserInfoView(MxActivity activity) {
			super(activity);
			ScrollView maincontent = (ScrollView) LayoutInflater.from(
					getBaseContext()).inflate(R.layout.account_user_info_view, null);
			AppUtils.setTileBackground(SkinResource.getInstance()
					.getSkinResources(), SkinResource.getInstance()
					.getSkinResourceId(R.drawable.list_bg), maincontent);
			addView(maincontent);
		}
    	
    }

}
