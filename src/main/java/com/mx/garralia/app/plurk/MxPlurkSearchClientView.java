package com.mx.garralia.app.plurk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mx.garralia.BrowserClientViewListener;
import com.mx.braretro.MxActivity;
import com.mx.braretro.MxListView;
import com.mx.utils.AppUtils;

import java.util.Hashtable;
import java.util.List;

public class MxPlurkSearchClientView extends MxPlurkClientView {
    /**
     * Chooses which branch the click listener and the scroll listener take; doLoadUrl resets it
     * from the url's type parameter.
     */
    private SearchType mCurType = SearchType.PLURK;
    private List<User> mUsers;
    private Plurks mPlurks;
    private PlurksAdapter mPlurksAdapter;
    private UserAdapter mUserAdapter;
    private SeparatedListAdapter mAdapter;
    /**
     * Offset reported by the last plurk result page; the next scroll-triggered page request sends
     * it back, cast to int.
     */
    private long mCurPlurkOffset;
    /**
     * Quoted in the no-result message, so it is set before the first request is sent; doLoadUrl
     * overwrites it with the url's keyword parameter.
     */
    private String mCurQuery = "";
    private MxListView mListView;
    /**
     * Supplies the trailing load row. The scroll listener treats type 1 as no more pages. Type 2
     * is set when the network is unavailable, and it is put back to 0 once a request is sent.
     */
    private LoadAnimAdapter mAnimAdapter;
    private Anim mAnim;
    /**
     * Page counter for user searches. Each scroll request sends mCurUserOffset * 10 and then
     * increments it, so starting at 1 the requests use offsets 10, 20, 30 and so on.
     */
    private int mCurUserOffset = 1;
    /**
     * Bound to the Looper of the thread that constructed the view. Each case acts only when
     * msg.arg1 carries the matching result code, so a reply with any other code is ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String str;
            // msg.what is the id handed to AsyncPlurkApi with the request
            switch (msg.what) {
                case Constant.Task.SET_FOLLOWING:
                    if (Constant.MSG.SET_FOLLOWING == msg.arg1) {
                        Bundle b = (Bundle) msg.obj;
                        boolean ret = b.getBoolean("success");
                        long uid = b.getLong("uid");
                        str = getContext().getString(R.string.plurk_unfollow_success);
                        if (ret) {
                            // On success the stored following flag is cleared, so the rebound row
                            // shows the follow label; on failure the flag is untouched and only
                            // the toast text differs.
                            mUserAdapter.setFollowingById(uid, false);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            str = getContext().getString(R.string.plurk_unfollow_failed);
                        }
                        Toast.makeText(getContext(), str, Toast.LENGTH_SHORT)
                            .show();
                        mAnim.stopIndeterminateAnimation();
                    }
                    break;
                case Constant.Task.BECOME_FAN:
                    if (Constant.MSG.BECOME_FAN == msg.arg1) {
                        Bundle b = (Bundle) msg.obj;
                        boolean ret = b.getBoolean("success");
                        str = getContext().getString(R.string.plurk_follow_success);
                        long uid = b.getLong("uid");
                        if (ret) {
                            mUserAdapter.setFollowingById(uid, true);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            str = getContext().getString(R.string.plurk_follow_failed);
                        }
                        mUserAdapter.notifyDataSetChanged();
                        Toast.makeText(getContext(), str, Toast.LENGTH_SHORT)
                            .show();
                        mAnim.stopIndeterminateAnimation();
                    }
                    break;
                case Constant.Task.SEARCH_PLURK:
                    if (Constant.MSG.SEARCH_PLURK == msg.arg1) {
                        PlurkSearchResult result = (PlurkSearchResult) msg.obj;
                        if (result != null) {
                            // The stored offset is what the first scroll-triggered page request
                            // will send.
                            mCurPlurkOffset = result.getLastOffset();
                            mPlurks = result.convertToPlruks();
                            if (mPlurks.getPlurks().size() > 0) {
                                // A fresh adapter stack replaces any earlier one. The load section
                                // supplies the last row, which the click listener skips and the
                                // scroll listener uses to show paging state.
                                mPlurksAdapter = new PlurksAdapter(getContext(), mPlurks, mHandler);
                                mAdapter = new SeparatedListAdapter(getContext(), R.layout.plurk_header);
                                mAdapter.addSection("plurks", mPlurksAdapter, false);
                                mAnimAdapter = new LoadAnimAdapter(getContext(), 0);
                                mAdapter.addSection("load", mAnimAdapter, false);
                                mListView.setAdapter(mAdapter);
                            } else {
                                // With no matches no adapter is set; instead a full-size, centered
                                // text view is added over the list, reading the no-result text
                                // followed by the query in quotes.
                                TextView empty = new TextView(getContext());
                                empty.setText(getContext().getString(R.string.plurk_search_no_result) 
                                        + " \"" + mCurQuery + "\"");
                                empty.setTextSize(16);
                                empty.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                empty.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT
                                        , FrameLayout.LayoutParams.FILL_PARENT));
                                addView(empty);
                            }
                        }
                        // Runs whether or not a result arrived, as long as the result code
                        // matched.
                        mAnim.stopIndeterminateAnimation();
                    }
                    break;
                case Constant.Task.SEARCH_PLURK_BY_OFFSET:
                    if (Constant.MSG.SEARCH_PLURK_BY_OFFSET == msg.arg1) {
                        PlurkSearchResult backs = (PlurkSearchResult) msg.obj;
                        if (backs != null) {
                            mCurPlurkOffset = backs.getLastOffset();
                            Plurks plurks = backs.convertToPlruks();
                            if (plurks.getPlurks().size() > 0) {
                                // New plurks are merged into mPlurks, the object the first page
                                // handed to PlurksAdapter, rather than building a new adapter.
                                mPlurks.addPlurks(plurks);
                                mAdapter.notifyDataSetChanged();
                            } else {
                                // no more results
                                mAnimAdapter.setType(1);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case Constant.Task.SEARCH_USER:
                    if (Constant.MSG.SEARCH_USER == msg.arg1) {
                        PlurkSearchUserResult result = (PlurkSearchUserResult) msg.obj;
                        if (result != null) {
                            // UserAdapter stores this same list object, so users later appended to
                            // mUsers show up in it without rebuilding the adapter.
                            mUsers = result.getUser();
                            if (mUsers.size() > 0) {
                                mUserAdapter = new UserAdapter(getContext(), mUsers);
                                mAdapter = new SeparatedListAdapter(getContext(),
                                    R.layout.plurk_header);
                                mAdapter.addSection("users", mUserAdapter, false);
                                mAnimAdapter = new LoadAnimAdapter(getContext(), 0);
                                mAdapter.addSection("load", mAnimAdapter, false);
                                mListView.setAdapter(mAdapter); 
                            } else {
                                TextView empty = new TextView(getContext());
                                empty.setText(getContext().getString(R.string.plurk_search_no_result) 
                                        + " \"" + mCurQuery + "\"");
                                empty.setTextSize(16);
                                empty.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                empty.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT
                                        , FrameLayout.LayoutParams.FILL_PARENT));
                                addView(empty);
                            }
                        }
                        mAnim.stopIndeterminateAnimation();
                    }
                    break;
                case Constant.Task.SEARCH_USER_BY_OFFSET:
                    if (Constant.MSG.SEARCH_USER_BY_OFFSET == msg.arg1) {
                        PlurkSearchUserResult result = (PlurkSearchUserResult) msg.obj;
                        if (result != null) {
                            List<User> users = result.getUser();
                            if (users.size() > 0) {
                                // append only users not already listed
                                for (User user : users) {
                                    // For example, with ids 1 and 2 listed and a page holding 2
                                    // and 3, only user 3 is added; each check scans the whole
                                    // list, so the cost grows with listed users times page size.
                                    boolean hasit = false;
                                    for (User u : mUsers) {
                                        if (u.getId() == user.getId()) {
                                            hasit = true;
                                            break;
                                        }
                                    }
                                    if (!hasit) {
                                        mUsers.add(user);
                                    }
                                }
                                mAdapter.notifyDataSetChanged();
                            } else {
                                // no more results
                                mAnimAdapter.setType(1);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                default: break;
            }
        }
    };
    public enum SearchType {
        PLURK,
        USER
    };
      /**
       * Creates the list, the loading animation and the listeners before doLoadUrl starts the
       * first search from the url's type and keyword.
       */
      MxPlurkSearchClientView(MxActivity<?> context, BrowserClientViewListener listener, String url) {
         super(context, listener);
         mUrl = url;
         mListView = new MxListView(context);
         mListView.setFastScrollEnabled(true);
         addView(mListView);  
         mAnim = Anim.addAnim(this, true);
         setupUi();
         doLoadUrl(url);      
    }
    
    MxPlurkSearchClientView(MxActivity<?> context, BrowserClientViewListener listener, 
            String query, SearchType type) {
        super(context, listener);
        mListView = new MxListView(context);
        addView(mListView);
        mAnim = Anim.addAnim(this, true);
        mCurQuery = query;
        mCurType = type;
        switch(type) {
        case PLURK:
            mUrl = "plurk://search?type=plurk&keyword=" + query;
            AsyncPlurkApi.getInstance(getContext()).searchPlurk(query, 
                mHandler, Constant.Task.SEARCH_PLURK);
            break;
        case USER:
            mUrl = "plurk://search?type=user&keyword=" + query;
            AsyncPlurkApi.getInstance(getContext()).searchUser(query, mHandler, 
                    Constant.Task.SEARCH_USER);
            break;
        }
        setupUi();
        doLoadUrl(mUrl);
    }
    
    /**
     * Installs the tiled background and the click and scroll listeners. Both listeners read
     * mCurType, mAdapter and mAnimAdapter, which stay null until the first nonempty reply arrives.
     */
    private void setupUi() {
        AppUtils.setTileBackground(getActivity().getResources(), R.drawable.bg, mListView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // the last row is the load indicator
                if (mAnimAdapter == null || position != mAdapter.getCount() - 1) {
                    switch(mCurType) {
                    case PLURK:
                        // The owner is looked up in the user table that came with the plurks, and
                        // the detail view is activated through the activity's view manager.
                        Plurk plurk = mPlurks.getPlurks().get(position);
                        User user = mPlurks.getUserById(plurk.getOwnerId());
                        MxPlurkViewClientView user_view 
                                = new MxPlurkViewClientView(getActivity(), 
                                        getClientViewListener(),
                                        plurk, user, 
                                    "mx://plurk?action=view&type=plurk&id=" + plurk.getPlurkId());
                        getActivity().getViewManager().activeClientView(user_view);
                        break;
                    case USER:
                            openNewUrl("mx://plurk?action=view&type=user&id="
                                    + mUsers.get(position).getId(), false);
                        break;
                    }
                }
            }
        });
        
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Set by onScroll when the last row is visible; for example, a first visible index of
            // 8 with 5 rows visible out of 13 gives true.
            boolean inEnd = false;
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                    // load the next page when scrolling at the end, unless there are no more results (type 1)
                    if (inEnd && scrollState != SCROLL_STATE_IDLE && mAnimAdapter != null
                            && mAnimAdapter.getType() != 1) {
                        // Without network no request is sent and the indicator is set to type 2.
                        // With network the request goes out and any type other than 0 is reset to
                        // 0.
                        if (Configuration.sIsNetworkAvailable) {
                            switch(mCurType) {
                            case PLURK:
                                // Plurk pages continue from the offset the last reply reported.
                                AsyncPlurkApi.getInstance(getContext()).searchPlurk(
                                mCurQuery, (int) mCurPlurkOffset, mHandler,
                                Constant.Task.SEARCH_PLURK_BY_OFFSET);
                                break;
                            case USER:
                                AsyncPlurkApi.getInstance(getContext()).searchUser(
                                   mCurQuery, mCurUserOffset++ * 10,
                                   mHandler, Constant.Task.SEARCH_USER_BY_OFFSET);
                                break;
                            }
                            if (mAnimAdapter.getType() != 0) {
                                mAnimAdapter.setType(0);
                            }                    
                        } else {
                            mAnimAdapter.setType(2);
                        }
                    }  
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    inEnd = true;
                } else {
                    inEnd = false;
                }
            }           
        }); 
    }

    protected void doLoadUrl(String url) {
        Hashtable<String, String> paramList = getQueryData(url);
        String type = paramList.get("type");
        String keyword = paramList.get("keyword");
        mCurQuery = keyword;
        if (type.equals("plurk")) {
            mCurType = SearchType.PLURK;
            AsyncPlurkApi.getInstance(getContext()).searchPlurk(keyword, 
                            mHandler, Constant.Task.SEARCH_PLURK );
        } else if (type.equals("user")) {
            mCurType = SearchType.USER;
            AsyncPlurkApi.getInstance(getContext()).searchUser(keyword,
                    mHandler, Constant.Task.SEARCH_USER);
        }
        mUrl = "mx://plurk";
    }
    
    @Override
    public void afterActive() {
        super.afterActive();
    }
    
    @Override
    public String getTitle() {
        // Builds the title as the plurk string, a dash, then the plurks or users label for
        // mCurType.
        String title = getContext().getString(R.string.plurk) + "-";
        switch(mCurType) {
        case PLURK:
            title += getContext().getString(R.string.plurk_search_plurks);
            break;
        case USER:
            title += getContext().getString(R.string.plurk_search_users);
            break;
        }
        return title;
    }
    
    /**
     * Shows one row per user from the list it was given: name, gender and age details, location,
     * profile image and a follow or unfollow button. Its own mUsers field shadows the outer one
     * but refers to the list passed in.
     */
    class UserAdapter extends BaseAdapter implements AsyncImageDownloader.ImageCallback {
        public UserAdapter(Context c, List<User> users) {
            mUsers = users;
            mContext = c;
        }

        public int getCount() {
            return mUsers.size();
        }

        public Object getItem(int position) {
            return mUsers.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are inflated only when no recycled view is supplied. bindView then sets the
                // name, detail, location, icon and button on every call, so a recycled row shows
                // the current user.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getActivity()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.plurk_user_relationship_item, null);
                }
                bindView(convertView, mUsers.get(position));
                return convertView;
        }

        private void bindView(View v, final User user) {
            TextView name = (TextView) v.findViewById(R.id.plurk_user_relationship_item_uname);
            TextView detail = (TextView) v.findViewById(R.id.plurk_user_relationship_item_detail);
            TextView location = (TextView) v.findViewById(R.id.plurk_user_relationship_item_location);
            ImageView icon = (ImageView) v.findViewById(R.id.plurk_user_relationship_item_icon);
            Button btn = (Button) v.findViewById(R.id.plurk_user_relationship_item_btn);
            // The label reflects the flag at bind time; the flag changes only when the handler
            // gets a successful reply and the rows are rebound.
            if (user.getFollowing()) {
                btn.setText(getContext().getString(R.string.plurk_unfollow));
            } else {
                btn.setText(getContext().getString(R.string.plurk_follow));
            }
            btn.setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View v) {
                    // The user's current flag decides between unfollow and follow; the handler
                    // stops the animation and updates the flag when the reply comes back.
                    mAnim.startIndeterminateAnimation();
                    if (user.getFollowing()) {
                        AsyncPlurkApi.getInstance(getContext())
                            .setFollowing(user.getId(), false, mHandler
                                    , Constant.Task.SET_FOLLOWING);
                    } else {
                        AsyncPlurkApi.getInstance(getContext()).becomeFan(user.getId(), 
                                mHandler, Constant.Task.BECOME_FAN);
                    }
                }
            });
            name.setText(user.getUserName());
            String detailStr = "";
            int gender = user.getGender();
            // Gender 0 is shown as female and any other value as male.
            if (gender == 0) {
                detailStr += getContext().getString(R.string.plurk_female) + " ";
            } else {
                detailStr += getContext().getString(R.string.plurk_male) + " ";
            }
            String date = user.getDateOfBirth();
            // A birth date that arrives as the string null is skipped like a real null. Otherwise
            // Utils.getAgeAndBirthday gives the age at index 0 and a birthday string at index 1.
            // They are shown as the age, the years-old label and the birthday in parentheses.
            if (date != null && !date.equals("null")) {
                String[] ret = Utils.getAgeAndBirthday(date);
                String age = ret[0];
                detailStr += (age + " " + getContext().getString(R.string.plurk_years_old)
                            + "(" + ret[1] + ")");
            }
            detail.setText(detailStr);
            location.setText(user.getLocation());
            String url = user.getProfileImgUrl();
            // When the image is not cached and the network is up, a download starts with this
            // adapter as its callback; imageLoaded then redraws all rows, so bindView checks the
            // cache again.
            Drawable d = ImageCache.getBitmapDrawable(url, 3);
            icon.setImageDrawable(d);
            if (d == null && Configuration.sIsNetworkAvailable) {
                AsyncImageDownloader.getInstance().loadDrawable(url, this);
            }
        }
        
        /**
         * Only the first user with the id is changed, and an unknown id changes nothing; the
         * caller must notify the adapter to redraw.
         */
        public void setFollowingById(long uid, boolean following) {
            for (User user: mUsers) {
                if (user.getId() == uid) {
                    user.setFollowing(following);
                    break;
                }
            }
        }
        
        /**
         * Returns false when no user has the id.
         */
        public boolean getFollowingById(long uid) {
            boolean ret = false;
            for (User user: mUsers) {
                if (user.getId() == uid) {
                    ret = user.getFollowing();
                    break;
                }
            }
            return ret;
        }

        private List<User> mUsers;
        private Context mContext;

        public void imageLoaded(String imageUrl, Drawable imageDrawable) {
            notifyDataSetChanged();
        }

    }
}
