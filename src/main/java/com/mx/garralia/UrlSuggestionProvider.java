/*
 * Builds the ordered list of address-bar suggestions from the browser's history and bookmark
 * tables, a top-sites JSON file, typed-URL completions and, for the online source, the Google or
 * Baidu suggestion service. query picks the sources from the uri string and calls the gatherers in
 * a fixed order. Each gatherer appends to one shared list, and most return early once the list
 * holds MAX_SUGGESTIONS entries. UrlSuggestion.equals compares urls case-insensitively, so the
 * contains checks drop a later row whose url is already listed and the earlier source keeps its
 * place. Parsed top-site data and search-engine favicons sit in static weak caches shared by all
 * instances.
 */
package com.mx.garralia;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.mx.garralia.app.plurk.R;
import com.mx.calsato.MxHttpClient;
import com.mx.utils.Log;
import com.mx.utils.StringUtils;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlSuggestionProvider implements MxSearchSuggestionProvider.SearchSuggestionProvider {
	public static final String URI_PROVIDER = "provider://default";
	public static final String URI_HISTORY = "content://mx.history";
	public static final String URI_ONLINE_SUGGESTION = "content://suggestion.searchengine";
	private static final String sGoogleSearchSuggestionUrl = "http://suggestqueries.google.cn/complete/search?output=maxthon&client=maxthon&hjson=t&qu={searchTerms}";
	private static final String sBaiduSearchSuggestionUrl = "http://suggestion.baidu.com/su?wd={searchTerms}&t={time}&ie=utf-8";
	private static final String sGoogleUrl = "http://www.google.com/search?client=aff-os-maxthon&channel=channel1&q=%s";
	private static final String sBaiduUrl = "http://wap.baidu.com/s?from=1097d&word=%s";

	private Context mContext;
	/**
	 * Checked by the history, bookmark, top-site and online gatherers before and during their
	 * work; addDefaultSearchSuggestion and the URL completions add rows without consulting it.
	 */
	private final static int MAX_SUGGESTIONS = 20;
	/**
	 * The three placeholders are filled by prepareUrlArgs, so a url matches when the query starts
	 * it, follows a scheme's "://" or follows a dot.
	 */
	private static final String sUrlSelection = "url LIKE ? OR url LIKE ? OR url LIKE ? ";
	/**
	 * Substring match on title or url, used by the level-2 history query with the query wrapped in
	 * % on both sides.
	 */
	private static final String sUrlTitleSelection = "title LIKE ? OR url LIKE ? ";
	/**
	 * Most-visited rows come first, and ties go to the most recent visit.
	 */
	private static final String sHistoryOrder = "visits DESC, last_visit DESC";
	/**
	 * Null passes no ORDER BY, so bookmarks come back in the database's own order.
	 */
	private static final String sBookmarkOrder = null;
	/**
	 * Decoded favicons keyed by the host string given to getIcon; the map is created lazily.
	 */
	private static WeakHashMap<String, Bitmap> sSearchEngineIcons;
	/**
	 * Held weakly so the parsed array can be collected; it is then reloaded from file on the next
	 * use.
	 */
	private static WeakReference<TopSite[]> sTopSitesRef;
	/**
	 * Shown as the first four suggestions for empty input; these rows carry no url.
	 */
	private static String[] sUrlPrefixs = { "wap.", "3g.", "m.", "www." };
	private static String[] sUrlShema = { "http://", "https://" };
	
	private static class TopSite {
		String title;
		String url;
		String[] keywords;
	}

	private static final String[] prepareUrlArgs(String queryString) {
		String[] ret = new String[3];
		ret[0] = queryString + '%';
		ret[1] = "%://" + queryString + '%';
		ret[2] = '%' + "." + queryString + '%';
		return ret;
	}

	public UrlSuggestionProvider(Context context) {
		mContext = context;
	}

	@Override
	public List<UrlSuggestion> query(String uri, String queryString, String order) {
		Log.v("UrlSuggestionProvider", "query; dataSrc:" + uri + "; queryString:" + queryString);
		// Null becomes the empty string, which takes the empty-input branch below.
		String query = queryString == null ? "" : queryString;// don't trim
		ArrayList<UrlSuggestion> list = new ArrayList<UrlSuggestion>();
		// Empty input lists the prefixes, frequent history and bookmarks, then every top site with
		// a url, because an empty query prefix-matches every url.
		if (TextUtils.isEmpty(query)) {
			getEmptyInputSuggestion(list);
			getSuggestionFromTopSites(list, "");
		} else {
			// The call order sets the ranking: history with more than five visits, top sites,
			// bookmark url matches, the search row and completions, rarer history, and finally
			// title-or-url substring matches. Each later step only adds urls not yet listed.
			if (uri.equals(URI_HISTORY)) {
				Log.v("UrlSuggestionProvider", "query from history & bookmark");
				getLevel1SuggestionFromHistory(list, query, true);
				getSuggestionFromTopSites(list, query);
				getLevel1SuggestionFromBookmark(list, query);
				addDefaultSearchSuggestion(list, query);
				addAutoCompleteSuggestions(list, query);
				getLevel1SuggestionFromHistory(list, query, false);
				getLevel2SuggestionFromHistory(list, query);
				getLevel2SuggestionFromBookmark(list, query);
			}
			// The service is chosen by a substring of the configured search-engine URL; if that
			// URL names neither service, the list stays empty.
			if (uri.equals(URI_ONLINE_SUGGESTION)) {
				Log.v("UrlSuggestionProvider", "query from network");
				String searchEngine = BrowserSettings.getInstance().searchEngineURL;
				if (searchEngine.contains("google"))
					getSearchSuggestionFromGoogle(list, query);
				else if (searchEngine.contains("baidu"))
					getSearchSuggestionFromBaidu(list, query);
			}
		}
		return list;
	}

	private void addDefaultSearchSuggestion(List<UrlSuggestion> suggestList,
			String query) {
		// URL-like input gets no search row, since it already reads as an address.
		if (TextUtils.isEmpty(query) || StringUtils.URL_PATTERN.matcher(query).matches())
			return;
		UrlSuggestion searchSug = new UrlSuggestion();
		searchSug.textLine1 = query;
		searchSug.textLine2 = mContext.getString(R.string.search_suggestion);
		searchSug.url = BrowserSettings.getInstance().generateSearchEngineUrl(searchSug.textLine1);
		searchSug.iconResId = R.drawable.addr_btn_search;
		searchSug.queryString = query;
		// With more than three entries the search row is inserted at index 2, so a list of five
		// makes it the third row; otherwise it is appended.
		if(suggestList.size()>3)
			suggestList.add(2, searchSug);
		else
			suggestList.add(searchSug);
	}

	private void mergeUrlSubfixSuggestionsToResult(
			List<UrlSuggestion> suggestList, String str, String query) {
		Log.v("UrlSuggestProvider", "auto complete url: " + str);
		UrlSuggestion sug = new UrlSuggestion();
		sug.textLine1 = str;
		sug.queryString = query;
		sug.url = str;
		// Completion rows have no second line or icon, and their url doubles as the shown text; a
		// url already listed is not added again.
		if (!suggestList.contains(sug)) {
			suggestList.add(sug);
		}

	}
	
	private boolean isChineseVersion() {
		// The comparison ignores case; the extra .cn and .com.cn completions depend on this
		// result.
		return MxBrowserProperties.getInstance().getCountryCode()
				.equalsIgnoreCase("cn");
	}

	private void addAutoCompleteSuggestions(List<UrlSuggestion> suggestList,
			String queryStr) {
		if (suggestList.size() >= MAX_SUGGESTIONS)
			return;
		String query = queryStr.toLowerCase();
		if (query.matches("h|ht|htt|http(s)?(:|:/|://)?")) {
			// http（s）?:?／?／?
			String str;
			if(!query.startsWith("https")){
				str = "http://";
				mergeUrlSubfixSuggestionsToResult(suggestList, str, queryStr);
			}
			str = "https://";
			mergeUrlSubfixSuggestionsToResult(suggestList, str, queryStr);
		} else {
			String str = query;
			if (str.startsWith("http://") || str.startsWith("https://")) {
				int pos = str.indexOf("://");
				str = str.substring(pos + "://".length());
			} else {
				query = "http://" + query;
			}
			// Only a bare host of letters, digits, underscores, hyphens and dots is completed; a
			// slash or any other character skips completion entirely.
			if (str.matches("[0-9A-Za-z][0-9A-Za-z_\\-\\.]*")) {
				// The lookahead regex is true when str contains none of ".com", ".cn", ".net" or
				// "/", meaning no known suffix has been typed yet.
				if(str.matches("^((?!(\\.com\\.?|\\.cn\\.?|\\.net\\.?|/)).)*$")){
					//	www.ict,not www.ict.
					if (str.endsWith(".c")) {
						mergeUrlSubfixSuggestionsToResult(suggestList, query
								+ "om", queryStr);
						if (isChineseVersion()) {
							mergeUrlSubfixSuggestionsToResult(suggestList, query
									+ "n", queryStr);
							mergeUrlSubfixSuggestionsToResult(suggestList, query
									+ "om.cn", queryStr);
						}
					} else if (str.endsWith(".co")) {
						// A half-typed ".co" completes to ".com", plus ".com.cn" for the cn
						// country code.
						mergeUrlSubfixSuggestionsToResult(suggestList, query + "m",
								queryStr);
						if (isChineseVersion()) {
							mergeUrlSubfixSuggestionsToResult(suggestList, query
									+ "m.cn", queryStr);
						}
					}
					// a bare "www." gets no suffix
					else if(str.equals("www."))
						;
					// ict
					else if(str.matches("^[0-9a-z].*")){
						// ict.
						if (query.endsWith(".")) {
							query = query.substring(0, query.length()-1);
						}
						// ict.com
						mergeUrlSubfixSuggestionsToResult(suggestList, query + ".com", queryStr);
						if (isChineseVersion()) {
							// ict.cn
							mergeUrlSubfixSuggestionsToResult(suggestList, query
									+ ".cn", queryStr);
							// ict.com.cn
							mergeUrlSubfixSuggestionsToResult(suggestList, query
									+ ".com.cn", queryStr);
						}
					}
				}else{
					//	www.ict.com or www.ict.com.
					if(str.matches(".*(\\.com)(\\.?)$") && str.indexOf('/')==-1 && isChineseVersion()){
						if (query.endsWith(".")) {
							query = query.substring(0, query.length()-1);
						}
						mergeUrlSubfixSuggestionsToResult(suggestList, query + ".cn", queryStr);
					}
				}
			}
		}
	}

	/**
	 * Turns each history row into a suggestion, with the title on line one and the url on line
	 * two, and skips urls already listed. The favicon blob is decoded when present; otherwise the
	 * history drawable is used. The cursor is closed in finally, so callers must not use it
	 * afterwards.
	 */
	private void addToListFromHistoryCursor(List<UrlSuggestion> suggestList,
			Cursor c, String strPrefix) {
		// A null cursor adds nothing.
		if (c != null) {
			try {
				int idxTitle = c
						.getColumnIndexOrThrow("title");
				int idxUrl = c.getColumnIndexOrThrow("url");
				int idxIcon = c
						.getColumnIndexOrThrow("favicon");
				boolean next = c.moveToFirst();
				while (next) {
					UrlSuggestion model = new UrlSuggestion();
					model.textLine1 = c.getString(idxTitle);
					model.textLine2 = c.getString(idxUrl);
					model.url = model.textLine2;
					model.queryString = strPrefix;
					// The duplicate test runs before the blob is read, so skipped rows cost no
					// bitmap decode.
					if (suggestList.contains(model))
						;
					else {
						byte[] b = c.getBlob(idxIcon);
						if (b != null)
							model.setIcon(BitmapFactory.decodeByteArray(b, 0,
									b.length));
						else
							model.setIcon(R.drawable.addr_search_category_history);
						suggestList.add(model);
						Log.v("UrlSuggestionProvider", "history url:" + model.url);
					}
					next = c.moveToNext();
					// Tested after each row, so reading stops at the cap even when the cursor
					// holds more rows.
					if (suggestList.size() >= MAX_SUGGESTIONS)
						break;
				}
			} finally {
				c.close();
			}
		}
	}

	/**
	 * Works like the history variant; it differs only in the fallback bookmark drawable and the
	 * log text.
	 */
	private void addToListFromBookmarkCursor(List<UrlSuggestion> suggestList,
			Cursor c, String strPrefix) {
		if (c != null) {
			try {
				int idxTitle = c
						.getColumnIndexOrThrow("title");
				int idxUrl = c
						.getColumnIndexOrThrow("url");
				int idxIcon = c
						.getColumnIndexOrThrow("favicon");
				boolean next = c.moveToFirst();
				while (next) {
					UrlSuggestion model = new UrlSuggestion();
					model.textLine1 = c.getString(idxTitle);
					model.textLine2 = c.getString(idxUrl);
					model.url = model.textLine2;
					model.queryString = strPrefix;
					if (suggestList.contains(model))
						;
					else {
						byte[] b = c.getBlob(idxIcon);
						if (b != null)
							model.setIcon(BitmapFactory.decodeByteArray(b, 0,
									b.length));
						else
							model.setIcon(R.drawable.addr_search_category_bookmark);
						suggestList.add(model);
						Log.v("UrlSuggestionProvider", "book mark url:" + model.url);
					}
					next = c.moveToNext();
					if (suggestList.size() >= MAX_SUGGESTIONS)
						break;
				}
			} finally {
				c.close();
			}
		}
	}

	/**
	 * Suggestions for an empty input: url prefixes, often visited history and bookmarks.
	 * 
	 * @param suggestList
	 */
	private void getEmptyInputSuggestion(List<UrlSuggestion> suggestList) {
		if (suggestList.size() >= MAX_SUGGESTIONS)
			return;
		for (int i = 0; i < sUrlPrefixs.length; i++) {
			UrlSuggestion sug = new UrlSuggestion();
			// With a null url these rows never compare equal to another row, so they are never
			// deduplicated.
			sug.queryString = null;
			sug.textLine1 = sUrlPrefixs[i];
			suggestList.add(sug);
		}
		if (suggestList.size() >= MAX_SUGGESTIONS)
			return;
		SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
		// History rows with more than three visits, most-visited first.
		Cursor c = db.query("history",
				MxTableDefine.HISTORY_PROJECTION, "visits > 3 ", null, null, null, sHistoryOrder);
		addToListFromHistoryCursor(suggestList, c, null);
		if (suggestList.size() >= MAX_SUGGESTIONS)
			return;
		// Only type=0 bookmark rows are read, in database order.
		c = db.query("bookmark", MxTableDefine.BOOKMARK_PROJECTION,
				"type=0", null, null, null, sBookmarkOrder);
		addToListFromBookmarkCursor(suggestList, c, null);
	}

	private void getLevel1SuggestionFromHistory(List<UrlSuggestion> suggestList,
			String query, boolean isHighLevel) {
		if (suggestList.size() >= MAX_SUGGESTIONS)
			return;
		SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
		// isHighLevel splits history at five visits, so frequent pages rank above top sites and
		// bookmarks while rarer ones follow the completions.
		String selection = isHighLevel ? "visits > 5 AND (" + sUrlSelection + ")"
				: "visits <= 5 AND (" + sUrlSelection + ")";
		Cursor c = db.query("history",
				MxTableDefine.HISTORY_PROJECTION, selection, prepareUrlArgs(query), null, null,
				sHistoryOrder);
		addToListFromHistoryCursor(suggestList, c, query);
	}

	private void getLevel1SuggestionFromBookmark(List<UrlSuggestion> suggestList,
			String query) {
		if (suggestList.size() >= MAX_SUGGESTIONS)
			return;
		String selection = "type=0 AND ( "
				+ sUrlSelection + ") ";
		SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
		Cursor c = db.query("bookmark",
				MxTableDefine.BOOKMARK_PROJECTION, selection, prepareUrlArgs(query), null, null,
				sBookmarkOrder);
		addToListFromBookmarkCursor(suggestList, c, query);
	}

	private void getLevel2SuggestionFromHistory(List<UrlSuggestion> suggestList,
			String query) {
		if (suggestList.size() >= MAX_SUGGESTIONS)
			return;
		SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
		String s = '%' + query + '%';
		Cursor c = db.query("history",
				MxTableDefine.HISTORY_PROJECTION, sUrlTitleSelection, new String[] { s, s }, null,
				null, sHistoryOrder);
		addToListFromHistoryCursor(suggestList, c, query);
	}

	private void getLevel2SuggestionFromBookmark(List<UrlSuggestion> suggestList,
			String query) {
		if (suggestList.size() >= MAX_SUGGESTIONS)
			return;
		SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
		String s = '%' + query + '%';
		String selection = "type=0 AND ( title LIKE ? OR url LIKE ? ) ";
		Cursor c = db.query("bookmark",
				MxTableDefine.BOOKMARK_PROJECTION, selection, new String[] { s, s }, null,
				null, sBookmarkOrder);
		addToListFromBookmarkCursor(suggestList, c, query);
	}

	private void getSuggestionFromTopSites(List<UrlSuggestion> suggestList,
			String query) {
		if (suggestList.size() >= MAX_SUGGESTIONS)
			return;
		// The cached array is reused while it is reachable. A failed load caches nothing, so the
		// next call tries to read the file again.
		TopSite[] topsites = sTopSitesRef != null ? sTopSitesRef.get() : null;
		if (topsites == null) {
			topsites = loadTopSites();
			if (topsites != null) {
				sTopSitesRef = new WeakReference<TopSite[]>(topsites);
			}
		}
		if (topsites != null) {
			//level 1 suggestion
			getLevel1SuggestionFromTopSites(suggestList, topsites, query);
			//level 2 suggestion
			getLevel2SuggestionFromTopSites(suggestList, topsites, query);
		}
	}

	private void getLevel1SuggestionFromTopSites(List<UrlSuggestion> suggestList,
			TopSite[] topsites, String query) {
		for (int i = 0; i < topsites.length; i++) {
			if (suggestList.size() >= MAX_SUGGESTIONS)
				break;
			TopSite topsite = topsites[i];
			if (topsite == null || topsite.url == null)
				continue;
			// These are the same three positions as prepareUrlArgs, but String matching here is
			// case-sensitive.
			if (topsite.url.startsWith(query)
					|| topsite.url.contains("://" + query)
					|| topsite.url.contains("." + query)) {
				mergeTopsitesToSuggestionList(suggestList, topsite, query);
			}
		}
	}
	
	// level 2: match the query against the top site keywords
	private void getLevel2SuggestionFromTopSites(List<UrlSuggestion> suggestList,
			TopSite[] topsites, String query) {
		// Keywords were lowercased at load, so the query is lowercased to match them. One matching
		// keyword is enough, and the break skips the site's remaining keywords.
		String lowercaseQuery = query.toLowerCase();
		for (int i = 0; i < topsites.length; i++) {
			if (suggestList.size() >= MAX_SUGGESTIONS)
				break;
			TopSite topsite = topsites[i];
			if(topsite != null && topsite.keywords != null ){
				for(String keyword: topsite.keywords){
					if(!TextUtils.isEmpty(keyword) && keyword.startsWith(lowercaseQuery)){
						mergeTopsitesToSuggestionList(suggestList, topsite, query);
						break;
					}
				}
			}
		}
	}
	
	private void mergeTopsitesToSuggestionList(List<UrlSuggestion> suggestList, TopSite topsite, String queryString){
		UrlSuggestion sug = new UrlSuggestion();
		sug.textLine1 = topsite.title;
		sug.textLine2 = topsite.url;
		sug.url = topsite.url;
		sug.queryString = queryString;
		// Top-site rows are deduplicated by url like every other source.
		if (!suggestList.contains(sug)) {
			suggestList.add(sug);
		}
	}

	private void getSearchSuggestionFromGoogle(List<UrlSuggestion> suggestList,
			String query) {
		if (suggestList.size() >= MAX_SUGGESTIONS)
			return;
		// "http://suggestqueries.google.cn/complete/search?output=maxthon&client=maxthon&hjson=t&qu=gogle";
		String url;
		try {
			// The query is URL-encoded as UTF-8 before it replaces {searchTerms}; an encoding
			// failure abandons the online lookup.
			url = sGoogleSearchSuggestionUrl.replace("{searchTerms}", URLEncoder
					.encode(query, "UTF-8"));
		} catch (UnsupportedEncodingException ex) {
			Log.w("UrlSuggestionProvider", "getSearchSuggestionFromGoogle; " + ex);
			return;
		}
		MxHttpClient http = new MxHttpClient();
		String ret = null;
		try {
			// Network failures are logged and leave ret null, which yields no rows.
			ret = http.getBodyString(url);
		} catch (ClientProtocolException ex) {
			Log.w("UrlSuggestionProvider", "getSearchSuggestionFromGoogle; " + ex);
		} catch (IOException ex) {
			Log.w("UrlSuggestionProvider", "getSearchSuggestionFromGoogle; " + ex);
		}
		if (ret != null) {
			try {
				// Element 1 of the response array is read as a list of entries whose first string
				// is the suggestion text. Any shape mismatch throws JSONException and keeps the
				// rows added so far.
				JSONArray jarray = new JSONArray(ret).getJSONArray(1);
				// The icon is looked up once per response and may cost a network fetch on a cache
				// miss.
				Bitmap icon = getIcon("http://www.google.com.hk");
				for (int i = 0; i < jarray.length(); i++) {
					if (suggestList.size() >= MAX_SUGGESTIONS)
						break;
					UrlSuggestion sug = new UrlSuggestion();
					sug.textLine1 = jarray.getJSONArray(i).getString(0);
					sug.textLine2 = "Google \"" + sug.textLine1 + "\"";
					sug.queryString = query;
					try {
						// replace is used rather than format, so only the literal %s is
						// substituted.
						sug.url = sGoogleUrl.replace("%s",
								URLEncoder.encode(sug.textLine1, "UTF-8"));
					} catch (UnsupportedEncodingException ex) {
						continue;
					}
					sug.setIcon(icon);
					suggestList.add(sug);
				}
			} catch (JSONException ex) {
				Log.w("UrlSuggestionProvider", "parse google suggestion." + ex);
			}
		}
	}

	private void getSearchSuggestionFromBaidu(List<UrlSuggestion> suggestList,
			String query) {
		if (suggestList.size() >= MAX_SUGGESTIONS)
			return;
		/* example query url: http://suggestion.baidu.com/su?wd=g&t=389&ie=utf-8 */
		String url;
		try {
			// The current time in milliseconds fills {time}, so each request gets a distinct URL.
			url = sBaiduSearchSuggestionUrl.replace("{searchTerms}", URLEncoder
					.encode(query, "UTF-8")).replace("{time}",
					Long.toString(System.currentTimeMillis()));
		} catch (UnsupportedEncodingException ex) {
			Log.w("UrlSuggestionProvider", "getSearchSuggestionFromBaidu; " + ex);
			return;
		}
		MxHttpClient http = new MxHttpClient();
		String ret = null;
		try {
			ret = http.getBodyString(url);
		} catch (ClientProtocolException ex) {
			Log.w("UrlSuggestionProvider", "getSearchSuggestionFromBaidu; " + ex);
		} catch (IOException ex) {
			Log.w("UrlSuggestionProvider", "getSearchSuggestionFromBaidu; " + ex);
		}
		if (ret != null) {
			// baidu
			// return json object like below:
			// window.baidu.sug({q:'g',p:false,s:['谷歌','高数','高考','gg','工作服','高中','公式','高明',]});
			int first = ret.indexOf('{');
			int last = ret.lastIndexOf('}');
			if (first > -1 && last > -1) {
				try {
					JSONObject jobj = new JSONObject(ret.substring(first, last + 1));
					JSONArray jarray = jobj.getJSONArray("s");
					Bitmap icon = getIcon("http://www.baidu.com");
					for (int i = 0; i < jarray.length(); i++) {
						if (suggestList.size() >= MAX_SUGGESTIONS)
							break;
						UrlSuggestion sug = new UrlSuggestion();
						sug.textLine1 = jarray.getString(i);
						sug.textLine2 = "Baidu \"" + sug.textLine1 + "\"";
						sug.queryString = query;
						try {
							sug.url = sBaiduUrl.replace("%s", URLEncoder
									.encode(sug.textLine1, "UTF-8"));
						} catch (UnsupportedEncodingException ex) {
							continue;
						}
						sug.setIcon(icon);
						suggestList.add(sug);
					}
				} catch (JSONException ex) {
					Log.w("UrlSuggestionProvider", "getSearchSuggestionFromBaidu; "
							+ "parse baidu suggestion:" + ex);
				}
			}
		}
	}

	private static final TopSite[] loadTopSites() {
		// Returns null when the file is missing or empty, lacks a topsites key, or fails top-level
		// parsing.
		final String jsonStr = readFile(MxBrowserProperties.getInstance().getResourceFileName("topsites"));
		if (!TextUtils.isEmpty(jsonStr)) {
			try {
				JSONObject json = new JSONObject(jsonStr);
				if (json.has("topsites")) {
					JSONArray topsites = json.getJSONArray("topsites");
					TopSite[] targetTopsites = new TopSite[topsites.length()];
					for (int i = 0; i < topsites.length(); i++) {
						try {
							TopSite topsite = new TopSite();
							JSONObject jsite = topsites.getJSONObject(i);
							if (jsite.has("title")) {
								topsite.title = jsite.getString("title");
							}
							if(jsite.has("keywords")){
								String keywords = jsite.getString("keywords");
								if(!TextUtils.isEmpty(keywords)){
									// Keywords are one semicolon-separated string, lowercased here
									// once; for example, "Ict;News" gives ["ict","news"].
									topsite.keywords = keywords.toLowerCase().split(";");
								}
							}
							if (jsite.has("url")) {
								topsite.url = jsite.getString("url");
							}
							targetTopsites[i] = topsite;
						} catch (JSONException ex) {
							Log.w("UrlSuggestionProvider",  "parse topsites item error:" + ex);
							ex.printStackTrace();
						}
					}
					return targetTopsites;
				}
			} catch (JSONException ex) {
				Log.w("UrlSuggestionProvider",  "parse topsites error:" + ex);
				ex.printStackTrace();

			}
		}
		return null;
	}

	private final static String readFile(String filepath) {
		// Reads in 1024-char chunks through FileReader, which uses the platform default charset.
		// Returns null on any read failure and closes the reader in finally.
		StringBuffer jsonBuffer = new StringBuffer();
		FileReader fr = null;
		try {
			fr = new FileReader(filepath);
			char[] tempBuffer = new char[1024];
			int len = 0;
			while ((len = fr.read(tempBuffer)) != -1) {
				jsonBuffer.append(tempBuffer, 0, len);
			}
			return jsonBuffer.toString();
		} catch (FileNotFoundException e) {
			Log.e("UrlSuggestionProvider", "read topsites file" + e);
		} catch (IOException ex) {
			Log.e("UrlSuggestionProvider", "read topsites file" + ex);
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
					Log.e("UrlSuggestionProvider", "close file reader " + e);
				}
			}
		}
		return null;
	}

	/**
	 * Serves favicons from sSearchEngineIcons, which is created with capacity 1 on the first call.
	 */
	private static Bitmap getIcon(String host) {
		if (sSearchEngineIcons == null)
			sSearchEngineIcons = new WeakHashMap<String, Bitmap>(1);
		Bitmap icon = sSearchEngineIcons.get(host);
		// On a miss the icon is fetched from host + "/favicon.ico". A failed fetch caches nothing,
		// and a failed decode stores null, so both cases return null, which setIcon(Bitmap)
		// ignores.
		if (icon == null) {
			// /favicon.ico
			MxHttpClient http = new MxHttpClient();
			byte[] bitmapData = null;
			String iconurl = host + "/favicon.ico";
			try {
				bitmapData = http.getBody(iconurl);
			} catch (ClientProtocolException ex) {
				Log.w("UrlSuggestionProvider", "get icon;" + iconurl, ex);
			} catch (IOException ex) {
				Log.w("UrlSuggestionProvider", "get icon;" + iconurl, ex);
			}
			if (bitmapData != null) {
				Bitmap bm = BitmapFactory.decodeByteArray(bitmapData, 0,
						bitmapData.length);
				sSearchEngineIcons.put(host, bm);
			}
			icon = sSearchEngineIcons.get(host);
		}
		return icon;
	}

	/**
	 * Row model: textLine1 and textLine2 are the two display lines, url is the target and
	 * queryString is the input that produced the row. The icon is either a weakly held bitmap or a
	 * drawable resource id.
	 */
	public static class UrlSuggestion extends MxSearchSuggestionProvider.SuggestionResult {
		public String textLine1;
		public String textLine2;
		public String queryString;
		public String url;
		public WeakReference<Bitmap> icon = null;
		public int iconResId = 0;

		/**
		 * The bitmap and the resource icon exclude each other, so setting one clears the other; a
		 * null bitmap or a zero id leaves the current icon unchanged.
		 */
		public UrlSuggestion setIcon(Bitmap b) {
			if (b != null) {
				icon = new WeakReference<Bitmap>(b);
				iconResId = 0;
			}
			return this;
		}

		public UrlSuggestion setIcon(int resid) {
			if (resid != 0) {
				iconResId = resid;
				icon = null;
			}
			return this;
		}

		/**
		 * Equality is a case-insensitive url match. A null url equals nothing, which is why
		 * url-less rows pass every contains check.
		 */
		@Override
		public boolean equals(Object o) {
			return o != null && o instanceof UrlSuggestion && url != null
					&& url.equalsIgnoreCase(((UrlSuggestion) o).url);
		}
	}

}
