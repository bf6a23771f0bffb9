package com.mx.garralia.app.plurk;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.jplurk.Qualifier;
import com.mx.garralia.BrowserClientViewListener;
import com.mx.braretro.MxActivity;
import com.mx.braretro.MxContextMenu;
import com.mx.braretro.MxListView;
import com.mx.braretro.MxMenuInflater;
import com.mx.braretro.MxMenuItem;
import com.mx.braretro.MxToolBar;
import com.mx.utils.AppUtils;
import com.mx.garralia.CommandDef;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MxPlurkViewClientView extends MxPlurkClientView implements View.OnClickListener {


    /**
     * Holds only the plurk passed to the constructor; ViewAdapter draws from it and every other
     * reader uses index 0.
     */
    private List<Plurk> mPlurks;
    /**
     * Sectioned adapter behind the list view; the plurk section is added first, so the context
     * menu treats position 0 as the plurk and higher positions as responses.
     */
    private SeparatedListAdapter mAdapter;
    private long mCurPlurkId;
    /**
     * Null until the first non-null responses result arrives; the reply button checks for null,
     * while notifyDataChanged and the delete result dereference it directly.
     */
    private ResponsesAdapter mResponsesAdapter;
    private User mCurPlurkUser;
    /**
     * -1 means responses have not been counted yet, and bindView then leaves the reply button text
     * unchanged.
     */
    private int mReplyCount = -1;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String result = "";
            switch (msg.what) {
            // msg.obj is text whose part before the first comma is read with Boolean.valueOf, so
            // "true,x" gives true and any other word gives false; text with no comma makes
            // substring(0, -1) throw.
            case Constant.Task.FAVORITE_PLURKS:
                // favorite request finished
                if (Constant.MSG.FAVORITE_PLURKS == msg.arg1) {

                    Boolean ret;
                    String ret_str = (String) msg.obj;
                    int index = ret_str.indexOf(",");
                    String result_str = ret_str.substring(0, index);
                    ret = Boolean.valueOf(result_str);
                    if (ret) {
                        result = getContext().getString(R.string.plurk_like_success);
                    } else {
                        result = getContext().getString(R.string.plurk_like_failed);
                    }
                    anim.stopIndeterminateAnimation();
                    Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();

                    // The flag follows the outcome rather than toggling, so a failed favorite
                    // request leaves the plurk marked as not favorite; the refresh rebinds the
                    // button text from this flag.
                    if (ret)
                        mPlurks.get(0).setFavorite(true);
                    else
                        mPlurks.get(0).setFavorite(false);

                    mAdapter.notifyDataSetChanged();
                }

                break;
            case Constant.Task.UNFAVORITE_PLURKS:
                // unfavorite request finished
                if (Constant.MSG.UNFAVORITE_PLURKS == msg.arg1) {
                    Boolean ret;
                    String ret_str = (String) msg.obj;
                    int index = ret_str.indexOf(",");
                    String result_str = ret_str.substring(0, index);
                    ret = Boolean.valueOf(result_str);
                    if (ret) {
                        result = getContext().getString(R.string.plurk_unlike_success);
                    } else {
                        result = getContext().getString(R.string.plurk_unlike_failed);
                    }
                    anim.stopIndeterminateAnimation();
                    Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();

                    // Mirror of the favorite case: success clears the flag, while failure leaves
                    // the plurk marked as favorite.
                    if (ret)
                        mPlurks.get(0).setFavorite(false);
                    else
                        mPlurks.get(0).setFavorite(true);

                    mAdapter.notifyDataSetChanged();
                }

                break;
            case Constant.Task.GET_RESPONSES_BY_ID:
                // responses loaded
                if (Constant.MSG.GET_RESPONSES == msg.arg1) {
                    Responses responses = (Responses) msg.obj;
                    // A null result changes nothing except stopping the animation.
                    if (null != responses) {
                        mReplyCount = responses.getResponses().size();
                        // The section is appended only once; later loads, such as a refresh, swap
                        // data into the existing adapter so no second "Responses" section appears.
                        // Here `this` is the Handler itself, so the adapter is handed mHandler.
                        if (null == mResponsesAdapter) {
                            mResponsesAdapter = new ResponsesAdapter(getContext(), responses, this);
                            mAdapter.addSection("Responses", mResponsesAdapter, false);
                        }
                        else
                            mResponsesAdapter.setResponses(responses);
                        mAdapter.notifyDataSetChanged();
                    }
                    anim.stopIndeterminateAnimation();
                }
                break;
            case Constant.Task.RESPONSE_DELETE:
                // response deletion finished
                if (Constant.MSG.RESPONSE_DELETE == msg.arg1) {
                    Bundle bundle = (Bundle)msg.obj;
                    String text="";
                    // On success the response is removed from the local Responses object and
                    // recounted instead of reloading from the server.
                    if (bundle.getBoolean("result")) {
                        text = getContext().getString(R.string.plurk_delete_success);
                        long id = bundle.getLong("responseId");
                        mResponsesAdapter.getResponses().removeResponseById(id);
                        mReplyCount = mResponsesAdapter.getResponses().getResponseCount();
                        mAdapter.notifyDataSetChanged();
                    }
                    else {
                        text = getContext().getString(R.string.plurk_delete_failed);
                    }
                    Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
                }
                break;

            // Unlike the task cases above, this case and the next are keyed on a MSG constant in
            // msg.what and read their values from msg.getData().
            case Constant.MSG.VIEW_USER_INFO:
                // go to a user's page
                long uid = msg.getData().getLong("uid");
                openNewUrl("mx://plurk?action=view&type=user&id="+uid, false);
                break;
                
            case Constant.MSG.REPLY_RESPONSE:
                // reply to a response
                Bundle bd = msg.getData(); 
                long pid = bd.getLong("pid");                
                String content = bd.getString("content");
                // Hands the write view the same Responses object, then sets the flag for
                // setNeedsNotifyDataChanged; the notifyDataChanged override at the end recounts
                // from that shared object.
                MxPlurkWriteClientView write = new MxPlurkWriteClientView(getActivity(), getClientViewListener(), 
                        mResponsesAdapter.getResponses(), content, "mx://plurk?action=write&type=reply&id="+pid+"&from=response");
                
                getActivity().getViewManager().activeClientView(write);
                setNeedsNotifyDataChanged(true);
                break;

            }
        }
    };


    /**
     * Progress indicator attached in setupUi; it is started before favorite and refresh requests
     * and stopped when their results arrive.
     */
    private Anim anim;

    /**
     * This constructor skips setupUi, so mAdapter and anim stay null and any later handler result
     * or click would dereference null.
     */
    public MxPlurkViewClientView(MxActivity<?> context, BrowserClientViewListener listener) {
        super(context, listener);
    }

    /**
     * setupUi must come before doLoadUrl, because the responses result uses mAdapter and anim;
     * doLoadUrl also replaces the mUrl set here.
     */
    public MxPlurkViewClientView(MxActivity<?> context,BrowserClientViewListener listener,Plurk plurk, User user, String url) {
        super(context,listener);
        mUrl  = url;
        mCurPlurkUser = user;
        setupUi(plurk);
        doLoadUrl(url);
        
    }

    private void setupUi(Plurk plurk) {
        LayoutInflater factory = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = factory.inflate(R.layout.plurk_view, null);
        addView(v);
        
        anim = Anim.addAnim(this, true);

        ((LinearLayout) findViewById(R.id.plurk_top_btn_write)).setOnClickListener(MxPlurkViewClientView.this);
        ((LinearLayout) findViewById(R.id.plurk_top_btn_user)).setOnClickListener(MxPlurkViewClientView.this);
        AppUtils.setTileBackground(getResources(), R.drawable.bg, this);

        MxListView listView = (MxListView) findViewById(R.id.plurk_view_list);
        // The second argument is the layout used for section headers.
        mAdapter = new SeparatedListAdapter(getContext(), R.layout.plurk_header);
        mPlurks = new ArrayList<Plurk>();
        mPlurks.add(plurk);

        ViewAdapter va = new ViewAdapter();
        mAdapter.addSection("plurk", va, false);
        listView.setAdapter(mAdapter);

        listView.setMxContextMenuListener(new MxContextMenu.MxContextMenuListener() {

            @Override
            public boolean onCreateMxContextMenu(MxContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
                MxMenuInflater menuInflater = new MxMenuInflater(getContext());
                // Position 0 is the plurk row and gets an empty menu; any other position is cast
                // to Response. The owner menu is chosen when the current user wrote either that
                // response or the plurk itself.
                if (info.position > 0) {
                    Response response = (Response) mAdapter.getItem(info.position);
                    if (response.getUserId() == Constant.OWN_INFO.getId() || 
                            (mCurPlurkUser.getId() == Constant.OWN_INFO.getId())) {
                        // current user owns the response or the plurk
                        menuInflater.inflate(R.xml.cm_plurk_response_owner, menu);
                    } else {
                        menuInflater.inflate(R.xml.cm_plurk_response_others, menu);
                    }
                }
                return true;
            }

            @Override
            public void onMxMenuItemClick(MxMenuItem item, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
                int position = info.position;
                
                Response response = (Response)mAdapter.getItem(position);
                long id = response.getPlurkId();
                long responseId = response.getId();
                
                switch (item.getCommandId()) {
                case R.id.plurk_response_reply:
                    // Prefills "@nickname: ", with the nickname looked up in the loaded Responses
                    // by the response's user id.
                    String content = "@" + mResponsesAdapter.getResponses().getUserNickName(response.getUserId()) + ": ";
                    MxPlurkWriteClientView write = new MxPlurkWriteClientView(getActivity(), getClientViewListener(), 
                            mResponsesAdapter.getResponses(), content, "mx://plurk?action=write&type=reply&id="+mPlurks.get(0).getPlurkId()+"&from=response");
                    
                    getActivity().getViewManager().activeClientView(write);                    
                    setNeedsNotifyDataChanged(true);
                    
                    break;
                    
                case R.id.plurk_response_share:
                    AppUtils.shareMessage(getContext(),response.getContent());
                    break;
                    
                case R.id.plurk_response_delete:
                    // The result comes back on mHandler as RESPONSE_DELETE, carrying "result" and
                    // "responseId" in a Bundle.
                    AsyncPlurkApi.getInstance(getContext()).responseDelete(String.valueOf(id),String.valueOf(responseId), mHandler, Constant.Task.RESPONSE_DELETE);
                    break;
                }
            }
        });
    }

    @Override
    protected void doLoadUrl(String url) {
        // The "id" query value is parsed with Long.parseLong. Text that is not a long throws
        // NumberFormatException.
        mCurPlurkId =  Long.parseLong(getQueryData(url).get("id"));
        
        AsyncPlurkApi.getInstance(getContext()).getResponsesById(""+mCurPlurkId, mHandler, Constant.Task.GET_RESPONSES_BY_ID);
        mUrl = "mx://plurk";  
    }


    @Override
    public String getTitle() {
        return getContext().getString(R.string.plurk);
    }

    /**
     * Single-row adapter for the plurk. It is also the image callback for the avatar and inline
     * content images, so each finished download triggers a rebind.
     */
    class ViewAdapter extends BaseAdapter implements AsyncImageDownloader.ImageCallback {

        public int getCount() {
            return mPlurks.size();
        }

        public Object getItem(int position) {
            return mPlurks.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public void imageLoaded(String imageUrl, Drawable imageDrawable) {
            notifyDataSetChanged();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only if it contains plurk_uname, meaning it was inflated
            // from plurk_view_detail; otherwise a fresh view is inflated.
            if (convertView == null || (convertView.findViewById(R.id.plurk_uname) == null)) {
                LayoutInflater factory = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = factory.inflate(R.layout.plurk_view_detail, null);
            }

            bindView(convertView, position);
            return convertView;
        }

        private void bindView(View v, int position) {
            Plurk plurk = mPlurks.get(position);
            ImageView icon = (ImageView) v.findViewById(R.id.plurk_icon);
            TextView uname = (TextView) v.findViewById(R.id.plurk_uname);
            TextView time = (TextView) v.findViewById(R.id.plurk_time);
            TextView content = (TextView) v.findViewById(R.id.plurk_content);
            Button reply = (Button) v.findViewById(R.id.plurk_view_reply);
            Button fav = (Button) v.findViewById(R.id.plurk_view_favorite);
            Button forward = (Button) v.findViewById(R.id.plurk_view_forward);
            ImageView private_icon = (ImageView)v.findViewById(R.id.plurk_private);
            ImageView favorite_icon = (ImageView)v.findViewById(R.id.plurk_favorite);
            ImageView muted_icon = (ImageView)v.findViewById(R.id.plurk_muted);
            
            TextView qualifier = (TextView)v.findViewById(R.id.plurk_qualifier);
            
            // Only the exact text "[0]" hides the private icon; any other value shows it, and a
            // null value would throw.
            private_icon.setVisibility(plurk.getLimitedTo().equals("[0]")?View.GONE:View.VISIBLE);
            favorite_icon.setVisibility(plurk.getFavorite()?View.VISIBLE:View.GONE);
            // Only the value 2 shows the muted icon.
            muted_icon.setVisibility(plurk.getIsUnread()==2?View.VISIBLE:View.GONE);
            
            String qualifier_str = plurk.getQualifier();
            String qualifier_translated = plurk.getQualifierTranslated();
            Qualifier qua = Qualifier.fromString(qualifier_str);
            // A local translation is looked up only when a qualifier exists, is not ":", and the
            // plurk carries no translated text.
            if (qualifier_str != null && !":".equals(qualifier_str) && qualifier_translated == null) {
                qualifier_translated = QualifierUtils.getQualiferString(getContext(),qua);
            }
            qualifier.setText(qualifier_translated);
            // Qualifier.NULL hides the label; otherwise it is made visible and given a background.
            if (qua != Qualifier.NULL) {
                if (qualifier.getVisibility() != View.VISIBLE) {
                    qualifier.setVisibility(View.VISIBLE);
                }
                int color = getContext().getResources().getColor(ColorUtils.getColor(qua));
                // A cached rounded background keyed by the translated text is used first.
                // Otherwise, a view not yet measured (width or height 0) gets a flat color, and a
                // measured one gets a rounded background drawn to its current size.
                BitmapDrawable bd = QualifierUtils.getRoundedCornerBgFromRef(getContext(), qualifier_translated);
                if (bd != null)
                    qualifier.setBackgroundDrawable(bd);
                else {
                    if (0 == qualifier.getWidth() || 0 == qualifier.getHeight()) {
                        qualifier.setBackgroundColor(color);
                    } else {
                        qualifier.setBackgroundDrawable(QualifierUtils.getRoundedCornerBg(getContext(), 
                                qualifier.getWidth(), qualifier.getHeight(), qua, qualifier_translated));
                    }
                    
                }
            } else {
                qualifier.setVisibility(View.GONE);
            }
            reply.setOnClickListener(MxPlurkViewClientView.this);
            fav.setOnClickListener(MxPlurkViewClientView.this);
            forward.setOnClickListener(MxPlurkViewClientView.this);
            
            // With mReplyCount at 3, for example, "(3)" is appended to the reply label.
            if (-1 != mReplyCount) 
                reply.setText(getContext().getString(R.string.plurk_reply) + "(" + mReplyCount + ")");
            
            if (mPlurks.get(0).getFavorite()) {
                fav.setText(getContext().getString(R.string.plurk_unlike));
            } else {
                fav.setText(getContext().getString(R.string.plurk_like));
            }
            
            uname.setText(mCurPlurkUser.getUserName());
            // Date.parse reads the posted text and throws IllegalArgumentException if it cannot
            // parse it; the result is shown as time elapsed since now.
            Date at = new Date(Date.parse(plurk.getPosted()));
            Date now = new Date(System.currentTimeMillis());
            time.setText(Utils.getPassed(getContext(),now, at));
            
            content.setMovementMethod(LinkMovementMethod.getInstance());  
            PlurkContentImageGetter imageGetter = new PlurkContentImageGetter(getContext(),this);
            // The image getter receives this adapter as its callback, so inline images that load
            // later cause a rebind.
            Spanned span = Html.fromHtml(plurk.getContent(),  imageGetter, null);
            TextView.BufferType buf_type = TextView.BufferType.SPANNABLE;
            content.setText(span, buf_type);
            
            String url = mCurPlurkUser.getProfileImgUrl();
            // On a cache miss the avatar is downloaded only while the network is flagged
            // available; imageLoaded then rebinds and picks up the cached image.
            Drawable d = ImageCache.getBitmapDrawable(url, 3.0f);
            icon.setImageDrawable(d);
            if (null == d && Configuration.sIsNetworkAvailable) {
                AsyncImageDownloader downloader = AsyncImageDownloader.getInstance(); 
                downloader.loadDrawable(url,this);
            }
            ((LinearLayout)v.findViewById(R.id.plurk_view_detail_top)).setOnClickListener(MxPlurkViewClientView.this);
        }

    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.plurk_top_btn_write:
            openNewUrl("mx://plurk?action=write&type=new&from=response", false);
            break;
        case R.id.plurk_top_btn_user:
            openNewUrl("mx://plurk?action=view&type=user&id="+Constant.OWN_INFO.getId(), false);

            break;            
        case R.id.plurk_view_detail_top:
            openNewUrl("mx://plurk?action=view&type=user&id="+mPlurks.get(0).getOwnerId(), false);            
            break;
        case R.id.plurk_view_reply:
            // Once responses are loaded, the reply view is activated directly and shares the
            // Responses object; before that, it falls back to opening the write URL.
            if (mResponsesAdapter != null) {
                MxPlurkWriteClientView write_view = new MxPlurkWriteClientView(getActivity(), getClientViewListener(), 
                        mResponsesAdapter.getResponses(), "",  "mx://plurk?action=write&type=reply&id="+mCurPlurkId+"&from=response");
                
                getActivity().getViewManager().activeClientView(write_view);
                setNeedsNotifyDataChanged(true);
            } else {
                openNewUrl("mx://plurk?action=write&type=reply&id="+mCurPlurkId+"&from=response", false);
            }
            break;
        case R.id.plurk_view_forward:
            // The forward text is the plurk_forward string, "//", then "@nickname " and the raw
            // plurk content; no Responses object is passed.
            String content = "@" + mCurPlurkUser.getNickName() + " " + mPlurks.get(0).getContentRaw();
            MxPlurkWriteClientView write = new MxPlurkWriteClientView(getActivity(), getClientViewListener(), 
                    null, getContext().getString(R.string.plurk_forward)+"//"+content,
                    "mx://plurk?action=write&type=forward&id="+mPlurks.get(0).getPlurkId()+"&from=response");
            
            getActivity().getViewManager().activeClientView(write);
            break;
        case R.id.plurk_view_favorite:
            // The request is chosen from the current flag, but the flag itself changes only when
            // mHandler receives the result.
            anim.startIndeterminateAnimation();
            
            if (mPlurks.get(0).getFavorite()) {
                AsyncPlurkApi.getInstance(getContext()).unfavoritePlurks(""+mCurPlurkId, mHandler, Constant.Task.UNFAVORITE_PLURKS);
            }
            else {
                AsyncPlurkApi.getInstance(getContext()).favoritePlurks(""+mCurPlurkId, mHandler, Constant.Task.FAVORITE_PLURKS);
            }
            
            break;
        }
    }

    @Override
    public void afterActive() {
        super.afterActive();
        
        MxToolBar toolBar = (MxToolBar)getActivity().findViewById(R.id.mx_tool_bar);
        toolBar.changeImageButtonState(3, 3);
    }

    @Override
    public boolean handleCommand(int commandid, View view) {
        boolean handled = false;
        switch (commandid) {
        // Refresh resends the responses request; the result updates the existing responses adapter
        // in place.
        case CommandDef.EVENT_DO_REFRESH:
            // reload the responses
            anim.startIndeterminateAnimation();
            AsyncPlurkApi.getInstance(getContext()).getResponsesById(""+mCurPlurkId, mHandler, Constant.Task.GET_RESPONSES_BY_ID);
            handled = true;
            break;
        default:
            handled = super.handleCommand(commandid, view);
            break;
        }
        
        return handled;
    }   
    
    @Override
    protected void notifyDataChanged() {
        // Recounts from the Responses object shared with write views, so the reply count shown by
        // bindView catches up; this throws if responses never loaded.
        mReplyCount = mResponsesAdapter.getResponses().getResponseCount();
        mAdapter.notifyDataSetChanged();
    }
    
}
