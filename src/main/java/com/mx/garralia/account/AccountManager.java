/*
 * Keeps the signed-in account state for the whole process: a shared online user, a list of
 * remembered users, and the fields of the last login reply. Login runs as a chain of background
 * tasks: AccountVerifyAsyncTask posts the credentials, handleVerifyResult applies the reply, and
 * on success QueryUserInfoAsyncTask fetches the profile, publishes it as the online user, sets
 * cookies and downloads the avatar. Remembered users and the auto-login user are stored in one
 * preferences file as a version digit followed by Base64 text that is reversed and reshuffled in
 * quarters, and older files are moved into those preferences when first read. Network bodies are
 * framed with an ENC header and a blank line and AES-encrypted with AES_KEY, and after login a
 * single-task timer chain sends online-time reports. init(Context) must run before any method that
 * uses mContext.
 */
package com.mx.garralia.account;

import static com.mx.utils.FileUtils.closeQuietly;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.mx.garralia.MxBrowserProperties;
import com.mx.garralia.app.plurk.R;
import com.mx.garralia.bookmark.BookmarkAutoSyncTask;
import com.mx.calsato.MxHttpClient;
import com.mx.utils.AES;
import com.mx.utils.Base64;
import com.mx.utils.Log;
import com.mx.utils.StringUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager {

    private static final String LOGTAG = "AccountManager";

    /** account verify result code *  */
    public static final int FAILED = -1, SUCCESS = 1;

    /** account data of anonymous user */
    public static final String ANONYMOUS_USERNAME = "anonymous";

    /**
     * Shared by every caller in the process and starts as the anonymous user with the default
     * database. Login success and clearOnlineState replace the object, while autoLogin,
     * getLastUserDbName and loginAnonymous change its fields in place.
     */
    static User sOnlineUser = new User("", ANONYMOUS_USERNAME, "", "mxbrowser_default.db", "",
            "", "", "", "", "", "");

    private static AccountManager _instance;
    private Context mContext;

    /**
     * Remembered users: initUsersData loads them, queryUserInfo appends newly verified ones, and
     * saveUsersData persists the list.
     */
    private ArrayList<User> mUsers;

    private static final String DBNAME = "dbname";

    /**
     * JSON keys shared by getUserFromJSONObject and getUserInfoJSON, so stored data round-trips.
     * The profile keys are also read from the query-info reply in queryUserInfo.
     */
    private static final String ACCOUNT = "Account";
    private static final String UID = "UserID";
    private static final String PASSWORD = "Password";
    private static final String MAXAUTH = "Maxauth";
    private static final String AVATARURL = "AvatarURL";
    private static final String POINT = "Point";
    private static final String GRADE = "Grade";
    private static final String NICKNAME = "Nickname";
    private static final String UPDATETIME = "UpdateTime";
    private static final String ONLINETIME = "OnlineTime";
    private static final String JSON_USERS = "users";
    private static final String COOKIE_URL_1 = "http://vendor-one.example";
    private static final String COOKIE_URL_2 = "http://vendor-two.example";
    /**
     * Sent as the app field in every login, query, statistics and avatar request.
     */
    private static final String mxApp = "YOUR_APP_ID";

    /**
     * Prefix written before encoded preference data. Readers treat a leading digit above 0 as
     * encoded, and 0 or a non-digit as plain JSON.
     */
    private static final String ECRYPT_VERSION = "1";
    /**
     * Selects the body framing in generateVerifyRequestBody: 0 appends the JSON as text, 1 appends
     * AES ciphertext bytes.
     */
    private static final int ENC = 1;

    /**
     * The public accountVerify uses LOGIN_URL, while verifyAbroadAccount builds its login URL from
     * region_domain instead.
     */
    private static final String LOGIN_URL = "http://login.vendor-one.example/login";
    private static final String QUERY_URL = "http://my.vendor-one.example/mx3/api/profileinfo";
    private static final String UPLOAD_AVATAR_URL = "http://my.vendor-one.example/mx3/api/uploadavatar";
    private static final String MODIFY_URL = "http://my.vendor-one.example/mx3/api/modify";

    /**
     * Creates the single instance on the first call. Because the constructor also fills the static
     * mVerifyResult, static helpers that read it depend on this having run.
     */
    public static AccountManager instance() {
        if (_instance == null) {
            _instance = new AccountManager();
        }
        return _instance;
    }

    /**
     * for in process components like UI stuff to get online user
     */
    public static User getOnlineUser() {
        return sOnlineUser;
    }

    /**
     * Returns the live list, so changes made by callers are what saveUsersData later writes.
     */
    public ArrayList<User> getAllUsers() {
        return mUsers;
    }

    /**
     * Besides the user list, assigns the static mVerifyResult, which is shared by all static
     * request helpers below.
     */
    private AccountManager() {
        mUsers = new ArrayList<User>();
        mVerifyResult = new VerifyResult();
    }

    /**
     * Must be called before anything that reads preferences, shows toasts or sends broadcasts. It
     * also loads stored users into mUsers, so calling it twice would load them again.
     */
    public void init(Context context) {
        mContext = context;
        initUsersData();
    }

    /**
     * Checks in order: both fields empty, username empty, username not an email according to
     * StringUtils.checkEmail, then password empty. Only the first failing check shows a toast; for
     * example, an empty username with a password shows only the no-username message.
     */
    boolean isValidLoginInput(String username, String password) {

        boolean result = true;
        // username no input
        if ((username == null || username.length() == 0)
                && (password == null || password.length() == 0)) {
            result = false;
            Toast.makeText(mContext,
                    mContext.getResources().getString(R.string.account_no_username_no_pwd),
                    Toast.LENGTH_LONG).show();
        } else if ((username == null || username.length() == 0)) {
            result = false;
            Toast.makeText(mContext,
                    mContext.getResources().getString(R.string.account_no_username),
                    Toast.LENGTH_LONG).show();
        } else if (!StringUtils.checkEmail(username)) {
            result = false;
            Toast
                    .makeText(mContext,
                            mContext.getResources().getString(
                                    R.string.account_no_email_username),
                            Toast.LENGTH_LONG).show();
        }
        // password no input
        else {
            if (password == null || password.length() == 0) {
                result = false;
                Toast.makeText(mContext, mContext.getResources().getString(R.string.account_no_pwd),
                        Toast.LENGTH_LONG).show();
            }

        }

        return result;
    }

    /**
     * The local user is the same object as sOnlineUser, so the database-name fix below changes the
     * shared online user. Nothing happens for the anonymous user; otherwise the stored account and
     * password are verified in the background.
     */
    public void autoLogin() {

        User user = sOnlineUser;
        Log.d(LOGTAG, "autoLogin sOnlineUser = " + sOnlineUser._account + " user = "
                + user._account);
        if (!isAnonyMousUser(user)) {
            // Normalises the database name to the per-user form, e.g. uid 42 gives
            // mxbrowser_USER42.db, the same form accountVerify builds.
            if (!sOnlineUser._dbname.startsWith("mxbrowser_"))
                sOnlineUser._dbname = "mxbrowser_" + "USER" + sOnlineUser._uid + ".db";
            Log.d(LOGTAG, "autoLogin sOnlineUser = " + sOnlineUser._account);
            new AccountVerifyAsyncTask().execute(user);
        }
    }

    /**
     * Loads the stored auto-login user, makes it the online user and returns its database name. It
     * therefore sets up the state that autoLogin then verifies.
     */
    public String getLastUserDbName() {
        User user = getAutoLoginUser();

        sOnlineUser = user;
        if (!sOnlineUser._dbname.startsWith("mxbrowser_"))
            sOnlineUser._dbname = "mxbrowser_" + "USER" + sOnlineUser._uid + ".db";
        return user._dbname;
    }

    /**
     * The broadcast of the default database comes first. Runtime state and cookies are then reset,
     * the stored auto-login entry is overwritten with the anonymous user so the next start stays
     * logged out, and statistics reports stop.
     */
    public void logout() {
        notifyAcountChanged(getAnonymousUser()._dbname);
        // clear runtime online user info
        clearOnlineState();
        // clear stored auto login user info
        saveAutoLoginUserInfoUsingAnonymous();
        onlineTimeStatisticCancel();
    }

    private OnlineTimeStatisticsTask mCurrentTimerTask;

    /**
     * Resets the task's shared state and unregisters the listener only if one was created, then
     * cancels any pending report so the self-rescheduling chain ends.
     */
    private void onlineTimeStatisticCancel(){
    if (mOnlineTimeStatConnListener != null) {
        OnlineTimeStatisticsTask.reset();
        mOnlineTimeStatConnListener.unreigisterListener();
    }
    if(mCurrentTimerTask != null)
        mCurrentTimerTask.cancel();
}

    /**
     * Moves a legacy users.dat from the app files directory into preferences, then parses the
     * stored text into mUsers. Returns false when nothing is stored, decoding throws, or the JSON
     * is malformed; users parsed before a JSON error stay in the list.
     */
    private boolean initUsersData() {
        /** move legacy users.dat into the preferences **/
        final String files_path = "/data/data/com.mx.garralia/files/";
        final String FILE_USERS = "users.dat";
        File users_file = new File(files_path + FILE_USERS);
        if (users_file.exists()) {
            FileInputStream in = null;
            try {
                in = mContext.openFileInput(FILE_USERS);
                InputStreamReader inReader = new InputStreamReader(in);
                // available() sizes the char buffer from the file's byte count. The file is
                // deleted only after its content reaches preferences, and an empty file is left in
                // place.
                if (in.available() != 0) {
                    char[] userstr = new char[in.available()];
                    inReader.read(userstr);
                    inReader.close();
                    saveToPrefs(USER_PREFS, PREF_USER_DATA, new String(userstr));
                    users_file.delete();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                closeQuietly(in);
            }
        }
        boolean result;
        try {
            String string = getStringFromPrefs(USER_PREFS, PREF_USER_DATA);
            if (string == null) {
                return false;
            }

            // The first character is the format version. A digit above 0 means the rest was
            // written by encryptUserData; a 0 or a non-digit such as the opening brace of plain
            // JSON leaves ver_id at 0, and the whole string is parsed as JSON.
            String ver = string.substring(0, 1);
            int ver_id = 0;
            try {
                ver_id = Integer.valueOf(ver);
            } catch (NumberFormatException e) {
            }

            String str = null;
            if (ver_id == 0) {
                str = string;
            } else if (ver_id > 0) {
                String dat = string.substring(1, string.length());
                try {
                    str = decryptUserData(dat);
                } catch (Throwable e) {
                    users_file.delete();
                    return false;
                }
            }

            JSONObject json = new JSONObject(str);

            // Each entry is a one-element array wrapping the user object, the shape
            // getUsersDataString writes.
            JSONArray users = json.getJSONArray(JSON_USERS);
            int len = users.length();
            for (int i = 0; i < len; ++i) {
                JSONArray ja = users.getJSONArray(i);
                JSONObject jo = ja.getJSONObject(0);
                mUsers.add(getUserFromJSONObject(jo, ver_id));
            }
            result = true;
        } catch (JSONException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    private String getStringFromPrefs(String filename, String key) {
        SharedPreferences s = mContext.getSharedPreferences(filename, 0);
        return s.getString(key, null);
    }

    /**
     * getString throws JSONException for a missing key, so every field except Maxauth must be
     * present. Maxauth is read only from encoded data (version above 0) and may be absent there.
     */
    private User getUserFromJSONObject(JSONObject jo, int vid) throws JSONException {

        User user = new User();

        String uid;
        uid = jo.getString(UID);
        if (uid != null)
            user._uid = jo.getString(UID);

        String username;
        username = jo.getString(ACCOUNT);
        if (username != null)
            user._account = username;

        String password;
        password = jo.getString(PASSWORD);
        if (password != null)
            user._password = password;

        String iconpath;
        iconpath = jo.getString(AVATARURL);
        if (iconpath != null)
            user._avatarurl = iconpath;

        String dbname;
        dbname = jo.getString(DBNAME);
        if (dbname != null)
            user._dbname = dbname;

        if (vid > 0) {
            String maxauth;
            // optString with a null fallback keeps the User's existing maxauth when the key is
            // missing.
            maxauth = jo.optString(MAXAUTH, null);
            if (maxauth != null)
                user._maxauth = maxauth;
        }

        String nickname;
        nickname = jo.getString(NICKNAME);
        if (nickname != null)
            user._nickname = nickname;

        String updatetime;
        updatetime = jo.getString(UPDATETIME);
        if (updatetime != null)
            user._updatetime = updatetime;

        String passportpoint;
        passportpoint = jo.getString(POINT);
        if (passportpoint != null)
            user._point = passportpoint;

        String point;
        point = jo.getString(GRADE);
        if (point != null)
            user._grade = point;

        String onlinetime;
        onlinetime = jo.getString(ONLINETIME);
        if (onlinetime != null)
            user._onlinetime = onlinetime;

        return user;

    }


    /**
     * Any exception, including building the URL, is reported as FAILED.
     */
    public int accountVerify(String account, String pwd) {
        int result = FAILED;
        try {
            URL url = new URL(AccountManager.LOGIN_URL);
            result = accountVerify(url, account, pwd);
        } catch (Exception e) {
            e.printStackTrace();
            result = FAILED;
        }

        return result;
    }

    /**
     * Posts an encrypted JSON login request, reads the framed reply, and stores key, user_id,
     * region_domain and result in mVerifyResult. On result 1 it builds mVerifyAccount with the
     * plain password and the per-user database name. Synchronized, so logins on this instance run
     * one at a time.
     */
    private synchronized int accountVerify(URL url, String account, String pwd) {
        int result = FAILED;
        DataOutputStream ds = null;
        InputStream is = null;
        try {
            HttpURLConnection con = new MxHttpClient().getMxURLConnection(url);
            con.setConnectTimeout(30000);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Content-Type", "application/octet-stream");
            con.setRequestProperty("Charset", "UTF-8");

            ds = new DataOutputStream(con.getOutputStream());

            JSONObject jo = new JSONObject();
            // The password is sent as the lowercase hex SHA-256 of its default-charset bytes, 64
            // hex characters.
            String password = encryptBin(pwd.getBytes(), "SHA-256");
            jo.put("account", account);
            jo.put("password", password);
            jo.put("app", mxApp);
            jo.put("ver", String.valueOf(MxBrowserProperties.VERSION_CODE));
            jo.put("device", MxBrowserProperties.getInstance().getMxDeviceId());
            String product_type = "intl";
            // Any language code containing zh selects the zh-cn product type; all others use intl.
            if (MxBrowserProperties.getInstance().getLanguageCode().contains("zh")){
                product_type = "zh-cn";
            }
            jo.put("product_type", product_type);
            String str = jo.toString();

            byte[] encrypted = generateVerifyRequestBody(str);

            ds.write(encrypted);
            ds.flush();

            is = con.getInputStream();
            // Each byte read (0 to 255) is stored as a char and cast back, so dec holds the reply
            // bytes unchanged for extractVerifyResponseBody.
            StringBuffer b = new StringBuffer();
            int ch;
            while ((ch = is.read()) != -1) {
                b.append((char) ch);
            }
            byte[] dec = new byte[b.length()];
            for (int i = 0; i < b.length(); ++i) {
                dec[i] = (byte) b.charAt(i);
            }

            String decrypted = extractVerifyResponseBody(dec);
            if(decrypted == null)
                return FAILED;
            JSONObject jobj = new JSONObject(decrypted);

            // getString throws if any of these fields is missing, which ends in FAILED. result
            // must parse as an integer; for example "102" is returned as 102 for
            // handleVerifyResponse.
            mVerifyResult.key = jobj.getString("key");
            mVerifyResult.user_id = jobj.getString("user_id");
            mVerifyResult.region_domain = jobj.getString("region_domain");
            mVerifyResult.result = jobj.getString("result");
            result = Integer.valueOf(mVerifyResult.result);

            if (SUCCESS == result) {

                mVerifyAccount = new User();
                mVerifyAccount._password = pwd;
                mVerifyAccount._account = account;
                mVerifyAccount._uid = mVerifyResult.user_id;
                mVerifyAccount._dbname = "mxbrowser_" + "USER" + mVerifyAccount._uid + ".db";
                mVerifyAccount._maxauth = jobj.getString("maxauth");
                ds.close();
                // A success reply with an empty maxauth is treated as FAILED, because the maxauth
                // value is what setMxCookies stores.
                if (mVerifyAccount._maxauth.equals("")) {
                    result = FAILED;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = FAILED;
        } finally {
            closeQuietly(ds);
            closeQuietly(is);
        }
        return result;
    }

    /**
     * Moves a legacy auto.dat into preferences, then decodes the stored auto-login user. Never
     * returns null: missing data, a decoding error, malformed JSON or a user that fails
     * isValidUser all give a fresh anonymous user.
     */
    public User getAutoLoginUser() {
        User result = null;
        final String FILE_AUTO = "auto.dat";
        final String files_path = "/data/data/com.mx.garralia/files/";

        File auto_login_file = new File(files_path + FILE_AUTO);
        if (auto_login_file.exists()) {
            FileInputStream in = null;
            try {
                in = mContext.openFileInput(FILE_AUTO);
                InputStreamReader inReader = new InputStreamReader(in);
                // As in initUsersData, the file is removed only after a non-empty read has been
                // saved.
                if (in.available() != 0) {
                    char[] userstr = new char[in.available()];
                    inReader.read(userstr);
                    inReader.close();
                    saveToPrefs(USER_PREFS, PREF_AUTO_LOGIN, new String(userstr));
                    auto_login_file.delete();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                closeQuietly(in);
            }
        }
        try {
            String str = getStringFromPrefs(USER_PREFS, PREF_AUTO_LOGIN);
            if (str == null) {
                return getAnonymousUser();
            }
            // Same version rule as initUsersData: a digit above 0 marks encoded text after the
            // first character.
            String ver = str.substring(0, 1);
            int ver_id = 0;
            try {
                ver_id = Integer.valueOf(ver);
            } catch (NumberFormatException e) {
            }

            String autologinstr = null;
            if (ver_id == 0) {
                autologinstr = str;
            } else if (ver_id > 0) {
                String dat = str.substring(1, str.length());
                try {
                    autologinstr = decryptUserData(dat);
                } catch (Throwable e) {
                    return getAnonymousUser();
                }
            }

            Log.d(LOGTAG, "getAutoLoginUser version = " + ver_id);

            // Also covers a version above 0 whose decoded text is empty.
            if (autologinstr == null || autologinstr.length() <= 0) {
                result = getAnonymousUser();
            } else {
                JSONObject jo = new JSONObject(autologinstr);
                result = getUserFromJSONObject(jo, ver_id);
                if (!isValidUser(result))
                    result = getAnonymousUser();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = getAnonymousUser();
        }
        return result;
    }

    /**
     * Builds a new object on each call, so a caller that mutates the result does not affect other
     * anonymous references.
     */
    private User getAnonymousUser() {
        User anonymous = new User();
        anonymous._account = ANONYMOUS_USERNAME;
        anonymous._dbname = "mxbrowser_default.db";

        return anonymous;
    }

    /**
     * A stored user is accepted only if uid, account, password, nickname, update time and database
     * name are all non-empty. Avatar, points, grade, maxauth and online time may be empty.
     */
    private boolean isValidUser(User user) {
        return !(user == null || user._uid.equals("") || user._account.equals("")
                || user._password.equals("") || user._nickname.equals("")
                || user._updatetime.equals("") || user._dbname.equals(""));
    }

    /**
     * Anonymity is decided only by the account name.
     */
    public static boolean isAnonyMousUser(User user) {
       return user._account.equals(ANONYMOUS_USERNAME);
    }

    public String uploadAvatar(String avatarFile) {

        return uploadAvatar(avatarFile, mVerifyResult.user_id, mVerifyResult.key, mxApp, String
                .valueOf(MxBrowserProperties.VERSION_CODE), MxBrowserProperties.getInstance()
                .getMxDeviceId());
    }

    /**
     * Sends the image as a data URI form field and returns avatar_link from the JSON reply.
     * Returns null if building the key fails or the reply lacks that field. The key field comes
     * from getKey, which reads mVerifyResult rather than the hashkey argument.
     */
    public String uploadAvatar(String avatarFile, String uid, String hashkey, String app,
            String ver, String dev) {

        String result = null;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("app", app));
        params.add(new BasicNameValuePair("avatar_file", AccountUtils.getDataURI(avatarFile)));
        params.add(new BasicNameValuePair("device", dev));
        params.add(new BasicNameValuePair("uid", uid));
        try {
            params.add(new BasicNameValuePair("key", getKey()));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        result = AccountUtils.sendFormToUrl(UPLOAD_AVATAR_URL, params);
        try {
            result = new JSONObject(result).getString("avatar_link");
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * AES-encrypts the JSON from getEncryptedAvatorImage with AES_KEY and Base64-encodes the
     * bytes. Integer.valueOf on a null user_id throws, so this needs a completed verify.
     */
    private String getKey() throws Exception, JSONException {
        String key = AccountUtils.getBase64ContentFromByte(AES.encrypt(getEncryptedAvatorImage(),
                AES_KEY));
        return key;
    }

    public String modifyAvator(String avatar_link) {
        return modifyAvator(avatar_link, mVerifyResult.user_id, mVerifyResult.key, mxApp, String
                .valueOf(MxBrowserProperties.VERSION_CODE), MxBrowserProperties.getInstance()
                .getMxDeviceId());
    }


    /**
     * Unlike uploadAvatar, a failure while building the key still sends the form without a key
     * field. An unparsable reply is returned as raw text instead of null.
     */
    public String modifyAvator(String avatar_link, String uid, String hashkey, String app,
            String ver, String device) {
        String result = null;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("app", app));
        params.add(new BasicNameValuePair("device", device));
        params.add(new BasicNameValuePair("uid", uid));
        try {
            params.add(new BasicNameValuePair("key", getKey()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.add(new BasicNameValuePair("avatar_link", avatar_link));
        result = AccountUtils.sendFormToUrl(MODIFY_URL, params);
        Log.e(LOGTAG, "modifyAvator=" + result + ",id=" + uid);
        try {
            result = new JSONObject(result).getString("code");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /* return the sOnlineUser state */
    public boolean isAnonyMousUserOnline() {
        return isAnonyMousUser(sOnlineUser);
    }

    private void autoSyncBookmark() {
        BookmarkAutoSyncTask.getInstance(mContext).startSynchronization();
    }

    /**
     * Repeats the login against the passport subdomain of region_domain from the last reply, with
     * path login. Returns FAILED if there is no reply data or the domain is empty.
     */
    private int verifyAbroadAccount(String uname, String pwd) {

        if (mVerifyResult == null)
            return FAILED;

        String domain = mVerifyResult.region_domain;
        if (domain == null || domain.equals(""))
            return FAILED;
        try {
            URL url = new URL("http://passport." + domain + "/" + "login");
            return accountVerify(url, uname, pwd);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return FAILED;
    }

    /**
     * Resets the shared online user in place, so every holder of that object sees the anonymous
     * values. Unlike clearOnlineState, it leaves cookies, HAS_VERIFIED and mVerifyAccount
     * unchanged.
     */
    private void loginAnonymous() {

        sOnlineUser._uid = "";
        sOnlineUser._account = ANONYMOUS_USERNAME;
        sOnlineUser._password = "";

        sOnlineUser._dbname = "mxbrowser_default.db";

        sOnlineUser._nickname = "";
        sOnlineUser._maxauth = "";
        sOnlineUser._avatarurl = "";
        sOnlineUser._updatetime = "";
        sOnlineUser._point = "";
        sOnlineUser._grade = "";
        sOnlineUser._onlinetime = "";
    }

    /**
     * handle response return from 'account verify' result return from 'account
     * verify' <p>
     * this method may display some hint to user
     */

    void handleVerifyResponse(int code) {

        // Maps the result code to a toast. Codes with no case here show nothing.
        switch (code) {
            // FAILED, which accountVerify also returns for network and parse errors, so it is
            // shown as a network error.
            case -1:
                Toast.makeText(mContext, mContext.getString(R.string.network_error),
                        Toast.LENGTH_LONG).show();
                break;

            case 1: {
                Toast.makeText(mContext,
                        mContext.getResources().getString(R.string.account_login_succeed),
                        Toast.LENGTH_SHORT).show();
                break;
            }

            case 6:
                Toast.makeText(mContext,
                        mContext.getResources().getString(R.string.account_login_failed_code_6),
                        Toast.LENGTH_SHORT).show();
                break;
            case 7:
                Toast.makeText(mContext,
                        mContext.getResources().getString(R.string.account_login_failed_code_7),
                        Toast.LENGTH_SHORT
                ).show();
                break;

            case 102: {
                Toast.makeText(
                        mContext,
                        mContext.getResources().getString(
                                R.string.account_login_failed_code_102),
                        Toast.LENGTH_SHORT).show();
                break;
            }
            case 103: {
                Toast.makeText(
                        mContext,
                        mContext.getResources().getString(
                                R.string.account_login_failed_code_103),
                        Toast.LENGTH_SHORT).show();
                break;
            }
            case 104: {
                Toast.makeText(
                        mContext,
                        mContext.getResources().getString(
                                R.string.account_login_failed_code_104),
                        Toast.LENGTH_SHORT).show();
                break;
            }

            case 107: {
                Toast.makeText(
                        mContext,
                        mContext.getResources().getString(
                                R.string.account_login_failed_code_107),
                        Toast.LENGTH_SHORT).show();
                break;
            }

        }
    }

    /* download avatar */
    class DownloadAvatarAsyncTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Runs off the main thread. A null or empty URL skips both steps and returns null; a
         * failed save still returns the downloaded bitmap.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            String url = params[0];
            Bitmap bitmap = null;

            if (url != null && url.length() > 0) {
                try {
                    bitmap = downloadAvatar(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (bitmap != null) {
                    // save avatar to /data/data/com.mx.garralia/files/avatar/
                    try {
                        saveUserAvatar(bitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return bitmap;
        }

        @Override
        public void onPostExecute(Bitmap avatar) {

        }
    }

    public void updateAvatarFromServer(String url) {
        new DownloadAvatarAsyncTask().execute(url);
    }

    /**
     * Returns null if connecting fails, and BitmapFactory.decodeStream also returns null for data
     * it cannot decode.
     */
    Bitmap downloadAvatar(String url) {
        Bitmap bitmap = null;
        try {

            URL connectionUrl = new URL(url);
            URLConnection conn = connectionUrl.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Compares only uids, so two users with the same uid but different accounts count as the same.
     */
    public boolean isDifferentUser(User user1, User user2) {
        if (!(user1._uid.equals(user2._uid))) {
            return true;
        }
        return false;
    }

    public static final String AVATARPATH = "/data/data/com.mx.garralia/files/avatar/";

    /* save the logined user avatar to /data/data/(package)/files/avatar/USER1234 */
    void saveUserAvatar(Bitmap bitmap) throws IOException {
        try {
            String FILENAME;
            File path = new File(AVATARPATH);
            if (!path.exists()) {
                path.mkdirs();
            }

            // The file name combines USER, the online uid and the text from the last dot of the
            // avatar URL; for example uid 42 with an URL ending in a.png gives USER42.png. A URL
            // with no dot makes the substring throw, and the outer catch ends the save.
            FILENAME = "USER" + sOnlineUser._uid;
            String extend_name = sOnlineUser._avatarurl.substring(
                    sOnlineUser._avatarurl.lastIndexOf("."), sOnlineUser._avatarurl
                        .length());
            File f = new File(AVATARPATH + FILENAME + extend_name);
            if (f.exists()) {
                f.delete();
            }

            f.createNewFile();
            FileOutputStream fOut = null;
            try {
                fOut = new FileOutputStream(f);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // The extension picks the format: .jpg and .jpeg are written as JPEG and any other
            // extension as PNG, both at quality 100.
            if (extend_name.equals(".jpg") || extend_name.equals(".jpeg"))
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            else
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);

            try {
                fOut.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the user's maxauth as a MAXAUTH cookie on both domains with max-age 31104000 seconds,
     * which is 360 days (360 × 86400).
     */
    static void setMxCookies(User user) {
        final String host1 = "http://vendor-one.example";
        final String host2 = "http://vendor-two.example";

        String maxauth = user._maxauth;
        Log.e(LOGTAG, "setting maxauth cookies");
        String cookie = "MAXAUTH=" + maxauth
                + "; max-age=31104000; domain=.vendor-one.example;";
        CookieManager.getInstance().setCookie(host1, cookie);

        cookie = "MAXAUTH=" + maxauth
                + "; domain=.vendor-two.example;max-age=31104000";
        CookieManager.getInstance().setCookie(host2, cookie);
    }

    /**
     * Returns a lowercase hex digest of the bytes. A null or empty algorithm name falls back to
     * MD5, and an unknown algorithm returns null.
     */
    private static String encryptBin(byte[] bt, String encName) {
        String strDes = null;

        try {

            if (encName == null || encName.equals(""))
                encName = "MD5";
            MessageDigest md = MessageDigest.getInstance(encName);
            md.update(bt);
            strDes = bytes2Hex(md.digest()); // to HexString

        } catch (NoSuchAlgorithmException e) {

        }
        return strDes;
    }

    /**
     * Masking with 0xFF makes negative bytes print as two hex digits, and single digits are
     * zero-padded; for example 0x0A becomes 0a and -1 becomes ff.
     */
    private static String bytes2Hex(byte[] bts) {
        String des = "";
        String tmp = null;
        for (int i = 0; i < bts.length; i++) {
            tmp = (Integer.toHexString(bts[i] & 0xFF));
            if (tmp.length() == 1) {
                des += "0";
            }
            des += tmp;
        }
        return des;
    }

    /* AccountManager key */
    public static final String AES_KEY = "PLACEHOLDER_KEY0";

    /**
     * Writes mUsers in the versioned, encoded form that initUsersData reads back.
     */
    public void saveUsersData() {
        String userdata = getUsersDataString();
        saveToPrefs(USER_PREFS, PREF_USER_DATA, ECRYPT_VERSION + encryptUserData(userdata));
    }

    private void saveToPrefs(String filename, String key, String value) {
        SharedPreferences s = mContext.getSharedPreferences(filename, 0);
        s.edit().putString(key, value).commit();
    }

    /**
     * Produces {"users":[[{user}],[{user}],...]}, one single-element array per user, in list
     * order. Returns null on a JSONException.
     */
    private String getUsersDataString() {

        String result;
        try {
            JSONObject json = new JSONObject();
            JSONArray a = new JSONArray();
            for (int i = 0; i < mUsers.size(); ++i) {
                JSONArray ja = new JSONArray();
                JSONObject jo = getUserInfoJSON(mUsers.get(i));
                ja.put(jo);
                a.put(ja);
            }
            json.put(JSON_USERS, a);
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Base64-encodes the default-charset bytes, reverses the text, then reorders its quarters with
     * clipString. decryptUserData undoes these steps in the opposite order.
     */
    private String encryptUserData(String data) {
        String strEncode = new String(Base64.encode(data.getBytes()));

        StringBuffer reversed = new StringBuffer(strEncode);
        String reversedStr = new String(reversed.reverse());

        String clipped = clipString(reversedStr);
        return clipped;
    }

    /**
     * Splits the part of the text that fills whole quarters into four blocks of len characters,
     * outputs blocks 2, 3, 1, 0, then appends the 0 to 3 leftover characters. Example: ABCDEFGHI
     * has len 2 and leftover I, with blocks AB CD EF GH, giving EFGHCDABI.
     */
    private String clipString(String str1) {
        int seq[] = new int[] {
                2, 3, 1, 0
        };

        String str, str2; // str2 holds the trailing characters that don't fill a whole quarter
        String retstr = "";
        int len = str1.length() / 4;
        int lastlen = str1.length() % 4;
        str = str1.substring(0, str1.length() - lastlen);
        str2 = str1.substring(str1.length() - lastlen, str1.length());

        for (int i = 0; i < 4; ++i) {
            int start = seq[i] * len;
            int end = (seq[i] + 1) * len;
            retstr = retstr + str.substring(start, end);
        }
        return retstr + str2;
    }

    /**
     * Reverses encryptUserData: restore the quarter order, undo the reversal, then Base64-decode
     * with the default charset.
     */
    private String decryptUserData(String data) {

        String clipped = reClipString(data);
        StringBuffer reversed = new StringBuffer(clipped);
        String reversedStr = new String(reversed.reverse());
        byte[] decodedBytes = Base64.decode(reversedStr);
        String decodedStr = new String(decodedBytes);
        return decodedStr;
    }

    /**
     * Inverse of clipString. Its output holds original blocks 2, 3, 1, 0 in that order, so taking
     * positions 3, 2, 0, 1 yields blocks 0, 1, 2, 3. Example: EFGHCDABI gives EF GH CD AB, picking
     * AB CD EF GH restores ABCDEFGHI.
     */
    private String reClipString(String str1) {
        int seq[] = new int[] {
                3, 2, 0, 1
        };

        String str, str2; // str2 holds the trailing characters that don't fill a whole quarter
        String retstr = "";
        int len = str1.length() / 4;
        int lastlen = str1.length() % 4;
        str = str1.substring(0, str1.length() - lastlen);
        str2 = str1.substring(str1.length() - lastlen, str1.length());

        for (int i = 0; i < 4; ++i) {
            int start = seq[i] * len;
            int end = (seq[i] + 1) * len;
            retstr = retstr + str.substring(start, end);
        }
        return retstr + str2;
    }

    /**
     * Writes every key getUserFromJSONObject reads. JSONObject.put removes a key whose value is
     * null, and getString then throws for that key when the data is read back.
     */
    private JSONObject getUserInfoJSON(User user) throws JSONException {

        JSONObject jo = new JSONObject();

        jo.put(UID, user._uid);
        jo.put(ACCOUNT, user._account);
        jo.put(PASSWORD, user._password);
        jo.put(AVATARURL, user._avatarurl);
        jo.put(DBNAME, user._dbname);
        jo.put(MAXAUTH, user._maxauth);
        jo.put(UPDATETIME, user._updatetime);
        jo.put(NICKNAME, user._nickname);
        jo.put(POINT, user._point);
        jo.put(GRADE, user._grade);
        jo.put(ONLINETIME, user._onlinetime);
        return jo;
    }

    /**
     * Overwrites MAXAUTH on both domains with an empty value and a negative max-age so it expires
     * at once, then asks CookieManager to purge expired cookies.
     */
    private void clearMxCookies() {
        final String host1 = "http://vendor-one.example";
        final String host2 = "http://vendor-two.example";
        String cookie = "MAXAUTH=; domain=.vendor-one.example;max-age=-31104000";
        CookieManager.getInstance().setCookie(host1, cookie);
        cookie = "MAXAUTH=; domain=.vendor-two.example;max-age=-31104000";
        CookieManager.getInstance().setCookie(host2, cookie);
        CookieManager.getInstance().removeExpiredCookie();
    }

    public void saveAutoLoginUserInfoUsingAnonymous() {
        saveAutoLoginUserInfo(getAnonymousUser());
    }

    /**
     * Uses the same version-plus-encoding form as saveUsersData, so getAutoLoginUser can decode
     * it. A JSON error leaves the previous entry in place.
     */
    public void saveAutoLoginUserInfo(User user) {
        try {
            saveToPrefs(USER_PREFS, PREF_AUTO_LOGIN, ECRYPT_VERSION + encryptUserData(getUserInfoJSON(user).toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces sOnlineUser with a fresh anonymous object rather than resetting the old one. It
     * also clears the reply fields, so static helpers reading mVerifyResult see nulls, and clears
     * HAS_VERIFIED so the next verify result is acted on.
     */
    public void clearOnlineState() {
        sOnlineUser = getAnonymousUser();
        mVerifyResult.clear();
        HAS_VERIFIED = false;
        clearMxCookies();
    }

    public void clearVerifyState() {
        HAS_VERIFIED = false;
    }

    /**
     * Matches by uid only; entries with a null uid are skipped.
     */
    private boolean findInUsers(String id) {
        boolean found = false;
        for (int i = 0; i < mUsers.size(); ++i) {
            if (mUsers.get(i)._uid != null && mUsers.get(i)._uid.equals(id)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Returns the password of the first user whose account equals name, or null when name is null
     * or no entry matches.
     */
    public String getPasswordByUserName(String name) {
        String password = null;

        for (int i = 0; i < mUsers.size(); ++i) {
            if (name != null && mUsers.get(i)._account != null
                    && mUsers.get(i)._account.equals(name)
                    && mUsers.get(i)._password != null) {
                password = mUsers.get(i)._password;
                break;
            }
        }
        return password;
    }

    public String[] getUserNames() {
        String[] names = new String[mUsers.size()];
        for (int i = 0; i < mUsers.size(); ++i) {
            names[i] = mUsers.get(i)._account;
        }
        return names;
    }

    /**
     * Removes only the first entry with the online uid and does not persist the change;
     * saveUsersData must follow for it to last.
     */
    public void removeOnlineUserInfo() {
        for (int i = 0; i < mUsers.size(); ++i) {
            if (sOnlineUser._uid.equals(mUsers.get(i)._uid)) {
                mUsers.remove(i);
                break;
            }
        }
    }

    /**
     * Receivers get the database file name of the user now in effect, such as mxbrowser_default.db
     * on logout.
     */
    public void notifyAcountChanged(String dbname) {
        Intent intent = new Intent("com.mx.garralia.ACOUNT_CHANGE");
        intent.putExtra("com.mx.garralia.user_db_name", dbname);
        mContext.sendBroadcast(intent);
    }

    /**
     * Posts user_id and key from the last verify, then copies the profile fields from the reply
     * into mVerifyAccount, adding it to mUsers if its uid is new. Returns SUCCESS, FAILED for an
     * empty, unframed or malformed reply, or 0 for I/O errors. Needs mVerifyAccount from a
     * successful accountVerify.
     */
    public synchronized int queryUserInfo() {
        int result;
        DataOutputStream ds = null;
        InputStream is = null;
        try {
            URL url = new URL(QUERY_URL);
            HttpURLConnection con = new MxHttpClient().getMxURLConnection(url);
            con.setConnectTimeout(30000);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Content-Type", "application/octet-stream");
            con.setRequestProperty("Charset", "UTF-8");

            ds = new DataOutputStream(con.getOutputStream());

            byte[] encrypted = getEncryptedBytes();

            ds.write(encrypted);
            ds.flush();
            ds.close();

            is = con.getInputStream();
            StringBuffer b = new StringBuffer();
            int ch;
            while ((ch = is.read()) != -1) {
                b.append((char) ch);
            }

            is.close();
            // An empty body cannot contain the frame separator, so it fails before parsing.
            if (b.length() == 0)
                return FAILED;

            byte[] dec = new byte[b.length()];
            for (int i = 0; i < b.length(); ++i) {
                dec[i] = (byte) b.charAt(i);
            }

            String decrypted = extractVerifyResponseBody(dec);
            if(decrypted == null)
                return FAILED;
            Log.e(LOGTAG, "received result from query user info server : " + decrypted);
            JSONObject jobj = new JSONObject(decrypted);
            mVerifyAccount._nickname = jobj.getString(NICKNAME);
            mVerifyAccount._updatetime = jobj.getString(UPDATETIME);
            mVerifyAccount._avatarurl = jobj.getString(AVATARURL);
            mVerifyAccount._point = jobj.getString(POINT);
            mVerifyAccount._grade = jobj.getString(GRADE);
            mVerifyAccount._onlinetime = jobj.getString(ONLINETIME);
            // The same object that will become the online user is stored in the list, so later
            // changes to one show in the other.
            if (!findInUsers(mVerifyAccount._uid)) {
                mUsers.add(mVerifyAccount);
            }
            return SUCCESS;
        } catch (IOException e) {
            e.printStackTrace();
            result = 0;
        } catch (JSONException e) {
            e.printStackTrace();
            result = FAILED;
        } finally {
            closeQuietly(ds);
            closeQuietly(is);
        }
        return result;
    }

    /**
     * getEncryptedJSON returns plain JSON; the only encryption happens here, in
     * generateVerifyRequestBody.
     */
    private byte[] getEncryptedBytes() throws JSONException {
        String str = getEncryptedJSON();
        Log.e(LOGTAG, "online time statistics request prepared");
        byte[] encrypted = generateVerifyRequestBody(str);
        return encrypted;
    }

    /**
     * user_id is sent as a number parsed from the string in mVerifyResult, e.g. "42" becomes 42,
     * and a null or non-numeric id throws.
     */
    private String getEncryptedJSON() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("user_id", Integer.valueOf(mVerifyResult.user_id));
        jo.put("key", mVerifyResult.key);
        jo.put("app", mxApp);
        jo.put("device", MxBrowserProperties.getInstance().getMxDeviceId());
        String str = jo.toString();
        return str;
    }

    /**
     * Same fields as getEncryptedJSON, except the key is sent under the name hashkey, for the
     * avatar form key.
     */
    private String getEncryptedAvatorImage() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("user_id", Integer.valueOf(mVerifyResult.user_id));
        jo.put("hashkey", mVerifyResult.key);
        jo.put("app", mxApp);
        jo.put("device", MxBrowserProperties.getInstance().getMxDeviceId());
        String str = jo.toString();
        return str;
    }

    /**
     * Both entries live in one preferences file: user_data holds remembered users, and auto_login
     * holds the single user to restore at start.
     */
    private static final String PREF_AUTO_LOGIN = "auto_login";
    private static final String PREF_USER_DATA = "user_data";
    private static final String USER_PREFS = "user_prefs";

    /**
     * Runs accountVerify off the main thread with the user's stored account and plain password.
     * onPostExecute runs on the main thread, applies the result and, on success, chains the
     * profile query and a bookmark sync.
     */
    class AccountVerifyAsyncTask extends AsyncTask<User, Void, Integer> {

        private User mUser;

        protected Integer doInBackground(User... params) {
            mUser = params[0];
            String username = mUser._account;
            String password = mUser._password;
            int result;
            result = accountVerify(username, password);
            return result;
        }

        @Override
        public void onPostExecute(Integer result) {
            handleVerifyResult(result);

            if (SUCCESS == result) {
                new QueryUserInfoAsyncTask().execute();
                autoSyncBookmark();
            }
        }

    }

    /**
     * Runs queryUserInfo off the main thread. Its result is applied on the main thread, where
     * success also triggers the avatar download.
     */
    class QueryUserInfoAsyncTask extends AsyncTask<Void, Void, Integer> {

        protected Integer doInBackground(Void... params) {
            int result;
            result = queryUserInfo();
            return result;
        }

        @Override
        public void onPostExecute(Integer result) {
            handleQueryUserInfoResult(result);
            if (SUCCESS == result) {

                // handleQueryUserInfoResult has just made mVerifyAccount the online user unless
                // QUERY_CANCELED was set, so this normally reads the avatar URL from the query
                // reply.
                new DownloadAvatarAsyncTask().execute(sOnlineUser._avatarurl);
            }
        }
    }

    /**
     * Static and shared with the static request helpers, but assigned only in the constructor, so
     * instance() must have run before they are used.
     */
    private static VerifyResult mVerifyResult = null;

    class VerifyResult {
        public String key;
        public String user_id;
        public String region_domain;
        public String result;
        public String account;

        public void clear(){
            key = null;
            user_id = null;
            region_domain = null;
            result = null;
            account = null;
        }
    }

    /**
     * When true, handleVerifyResult or handleQueryUserInfoResult returns at once, dropping a
     * result that arrives late.
     */
    public static boolean VERIFY_CANCELED = false;
    public static boolean QUERY_CANCELED = false;

    /**
     * Once set, further verify results are ignored until clearOnlineState or clearVerifyState
     * resets it, so a second AccountVerifyAsyncTask cannot switch users again.
     */
    public static boolean HAS_VERIFIED = false;

    /**
     * Built by the last successful accountVerify, filled by queryUserInfo, then made the online
     * user.
     */
    static User mVerifyAccount = null;

    public static final String BASEPATH = "/data/data/com.mx.garralia/files/";

    /**
     * On success the verified user replaces the online user only if the uid differs, listeners
     * then get the new database name, and statistics start. Code 107 keeps the current state,
     * while 102 and 103 clear the reply data and fall back to anonymous if a named user was
     * online. Any result not dropped by the flags also gets a toast.
     */
    public void handleVerifyResult(int code) {

        Log.d(LOGTAG, "AccountVerifyAsyncTask onPostExecute code = " + code);

        boolean loginsucess = false;
        if (VERIFY_CANCELED) {
            return;
        }
        if (HAS_VERIFIED) {
            return;
        }
        if (SUCCESS == code) {

            loginsucess = true;
        }

        if (loginsucess) {
            HAS_VERIFIED = true;
            if (isDifferentUser(mVerifyAccount, sOnlineUser)) {
                sOnlineUser = mVerifyAccount;
                notifyAcountChanged(sOnlineUser._dbname);
            }
            onlineTimeStatistics();

        } else if (107 == code) {
            // password must be reset: keep the current state
        } else if (102 == code || 103 == code) {

            mVerifyResult.clear();

            if (!isAnonyMousUserOnline()) {
                loginAnonymous();
            }
        }
        handleVerifyResponse(code);
    }

    /**
     * On success publishes mVerifyAccount as the online user and sets its cookies. In every case
     * it saves the current online user for auto-login, so after a failed query the previous online
     * user is stored.
     */
    public void handleQueryUserInfoResult(int code) {
        if (QUERY_CANCELED) {
            return;
        }
        if (SUCCESS == code) {

            sOnlineUser = mVerifyAccount;
            setMxCookies(getOnlineUser());
        }

        saveAutoLoginUserInfo(getOnlineUser());
    }

    /**
     * Downloads and saves the online user's avatar on the calling thread. Android disallows
     * network I/O on the main thread, so callers there should use DownloadAvatarAsyncTask.
     */
    public Bitmap downloadAvatar() {
        final String url = sOnlineUser._avatarurl;
        Log.e(LOGTAG, "Avadtor_url" + url);
        Bitmap bitmap = null;

       if (url != null && url.length() > 0) {
           try {
               bitmap = downloadAvatar(url);
           } catch (Exception e) {
               e.printStackTrace();
           }
           if (bitmap != null) {
               // save avatar to /data/data/com.mx.garralia/files/avatar/
               try {
                   saveUserAvatar(bitmap);
               } catch (Exception e) {
                   e.printStackTrace();
               }
           }
       }

       return bitmap;
    }

    /**
     * A non-daemon timer created once by onlineTimeStatistics and reused for every report in the
     * chain.
     */
    private Timer mOnlineTimeStatisticsTimer;
    private OnlineTimeStatConnListener mOnlineTimeStatConnListener;

    /**
     * Acts only for a named online user: creates the timer once and creates the connection
     * listener or re-initialises the existing one. Reports are scheduled by
     * startOnlineTimeStatistics, not here.
     */
    public void onlineTimeStatistics() {
        if (!isAnonyMousUserOnline()) {
            if (mOnlineTimeStatisticsTimer == null) {
                mOnlineTimeStatisticsTimer = new Timer(false);
            }
            if (mOnlineTimeStatConnListener == null) {
                mOnlineTimeStatConnListener = new OnlineTimeStatConnListener(mContext);
            } else {
                mOnlineTimeStatConnListener.init(mContext);
            }
        }
    }

    /** Drops the waiting report, ending the chain until reports are started again. */
    void pauseOnlineTimeStatistics() {
        if (mCurrentTimerTask != null)
            mCurrentTimerTask.cancel();
    }

    /**
     * Schedules one report after interval milliseconds. Each run reschedules itself with
     * getInterval() while isContinue() holds, so reports form a chain of single tasks rather than
     * a fixed-rate schedule. If the online user has become anonymous, the run sets sStatus to 0
     * and ends the chain. Needs the timer created by onlineTimeStatistics.
     */
    void startOnlineTimeStatistics(long interval) {
        mCurrentTimerTask = new OnlineTimeStatisticsTask() {

            @Override
            public void run() {
                if (isAnonyMousUserOnline()) {
                    OnlineTimeStatisticsTask.sStatus = 0;
                } else {
                    super.run();
                    if (isContinue()) {
                        // schedule the next report
                        startOnlineTimeStatistics(getInterval());
                    }
                }
            }
        };
        mOnlineTimeStatisticsTimer.schedule(mCurrentTimerTask, interval);
    }

    /**
     * Static; reads mVerifyResult, sOnlineUser and mVerifyAccount. Returns 0 for I/O errors,
     * FAILED for an empty, unframed or malformed reply, and otherwise the server's result code.
     */
    public static int onlineTimeStatisticsRequest(URL url) {
        int result = FAILED;
        DataOutputStream ds = null;
        InputStream is = null;
        try {
            HttpURLConnection con = new MxHttpClient().getMxURLConnection(url);
            con.setConnectTimeout(30000);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Content-Type", "application/octet-stream");
            con.setRequestProperty("Charset", "UTF-8");

            ds = new DataOutputStream(con.getOutputStream());

            JSONObject jo = new JSONObject();
            jo.put("user_id", Integer.valueOf(mVerifyResult.user_id));
            jo.put("key", mVerifyResult.key);
            jo.put("app", mxApp);
            jo.put("ver", String.valueOf(MxBrowserProperties.VERSION_CODE));
            jo.put("device", MxBrowserProperties.getInstance().getMxDeviceId());
            jo.put("status", OnlineTimeStatisticsTask.sStatus);
            String str = jo.toString();
            Log.e(LOGTAG, "online time statistics: status = " + OnlineTimeStatisticsTask.sStatus);

            byte[] encrypted = generateVerifyRequestBody(str);

            ds.write(encrypted);
            ds.flush();
            ds.close();

            is = con.getInputStream();
            StringBuffer b = new StringBuffer();
            int ch;
            while ((ch = is.read()) != -1) {
                b.append((char) ch);
            }

            is.close();
            if (b.length() == 0)
                return FAILED;

            byte[] dec = new byte[b.length()];
            for (int i = 0; i < b.length(); ++i) {
                dec[i] = (byte) b.charAt(i);
            }

            String decrypted = extractVerifyResponseBody(dec);
            if(decrypted == null)
                return FAILED;
            Log.e(LOGTAG, "received result from online time statistics server : "
                    + decrypted);
            JSONObject jobj = new JSONObject(decrypted);
            String user_id = jobj.getString("user_id");
            // A reply for another uid returns FAILED when the online user is not mVerifyAccount,
            // and 0 when it is.
            if (!sOnlineUser._uid.equals(user_id)) {
                if (!mVerifyAccount._uid.equals(sOnlineUser._uid))
                    return FAILED;
                else
                    return 0;
            }
            String res = jobj.getString("result");
            result = Integer.valueOf(res);
            if (SUCCESS == result) {
                String time_interval = jobj.getString("time_interval");
                // The server gives the interval in minutes and it is stored in milliseconds; for
                // example "5" gives 5 × 60 × 1000 = 300000.
                OnlineTimeStatisticsTask.sInterval = Integer.valueOf(time_interval)
                        .intValue() * 60 * 1000;
                result = SUCCESS;
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = 0;
        } catch (JSONException e) {
            e.printStackTrace();
            result = FAILED;
        } finally {
            closeQuietly(ds);
            closeQuietly(is);
        }
        return result;
    }

    public static String getOnlineUserHashKey() {
        return mVerifyResult.key;
    }

    /**
     * Frames the body as the 9-character ASCII header ENC:1 plus CRLF CRLF, with the AES
     * ciphertext bytes copied after it. If encryption throws, the method returns null.
     */
    public static byte[] generateVerifyRequestBody(String json) {
        final String start = "ENC:1\r\n\r\n";

        String body = new String(start.getBytes());

        byte[] ret = null;

        switch (ENC) {
            case 0:
                ret = (body + json).getBytes();
                break;

            case 1:
                try {
                    String s = body + new String(AES.encrypt(json, AES_KEY));
                    byte[] tmp = AES.encrypt(json, AES_KEY);
                    ret = new byte[start.length() + tmp.length];
                    // The header is ASCII, so its char length equals its byte length and the
                    // ciphertext starts at byte 9.
                    for (int i = 0; i < start.length(); ++i) {
                        ret[i] = start.getBytes()[i];
                    }
                    for (int j = 0; j < tmp.length; ++j) {
                        ret[start.length() + j] = tmp[j];
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        return ret;
    }

    /**
     * The character just before the first blank line is the encoding flag, and the payload starts
     * 4 bytes after the separator; for a reply starting ENC:1 plus CRLF CRLF the flag is 1. Flag 0
     * returns the payload as text, flag 1 AES-decrypts the raw bytes, and any other flag, a failed
     * decryption or a missing separator returns null. div is a char index used as a byte offset,
     * which holds while each header byte decodes to one char.
     */
    public static String extractVerifyResponseBody(byte[] response) {
        String json = null;
        String responseStr = new String(response);
        int div = responseStr.indexOf("\r\n\r\n");
        if (-1 == div)
        {
            json = null;
        }
        else {
            String enc = responseStr.substring(div - 1, div);
            String raw = responseStr.substring(div + 4, responseStr.length());
            byte[] rawstr = new byte[response.length - div - 4];
            for (int i = 0; i < rawstr.length; ++i) {
                rawstr[i] = response[div + 4 + i];
            }

            if ("0".equals(enc)) {
                json = raw;
            }
            else if ("1".equals(enc)) {
                try {
                    json = AES.decrypt(rawstr, AES_KEY);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return json;
    }

}
