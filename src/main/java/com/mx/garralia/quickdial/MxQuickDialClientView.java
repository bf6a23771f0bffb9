/*
 * Shows the quick-dial page as a grid of saved sites read through one cursor from
 * QuickDialDbWrapper, followed by a single extra "add" cell. The constructor only posts UPDATE_UI,
 * so the real build runs later on mHander. That build first seeds the database from a quickdial
 * XML resource when queryDuickDialItemCount(1) is 0 and the current account has no seed flag. It
 * then creates the adapter over the cursor, inflates the layout and queues downloads of missing
 * icons. Resume, activation, deletes, edits and icon results all end in refreshQuickDial, which
 * requeries the shared cursor and redraws. A long-press stores the pressed cell in mQuickDialItem
 * so the context-menu callbacks know which entry to act on.
 */
package com.mx.garralia.quickdial;

import static com.mx.utils.FileUtils.closeQuietly;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.garralia.BrowserClientViewListener;
import com.mx.garralia.MxBrowserClientView;
import com.mx.garralia.MxBrowserProperties;
import com.mx.garralia.StatisticsDbWrapper;
import com.mx.garralia.account.AccountActivity;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.app.plurk.R;
import com.mx.braretro.BroadcastDispatcher;
import com.mx.braretro.MxActivity;
import com.mx.braretro.MxContextMenu;
import com.mx.braretro.MxMenuInflater;
import com.mx.braretro.MxMenuItem;
import com.mx.braretro.MxTaskManager;
import com.mx.braretro.MxToolBar;
import com.mx.calsato.QuickDialTask;
import com.mx.utils.AppUtils;
import com.mx.utils.Utils;
import com.mx.veldavex.XmlHandlerBase;
import com.mx.veldavex.XmlParser;
import com.mx.calsato.MxTaskDefine;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class MxQuickDialClientView extends MxBrowserClientView implements BroadcastDispatcher.BroadcastListener
{
    protected static final String LOGTAG = "MxQuickDialClientView";
    
    /**
     * Command id given to toolbar slot 4 in afterActive; handleCommand matches it to open the
     * "more" page.
     */
    private static final int EVENT_MORE_APPLIST           = 0x8005;
    
    /**
     * Message codes handled by mHander: UPDATE_DATA refreshes the login label and the grid, and
     * UPDATE_UI runs the one-time build.
     */
    public static final int UPDATE_DATA = 100;
    public static final int UPDATE_UI = 101;
    
    /**
     * Filled by MyQuickDialHandler while initQuickDialData parses, so checkQuickDialData must
     * assign a new list before it calls the parse.
     */
    private ArrayList<QuickDialItemData> mQuickDialList;
    
    private BaseAdapter mBaseAdapter;
    
    private QuickDialGridView mQuickDial;
    
    /**
     * Cell that was long-pressed most recently; the long-click listener sets it before
     * showContextMenu, and both context-menu callbacks read it.
     */
    private QuickDialItem mQuickDialItem;
    
    private File mQuickDialFile;
    
    /**
     * The single cursor shared by the adapter, updateIcon and refreshQuickDial; it is requeried in
     * place rather than replaced, and destory closes it.
     */
    public Cursor mCursor;
    
    private TextView mLongin;
    
    /**
     * Created without a Looper argument, so it runs on the thread that constructs the view; all
     * grid building and refreshing goes through here.
     */
    Handler mHander = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch(msg.what) 
            {
                case 1:
                    refreshQuickDial();
                    // Message 1 also requeries the grid, then passes arg1 on to
                    // notifyUpdateProgress.
                    notifyUpdateProgress(msg.arg1);
                    break;
                case UPDATE_DATA:
                    // Drops any further queued UPDATE_DATA. When onResume and afterActive both
                    // post one, the first to run removes the second, so the work happens once.
                    removeMessages(UPDATE_DATA);
                    accountChanged();
                    refreshQuickDial();
                    break;
                case UPDATE_UI:
                    // Order matters: seeding must finish before initAdapter opens the cursor, the
                    // adapter must exist before setupUI hands it to the grid, and updateIcon scans
                    // the cursor that initAdapter created.
                    checkQuickDialData();
                    initAdapter();
                    setupUI();
                    updateIcon();
                    break;
                case MxTaskDefine.UPDATE_QUICK_DIAL:
                    // result of the icon download task
                    if(msg.arg1 !=0)
                    {
                        // Only an arg1 of exactly 1 triggers a requery; any other value leaves the
                        // grid unchanged.
                        if(msg.arg1 == 1)
                        {
                            refreshQuickDial();
                        }
                    }
                    break;
            }
        }
    };
    
    /**
     * Registers for account-change broadcasts, which onReceiveAction handles. The content is not
     * built here but when mHander processes UPDATE_UI.
     */
    public MxQuickDialClientView(MxActivity context,
            BrowserClientViewListener listener)
    {
        super(context, listener);
        BroadcastDispatcher.getInstance().registerBroadcastListener("com.mx.garralia.ACOUNT_CHANGE", this);
        mHander.sendEmptyMessage(UPDATE_UI);
    }
    
    /**
     * Does nothing with URLs, because this page's content comes from the database and not from a
     * loaded address.
     */
    @Override
    protected void doLoadUrl(String url)
    {
        
    }
    
    @Override
    public String getTitle()
    {
        return getActivity().getResources().getString(R.string.view_title_blankpage);
    }
    
    /**
     * Registers a handler for the "quickdial" tag on the shared XmlParser, then parses the
     * resource file. Each parsed item is appended to mQuickDialList. Exceptions are printed, and
     * the stream is closed in every case.
     */
    private void initQuickDialData()
    {
        XmlParser xh = XmlParser.getInstance();
        MyQuickDialHandler qdh = new MyQuickDialHandler("quickdial");
        xh.addHandler(qdh);
        FileInputStream fis = null;
        try
        {
            MxBrowserProperties prop = MxBrowserProperties.getInstance();
            
            // When the resource file is absent nothing is parsed, the list stays empty and
            // checkQuickDialData inserts nothing.
            mQuickDialFile = new File(prop.getResourceFileName("quickdial"));
            if(mQuickDialFile != null && mQuickDialFile.exists())
            {
                fis = new FileInputStream(mQuickDialFile);
                xh.parse(fis);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            closeQuietly(fis);
        }
        
    }
    
    @Override
    public void onResume()
    {
        // Posts UPDATE_DATA so the login label and the grid reflect changes made while the page
        // was hidden.
        if(mHander != null)
            mHander.sendEmptyMessage(UPDATE_DATA);
    }
    
    @Override
    public void afterActive()
    {
        super.afterActive();
        if(mHander != null)
            mHander.sendEmptyMessage(UPDATE_DATA);
        // Puts the "more" button in toolbar slot 4, with this view receiving its command through
        // handleCommand.
        MxToolBar toolBar = (MxToolBar)getActivity().findViewById(R.id.mx_tool_bar);
        toolBar.setImageButton(4, EVENT_MORE_APPLIST,R.drawable.m_menu_quick_more, R.drawable.tb_btn_bg, this);
        toolBar.changeImageButtonState(4, 3);
    }
    
    /**
     * Inflates the page layout, tiles the background, binds the grid to mBaseAdapter, wires the
     * feedback, help and login links and sets up the context menu. It installs the result with
     * setContentView last.
     */
    private void setupUI()
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        RelativeLayout qd = (RelativeLayout) inflater.inflate(
                R.layout.quickdial, null);
        AppUtils.setTileBackground(getContext().getResources(),R.drawable.bg,this);
        
        mQuickDial = (QuickDialGridView) qd.findViewById(R.id.quick_dial);
        mQuickDial.setAdapter(mBaseAdapter);
        
        TextView feedBack =(TextView) qd.findViewById(R.id.qd_feedback_title);
        feedBack.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
                openNewUrl("mx://feedback");
            }
        });
        
        TextView help =(TextView) qd.findViewById(R.id.qd_help_title);
        help.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                openNewUrl("mx://help");
            }
        });
        
        mLongin = (TextView) qd.findViewById(R.id.qd_login_title);
        mLongin.setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(getActivity(),AccountActivity.class));
            }
        });
        
        // Must come after mLongin is looked up, because accountChanged writes to that label.
        accountChanged();
        
        mQuickDial.setMxGridViewContextMenuListener(new QuickDialGridView.MxGridViewContextMenuListener()
        {
            
            @Override
            public void onMxGridViewMenuItemClick(MxMenuItem item,
                    ContextMenu.ContextMenuInfo menuInfo)
            {
                // Acts on the cell captured at long-press time; menuInfo is not used to find the
                // entry.
                QuickDialItem  quickDial = mQuickDialItem;
                switch (item.getCommandId())
                {
                    case R.id.quick_dial_open:
                    {
                        openNewUrl(quickDial.mUrl);
                    }
                        break;
                    case R.id.quick_dial_edit:
                    {
                        // Starts QuickDialActivity with the edit action, passing the cell's title,
                        // url and id as extras; that activity copies them into its static fields.
                        Intent intent = new Intent(MxQuickDialClientView.this.getActivity(),QuickDialActivity.class);
                        intent.setAction("com.mx.quickdial.EDIT_QUICKDIAL");
                        intent.putExtra("title", quickDial.mTitle.getText().toString());
                        intent.putExtra("url", quickDial.mUrl);
                        intent.putExtra("id",quickDial.mId);
                        MxQuickDialClientView.this.getActivity().startActivity(intent);
                    }
                        break;
                        
                    case R.id.quick_dial_delete:
                    {
                        // Deletes by the row's _id, which getView copied into mId, then requeries
                        // so the cell disappears.
                        QuickDialDbWrapper.deleteQuickDialItem(quickDial.mId);
                        refreshQuickDial();
                    }
                        break;
                    case R.id.quick_dial_share:
                    {
                        Utils.shareMessage(getContext(), quickDial.mTitle.getText().toString(), quickDial.mUrl);
                    }
                        break;
                    case R.id.quick_dial_add_desktop:
                    {
                        AppUtils.createShortcutIcon(MxQuickDialClientView.this.getActivity(), quickDial.mUrl, quickDial.mTitle.getText().toString(), R.drawable.skin_icon_blue);
                    }
                        break;
                }
                
            }
            
            @Override
            public boolean onCreateMxGridViewContextMenu(MxContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo)
            {
                // The add cell has mId 0, so long-pressing it inflates no items, although the
                // callback still returns true.
                if(mQuickDialItem.mId != 0)
                {
                    MxMenuInflater mif =  new MxMenuInflater(getContext());
                    mif.inflate( R.xml.quickdial_contextmenu, menu);
                }
                return true;
            }
        });
        setContentView(qd);
        
    }
    
    /**
     * Opens a dialog prefilled with the old title and url. Save writes to the database only if
     * either field differs; for example, an unchanged title with a new url still updates the row
     * and refreshes. Cancel closes the dialog without any write.
     */
    private void editQuickDialDialog(final String oldTitle, final String oldUrl,
            final int id)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final LinearLayout editView = (LinearLayout) inflater.inflate(
                R.layout.quickdial_edit_view, null);
        final TextView titleView = (TextView) editView
                .findViewById(R.id.quickdial_title);
        final TextView urlView = (TextView) editView
                .findViewById(R.id.quickdial_url);
        
        titleView.setText(oldTitle);
        urlView.setText(oldUrl);
        
        new AlertDialog.Builder(getContext()).setIcon(R.drawable.icon).setTitle(
                R.string.bp_add_item_dialog_title).setView(editView)
                .setPositiveButton(R.string.save,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                if (!urlView.getText().toString().equals(
                                        oldUrl)
                                        || !titleView.getText().toString().equals(
                                                oldTitle))
                                {
                                    QuickDialDbWrapper.updateQuickDial(titleView
                                            .getText().toString(), urlView
                                            .getText().toString(), id);
                                    refreshQuickDial();
                                }
                                
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
        
    }
    
    /**
     * Queries the rows and resolves the four column indexes once; getColumnIndexOrThrow throws
     * IllegalArgumentException if a column is absent. Each grid position maps to the cursor row
     * with the same index, and the position equal to the row count is the add cell.
     */
    private void initAdapter()
    {
        mCursor = QuickDialDbWrapper.getQuickDial();
        
        final int urlIndex = mCursor.getColumnIndexOrThrow("url");
        final int idIndex = mCursor.getColumnIndexOrThrow("_id");
        final int iconIndex = mCursor.getColumnIndexOrThrow("icon");
        final int titleIndex = mCursor.getColumnIndexOrThrow("title");
        
        mBaseAdapter = new BaseAdapter()
        {
            public Object getItem(int position)
            {
                return null;
            }
            
            public long getItemId(int position)
            {
                return 0;
            }
            
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // Recycled views come from this adapter, so any non-null convertView is a
                // QuickDialItem; each call resets its fields.
                QuickDialItem quickDial = (QuickDialItem) convertView;
                if (quickDial == null)
                    quickDial = new QuickDialItem(getContext());
                // The listeners capture the view itself and read mUrl and mTitle when clicked, so
                // a recycled cell opens whatever was bound to it last.
                final QuickDialItem quickDialItem = quickDial;
                quickDial.setBackgroundResource(R.drawable.qd_item_bg);
                
                // With 3 rows getCount returns 4: positions 0 to 2 show rows and position 3 is the
                // add cell.
                if (position < mCursor.getCount())
                {
                    mCursor.moveToPosition(position);
                    
                    String url = mCursor.getString(urlIndex);
                    int id = mCursor.getInt(idIndex);
                    byte[] iconBytes = mCursor.getBlob(iconIndex);
                    
                    // A null or empty blob, a bitmap that decodes to null, or an exception during
                    // decoding all fall back to the default icon.
                    if (iconBytes == null || iconBytes.length ==0)
                    {
                        quickDial.mThumbnail.setImageResource(R.drawable.qd_icon_default);
                    } 
                    else
                    {
                        try 
                        {
                            Bitmap bmp = getThumbnail(iconBytes);
                            if (bmp != null)
                                quickDial.mThumbnail.setImageBitmap(bmp);
                            else
                                quickDial.mThumbnail.setImageResource(R.drawable.qd_icon_default);
                        } 
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            quickDial.mThumbnail.setImageResource(R.drawable.qd_icon_default);
                        }
                    }

                    quickDial.mTitle.setText(mCursor.getString(titleIndex));
                    quickDial.mUrl = url;
                    quickDial.mId = id; 
                    quickDial.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            openNewUrl(quickDialItem.mUrl);
                            // Logs a statistics row whose text is title, url and 1 joined by
                            // commas; for a title "News" and url u it is "News,u,1".
                            StatisticsDbWrapper.insert(0,"002",1,quickDialItem.mTitle.getText().toString() + "," + quickDialItem.mUrl + ",1");
                        }
                    });
                } 
                else
                {
                    quickDial.mThumbnail.setImageResource(R.drawable.qd_icon_add);
                    quickDial.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            getActivity().startActivity(new Intent(getActivity(),QuickDialActivity.class));
                        }
                    });
                    quickDial.mTitle.setText(R.string.bp_add_item);
                    // mId 0 marks the add cell, which onCreateMxGridViewContextMenu checks before
                    // offering edit or delete.
                    quickDial.mId = 0;
                }
                // Every cell gets this listener, the add cell included, so mQuickDialItem can hold
                // the add cell as well.
                quickDial.setOnLongClickListener(new View.OnLongClickListener()
                {
                    public boolean onLongClick(View v)
                    {
                        mQuickDialItem = quickDialItem;
                        mQuickDial.showContextMenu();
                        return true;
                    }
                });
                return quickDial;
            }
            
            public int getCount()
            {
                // one extra cell for the "add" item
                return mCursor.getCount()+1;
            }
        };
        
    }
    
    /**
     * Collects rows whose source is 1 and whose icon blob is null, then hands their icon_url to
     * QuickDialTask. The result arrives on mHander as message UPDATE_QUICK_DIAL. An empty, non-null blob is
     * not queued. Nothing runs unless queryDuickDialItemCount(1) is above 0.
     */
    private void updateIcon()
    {
        int recQuickDial = QuickDialDbWrapper.queryDuickDialItemCount(1);
        // moveToFirst returns false on an empty cursor, so nothing is scanned when there are no
        // rows.
        if (mCursor != null && mCursor.moveToFirst() && recQuickDial > 0)
        {
            ArrayList<QuickDialTask.QuickDialData> iconUrl = null;
            int count = mCursor.getCount();
            byte[] iconBlob = null;
            iconUrl = new ArrayList<QuickDialTask.QuickDialData>();
            for (int i = 0; i < count; i++)
            {
                mCursor.moveToPosition(i);
                // Column indexes are looked up again for each row here, unlike getView, which uses
                // the indexes cached in initAdapter.
                int source = mCursor.getInt(mCursor.getColumnIndex("source"));
                if (1 == source)
                {
                    iconBlob = mCursor.getBlob(mCursor.getColumnIndex("icon"));
                    if (iconBlob == null)
                    {
                        long id = mCursor.getLong(mCursor.getColumnIndex("_id"));
                        String url = mCursor.getString(mCursor.getColumnIndex("icon_url"));
                        QuickDialTask.QuickDialData data = new QuickDialTask.QuickDialData(id, url);
                        iconUrl.add(data);
                    }
                }
            }
            // A task is started only when at least one row needs an icon.
            if(iconUrl.size()>0)
                MxTaskManager.getInstance().executeTask(new QuickDialTask(mHander, MxTaskDefine.UPDATE_QUICK_DIAL, iconUrl));
        }
    }
    
    /**
     * Decodes the stored bytes and scales them to the qd_icon_width and qd_icon_height dimensions,
     * truncated to whole pixels. BitmapFactory returns null for bytes it cannot decode; getView
     * handles both a null result and exceptions.
     */
    private Bitmap getThumbnail(byte[] thumbnailByte)
    {
        Bitmap bitmap = BitmapFactory.decodeByteArray(thumbnailByte, 0, thumbnailByte.length);
        return Utils.resizeBitmap(bitmap,
                (int) this.getResources().getDimension(R.dimen.qd_icon_width),                       
                (int) this.getResources().getDimension(R.dimen.qd_icon_height));
    }
    
    private void refreshQuickDial()
    {
        // Does nothing until initAdapter has run, because both mBaseAdapter and mCursor are unset
        // before then.
        if (mBaseAdapter != null)
        {
            mCursor.requery();
            mBaseAdapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public void destory()
    {
        // The null check covers destruction before UPDATE_UI has created the cursor.
        if(mCursor != null)
            mCursor.close();
    }
    
    /**
     * Seeds the database from the XML resource, keyed on a per-user preference flag. For uid "42"
     * the key is "quic_dial42". The flag is written only when at least one item was inserted, so a
     * missing or empty resource leaves it false and the seeding is tried again on the next build.
     */
    private void checkQuickDialData()
    {
        int count = QuickDialDbWrapper.queryDuickDialItemCount(1);
        AccountManager.instance();
        String uid = AccountManager.getOnlineUser()._uid;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean addQuickdialSuc = sp.getBoolean(
                "quic_dial" + uid, false);
        
        if (count == 0 && !addQuickdialSuc)
        {
            mQuickDialList = new ArrayList<QuickDialItemData>();
            
            initQuickDialData();
            
            if (mQuickDialList.size() > 0)
            {
                boolean flag = false;
                for (QuickDialItemData item : mQuickDialList)
                {
                    // Rows are inserted with a null icon blob, and updateIcon queues only rows
                    // whose blob is null, so these seeded icons are fetched later from iconUrl.
                    QuickDialDbWrapper.insertQuickDialItem(item.title, item.url,
                            item.iconUrl, null,
                            1, 1);
                    flag = true;
                }
                if (flag)
                {
                    sp
                           .edit()
                           .putBoolean("quic_dial" + uid,
                                    flag).commit();
                }
            }
        }
    }
    
    @Override
    public void onReceiveAction(Context context, Intent intent)
    {
        // Only the account-change action is handled; any other action is ignored.
        if(intent.getAction().equals("com.mx.garralia.ACOUNT_CHANGE"))
            accountChanged();
    }

    @Override
    public boolean handleCommand(int commandid, View view)
    {
        // Opens the "more" page for the toolbar button; false is returned either way.
        if(commandid == EVENT_MORE_APPLIST)
        {
            openNewUrl("mx://more", true);
            return false;
        }
        
        return false;
    }
    
    private void accountChanged()
    {
        // Shows the online user's nickname, or the login prompt when the anonymous user is online.
        if(!AccountManager.instance().isAnonyMousUserOnline()) 
            mLongin.setText(AccountManager.getOnlineUser()._nickname);
        else
            mLongin.setText(getActivity().getText(R.string.quick_dial_bottom_login_title));
    }
    
    /**
     * Turns each item element into a QuickDialItemData using its title, url and iconurl attributes
     * in the empty namespace, and appends it on the closing tag. XmlPullParser reports an
     * empty-element tag as a start tag followed by an end tag, so self-closing items are added
     * too. A missing attribute yields null, which replaces the "" default. The start tag is
     * matched case-sensitively, the end tag case-insensitively.
     */
    class MyQuickDialHandler extends XmlHandlerBase
    {
        
        QuickDialItemData item = null;
        
        protected MyQuickDialHandler(String tagName)
        {
            super(tagName);
        }
        
        @Override
        public void doParse(XmlPullParser parser, int eventType)
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                if (parser.getName().equals("item"))
                {
                    item  = new QuickDialItemData();
                    item.title = parser.getAttributeValue("", "title");
                    item.url = parser.getAttributeValue("", "url");
                    item.iconUrl = parser.getAttributeValue("", "iconurl");
                }
            } 
            else if (eventType == XmlPullParser.END_TAG)
            {
                if (parser.getName().equalsIgnoreCase("item"))
                {
                    mQuickDialList.add(item);
                }
            }
        }
        
    }
    
    /**
     * Holder for one parsed entry; each field starts as "" until the parser assigns it.
     */
    class QuickDialItemData
    {
        
        public String title = "";
        public String url = "";
        public String iconUrl = "";
    }
    
    /**
     * Grid cell that wraps the inflated quickdial_item layout and exposes its thumbnail and title.
     * The adapter sets mUrl and mId each time it binds the cell.
     */
    class QuickDialItem extends LinearLayout
    {
        public LinearLayout mQuickDialItem;
        
        public ImageView mThumbnail;
        
        public TextView mTitle;
        
        public String mUrl;
        
        public int mId;
        
        public QuickDialItem(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            setupUI();
        }
        
        public QuickDialItem(Context context)
        {
            super(context);
            setupUI();
            
        }
        
        /**
         * Calls from the constructors resolve to this inner method, not the outer class's setupUI.
         * Inflating with a null root means the layout_ attributes on the XML root are not applied.
         */
        public void setupUI()
        {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            mQuickDialItem = (LinearLayout) inflater.inflate(
                    R.layout.quickdial_item, null);
            mThumbnail = (ImageView) mQuickDialItem
                    .findViewById(R.id.blank_page_thumbnail);
            mTitle = (TextView) mQuickDialItem
                    .findViewById(R.id.blank_page_title);
            
            addView(mQuickDialItem);
        }
        
    }
}
