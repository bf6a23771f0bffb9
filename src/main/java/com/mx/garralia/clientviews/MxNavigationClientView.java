/*
 * Builds the home navigation page: a scrollable list of channel titles, each of which expands into
 * a grid of link cells. At construction, MyNavigationHandler parses the navigation XML into
 * nlList. It reads the resource file named by MxBrowserProperties and falls back to the bundled
 * raw resource if that fails. MxNavigation is created only after parsing, because its constructor
 * builds the UI from nlList. It rebuilds its whole view tree on each orientation change, using the
 * column count for that orientation. Each link cell carries its WebAddress as a tag, so taps, long
 * presses and context menu commands can open, share or save it.
 */
package com.mx.garralia.clientviews;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.mx.garralia.BrowserClientViewListener;
import com.mx.garralia.MxBrowserClientView;
import com.mx.garralia.MxBrowserProperties;
import com.mx.garralia.StatisticsDbWrapper;
import com.mx.garralia.app.plurk.R;
import com.mx.garralia.bookmark.BookmarkActivity;
import com.mx.garralia.quickdial.QuickDialDbWrapper;
import com.mx.braretro.MxActivity;
import com.mx.braretro.MxContextMenu;
import com.mx.braretro.MxMenuInflater;
import com.mx.braretro.MxMenuItem;
import com.mx.utils.AppUtils;
import com.mx.veldavex.XmlHandlerBase;
import com.mx.veldavex.XmlParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MxNavigationClientView extends MxBrowserClientView {
    public MxNavigationClientView(MxActivity context,
            BrowserClientViewListener listener) {
        super(context, listener);
        
        AppUtils.setTileBackground(getContext().getResources(),
                R.drawable.bg, this);
		
        // Must run before MxNavigation is constructed. Its constructor calls
        // notifyOrientationChanged, which builds one section per entry in nlList, so parsing later
        // would leave the page empty until the next configuration change.
        initNavigationData();
		mMxNavigation = new MxNavigation(context);
		this.addView(mMxNavigation);

    }

    @Override
    public void destory() {
        super.destory();
    }

    @Override
    public String getTitle() {
        return getActivity().getResources().getString(R.string.view_title_home);
    }

    @Override
    protected void doLoadUrl(String url) {
    }
    
    private void initNavigationData()
    {
    	XmlParser parser = XmlParser.getInstance();
        // As the document streams through, the handler appends channels to this view's nlList and
        // may set mActivityUrl and mHasActivity.
        parser.addHandler(new MyNavigationHandler("navigation"));
        
        FileInputStream fileIn = null;
        try {
        	// Any exception here, including a missing file or malformed XML, drops to the catch
        	// block, which parses the bundled R.raw.navigation instead.
        	navigationFile = new File(MxBrowserProperties.getInstance().getResourceFileName("navigation"));
        	fileIn = new FileInputStream(navigationFile);
        	parser.parse(fileIn);
		} catch (Exception e) {
			e.printStackTrace();
			// fall back to the bundled navigation resource
			InputStream rawIn = null;
			try {
			    rawIn = getContext().getResources().openRawResource(R.raw.navigation);
			    parser.parse(rawIn);
            } catch (XmlPullParserException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            } finally {
                if (rawIn != null) {
                    try { rawIn.close(); } catch (IOException e2) { }
                }
            }
		} finally {
			// Closes the file stream whether or not the first parse succeeded; failures while
			// closing are ignored.
			if (fileIn != null) {
				try { fileIn.close(); } catch (IOException e3) { }
			}
		}
    }
    
    public static final String NAVIGATION_DEFAULT_FILE = "navigation.xml";
    private File navigationFile;
    /**
     * Channels in document order; MxNavigation.setupUI reads this list to build one section per
     * entry.
     */
    private ArrayList<NavigationList> nlList = new ArrayList<NavigationList>();
    private MxNavigation mMxNavigation = null;
    private boolean mHasActivity = false;
    /**
     * This default is kept unless the parsed data contains an activity tag with a url attribute.
     */
    private String mActivityUrl = "mx://activity";
    
    protected static final String LOGTAG = "Navigation";
	/**
	 * Streaming handler. A channel start tag opens a new NavigationList, each following item tag
	 * adds a WebAddress to it, and the channel end tag appends the finished list to nlList. An
	 * item therefore joins whichever channel was opened most recently.
	 */
	class MyNavigationHandler extends XmlHandlerBase
	{
	    NavigationList nl = null;
		String name = "";
		String url = "";
		String  imageFlag = "";
		protected MyNavigationHandler(String tagName) {
			super(tagName);
		}

		@Override
		public void doParse(XmlPullParser xmlpull, int eventCode) {
			if(eventCode == XmlPullParser.START_TAG)
			{
				String tag = xmlpull.getName();
				if(tag.equals("channel"))
				{
				    name = xmlpull.getAttributeValue("", "name");
				    nl = new NavigationList();
				    nl.mTitle = name;
				}
				else if(tag.equals("item"))
				{
				    name = xmlpull.getAttributeValue("", "name");
				    url =  xmlpull.getAttributeValue("", "url");
				    // imageflag is optional. Only the exact value "1" marks the link with the
				    // mobile label icon; a missing attribute or any other value gives false.
				    imageFlag = xmlpull.getAttributeValue("", "imageflag");
				    boolean flag = false;
				    if(imageFlag != null) {
				        if(imageFlag.equals("1")) {
				            flag = true;
				        }
				    }
				    WebAddress wa = new WebAddress(name, url, flag);
				    nl.mWebAddressList.add(wa);
				} else if(tag.equals("activity")) {
				    mActivityUrl = xmlpull.getAttributeValue("", "url");
				    mHasActivity = true;
				}
			}
			else if(eventCode == XmlPullParser.END_TAG)
			{
				// Reuses the name field for the end tag's element name. Only a closing channel tag
				// commits the current list, so a channel without an end tag is never added.
				name = xmlpull.getName();
				if(name.equals("channel"))
				{
					nlList.add(nl);
				}
			}
		}
	}
	
	/**
	 * One link: its display title, its target URL, and whether its cell shows the mobile label
	 * drawable.
	 */
	class WebAddress {
	    public WebAddress(String title, String url) {
	        mTitle = title;
	        mUrl = url;
	        mImageFlag = false;
	    }
	    public WebAddress(String title, String url, boolean imageFlag) {
            mTitle = title;
            mUrl = url;
            mImageFlag = imageFlag;
        }
	    public String mTitle;
	    public String mUrl;
	    public boolean mImageFlag;
	}
	
	class NavigationList {
	    public String mTitle = "";
	    public ArrayList<WebAddress> mWebAddressList = new ArrayList<WebAddress>();
	}
	
	/**
	 * A table that outlines its top, bottom and right edges in black at its measured size, then
	 * draws its normal content.
	 */
	class MxTableLayout extends TableLayout {
	    public MxTableLayout(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        init();
	    }
	    public MxTableLayout(Context context) {
	        super(context);
	        init();
	    }
	    private Paint mLinePaint;
	    
	    private void init() {
	       mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	       mLinePaint.setColor(Color.BLACK);
	       
	    }
	    
	    @Override
	    public void onDraw(Canvas canvas) {
	       canvas.drawLine(0, 0, this.getMeasuredWidth(), 0, mLinePaint);
	       canvas.drawLine(0, this.getMeasuredHeight(), this.getMeasuredWidth(),
	               this.getMeasuredHeight(), mLinePaint);
	       canvas.drawLine(this.getMeasuredWidth(), 0, this.getMeasuredWidth(),
	               this.getMeasuredHeight(), mLinePaint);
	       
	       canvas.save();
	       super.onDraw(canvas);
	       canvas.restore();
	    }
	}
	
	/**
	 * Carries the long-pressed view into the menu callback so the handler can read the WebAddress
	 * stored in its tag.
	 */
	class MxTextViewContextMenuInfo implements ContextMenu.ContextMenuInfo {
	    public View targetView;
	    public MxTextViewContextMenuInfo(View targetView) {
	        this.targetView = targetView;
	    }
	}
	
	/**
	 * Single-line link cell that draws a separator on its right edge and, unless disabled, on its
	 * bottom edge; it also supplies the navigation context menu.
	 */
	class MxTextView extends TextView implements MxContextMenu.MxContextMenuListener {
		public MxTextView(Context context) {
            super(context);
            init();
        }
		public MxTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }
		public MxTextView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }
		
		private boolean rowsFlag = true;

		@Override
        public boolean onCreateMxContextMenu(MxContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo) {
			MxMenuInflater inflater = new MxMenuInflater(getContext());
            inflater.inflate(R.xml.navigation_contextmenu, menu);
            return true;
        }
		
		@Override
		public ContextMenu.ContextMenuInfo getContextMenuInfo() {
		    // Returns a fresh info object pointing at this cell; onMxMenuItemClick casts it back
		    // to read the cell's tag.
		    return new MxTextViewContextMenuInfo(this);
		}

        @Override
        public void onMxMenuItemClick(MxMenuItem item,
                ContextMenu.ContextMenuInfo menuInfo) {
            MxTextViewContextMenuInfo contextMenuInfo = (MxTextViewContextMenuInfo) menuInfo;
            // Precondition: the cell's tag must be a WebAddress, as set in setTableUI; any other
            // tag type would fail this cast.
            WebAddress webaddress = (WebAddress) contextMenuInfo.targetView
                    .getTag();
            
            switch(item.getCommandId()) {
            case R.id.add_quick_open:
                QuickDialDbWrapper.addQuickDial(getContext(),
                        webaddress.mTitle, webaddress.mUrl);
                break;
            case R.id.navigation_open:
                openNewUrl(webaddress.mUrl, true);
                break;
            case R.id.navigation_wap_open:
                // Opens the link as the previous case does, but with a fixed suffix appended to
                // the URL after an ampersand.
                openNewUrl(webaddress.mUrl+"&_gate_=_mygate_", true);
                break;
            case R.id.add_bookmark:
                // Launches BookmarkActivity in add mode, passing the link's URL and title as
                // extras.
                Intent intent = new Intent();
                intent.setClass(getActivity(), BookmarkActivity.class);
                intent.putExtra("new", true);
                intent.putExtra("url", webaddress.mUrl);
                intent.putExtra("title", webaddress.mTitle);
                getActivity().startActivity(intent);
                break;
            case R.id.add_desktop:
                AppUtils.createShortcutIcon(getActivity(), webaddress.mUrl,
                        webaddress.mTitle, R.drawable.ic_add_desktop);
                break;
            case R.id.navigation_share:
                AppUtils.shareMessage(getContext(), webaddress.mTitle, webaddress.mUrl);
                break;
            default:
                break;
            }
        }
		
		/**
		 * Passing false suppresses the bottom separator; setTableUI does this for cells in the
		 * last row.
		 */
		public void setBottomPaintFlag(boolean flag) {
			rowsFlag = flag;
		}
		
	    private Paint rowsPaint;
	    private Paint colsPaint;
	    
	    private void init() {
	       rowsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	       rowsPaint.setColor(getResources().getColor(R.color.blankpage_navigation_cols_color));
	       colsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	       colsPaint.setColor(getResources().getColor(R.color.blankpage_navigation_cols_color));
	       setTextColor(getResources().getColor(R.color.blankpage_navigation_item_color));
	       // Keeps every title on one line so it fits the fixed cell height set in setTableUI.
	       setLines(1); 
	       setSingleLine();
	    }
	    
	    @Override
	    public void onDraw(Canvas canvas) {
	       // The separator lines are drawn before super.onDraw, so the text renders over them.
	       if(rowsFlag)
	           canvas.drawLine(0, this.getMeasuredHeight(), this.getMeasuredWidth(), this.getMeasuredHeight(), rowsPaint);
	       
	       canvas.drawLine(this.getMeasuredWidth(), 0, this.getMeasuredWidth(), this.getMeasuredHeight(), colsPaint);
	       
	       canvas.save();
	       super.onDraw(canvas);
	       canvas.restore();
	    }
	}
	
	/**
	 * Scrollable container for all channel sections; its content is rebuilt from nlList each time
	 * the orientation is applied.
	 */
	class MxNavigation extends ScrollView {
		/**
		 * Starts at the portrait value; the constructor then replaces it through
		 * notifyOrientationChanged with the value for the actual orientation.
		 */
		private int NAVIGATION_COLS = getContext().getResources().getInteger(R.integer.navigation_portrait_cols);
		
		public MxNavigation(Context context) {
			super(context);
			notifyOrientationChanged();
		}
		
		public MxNavigation(Context context, AttributeSet attrs) {
			super(context, attrs);
			notifyOrientationChanged();
		}
		
		private void setOrientationPortrait() {
			NAVIGATION_COLS = getContext().getResources().getInteger(R.integer.navigation_portrait_cols);
			// ScrollView accepts only one direct child, so the old content must be removed before
			// setupUI adds the new layout. Sections come back collapsed because each new
			// NavigationView starts with its table hidden.
			this.removeAllViews();
			setupUI(getContext());
		}

		/**
		 * Picks the column-count resource for the current orientation and rebuilds the content.
		 * Both constructors call this, and so does the outer view's onConfigurationChanged.
		 */
		public void notifyOrientationChanged() {
			if(getContext().getResources().getConfiguration().orientation 
    				== Configuration.ORIENTATION_LANDSCAPE) {
				setOrientationLandscape();
    		}
    		else
    		{
    			setOrientationPortrait();
    		}
		}
		
		private void setOrientationLandscape() {
			NAVIGATION_COLS = getContext().getResources().getInteger(R.integer.navigation_landscape_cols);
			this.removeAllViews();
			setupUI(getContext());
		}
		
		/**
		 * Each channel becomes one NavigationView, whose root is added to the inflated container
		 * in nlList order; an empty nlList yields just the empty container.
		 */
		private void setupUI(Context context) {
			LinearLayout ll = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.navigation, null); 
			for(NavigationList nl : nlList) {
				NavigationView nv =	new NavigationView(getContext(), nl.mTitle, nl.mWebAddressList);
				ll.addView(nv.getView());
			}
			this.addView(ll);
		}
		
		/**
		 * One collapsible section: a title that toggles the visibility of a table of link cells,
		 * laid out NAVIGATION_COLS per row.
		 */
		class NavigationView {
		    private Context mContext;
		    private LinearLayout mLayout;
		    private ArrayList<WebAddress> mAddressList;
		    private String mTitle;
		    
		    public NavigationView(Context context, String title, ArrayList<WebAddress> addressList) {
		    	mContext = context;
		        mTitle = title;
		        mAddressList = addressList;
		        setupUI();
		    }
		    
		    /**
		     * Makes getContext calls inside this class return the context passed in, rather than
		     * the enclosing ScrollView's.
		     */
		    private Context getContext() {
		    	return mContext;
		    }
		    
		    public int getPaddingLeft() {
		    	return mLayout.getPaddingLeft();
		    }
		    
		    public int getPaddingRight() {
		    	return mLayout.getPaddingRight();
		    }
		    
		    private void setupUI() {
		    	float width = AppUtils.getCurScreenWidth(getContext());
		    	mLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.navigation_item, null);
		        final TextView titleView = (TextView)mLayout.findViewById(R.id.navigation_title);
		        final TableLayout table = (TableLayout)mLayout.findViewById(R.id.navigation_layout);
		        // Sections start collapsed; the right arrow set further down matches this state.
		        table.setVisibility(View.GONE);
		        titleView.setText(mTitle);
		        titleView.setBackgroundResource(R.drawable.navigation_title_click_bg);
		        // Padding is set again after every background change, because setting a background
		        // resource can replace the view's padding with the drawable's own.
		        titleView.setPadding(
		        		(int)getResources().getDimension(R.dimen.navigation_item_padding_left),
		        		0, 
		        		(int)getResources().getDimension(R.dimen.navigation_item_padding_right), 
		        		0);
		        // clicking the title expands or collapses the link table
		        titleView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(table.getVisibility() == View.GONE) {
                        	table.setVisibility(View.VISIBLE);
                        	titleView.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_arrow_left,0);
                        	titleView.setBackgroundResource(R.drawable.navigation_title_bg);
                        	titleView.setPadding(
                        			(int)getResources().getDimension(R.dimen.navigation_item_padding_left),
                        			0,
                        			(int)getResources().getDimension(R.dimen.navigation_item_padding_right),
                        			0);
                        } else {
                            table.setVisibility(View.GONE);
                            titleView.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_arrow_right,0);
                            titleView.setBackgroundResource(R.drawable.navigation_title_click_bg);
                            titleView.setPadding(
                            		(int)getResources().getDimension(R.dimen.navigation_item_padding_left),
                            		0,
                            		(int)getResources().getDimension(R.dimen.navigation_item_padding_right),
                            		0);
                        }
                    }
                });
		        titleView.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_arrow_right, 0);
		        // Usable width is the screen width minus the section layout's horizontal padding,
		        // split evenly across the columns and truncated. For example, width 480, paddings
		        // 10 and 10, and 4 columns give (480-10-10)/4 = 115 pixels per cell.
		        int colWidth = (int) ((width-mLayout.getPaddingLeft()-mLayout.getPaddingRight())/NAVIGATION_COLS);
		        setTableUI(table, mAddressList, colWidth, NAVIGATION_COLS);
		    }
		    
		    /**
		     * Fills the table left to right, starting a new row LinearLayout every cols items; an
		     * empty list adds no rows.
		     */
		    private void setTableUI(TableLayout tableLayout, ArrayList<WebAddress> tableContent, int colWidth, int cols) {
		        LinearLayout row = null;
		        for(int i=0; i < tableContent.size(); i++) {
		            if(i % cols == 0) {
		                // The new row is attached to the table when its first cell is added below;
		                // later cells in the same row are appended to the already attached row.
		                row = new LinearLayout(getContext());
		                row.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)); 
		            }
		            
		            MxTextView tv = new MxTextView(getContext());
		            tv.setFocusable(true);
		            tv.setBackgroundResource(R.drawable.navigation_item_link_bg);
		            tv.setTextColor(getContext().getResources().getColor(R.color.blank_page_text_color));
		            // the last row draws no bottom line
		            int rows = tableContent.size()/cols;
		            // rows ends up as the zero-based index of the last row. With 7 items in 3
		            // columns, 7/3 = 2, so only item 6 is in the last row. With 6 items it becomes
		            // 2 then 1, so items 3 to 5 lose their bottom line.
		            if(tableContent.size()%cols == 0)rows--;
		            if(rows== i/cols)tv.setBottomPaintFlag(false);
		            tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(colWidth, (int)getContext().getResources().getDimension(R.dimen.navigation_item_height));
                    tv.setLayoutParams(params);
		            
		            WebAddress address = tableContent.get(i);
		            final String title = address.mTitle;
		            final String url = address.mUrl;
		            
		            if(address.mImageFlag) {
		                tv.setCompoundDrawablePadding((int)getContext().getResources().getDimension(R.dimen.navigation_item_webaddress_drawable_padding));
		                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.navigation_mobile_label, 0, 0, 0);
		                tv.setPadding((int)getContext().getResources().getDimension(R.dimen.navigation_item_webaddress_image_left_padding), 0, 0, 0);
		            } else {
		            	tv.setPadding((int)getContext().getResources().getDimension(R.dimen.navigation_item_webaddress_noimage_left_padding), 0, 0, 0);
		            }
		            tv.setText(title);
		            // The context menu handler reads this tag back as the WebAddress.
		            tv.setTag(address);
		            tv.setOnClickListener(new OnClickListener() {
		                @Override
		                public void onClick(View v) {
                            // A tap opens the link and records a statistics entry whose text is
                            // the title, the url and a trailing 1, joined by commas.
                            openNewUrl(url, false);
                            StatisticsDbWrapper.insert(0, 
                            		"001", 1, 
                            		title + "," + url + ",1");
                        }
                    });
		            tv.setOnLongClickListener(new OnLongClickListener() {
		                @Override
		                public boolean onLongClick(View v) {
		                    v.showContextMenu();
		                    // Returning true consumes the long press, so the click listener does
		                    // not also fire.
		                    return true;
		                }
		            });
		            row.addView(tv);
		            if(i%cols == 0) {
		                tableLayout.addView(row);
		            }
		        }
		    }
		    
		    public View getView() {
		        return mLayout;
		    }
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the navigation layout with the column count for the new orientation.
		mMxNavigation.notifyOrientationChanged();
	}
}
