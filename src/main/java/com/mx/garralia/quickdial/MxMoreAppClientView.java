/*
 * Shows a grid of apps read from the "applist" XML resource; a tap opens an app's URL and a long
 * press opens a menu to open it, add it to quick dial, share it or create a home-screen shortcut.
 * doLoadUrl queues an XmlResourceRequest task, and the DocumentHandler registered at construction
 * receives the parsed document. For each entry it takes the icon from a local cache file or the
 * network, then posts the item to mHander, which appends it to mMoreAppList and refreshes the
 * adapter. LOAD_FINISH is posted after the last entry. A long press stores the pressed tile in
 * mQuickDialItem, and the menu click reads it from there.
 */
package com.mx.garralia.quickdial;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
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
import android.widget.Toast;

import com.mx.garralia.BrowserClientViewListener;
import com.mx.garralia.MxBrowserClientView;
import com.mx.garralia.MxBrowserProperties;
import com.mx.garralia.app.plurk.R;
import com.mx.braretro.BroadcastDispatcher;
import com.mx.braretro.MxActivity;
import com.mx.braretro.MxContextMenu;
import com.mx.braretro.MxMenuInflater;
import com.mx.braretro.MxMenuItem;
import com.mx.braretro.MxTaskManager;
import com.mx.calsato.XmlResourceRequest;
import com.mx.utils.AppUtils;
import com.mx.utils.Utils;
import com.mx.veldavex.DocumentHandler;
import com.mx.veldavex.XmlHandler;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MxMoreAppClientView extends MxBrowserClientView implements BroadcastDispatcher.BroadcastListener {
	protected static final String LOGTAG = "MxQuickDialClientView";
	
	private File mMoreAppFile;
	private BaseAdapter mBaseAdapter;
	private QuickDialGridView mQuickDial;
	private QuickDialItem mQuickDialItem;
	private XmlHandler xmlHandler;
	private List<MoreAppItemData> mMoreAppList;
	public static final int UPDATE_DATA = 100;
	public static final int UPDATE_UI = 101;
	public static final int LOAD_FINISH = 102;
	
    /**
     * Bound to the thread that constructs the view. The document handler posts UPDATE_UI with each
     * item and LOAD_FINISH here, so list additions, adapter refreshes and load completion run on
     * that thread.
     */
    Handler mHander = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case UPDATE_DATA:
                break;
            case UPDATE_UI:
                mMoreAppList.add((MoreAppItemData) msg.obj);
                mBaseAdapter.notifyDataSetChanged();
                break;
            case LOAD_FINISH:
            	notifyLoadFinish();
            	break;
            default:
                break;
            }
        };
    };

	/**
	 * The adapter must exist before setupUI hands it to the grid; the document handler is
	 * registered last.
	 */
	public MxMoreAppClientView(MxActivity activity, BrowserClientViewListener listener) {
		super(activity, listener);
		initMoreAppAdapter();
		setupUI();
		setupXmlHandler();
	}

	@Override
	protected void doLoadUrl(String url) {
		// The request always targets the file named by the "applist" key in MxBrowserProperties,
		// and its parsed result reaches the DocumentHandler registered in setupXmlHandler.
		notifyLoadStart();
		
		try {
			String localURL = MxBrowserProperties.getInstance().getResourceFileName("applist");
			XmlResourceRequest xmlR = new XmlResourceRequest(getActivity(),localURL);
			MxTaskManager.getInstance().executeTask(xmlR);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String getTitle() {
		return getActivity().getResources().getString(R.string.view_title_more);
	}

	private void setupUI() {
        RelativeLayout qd_rl = (RelativeLayout)LayoutInflater.from(getContext()).inflate(
                R.layout.more_app, null);       
        AppUtils.setTileBackground(getContext().getResources(),R.drawable.bg,this);
        mQuickDial = (QuickDialGridView) qd_rl.findViewById(R.id.more_app_gridview);
        mQuickDial.setAdapter(mBaseAdapter);     
        mQuickDial.setMxGridViewContextMenuListener(new QuickDialGridView.MxGridViewContextMenuListener() {
            @Override
            public boolean onCreateMxGridViewContextMenu(MxContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {
                new MxMenuInflater(getContext()).inflate(R.xml.more_app_contextmenu, menu);
                return true;
            }

            @Override
            public void onMxGridViewMenuItemClick(MxMenuItem item, ContextMenu.ContextMenuInfo menuInfo) {
                // Set by the tile's long-click listener just before showContextMenu, so it is the
                // tile that was pressed.
                QuickDialItem quickDialItem = mQuickDialItem;
                
                switch (item.getCommandId()) {

                case R.id.more_app_open:
	                openNewUrl(quickDialItem.mUrl);
	    			break;
	    		    
                case R.id.more_app_add:
                	// Duplicates are detected by URL; a toast is shown and nothing is inserted.
                	if(QuickDialDbWrapper.isExistQuickDialItem(quickDialItem.mUrl)){
                		Toast.makeText(getContext(), getContext().getText(R.string.quick_dial_url_had_exist), Toast.LENGTH_LONG).show();
                		return;
                	}
                	
                	// The tile's displayed image is stored as bytes along with its title, URL and
                	// icon URL.
                	BitmapDrawable bd = (BitmapDrawable)(BitmapDrawable) quickDialItem.mImage.getDrawable();
                    byte[] b = Utils.bitmap2byte(bd.getBitmap());
                	QuickDialDbWrapper.insertQuickDialItem((String)quickDialItem.mTitle.getText().toString(), 
                	        quickDialItem.mUrl, quickDialItem.mIconUrl, b, 1, 2);
                	Toast.makeText(getContext(), getContext().getText(R.string.quick_dial_add_success), Toast.LENGTH_LONG).show();
                	break;
                	
                case R.id.more_app_share:
	                Utils.shareMessage(getContext(),quickDialItem.mTitle.getText().toString(),quickDialItem.mUrl);
	    			break;
	    		    
                case R.id.more_app_add_desktop:
                    AppUtils.createShortcutIcon(getActivity(), quickDialItem.mUrl, quickDialItem.mTitle.getText().toString(), R.drawable.skin_icon_blue);
	    			break;
    		    default:
    		        break;
                }

            }
        });
        setContentView(qd_rl);
	}

	@Override
	protected void onLoadFinish() {
		// Refreshes the grid once the load is marked finished.
		mBaseAdapter.notifyDataSetChanged();
	}
	
	class MoreAppItemData{
		public String title;
		public String url;
		public Drawable icon;
		public String iconUrl;
		
		public MoreAppItemData(){
			title = null;
			url = null;
			icon = null;
			iconUrl = null;
		}
	}
	
	/**
	 * Builds the callback that turns the parsed applist document into grid items and registers it
	 * with XmlResourceRequest.
	 */
	private void setupXmlHandler(){
		xmlHandler = new DocumentHandler("applist") {
			@Override
			public void handDocument(Document doc) {
				final Element root = doc.getDocumentElement();
				NodeList nl = root.getChildNodes();			
				
				// n counts every child node, text nodes included, and integer division applies.
				// Example: 4 nodes give a step of 20 and progress starts at 20. Non-element nodes
				// are skipped before the increment, so 2 elements among 4 nodes end at 60.
				int step = 100/(nl.getLength()+1);
				int progress = step;
				notifyUpdateProgress(progress);
				
				for (int i = 0; i < nl.getLength(); i++) {
					
	                Node n = nl.item(i);
	                if (n.getNodeType() != Node.ELEMENT_NODE) {
	                    continue;
	                }

	                Element e = (Element) n;
	                final MoreAppItemData gridItem = new MoreAppItemData();               
	                
	                gridItem.title = e.getAttribute("title");
	                gridItem.url = e.getAttribute("url");
	                String iconUrl = e.getAttribute("iconurl");
	                gridItem.iconUrl = iconUrl;
	                
	    			// Cache file is MX_DATA_DIR/applist_ plus the text after the last slash.
	    			// Example: ".../img/a.png" becomes applist_a.png, so different URLs ending in
	    			// the same file name share one cache file.
	    			int lastSlash = iconUrl.lastIndexOf('/');
	    			String imageName = iconUrl.substring(lastSlash+1, iconUrl.length());
	    			String localUrl = MxBrowserProperties.MX_DATA_DIR+"/"+"applist"+"_"+imageName; 
	    			// Use the cached icon if present, otherwise download it and cache it locally
	                try {
						File file = new File(localUrl);
						if(file.exists()){
							gridItem.icon = AppUtils.loadDrawable(localUrl);
						}else if(AppUtils.isNetworkAvailable(getContext())){
							// If the download throws, the icon stays null; if only saving throws,
							// the icon is kept but not cached.
							try{
								gridItem.icon = AppUtils.loadDrawable(iconUrl);
								BitmapDrawable bd = (BitmapDrawable)gridItem.icon;
								AppUtils.saveBitmapToFile(bd.getBitmap(), localUrl);
							}catch(Exception ex){
								ex.printStackTrace();
							}
						}else{
							gridItem.icon = null;
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					}
	                
					// Posted even with a null icon; getView then shows the default image.
					mHander.obtainMessage(UPDATE_UI, gridItem).sendToTarget();
					progress = progress + step;
					notifyUpdateProgress(progress);
				}
				// Queued after every UPDATE_UI message on the same handler, so the list is
				// complete when it is handled.
				mHander.sendEmptyMessage(LOAD_FINISH);
			}		        
		};
		// destory removes this registration.
		XmlResourceRequest.registerXmlHandler(xmlHandler);
	}
	
	private void initMoreAppAdapter() {
		mMoreAppList = new ArrayList<MoreAppItemData>();
        // Each getView call inflates a new tile rather than reusing convertView, and the tile
        // keeps its own URL for the click listeners.
        mBaseAdapter = new BaseAdapter() {

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                final QuickDialItem quickDialItem = new QuickDialItem(getContext());
               
                quickDialItem.setBackgroundResource(R.drawable.qd_item_bg);
                quickDialItem.mTitle.setText(mMoreAppList.get(position).title);
                quickDialItem.mUrl = mMoreAppList.get(position).url;
                quickDialItem.mIconUrl = mMoreAppList.get(position).iconUrl;
                if (mMoreAppList.get(position).icon != null) {
                	
                	BitmapDrawable bd = (BitmapDrawable)(BitmapDrawable) mMoreAppList.get(position).icon;
                	// Icons are scaled to the qd_icon_width and qd_icon_height dimensions.
                	Bitmap bm = Utils.resizeBitmap(bd.getBitmap(),
                    		(int)getResources().getDimension(R.dimen.qd_icon_width),
                    		(int)getResources().getDimension(R.dimen.qd_icon_height));
                    quickDialItem.mImage.setImageBitmap(bm);
                }
                else{
                	quickDialItem.mImage.setImageResource(R.drawable.qd_icon_default);
                }           
                
                quickDialItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    	openNewUrl(quickDialItem.mUrl);
                    }
                });
                quickDialItem.setOnLongClickListener(new View.OnLongClickListener() {
                   
                    @Override
                    public boolean onLongClick(View v) {
                        mQuickDialItem = quickDialItem;
                        mQuickDial.showContextMenu();
                        return true;
                    }
                    
                });

                return quickDialItem;
            }

            @Override
            public int getCount() {
            	return mMoreAppList.size();
            }
        };
    
	}

    /**
     * Tile that wraps the inflated quickdial_item layout; mImage and mTitle point into it, and
     * mUrl and mIconUrl are filled by getView.
     */
    class QuickDialItem extends LinearLayout {
        public ImageView mImage; 
        public TextView mTitle;
        public LinearLayout mQuickDialItem;
        public String mUrl;
        public String mIconUrl;
        public int mId;

        public QuickDialItem(Context context, AttributeSet attrs) {
            super(context, attrs);
            setupUI();
        }

        public QuickDialItem(Context context) {
            super(context);
            setupUI();
        }

        public void setupUI() {
        	mQuickDialItem = (LinearLayout)LayoutInflater.from(getContext()).inflate(
                    R.layout.quickdial_item, null);
            mImage = (ImageView)mQuickDialItem.findViewById(R.id.blank_page_thumbnail);
            mTitle = (TextView)mQuickDialItem.findViewById(R.id.blank_page_title); 
            addView(mQuickDialItem);
        }
    }
    
    @Override
    public void destory() {
        super.destory();
        XmlResourceRequest.unregisterXmlHandler(xmlHandler);
        mMoreAppList.clear();
    }

	@Override
	public void onReceiveAction(Context context, Intent intent) {
	}

}
