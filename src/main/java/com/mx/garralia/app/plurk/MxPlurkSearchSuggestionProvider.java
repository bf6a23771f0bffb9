package com.mx.garralia.app.plurk;

import android.content.Context;

import com.mx.garralia.MxSearchSuggestionProvider;
import com.mx.garralia.UrlSuggestionProvider;

import java.util.ArrayList;
import java.util.List;

public class MxPlurkSearchSuggestionProvider implements
    MxSearchSuggestionProvider.SearchSuggestionProvider {
    private Context mContext;
    ArrayList<UrlSuggestionProvider.UrlSuggestion> suggestList;
    
    public static final String PLURK_SUGGESTION_PROVIDER = "plurk://search";
    
    /**
     * Entries are stored up front so that query can fill index 0 for plurks and index 1 for users.
     */
    public MxPlurkSearchSuggestionProvider(Context c) {
        suggestList = new ArrayList<UrlSuggestionProvider.UrlSuggestion>();
        mContext = c;
        UrlSuggestionProvider.UrlSuggestion sug = new UrlSuggestionProvider.UrlSuggestion();
        if (!suggestList.contains(sug)) {
            suggestList.add(sug);
        }
        sug = new UrlSuggestionProvider.UrlSuggestion();
        if (!suggestList.contains(sug)) {
            suggestList.add(sug);
        }
    }

    /**
     * A null query is treated as empty, so the labels and urls then end with an empty keyword.
     */
    public List<? extends MxSearchSuggestionProvider.SuggestionResult> query(String uri,
            String query, String order) {
        ArrayList<UrlSuggestionProvider.UrlSuggestion> list = null;
        // suggestions are only offered alongside history queries
        if ("content://mx.history".equals(uri)) {
            if (query == null) {
                query = "";
            }
            // For example, abc is labelled ` "abc"`, quotes included; the url keyword and
            // queryString keep abc as typed.
            String label = " \"" + query + "\"";
            UrlSuggestionProvider.UrlSuggestion sug = suggestList.get(0);
            sug.textLine1 = mContext.getString(R.string.plurk_search_plurks) + label; 
            sug.url = PLURK_SUGGESTION_PROVIDER + "?type=plurk&keyword=" + query;
            sug.iconResId = R.drawable.plurk_favicon;
            sug.queryString = query;
            sug = suggestList.get(1);
            sug.textLine1 = mContext.getString(R.string.plurk_search_users) + label;  
            sug.url = PLURK_SUGGESTION_PROVIDER + "?type=user&keyword=" + query;            
            sug.iconResId = R.drawable.plurk_fav_ic;
            sug.queryString = query;
            list = suggestList;
        } 
        return list;
    }
}
