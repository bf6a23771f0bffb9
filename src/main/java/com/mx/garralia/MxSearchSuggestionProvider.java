package com.mx.garralia;

import java.util.HashMap;
import java.util.List;

/**
 * In-process registry of suggestion sources for the address bar. Each source is registered under
 * a name such as "provider://default" or "plurk://search"; the view on screen picks the current
 * one, and queries go to it. With no current source, or one never registered, the default answers.
 */
public final class MxSearchSuggestionProvider {

    private static final String DEFAULT_PROVIDER = "provider://default";

    private static MxSearchSuggestionProvider sInstance;

    private final HashMap<String, SearchSuggestionProvider> mProviders = new HashMap<String, SearchSuggestionProvider>();

    private String mCurrentProvider = null;

    public static synchronized MxSearchSuggestionProvider getInstance() {
        if (sInstance == null) {
            sInstance = new MxSearchSuggestionProvider();
        }
        return sInstance;
    }

    private MxSearchSuggestionProvider() {
    }

    /**
     * A later registration under the same name replaces the earlier one.
     */
    public synchronized void registerProvider(String uri, SearchSuggestionProvider provider) {
        mProviders.put(uri, provider);
    }

    /**
     * @param uri a registered name, or null for the default source
     */
    public synchronized void setCurrentProvider(String uri) {
        mCurrentProvider = uri;
    }

    /**
     * @param dataUri the kind of data asked for, e.g. "content://mx.history"
     * @return the current source's answer, or null when no source is registered
     */
    public List<? extends SuggestionResult> query(String dataUri, String query, String order) {
        SearchSuggestionProvider provider;
        synchronized (this) {
            provider = mCurrentProvider == null ? null : mProviders.get(mCurrentProvider);
            if (provider == null) {
                provider = mProviders.get(DEFAULT_PROVIDER);
            }
        }
        return provider == null ? null : provider.query(dataUri, query, order);
    }

    public interface SearchSuggestionProvider {
        List<? extends SuggestionResult> query(String uri, String query, String order);
    }

    /**
     * Base of every suggestion row a source returns.
     */
    public static class SuggestionResult {
    }
}
