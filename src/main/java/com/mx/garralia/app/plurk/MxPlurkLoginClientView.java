/*
 * Shows the Plurk sign-in screen with a title message chosen from the URL's "status" parameter.
 * The login button reads the name and password, calls AsyncPlurkApi.login with mHandler, hides the
 * keyboard and starts a loading animation. On success the handler opens the home view for the
 * returned uid, saves the credentials and writes the user as JSON. On failure it shows a toast,
 * and in both cases it stops the animation. The register button opens the Plurk sign-up page.
 */
package com.mx.garralia.app.plurk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mx.garralia.BrowserClientViewListener;
import com.mx.braretro.MxActivity;
import com.mx.braretro.MxToolBar;
import com.mx.utils.AppUtils;

public class MxPlurkLoginClientView extends MxPlurkClientView implements View.OnClickListener {
    /**
     * Overlay spinner added after the layout. The login button starts it and mHandler stops it.
     */
    private Anim anim;
    /**
     * Captured when the button is tapped, so the handler saves the same values once login
     * succeeds.
     */
    private String uname;
    private String pwd;

    public MxPlurkLoginClientView(MxActivity<?> context, BrowserClientViewListener listener) {
        super(context, listener);
        setupUi();
    }
    /**
     * setupUi must run before doLoadUrl, because doLoadUrl looks up the title view it inflates.
     */
    public MxPlurkLoginClientView(MxActivity context , BrowserClientViewListener listener, String url) {
        super(context, listener);
        mUrl = url;
        setupUi();
        doLoadUrl(url);
    }

    private void setupUi() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.plurk_login, null);
        addView(v);
        anim = new Anim(getContext());
        addView(anim.getView());
        AppUtils.setTileBackground(this.getActivity().getResources(), R.drawable.bg,v);
        Button btn = (Button) findViewById(R.id.plurk_login_btn);
        btn.setOnClickListener(this);

        btn = (Button) findViewById(R.id.plurk_register_btn);
        btn.setOnClickListener(this);
    }

    @Override
    protected void doLoadUrl(String url) {
        // For example, "status=failed" shows the failed message, while a missing or unknown status
        // shows the not-yet message.
        String status = getQueryData(url).get("status");
        TextView tv = (TextView) findViewById(R.id.plurk_login_title);
        if (status!=null) {
            if (status.equals("failed")) {
                tv.setText(getContext().getString(R.string.plurk_login_failed));
            }else if(status.equals("not_yet_no_networks")){
                tv.setText(getContext().getString(R.string.plurk_login_not_yet_no_networks));
            }else if(status.equals("logout")){
                tv.setText(getContext().getString(R.string.plurk_login_signed_out));
            }else{
                tv.setText(getContext().getString(R.string.plurk_login_not_yet));
            }
        }else{
            tv.setText(getContext().getString(R.string.plurk_login_not_yet));
        }
        
        mUrl="mx://plurk";
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.plurk_login_title);
    }

    /**
     * Acts only on PLURK_LOGIN messages whose arg1 is LOGIN; any other message leaves the spinner
     * running. A null result means the login failed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case Constant.Task.PLURK_LOGIN: {
                if (Constant.MSG.LOGIN == msg.arg1) {
                    UserInfo ret = (UserInfo) msg.obj;
                    if (ret != null) {


                        long id = ret.getUid();
                        MxPlurkHomeClientView user_view = new MxPlurkHomeClientView(getActivity(), getClientViewListener(),"mx://plurk?action=load&status=remote&id="+id);
                        getActivity().getViewManager().activeClientView(user_view,true);
                        // Credentials and the user JSON are stored only after a successful login.
                        Configuration.getInstance(MxPlurkLoginClientView.this.getContext()).saveLoginInfo(uname, pwd);

                        FileUtils.writeJSONToFile(Configuration.OWNER_JSON, ret
                                .toJSONObject().toString());

                    } else {

                        Toast.makeText(getContext(),
                                getContext().getString(R.string.plurk_login_failed), Toast.LENGTH_SHORT).show();                        
                    }

                    anim.stopIndeterminateAnimation();
                }
            }
                break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.plurk_register_btn:
            openNewUrl("http://www.plurk.com/Users/showRegister",true);
            break;
        case R.id.plurk_login_btn:
            uname = ((TextView) findViewById(R.id.plurk_login_uname)).getText().toString();
            pwd = ((TextView) findViewById(R.id.plurk_login_pwd)).getText().toString();

            AsyncPlurkApi.getInstance(getContext()).login(uname,
                    pwd,
                    mHandler, Constant.Task.PLURK_LOGIN);

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0); // 强制隐藏键盘
            anim.startIndeterminateAnimation();
            break;
        }

    }
    @Override
    public void setupToolsBarButton(){
        MxToolBar toolBar = (MxToolBar) getActivity().findViewById(R.id.mx_tool_bar);
        toolBar.setImageButton(4,
        EVENT_PLURK_MORE, R.drawable.plurk_tb_btn_plurk, R.drawable.tb_btn_bg,
                this);

         toolBar.changeImageButtonState(4, 2);
    }    
}
