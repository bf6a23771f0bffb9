/*
 * Shows a Plurk user profile: the full own-profile panel when the profile's uid equals
 * Constant.OWN_INFO's id, and otherwise a panel with friend and follow buttons. A profile comes
 * either through the second constructor or through doLoadUrl, where load reads the id from the url
 * and asks AsyncPlurkApi for it; the reply reaches mHandler, which builds the panel. Every API
 * call passes mHandler plus a Constant.Task id, and the matching handler case toasts the outcome,
 * stops the spinner and swaps the button's label and listener. A TAKEN_AVATAR broadcast carrying a
 * file path starts an upload whose reply refreshes the image cache and the icon.
 */
package com.mx.garralia.app.plurk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mx.garralia.BrowserClientViewListener;
import com.mx.ixvenex.CameraActivity;
import com.mx.braretro.BroadcastDispatcher;
import com.mx.braretro.MxActivity;
import com.mx.braretro.MxAsyncTaskRequest;
import com.mx.braretro.MxTaskManager;
import com.mx.utils.AppUtils;

import java.io.File;

public class MxPlurkUserClientView extends MxPlurkClientView
        implements AsyncImageDownloader.ImageCallback,OnClickListener, BroadcastDispatcher.BroadcastListener {

    /**
     * Null until a profile arrives, either from the second constructor or from the GET_USER_INFO
     * reply; the listeners installed by setupUi read it without checks, and they exist only once
     * it is set.
     */
    private UserProfile mUserProfile;
    /**
     * User id parsed from the url in load; only load assigns it, so it stays 0 in views built from
     * the second constructor.
     */
    private long mCurUid;
    public static final int MSG_UNFOLLOW_DONE = 100;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this view, so API
     * replies are handled there and may touch views. Each case matches msg.what against the task
     * id sent with the request and msg.arg1 against the reply kind; a message matching only one of
     * them is ignored.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constant.Task.BECOME_FRIENDS:{
                    if(Constant.MSG.BECOME_FRIENDS == msg.arg1){
                        // The friend and unfollow replies carry a Boolean in msg.obj, while the
                        // fan reply carries a Bundle.
                        Boolean ret = (Boolean)msg.obj;
                        final Button btn = (Button)findViewById(R.id.plurk_other_user_be_friends);
                        // After a successful request, tapping the button only shows the
                        // plurk_has_requested text and sends nothing more.
                        if(ret){
                            Toast.makeText(getContext(),
                                    getContext().getString(R.string.plurk_add_friend_success),
                                    Toast.LENGTH_SHORT)
                                    .show();
                            btn.setText(getContext().getString(R.string.plurk_has_requested));
                            btn.setOnClickListener(new OnClickListener(){
                                public void onClick(View v) {
                                    Toast.makeText(getContext(),
                                                getContext().getString(R.string.plurk_has_requested),
                                                Toast.LENGTH_SHORT)
                                                .show();
                                }
                            });
                        }
                        else{
                            Toast.makeText(getContext(),
                                    getContext().getString(R.string.plurk_add_friend_failed),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                        
                        // Runs on success and on failure, closing the spinner that the click
                        // started when it sent the request.
                        anim.stopIndeterminateAnimation();
                    }
                }
                break;
                case Constant.Task.REMOVE_AS_FRIEND:{
                    if(Constant.MSG.REMOVE_AS_FRIEND == msg.arg1){
                        Boolean ret = (Boolean)msg.obj;
                        final Button btn = (Button)findViewById(R.id.plurk_other_user_be_friends);
                        if(ret){
                            Toast.makeText(getContext(),
                                    getContext().getString(R.string.plurk_remove_friend_success),
                                    Toast.LENGTH_SHORT)
                                    .show();
                            btn.setText(getContext().getString(R.string.plurk_add_friend));
                            // After removal the button offers friendship again. This listener
                            // always calls becomeFriend, and its reply returns under Constant.Task.BECOME_FRIENDS to
                            // the first case.
                            btn.setOnClickListener(new OnClickListener(){
                                public void onClick(View v) {
                                    AsyncPlurkApi.getInstance(getContext())
                                        .becomeFriend((int)mUserProfile.getUserInfo().getId(),
                                                        mHandler,
                                                        Constant.Task.BECOME_FRIENDS);
                                    anim.startIndeterminateAnimation();
                                }
                            });
                        }
                        else{
                            Toast.makeText(getContext(),
                                    getContext().getString(R.string.plurk_remove_friend_failed),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                        anim.stopIndeterminateAnimation();
                    }
                }
                break;
                case Constant.Task.BECOME_FAN:{
                    if(Constant.MSG.BECOME_FAN == msg.arg1){
                        // This reply wraps its outcome in a Bundle under the key success; a
                        // missing key reads as false and takes the failure branch.
                        boolean ret = ((Bundle)msg.obj).getBoolean("success");
                        final Button btn = (Button)findViewById(R.id.plurk_other_user_follow);
                        if(ret){
                            Toast.makeText(getContext(),
                                    getContext().getString(R.string.plurk_follow_success),
                                    Toast.LENGTH_SHORT)
                                    .show();
                            btn.setText(getContext().getString(R.string.plurk_unfollow));
                            // A successful follow turns the button into unfollow. Its reply comes
                            // back under Constant.Task.UNFOLLOW.
                            btn.setOnClickListener(new OnClickListener(){
                                public void onClick(View v) {
                                    AsyncPlurkApi.getInstance(getContext())
                                        .unfollow((int)mUserProfile.getUserInfo().getUid(),
                                                        mHandler,
                                                        Constant.Task.UNFOLLOW);
                                    anim.startIndeterminateAnimation();
                                }
                            });
                        }
                        else{
                            Toast.makeText(getContext(),
                                    getContext().getString(R.string.plurk_follow_failed),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                        anim.stopIndeterminateAnimation();
                    }
                }
                break;
                case Constant.Task.UNFOLLOW:{
                    if(Constant.MSG.UNFOLLOW == msg.arg1){
                        Boolean ret = (Boolean)msg.obj;
                        final Button btn = (Button)findViewById(R.id.plurk_other_user_follow);
                        if(ret){
                            Toast.makeText(getContext(),
                                    getContext().getString(R.string.plurk_unfollow_success),
                                    Toast.LENGTH_SHORT)
                                    .show();
                            btn.setText(getContext().getString(R.string.plurk_follow));
                            // A successful unfollow turns the button back into follow. Its reply
                            // comes back under Constant.Task.BECOME_FAN.
                            btn.setOnClickListener(new OnClickListener(){
                                public void onClick(View v) {
                                    AsyncPlurkApi.getInstance(getContext())
                                        .becomeFan((int)mUserProfile.getUserInfo().getId(),
                                                        mHandler,
                                                        Constant.Task.BECOME_FAN);
                                    anim.startIndeterminateAnimation();
                                }
                            });
                        }
                        else{
                            Toast.makeText(getContext(),
                                    getContext().getString(R.string.plurk_unfollow_failed),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                        anim.stopIndeterminateAnimation();
                    }
                }
                break;
                case Constant.Task.GET_USER_INFO:{
                    if(Constant.MSG.GET_PUBLIC_PROFILE == msg.arg1){
                        // The reply replaces any earlier profile; a null reply stops the spinner
                        // but builds no panel, leaving only the top bar from the constructor.
                        mUserProfile = (UserProfile)msg.obj;
                        anim.stopIndeterminateAnimation();
                        if(mUserProfile != null)
                            setupUi();
                    }
                }
                break;
                case Constant.Task.UPDATE_PICTURE:{
                    if(Constant.MSG.UPDATE_PICTURE == msg.arg1){
                        String prompt;
                        // A null User means the upload failed; any other value counts as success
                        // and supplies the new big image url.
                        User u = (User)msg.obj;
                        if(u == null){
                            prompt = getContext().getString(R.string.plurk_upload_failed);
                        }
                        else{
                            prompt = getContext().getString(R.string.plurk_upload_success);
                            // Decodes the file recorded by onReceiveAction, so that path must
                            // still name the uploaded picture when this reply arrives; a second
                            // broadcast before then replaces it.
                            avatar = BitmapFactory.decodeFile(mAvatarFileName);
                            
                            if(avatar != null){
                                // The local bitmap is stored under the new server url and then
                                // read back through the cache, so the icon shows the entry now
                                // cached for that url.
                                ImageCache.putAndWriteToFile(u.getProfileBigImgUrl(),  avatar);
                                                                         
                                ImageView  icon = (ImageView)findViewById(R.id.plurk_user_icon);
                                icon.setImageBitmap(ImageCache.getBitmap(u.getProfileBigImgUrl()));
                            }
                        }
                        
                        // Shown in both outcomes; on success the icon changes only if the file
                        // decoded to a bitmap.
                        Toast.makeText(getContext(), prompt, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
        }
    };
    
    
    /**
     * Builds an empty profile shell with only the top bar, spinner and background; the profile
     * itself arrives later through doLoadUrl and the GET_USER_INFO reply.
     */
    public MxPlurkUserClientView (MxActivity<?> context, 
            BrowserClientViewListener listener) {
        super(context, listener);
        setupTop();
        anim = Anim.addAnim(this, true);

        AppUtils.setTileBackground(getResources(),
                R.drawable.bg, this);
        
        // Listening starts in each constructor and ends only in destory, which removes this
        // listener again.
        BroadcastDispatcher.getInstance()
                .registerBroadcastListener("com.mx.garralia.plurk.action.TAKEN_AVATAR", this);
    }
    
    /**
     * Takes a profile that has already been fetched and builds the panel at once, without a
     * network request; a null profile leaves just the top bar.
     */
    public MxPlurkUserClientView (MxActivity<?> activity,
            BrowserClientViewListener listener,
            String url,
            UserProfile my) {
        super(activity, listener);
        setupTop();
        anim = Anim.addAnim(this, true);
        mUrl = url;
        mUserProfile = my;
        
        if(mUserProfile != null)
            setupUi();
        
        AppUtils.setTileBackground(getResources(),
                R.drawable.bg, this);
        
        BroadcastDispatcher.getInstance()
                .registerBroadcastListener("com.mx.garralia.plurk.action.TAKEN_AVATAR", this);
    }

    /**
     * Inflates the shared top bar without a parent and adds it as a child of this view; it must
     * run before setupUi, which looks up plurk_user_layout in this hierarchy.
     */
    private void setupTop(){
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.plurk_user_top, null);
        addView(v);
        setupTopPanel();
    }
    
    private void setupUi() {
        // With no logged-in info, every profile gets the other-user panel. Example: OWN_INFO id 42
        // and profile uid 42 give the own panel with logout and avatar buttons, while uid 7 gives
        // the friend and follow panel.
        if(Constant.OWN_INFO != null && mUserProfile.getUserInfo().getUid() == Constant.OWN_INFO.getId())
            addCurUserClient();
        else
            addOtherUserClient();
        // Called a second time so that the top user button is disabled once mCurUid is known,
        // which is only the case on the load path.
        setupTopPanel();
    }

    private void setupTopPanel(){
        LinearLayout write = (LinearLayout)findViewById(R.id.plurk_top_btn_write);
        write.setOnClickListener(this);
        
        LinearLayout user = (LinearLayout)findViewById(R.id.plurk_top_btn_user);
        user.setOnClickListener(this);
        // Marks the user button as pressed and disables it when the shown id is the logged-in
        // user's, so tapping it cannot reopen the same profile.
        if(Constant.OWN_INFO != null && mCurUid == Constant.OWN_INFO.getId()){
            ((LinearLayout)findViewById(R.id.plurk_top_btn_user)).setBackgroundResource(R.drawable.plurk_top_btn_bg_pressed);
            ((LinearLayout)findViewById(R.id.plurk_top_btn_user)).setEnabled(false);
        } 
    }
    
    @Override
    protected void doLoadUrl(String url) {
        // load parses the id from mUrl, so it must run before mUrl is overwritten with the generic
        // address on the next line.
        load();
        mUrl = "mx://plurk";
    }

    public void reload() {
        
    }

    public String getTitle() {
        return this.getContext().getString(R.string.plurk_user_profile);
    }
    
    private void load(){
        // The id query value must be numeric; a non-numeric string makes Integer.valueOf throw
        // NumberFormatException.
        mCurUid = Integer.valueOf(getQueryData(mUrl).get("id"));
        
        MxAsyncTaskRequest task = MxTaskManager.getInstance()
                .findTask(Constant.Task.GET_USER_INFO);
            
        // A new request goes out only when no GET_USER_INFO task is registered or the registered
        // one reports status 1; otherwise nothing is sent from here.
        if(task == null || task.getStatus() == 1){
            AsyncPlurkApi.getInstance(getContext())
                                .getPublicProfile(""+mCurUid, mHandler, Constant.Task.GET_USER_INFO);
        }
    }
    
    private Bitmap avatar;
    private Anim anim;
    /**
     * Fills the own-profile panel. Every navigation button routes through onClick except plurks,
     * whose own listener builds its url with a localized title.
     */
    private void addCurUserClient(){
        LinearLayout top = (LinearLayout)this.findViewById(R.id.plurk_user_layout);
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View client = inflater.inflate(R.layout.plurk_user_client, null);
        top.addView(client);
        
        final ImageView icon = (ImageView)findViewById(R.id.plurk_user_icon);
        TextView uname = (TextView)findViewById(R.id.plurk_user_name);
        TextView birthday = (TextView)findViewById(R.id.plurk_user_birthday);
        TextView gender = (TextView)findViewById(R.id.plurk_user_gender);
        TextView location = (TextView)findViewById(R.id.plurk_user_location);
        TextView karma = (TextView)findViewById(R.id.plurk_user_karma);
        Button friends = (Button)findViewById(R.id.plurk_user_friends);
        Button fans = (Button)findViewById(R.id.plurk_user_fans);
        Button logout = (Button)findViewById(R.id.plurk_user_logout);
        // This local Button hides the avatar Bitmap field for the rest of the method.
        Button avatar = (Button)findViewById(R.id.plurk_user_update_avatar);
        Button plurks = (Button)findViewById(R.id.plurk_user_plurks);
        Button privates = (Button)findViewById(R.id.plurk_user_privates);
        Button replied = (Button)findViewById(R.id.plurk_user_replied);
        Button favorities = (Button)findViewById(R.id.plurk_user_favorites);
        Button unread = (Button)findViewById(R.id.plurk_user_unread);
        Button follwings = (Button)findViewById(R.id.plurk_user_followings);
        privates.setOnClickListener(this);
        replied.setOnClickListener(this);
        favorities.setOnClickListener(this);
        avatar.setOnClickListener(this);
        logout.setOnClickListener(this);
        unread.setOnClickListener(this);
        follwings.setOnClickListener(this);
        // Captured as final so the anonymous listener can use it; it is appended to the url as
        // given.
        final String title = getContext().getString(R.string.plurk_my_plurks);
        plurks.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                openNewUrl("mx://plurk?action=view"+
                        "&type="+"user_plurks&what=plurks&id="+mUserProfile.getUserInfo().getUid()+"&title="+title, false);
            }
        });
        
        uname.setText(mUserProfile.getUserInfo().getFullName());
        String date = mUserProfile.getUserInfo().getDateOfBirth();
        String age = null;
        // Both a null reference and the literal text null mean no birthday; age then stays null,
        // and the birthday view keeps whatever text its layout holds.
        if(date != null && !date.equals("null")){
            // The returned array holds the age at index 0 and the display date at index 1.
            String[] ret = Utils.getAgeAndBirthday(date);
            age = ret[0];
            birthday.setText(getContext().getString(R.string.plurk_birthday)+":"+ret[1]);
        }
        
        String xingbie = getContext().getString(R.string.plurk_male);
        // Gender 0 selects the female string and any other value the male one. Example: gender 1
        // and age 30 yield the male string, then " 30 ", then the years-old string.
        if(mUserProfile.getUserInfo().getGender() == 0)
            xingbie = getContext().getString(R.string.plurk_female);
        if(age != null)
            xingbie += " "+age+" "+getContext().getString(R.string.plurk_years_old);
        gender.setText(xingbie);
        String loc = mUserProfile.getUserInfo().getLocation();
        // An empty location hides the row with GONE so it takes no space; a non-empty one shows
        // the row again if it was hidden.
        if(loc.length() > 0){
            if(location.getVisibility() != View.VISIBLE)
                location.setVisibility(View.VISIBLE);
            location.setText(getContext().getString(R.string.plurk_from)+": "+loc);
        }
        else
            location.setVisibility(View.GONE);
        
        // Counts appear in parentheses after the label; 12 friends give the friends label followed
        // by (12).
        friends.setText(getContext().getString(R.string.plurk_friends)+
                "("+mUserProfile.getFriendsCount()+")");
        
        karma.setText(mUserProfile.getUserInfo().getKarma()+"");
        
        fans.setText(getContext().getString(R.string.plurk_fans)+
                "("+mUserProfile.getFansCount()+")");
        
        
        fans.setOnClickListener(this);
        friends.setOnClickListener(this);
        
        String url = mUserProfile.getUserInfo().getProfileBigImgUrl();
        // A cache miss gives null, which clears the icon until a download finishes; when no
        // network is flagged, the icon stays empty.
        Drawable d = ImageCache.getBitmapDrawable(url, 3);
        icon.setImageDrawable(d);
        
        if(d == null && Configuration.sIsNetworkAvailable){
            // The callback captures the final icon and sets whatever drawable the downloader hands
            // back.
            AsyncImageDownloader.getInstance().loadDrawable(url, 
            new AsyncImageDownloader.ImageCallback() {      
                public void imageLoaded(String imageUrl, Drawable imageDrawable) {
                    icon.setImageDrawable(imageDrawable);
                }
            });
        }
    }
    
    /**
     * Fills the other-user panel. The friend and follow listeners fix their action now from the
     * profile flags; after a successful reply mHandler installs a new listener, so from then on
     * the buttons follow the server replies rather than this profile object.
     */
    private void addOtherUserClient(){
        LinearLayout top = (LinearLayout)this.findViewById(R.id.plurk_user_layout);
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View client = inflater.inflate(R.layout.plurk_user_other_client, null);
        top.addView(client);
        
        final ImageView icon = (ImageView)findViewById(R.id.plurk_user_icon);
        TextView uname = (TextView)findViewById(R.id.plurk_other_user_name);
        TextView birthday = (TextView)findViewById(R.id.plurk_other_user_birthday);
        TextView gender = (TextView)findViewById(R.id.plurk_other_user_gender);
        TextView location = (TextView)findViewById(R.id.plurk_other_user_location);
        TextView karma = (TextView)findViewById(R.id.plurk_other_user_karma);
        Button friends = (Button)findViewById(R.id.plurk_user_friends);
        Button fans = (Button)findViewById(R.id.plurk_user_fans);
        Button be_friends = (Button)findViewById(R.id.plurk_other_user_be_friends);
        Button follow = (Button)findViewById(R.id.plurk_other_user_follow);
        Button private_msg = (Button)findViewById(R.id.plurk_user_private_msg);
        Button plurks = (Button)findViewById(R.id.plurk_user_plurks);
        
        boolean becomefriends;
        // Private messages are offered only between friends; otherwise the button is disabled and
        // its text greyed.
        if(mUserProfile.getAreFriends()){//已经为好友关系
            be_friends.setText(this.getContext().getString(R.string.plurk_remove_friend));
            private_msg.setEnabled(true);
            private_msg.setOnClickListener(this);
            becomefriends = false;
        }
        else{
            be_friends.setText(this.getContext().getString(R.string.plurk_add_friend));
            private_msg.setEnabled(false);
            private_msg.setTextColor(Color.rgb(142, 142, 142));
            becomefriends = true;
        }
        
        // Copied into a final so the listener can read it. Example: if the users are already
        // friends, a click calls removeAsFriend, and the reply lands in the REMOVE_AS_FRIEND case.
        final boolean friendship = becomefriends;
        be_friends.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                if(friendship)
                    AsyncPlurkApi.getInstance(getContext())
                        .becomeFriend((int)mUserProfile.getUserInfo().getId(),
                                        mHandler,
                                        Constant.Task.BECOME_FRIENDS);
                else
                    AsyncPlurkApi.getInstance(getContext())
                        .removeAsFriend((int)mUserProfile.getUserInfo().getId(),
                                        mHandler,
                                        Constant.Task.REMOVE_AS_FRIEND);
                anim.startIndeterminateAnimation();
            }
        });
        
        boolean follows;
        if(mUserProfile.isFollowing()){//已经在关注中
            follow.setText(this.getContext().getString(R.string.plurk_unfollow));
            follows = false;
        }
        else{
            follow.setText(this.getContext().getString(R.string.plurk_follow));
            follows = true;
        }
        
        // Same pattern for following: when not following, a click sends becomeFan, and when
        // following, it sends unfollow, each tagged with the task id that its handler case
        // expects.
        final boolean following = follows;
        follow.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                if(following)
                    AsyncPlurkApi.getInstance(getContext())
                        .becomeFan(mUserProfile.getUserInfo().getUid(),
                                        mHandler,
                                        Constant.Task.BECOME_FAN);
                else
                    AsyncPlurkApi.getInstance(getContext())
                        .unfollow((int)mUserProfile.getUserInfo().getUid(),
                                        mHandler,
                                        Constant.Task.UNFOLLOW);
                anim.startIndeterminateAnimation();
            }
        });
        
        uname.setText(mUserProfile.getUserInfo().getFullName());
        String date = mUserProfile.getUserInfo().getDateOfBirth();
        String age = null;
        if(date != null && !date.equals("null")){
            String[] ret = Utils.getAgeAndBirthday(date);
            age = ret[0];
            birthday.setText(getContext().getString(R.string.plurk_birthday)+":"+ret[1]);
        }
        
        // The possessive prefix follows gender like the gender text, and the combined string
        // serves both as the button label and as the title in the opened url.
        String user_plurks = getContext().getString(R.string.plurk_his);
        String xingbie = getContext().getString(R.string.plurk_male);
        if(mUserProfile.getUserInfo().getGender() == 0){
            xingbie = getContext().getString(R.string.plurk_female);
            user_plurks = getContext().getString(R.string.plurk_her);
        }
        if(age != null)
            xingbie += " "+age+" "+getContext().getString(R.string.plurk_years_old);
        gender.setText(xingbie);
        
        user_plurks += getContext().getString(R.string.plurk_user_plurks);
        plurks.setText(user_plurks);
        final String title = user_plurks;
        plurks.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                openNewUrl("mx://plurk?action=view"+
                        "&type="+"user_plurks&what=plurks&id="+mUserProfile.getUserInfo().getUid()+"&title="+title, false);
            }
        });
        
        String loc = mUserProfile.getUserInfo().getLocation();
        if(loc.length() > 0){
            if(location.getVisibility() != View.VISIBLE)
                location.setVisibility(View.VISIBLE);
            location.setText(getContext().getString(R.string.plurk_from)+": "+loc);
        }
        else
            location.setVisibility(View.GONE);
        
        friends.setText(getContext().getString(R.string.plurk_friends)+
                "("+mUserProfile.getFriendsCount()+")");
        
        karma.setText(mUserProfile.getUserInfo().getKarma()+"");
        
        fans.setText(getContext().getString(R.string.plurk_fans)+
                "("+mUserProfile.getFansCount()+")");
        
        
        fans.setOnClickListener(this);
        friends.setOnClickListener(this);
        
        String url = mUserProfile.getUserInfo().getProfileBigImgUrl();
        // Same cache lookup and download fallback as the own-profile panel.
        Drawable d = ImageCache.getBitmapDrawable(url, 5);
        icon.setImageDrawable(d);
        
        if(d == null && Configuration.sIsNetworkAvailable){
            AsyncImageDownloader.getInstance().loadDrawable(url, 
            new AsyncImageDownloader.ImageCallback() {      
                public void imageLoaded(String imageUrl, Drawable imageDrawable) {
                    icon.setImageDrawable(imageDrawable);
                }
            });
        }
    }
    
    
    /**
     * Shared handler for every view that registered this as its listener; it branches on the view
     * id, and ids with no case do nothing.
     */
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.plurk_top_btn_write:
                openNewUrl("mx://plurk?action=write&type=new&from=profile", false);
                break;
            case R.id.plurk_top_btn_user:{
                // With both a profile and login info present, opens the logged-in user's own
                // profile, unless that profile is already shown, in which case the button is
                // locked as pressed.
                if(mUserProfile != null && Constant.OWN_INFO != null){
                    if(Constant.OWN_INFO.getId() != mUserProfile.getUserInfo().getUid())
                        openNewUrl("mx://plurk?action=view&type=user&id="+Constant.OWN_INFO.getId(), false);
                    else{
                        ((LinearLayout)findViewById(R.id.plurk_top_btn_user)).setBackgroundResource(R.drawable.plurk_top_btn_bg_pressed);
                        ((LinearLayout)findViewById(R.id.plurk_top_btn_user)).setEnabled(false);
                    }
                }
            }
            break;
            case R.id.plurk_user_update_avatar:{
                // Only launches the camera screen; a picture reaches this view solely through the
                // TAKEN_AVATAR broadcast handled in onReceiveAction.
                getContext().startActivity(new Intent(getContext(), CameraActivity.class)
                                                        .putExtra("startFlag", 3));
            }
            break;
            case R.id.plurk_user_logout:{
                // Shows the login view in logout state, then stores empty credentials so the saved
                // login is cleared.
                MxPlurkLoginClientView user_view =  new MxPlurkLoginClientView(getActivity(),
                        getClientViewListener(),
                        "mx://plurk?action=login&status=logout");
                getActivity().getViewManager().activeClientView(user_view, true);
                Configuration.getInstance(getContext()).saveLoginInfo("", "");
            }
            break;
            case R.id.plurk_user_friends:
                // Each list url names a type, a what value and the profile's uid for the view that
                // opens it.
                openNewUrl("mx://plurk?action=view"+
                        "&type="+"relationship&what=friends&id="+mUserProfile.getUserInfo().getUid(), false);
                break;
            case R.id.plurk_user_fans:
                openNewUrl("mx://plurk?action=view"+
                        "&type="+"relationship&what=fans&id="+mUserProfile.getUserInfo().getUid(), false);
                break;
                
            case R.id.plurk_user_privates:
                openNewUrl("mx://plurk?action=view"+
                        "&type="+"user_plurks&what=privates&id="+mUserProfile.getUserInfo().getUid(), false);
                break;
            case R.id.plurk_user_replied:
                openNewUrl("mx://plurk?action=view"+
                        "&type="+"user_plurks&what=replied&id="+mUserProfile.getUserInfo().getUid(), false);
                break;
            case R.id.plurk_user_favorites:
                openNewUrl("mx://plurk?action=view"+
                        "&type="+"user_plurks&what=favorities&id="+mUserProfile.getUserInfo().getUid(), false);
                break;
            case R.id.plurk_user_followings:
                openNewUrl("mx://plurk?action=view"+
                        "&type="+"relationship&what=followings&id="+mUserProfile.getUserInfo().getUid(), false);
                break;
            case R.id.plurk_user_unread:
                openNewUrl("mx://plurk?action=view"+
                        "&type="+"user_plurks&what=unread&id="+mUserProfile.getUserInfo().getUid(), false);
                break;
            case R.id.plurk_user_private_msg:
                openNewUrl("mx://plurk?action=write&type=private&id="+mUserProfile.getUserInfo().getId()+"&from=profile", false);
                break;
        }
        
    }

    @Override
    public void destory() {
        super.destory();
        BroadcastDispatcher.getInstance().unRegisterListener(this);
    }
    
    /**
     * Path of the last picture sent for upload; the UPDATE_PICTURE case decodes it when the reply
     * comes back.
     */
    private String mAvatarFileName;
    @Override
    public void onReceiveAction(Context context, Intent intent) {
        // Profiles kept in the history hear it too; the one on screen uploads and shows it.
        if (intent.getAction().equals(
                "com.mx.garralia.plurk.action.TAKEN_AVATAR") && isActive()) {
            // The path is stored before the upload starts so the reply handler can read the same
            // file.
            String fn = intent.getStringExtra("path");
          mAvatarFileName = fn;
          AsyncPlurkApi.getInstance(getContext())
            .updatePicture(new File(fn), mHandler, Constant.Task.UPDATE_PICTURE);
        }
    }
    
    /**
     * Shows the downloaded drawable in the profile icon and records its url as the logged-in
     * user's profile image, so Constant.OWN_INFO must be set when this runs.
     */
    public void imageLoaded(String imageUrl, Drawable imageDrawable) {
        ImageView  avatar = (ImageView)findViewById(R.id.plurk_user_icon);
        avatar.setImageDrawable(imageDrawable);
        Constant.OWN_INFO.setProfileImgUrl(imageUrl);
    }
}
