package com.mx.garralia.app.gfan;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import com.mx.garralia.MxBrowserProperties;
import com.mx.garralia.app.plurk.R;
import com.mx.utils.AppUtils;
import com.mx.utils.Log;
import com.mx.utils.Utils;
import com.mx.veldavex.XmlWriter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.w3c.dom.Element;

public class GfanStore {
	
	/**
	 * Root element of every request body built here; changeValue also falls back to it when
	 * xmlRootName is empty.
	 */
	private static final String REQUEST_XML_ROOT_NAME = "request";
	
	/**
	 * Endpoints stored in RequsetArgs.url. The app, game and ebook category lists share
	 * URL_GET_CATEGORY, and topics use URL_GET_TOPIC.
	 */
	public static final String URL_GET_CATEGORY = "http://api.gfan.com/market/api/getCategory";
	public static final String URL_GET_PRODUCTS = "http://api.gfan.com/market/api/getProducts";
	public static final String URL_GET_TOPIC = "http://api.gfan.com/market/api/getTopic";
	public static final String URL_GET_PRDOUCT_DETAIL = "http://api.gfan.com/market/api/getProductDetail";
	public static final String URL_GET_RECOMMEND_PRODUCTS = "http://api.gfan.com/market/api/getRecommendProducts";
	public static final String URL_GET_SEARCH_RESULT = "http://api.gfan.com/market/api/search";
	public static final String URL_GET_DWONLOAD_URL = "http://api.gfan.com/market/api/getDownloadUrl";
	
	public static final String PARAMETER_KEY_ACTION  = "action";
	public static final String PARAMETER_KEY_TARGET  = "target";
	public static final String PARAMETER_KEY_GROUP  = "group";
	public static final String PARAMETER_KEY_ID  = "id";
	public static final String PARAMETER_KEY_KEYWORD = "keyword";
	public static final String PARAMETER_KEY_ORDERBY = "orderby";
	
	
	public static final String PARAMETER_KEY_START_POSITION = "startPosition";
	public static final String PARAMETER_KEY_SOURCE_TYPE = "source_type";
	public static final String PARAMETER_KEY_TITLE = "title";
	
	
	public static final String PARAMETER_GROUP_ID = "groupid";
	public static final String PARAMETER_PRODUCT_ID = "pid";
	
	/**
	 * Group names accepted by the String overloads, mapped in this order to flags 0 to 3 by
	 * getGroupRequsetArgs.
	 */
	public static final String PARAMETER_GROUP_VALUE_APP = "app";
	public static final String PARAMETER_GROUP_VALUE_GAME = "game";
	public static final String PARAMETER_GROUP_VALUE_TOPIC = "topic";
	public static final String PARAMETER_GROUP_VALUE_EBOOK = "ebook";
	
	/**
	 * Values passed as the orderby argument of getProductsRequestArgs and sent unchanged in the
	 * XML body.
	 */
	public static final String PARAMETER_ORDER_VALUE_DOWNLOAD_DESC = "1";
	public static final String PARAMETER_ORDERY_VALUE_TIME_DESC = "2";

	
	
	/**
	 * Target values for load URLs; getProductsRequestArgs picks one of the products targets from
	 * its flag.
	 */
	public static final String PARAMETER_TARGET_VALUE_HOME = "home";
	public static final String PARAMETER_TARGET_VALUE_PRODUCTS_APP = "app.products";
	public static final String PARAMETER_TARGET_VALUE_PRODUCTS_GAME = "game.products";
	public static final String PARAMETER_TARGET_VALUE_PRODUCTS_CATEGORY = "category.products";
	public static final String PARAMETER_TARGET_VALUE_PRODUCT_DETAILE = "detail";
	public static final String PARAMETER_TARGET_VALUE_PRODUCTS_TOPIC = "topic.products";
	public static final String PARAMETER_TARGET_VALUE_PRODUCTS_EBOOK = "ebook.products";

	
	
	
	
	public static final String PARAMETER_ACTION_VALUE_SEARCH = "search";
	public static final String PARAMETER_ACTION_VALUE_PRODUCTS = "products";
	public static final String PARAMETER_ACTION_VALUE_RECOMMEND_PORDUCTS = "recommendProducts";
	
	
	private static final String TAG  = "GfanStore";
	
	private Activity mActivity;
	private String mPlatform;
	/**
	 * Sent as screen_size in every XML body built here.
	 */
	private String mScrrenSize;
	
	/**
	 * Density read at construction; values above 1 select the regular screenshots in
	 * findProductDetail.
	 */
	private float mDentisy;
	
	
	public GfanStore (Activity activity) {
		this.mActivity = activity;
		init();
	}
	
	
	/**
	 * Runs once from the constructor, so the activity must already be able to report its
	 * resolution and density.
	 */
	private void init() {
		this.mScrrenSize = AppUtils.getScreenResolution(mActivity);
		this.mPlatform = MxBrowserProperties.SDK_VER_STRING;
		this.mDentisy = Utils.getDentisy(mActivity);
	}
	
	/**
	 * Builds the category or topic list request for a group name. An unrecognised name matches no
	 * branch, so url and title stay null and flag stays 0, while content still holds the three
	 * base entries.
	 */
	public RequsetArgs getGroupRequsetArgs(String group, boolean notMatchUa){
		RequsetArgs args = new RequsetArgs();
		args.xmlRootName = REQUEST_XML_ROOT_NAME;
		
		HashMap<String, String> argsMap = new HashMap<String, String>();
		argsMap.put("platform", String.valueOf(MxBrowserProperties.SDK_VER));
		argsMap.put("screen_size", mScrrenSize);
		// The flag is inverted: notMatchUa true sends "0", false sends "1".
		argsMap.put("match_type", notMatchUa ? "0" : "1");
		
		if (group.equals(PARAMETER_GROUP_VALUE_APP)) {
			args.flag = 0;
			argsMap.put("category_cord", "app");
			args.url = URL_GET_CATEGORY;
			args.title = mActivity.getString(R.string.gfan_app);
			args.isCategory = true;
			
		} else if (group.equals(PARAMETER_GROUP_VALUE_GAME)) {
			args.flag = 1;
			argsMap.put("category_cord", "game");
			args.url = URL_GET_CATEGORY;
			args.title = mActivity.getString(R.string.gfan_game);
			args.isCategory = true;
			
		} else if (group.equals(PARAMETER_GROUP_VALUE_TOPIC)) {
			// Topics send only platform, screen_size and match_type, with no category_cord.
			args.flag = 2;
			args.url = URL_GET_TOPIC;
			args.title = mActivity.getString(R.string.gfan_topic);
			args.isCategory = false;
			
		} else if (group.equals(PARAMETER_GROUP_VALUE_EBOOK)) {
			args.flag = 3;
			argsMap.put("category_cord", "ebook");
			args.url = URL_GET_CATEGORY;
			args.title = mActivity.getString(R.string.gfan_ebook);
			args.isCategory = true;
		}
		// Built after the branch so that category_cord is included whenever it was set.
		args.content = XmlWriter.buildXml(args.xmlRootName, argsMap);
		
		return args;
	}
	
	/**
	 * Same mapping keyed by flag. The flag is stored as given even outside 0 to 3, in which case
	 * url and title stay null. Neither overload adds the "size" entry, because neither uses
	 * getBasicArgs.
	 */
	public RequsetArgs getGroupRequsetArgs(int flag, boolean notMatchUa){
		RequsetArgs args = new RequsetArgs();
		args.xmlRootName = REQUEST_XML_ROOT_NAME;
		
		HashMap<String, String> argsMap = new HashMap<String, String>();
		argsMap.put("platform", String.valueOf(MxBrowserProperties.SDK_VER));
		argsMap.put("screen_size", mScrrenSize);
		argsMap.put("match_type", notMatchUa ? "0" : "1");
		
		args.flag = flag;
		switch (flag) {
		case 0:
			argsMap.put("category_cord", "app");
			args.url = URL_GET_CATEGORY;
			args.title = mActivity.getString(R.string.gfan_app);
			args.isCategory = true;
			break;

		case 1:
			argsMap.put("category_cord", "game");
			args.url = URL_GET_CATEGORY;
			args.title = mActivity.getString(R.string.gfan_game);
			args.isCategory = true;
			
			break;
		case 2:
			args.url = URL_GET_TOPIC;
			args.title = mActivity.getString(R.string.gfan_topic);
			args.isCategory = false;
			
			break;
		case 3:
			argsMap.put("category_cord", "ebook");
			args.url = URL_GET_CATEGORY;
			args.title = mActivity.getString(R.string.gfan_ebook);
			args.isCategory = true;

			break;
		default:
			break;
		}
		args.content = XmlWriter.buildXml(args.xmlRootName, argsMap);
		
		return args;
	}
	
	/**
	 * Keeps the map in mArgs so changeValue can later replace start_position or keyword and
	 * rebuild content. The title is the search keyword itself.
	 */
	public RequsetArgs getSearchRequestArgs(String startPosition, String key, boolean notMatchUa) {
		RequsetArgs args = new RequsetArgs();
		args.url = URL_GET_SEARCH_RESULT;
		
		HashMap<String, String> argsMap = getBasicArgs();
		argsMap.put("start_position", startPosition);
		argsMap.put("keyword", key);
		argsMap.put("match_type", notMatchUa ? "0" : "1");
		
		args.mArgs = argsMap;
		args.title = key;
		args.xmlRootName = REQUEST_XML_ROOT_NAME;
		args.content = XmlWriter.buildXml(args.xmlRootName, argsMap);
		return args;
	}
	
	/**
	 * Reuses getDownloadUrl for its p_id and source_type map and then swaps in the detail
	 * endpoint. The rebuilt body therefore matches the download request's body, and only url
	 * differs.
	 */
	public RequsetArgs getProdDetaRequestArgs(ProductInfo info) {
		RequsetArgs args = getDownloadUrl(info);
		
		args.url = URL_GET_PRDOUCT_DETAIL;
		args.title = info.name;
		args.xmlRootName = REQUEST_XML_ROOT_NAME;
		args.content = XmlWriter.buildXml(args.xmlRootName, args.mArgs);
		
		return args;
	}
	
	/**
	 * Same request, plus a load URL made by appending "&pid=<p_id>". The given url is expected to
	 * already carry a query part.
	 */
	public RequsetArgs getProdDetaRequestArgs(ProductInfo info, String url) {
		RequsetArgs args = getDownloadUrl(info);
		
		args.url = URL_GET_PRDOUCT_DETAIL;
		args.title = info.name;
		args.xmlRootName = REQUEST_XML_ROOT_NAME;
		args.content = XmlWriter.buildXml(args.xmlRootName, args.mArgs);
		
		StringBuilder sb = new StringBuilder(url);
		sb.append("&").append(PARAMETER_PRODUCT_ID).append("=").append(info.p_id);
		args.loadUrl = sb.toString();
		
		return args;
	}

	public String initProdDetaLoadUrl(String baseUrl, String pid, String sourceType, String title) {
		StringBuilder sb = new StringBuilder(baseUrl);
		sb.append("&").append(PARAMETER_PRODUCT_ID).append("=").append(pid)
		.append("&").append(PARAMETER_KEY_SOURCE_TYPE).append("=").append(sourceType);
		return sb.toString();
	}
	
	
	
	/**
	 * Sets only title, isCategory and flag. url, content and mArgs stay null, so changeValue does
	 * nothing on the result.
	 */
	public RequsetArgs getCategoryRequestArgs(String title, boolean category, int flag){
		RequsetArgs args = new RequsetArgs();
		args.title = title;
		args.isCategory = category;
		args.flag = flag;
		return args;
	}
	
	/**
	 * The body carries only p_id and source_type. The map is kept in mArgs, which
	 * getProdDetaRequestArgs relies on.
	 */
	public RequsetArgs getDownloadUrl(ProductInfo info) {
		RequsetArgs args = new RequsetArgs();
		args.xmlRootName = REQUEST_XML_ROOT_NAME;
		args.url = URL_GET_DWONLOAD_URL;
		
		HashMap<String, String> argsMap = new HashMap<String, String>();
		argsMap.put("p_id", info.p_id);
		argsMap.put("source_type", info.source_type);
		
		args.mArgs = argsMap;
		args.content = XmlWriter.buildXml(args.xmlRootName, argsMap);
		return args;
	}
	/**
	 * Builds a paged product-list request for one category or topic item, chosen by the group
	 * flag, along with the matching load URL.
	 */
	public RequsetArgs getProductsRequestArgs(String start_position, GroupItemInfo info, String orderby, int flag, boolean notMatchUa) {
		RequsetArgs args = new RequsetArgs();
		args.xmlRootName = REQUEST_XML_ROOT_NAME;
		
		HashMap<String, String> argsMap = getBasicArgs();
		argsMap.put("start_position", start_position);
		argsMap.put("match_type", notMatchUa ? "0" : "1");
		
		StringBuilder sbUrl = new StringBuilder("mx://market");
		sbUrl.append("?");
		
		
		// Flags 0, 1 and 3 differ only in the load URL target. Flag 2 (topic) uses the recommend
		// endpoint and sends the item id as "type", with no orderby.
		switch (flag) {
		case 0:
			args.url = URL_GET_PRODUCTS;
			argsMap.put("category_id", info.id);
			argsMap.put("orderby", orderby);
			
			sbUrl.append(PARAMETER_KEY_TARGET).append("=").append(PARAMETER_TARGET_VALUE_PRODUCTS_APP);
			break;

		case 1:
			args.url = URL_GET_PRODUCTS;
			argsMap.put("category_id", info.id);
			argsMap.put("orderby", orderby);
			sbUrl.append(PARAMETER_KEY_TARGET).append("=").append(PARAMETER_TARGET_VALUE_PRODUCTS_GAME);
			break;
		case 2:
			argsMap.put("type", info.id);
			args.url = URL_GET_RECOMMEND_PRODUCTS;
			sbUrl.append(PARAMETER_KEY_TARGET).append("=").append(PARAMETER_TARGET_VALUE_PRODUCTS_TOPIC);
			break;
			
		case 3: 
			args.url = URL_GET_PRODUCTS;
			argsMap.put("category_id", info.id);
			argsMap.put("orderby", orderby);
			sbUrl.append(PARAMETER_KEY_TARGET).append("=").append(PARAMETER_TARGET_VALUE_PRODUCTS_EBOOK);
			
		// Case 3 falls into default, which only breaks, so it behaves like an explicit break.
		default:
			
			break;
		}
		sbUrl.append("&").append(PARAMETER_KEY_ID).append("=").append(info.id);
		args.loadUrl = sbUrl.toString();
		
		args.mArgs = argsMap;
		args.title = info.name;
		args.content = XmlWriter.buildXml(REQUEST_XML_ROOT_NAME, argsMap) ;
		return args;
	} 
	
	
	/**
	 * Same body as the flag version, keyed by group name, but it sets no loadUrl. An unrecognised
	 * group leaves url null.
	 */
	public RequsetArgs getProductsRequestArgs(String start_position, GroupItemInfo info, String orderby, String group, boolean notMatchUa) {
		RequsetArgs args = new RequsetArgs();
		args.xmlRootName = REQUEST_XML_ROOT_NAME;
		
		HashMap<String, String> argsMap = getBasicArgs();
		argsMap.put("start_position", start_position);
		argsMap.put("match_type", notMatchUa ? "0" : "1");

		if (group.equals(PARAMETER_GROUP_VALUE_APP)) {
			args.url = URL_GET_PRODUCTS;
			argsMap.put("category_id", info.id);
			argsMap.put("orderby", orderby);
			
			
		} else if (group.equals(PARAMETER_GROUP_VALUE_GAME)) {
			args.url = URL_GET_PRODUCTS;
			argsMap.put("category_id", info.id);
			argsMap.put("orderby", orderby);
		} else if (group.equals(PARAMETER_GROUP_VALUE_TOPIC)) {
			argsMap.put("type", info.id);
			args.url = URL_GET_RECOMMEND_PRODUCTS;
		} else if(group.equals(PARAMETER_GROUP_VALUE_EBOOK)) {
			args.url = URL_GET_PRODUCTS;
			argsMap.put("category_id", info.id);
			argsMap.put("orderby", orderby);

		}
		args.mArgs = argsMap;
		args.title = info.name;
		args.content = XmlWriter.buildXml(REQUEST_XML_ROOT_NAME, argsMap) ;
		return args;
	} 
	
	
	/**
	 * Base entries for paged requests: a fixed page size of "10" plus platform and screen_size.
	 * Callers add match_type themselves.
	 */
	private HashMap<String, String> getBasicArgs(){
		HashMap<String, String> argsMap = new HashMap<String, String>();
		argsMap.put("size", "10");
		argsMap.put("platform", String.valueOf(MxBrowserProperties.SDK_VER));
		argsMap.put("screen_size", mScrrenSize);
		
		return argsMap;
	}
	
	
	/**
	 * Handles two element shapes. Elements carrying icon_url are read as name/id/icon_url, and all
	 * others as category_name/category_id with iconUrl left null.
	 */
	public GroupItemInfo findGroupItem(Element item) {
		GroupItemInfo info = new GroupItemInfo();
		if(item.hasAttribute("icon_url")) {
			info.name = item.getAttribute("name");
			info.id = item.getAttribute("id");
			info.iconUrl = item.getAttribute("icon_url");
		} else  {
			info.name = item.getAttribute("category_name");
			info.id = item.getAttribute("category_id");
		}
		return info;
	}

	public ProductInfo findProduct(Element item) {

		ProductInfo info = new ProductInfo();

		init(item, info);

		return info;
	}
	
	/**
	 * Fills the shared product fields first, then the detail attributes, the screenshots for the
	 * current density and the permission sets.
	 */
	public ProductDetailInfo findProductDetail(Element item) {
		
		ProductDetailInfo info = new ProductDetailInfo();
		init(item, info);
		
		info.long_description = item.getAttribute("long_description");
		info.version_code = item.getAttribute("version_code");
		info.packagename = item.getAttribute("packagename");
		info.comments_count = item.getAttribute("comments_count");
		info.download_count = item.getAttribute("download_count");
		info.publish_time = item.getAttribute("publish_time");
		info.version_name = item.getAttribute("version_name");
		
		// Higher-density screens use the regular screenshots, others the ldpi ones
		if (mDentisy > 1f) {
			addScreenShotToSet(item, info, "screenshot_");
		} else {
			addScreenShotToSet(item, info, "ldpi_screenshot_");
		}
		// Expected to be a comma-separated list of permission names.
		String permissinos = item.getAttribute("uses_permission");
		extractPermissions(permissinos, info);
		
		return info;
	}

	/**
	 * Sorts each named permission into one of three sets: its group name if the system assigns
	 * one, otherwise by protection level. Duplicates collapse in the sets. The sets are assigned
	 * even when empty, so they are non-null after findProductDetail.
	 */
	private void extractPermissions(String permissinos,
			ProductDetailInfo info) {
		HashSet<String> groupPerSet = new HashSet<String>();
		HashSet<String> normalPerSet = new HashSet<String>();
		HashSet<String> dangerPerSet = new HashSet<String>();
		String[] tmpArrays = permissinos.split(",");

		PackageManager pm = mActivity.getPackageManager();
		for (String permission : tmpArrays) {
			try {
				Log.i("permission", permission);
				PermissionInfo pInfo = pm.getPermissionInfo(permission,
						PackageManager.GET_META_DATA);
				
				// A grouped permission contributes only its group name, whatever its protection
				// level.
				if(pInfo.group != null) {
					groupPerSet.add(pInfo.group);
				} else {
					switch (pInfo.protectionLevel) {
					case PermissionInfo.PROTECTION_NORMAL:
							normalPerSet.add(pInfo.name);
						break;
					case PermissionInfo.PROTECTION_DANGEROUS:
						Log.i(TAG, "the permission is: " + pInfo.labelRes);
						
							dangerPerSet.add(pInfo.name);
						break;
					// Ungrouped permissions with any other protection level are not recorded.
					default:
						break;
					}
				} 

			} catch (PackageManager.NameNotFoundException e) {
				// Names the package manager does not know are skipped after the stack trace is
				// printed, and the loop continues.
				e.printStackTrace();
			}
		}
		
		info.mGroupSet = groupPerSet;
		info.mNormalSet = normalPerSet;
		info.mDangerSet = dangerPerSet;
	}
	
	/**
	 * Reads attributes flag+"1" through flag+"5", for example "ldpi_screenshot_1" to
	 * "ldpi_screenshot_5", and skips empty ones. The HashSet drops duplicate URLs and does not
	 * keep their order.
	 */
	private void addScreenShotToSet(Element item, ProductDetailInfo info, String flag) {
		for (int i = 1; i <= 5; ++i) {
			String screenshot = item.getAttribute(flag + i);
			if (isScreenShotExit(screenshot)) {
				info.screenShotSet.add(screenshot);
			}
		} 
	}

	/**
	 * Fills the fields shared by ProductInfo and ProductDetailInfo. This overload differs from the
	 * no-argument init.
	 */
	private void init(Element item, ProductInfo info) {
		info.p_id = item.getAttribute("p_id");
		info.product_type = item.getAttribute("product_type");
		info.name = item.getAttribute("name");
		info.price = item.getAttribute("price");
		info.pay_category = item.getAttribute("pay_category");
		info.rating = item.getAttribute("rating");
		info.icon_url = item.getAttribute("icon_url");
		info.short_description = item.getAttribute("short_description");
		info.app_size = item.getAttribute("app_size");
		info.source_type = item.getAttribute("source_type");
		info.author_name = item.getAttribute("author_name");
		
		String count = item.getAttribute("ratings_count");
		// A missing attribute comes back from DOM getAttribute as an empty string, which is stored
		// as "0".
		if (count == null || "".equals(count)) {
			info.ratings_count = "0";
		} else {
			info.ratings_count = count;
		}
		
		Log.i(TAG, "p_id: " + info.p_id + "  " + "name: " + info.name + "  " + "product_type: " + info.product_type);
	}
	
	private boolean isScreenShotExit(String screenshot) {
		if (screenshot != null && !"".equals(screenshot)) {
			return true;
		}
		return false;
	}

	public String makeLoadUrl(String target, String group, String groupId, String Pid) {
		StringBuilder url = new StringBuilder("mx://market");
		url.append("?").append(PARAMETER_KEY_TARGET).append("=").append(target);
		if(group != null && !"".equals(group)) {
			url.append("&").append(PARAMETER_KEY_GROUP).append("=").append(group);
		}
		if (groupId != null && !"".equals(groupId)) {
			url.append("&").append(PARAMETER_GROUP_ID).append("=").append(groupId);
		}
		if (Pid != null && !"".equals(Pid)) {
			url.append("&").append(PARAMETER_PRODUCT_ID).append("=").append(Pid);
		}
		return url.toString();
	}
	
	/**
	 * Joins every entry as key=value with "&" and trims the final "&". Pair order follows
	 * Hashtable iteration, not insertion order, and values are appended as given.
	 */
	public String makeLoadUrl(Hashtable<String, String> table) {
		StringBuilder loadUrl = new StringBuilder("mx://market?");
		Set<String> keySet = table.keySet();
		for(String key : keySet) {
			loadUrl.append(key).append("=").append(table.get(key)).append("&");
		}
		// An empty table leaves no "&", so lastIndexOf returns -1 and substring throws.
		return loadUrl.substring(0, loadUrl.lastIndexOf("&"));
		
	}

	/**
	 * Product fields as read from reply attributes. ratings_count defaults to "0".
	 */
	public static class ProductInfo {
		
		public String special_flag;
		public String p_id;
		public String product_type;
		public String name;
		public String price;
		public String pay_category;
		public String rating;
		public String icon_url;
		public String short_description;
		public String app_size;
		public String author_name;
		public String source_type;
		public String ratings_count = "0";
		
		
		/**
		 * Compares by p_id only. The argument must be a ProductInfo for the cast to succeed, and a
		 * null or empty p_id on the other object never compares equal.
		 */
		public boolean equals(Object obj) {
			if(obj != null) {
				ProductInfo info = (ProductInfo)obj;
				String pid = info.p_id;
				if(pid != null && !"".equals(pid)) {
					return info.p_id.equals(this.p_id) ? true : false;
				} 
			} 
			return false;
		}

	}

	public static class GroupItemInfo {
		public static final String C_ID = "id";
		public static final String C_Name = "name";

		public String id;
		public String name;
		public String iconUrl;
		
		/**
		 * Compares by id under the same rules: the argument must be a GroupItemInfo, and an empty
		 * id never matches.
		 */
		public boolean equals(Object obj) {
			if(obj != null) {
				GroupItemInfo info = (GroupItemInfo)obj;
				String id = info.id;
				if(id != null && !"".equals(id)) {
					return info.id.equals(this.id) ? true : false;
				} 
			} 
			return false;
		}
		
	}
	
	/**
	 * Adds the detail-only attributes, the three permission sets filled by extractPermissions and
	 * the density-specific screenshot URLs.
	 */
	public static class ProductDetailInfo extends ProductInfo {
		
		public String long_description;
		public String version_code;
		public String packagename;
		public String comments_count;
		public String download_count;
		public String publish_time;
		public String version_name;
		
		public Set<String> mGroupSet;
		public Set<String> mNormalSet;
		public Set<String> mDangerSet;
		public HashSet<String> screenShotSet = new HashSet<String>();
		
	}
	
	/**
	 * One request as built by GfanStore; toString returns the XML body.
	 */
	public static class RequsetArgs {
		public String url;
		public String title;
		public String content;
		
		public String loadUrl;
		public String xmlRootName;
		
		/**
		 * Group index: 0 app, 1 game, 2 topic, 3 ebook.
		 */
		public int flag;
		
		/**
		 * True for the category-based groups (app, game, ebook) and false for topics.
		 */
		public boolean isCategory;
		
		/**
		 * The map content was built from. It is null for group and category requests.
		 */
		public HashMap<String, String> mArgs;
		
		public String sourceType;
		
		@Override
		public String toString() {
			return content; 
		}
		
		/**
		 * Updates one entry and regenerates content from the whole map, restoring the default root
		 * if it is missing. Example: changeValue("start_position", "10") on a search request
		 * rebuilds the body with the new value. It does nothing when mArgs is null.
		 */
		public void changeValue(String key, String vaule) {
			if(mArgs != null) {
				mArgs.put(key, vaule);
				if(xmlRootName == null || "".equals(xmlRootName)) {
					xmlRootName = REQUEST_XML_ROOT_NAME;
				}
				content = XmlWriter.buildXml(xmlRootName, mArgs);
			}
		}
		
	}
	

}
