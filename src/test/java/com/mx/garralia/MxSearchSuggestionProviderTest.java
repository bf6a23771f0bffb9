package com.mx.garralia;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.mx.garralia.app.plurk.MxPlurkSearchSuggestionProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MxSearchSuggestionProviderTest {

    /** The address bar's own query path. */
    private static List<UrlSuggestionProvider.UrlSuggestion> typed(UrlSuggestionAdapter adapter, String text) {
        return adapter.doFilter(text, true);
    }

    @Test
    public void queriesGoToTheCurrentProviderOrElseTheDefault() {
        Application app = RuntimeEnvironment.getApplication();
        MxSearchSuggestionProvider registry = MxSearchSuggestionProvider.getInstance();
        registry.registerProvider("provider://default", new MxSearchSuggestionProvider.SearchSuggestionProvider() {
            public List<UrlSuggestionProvider.UrlSuggestion> query(String uri, String query, String order) {
                List<UrlSuggestionProvider.UrlSuggestion> list = new ArrayList<UrlSuggestionProvider.UrlSuggestion>();
                UrlSuggestionProvider.UrlSuggestion s = new UrlSuggestionProvider.UrlSuggestion();
                s.url = "default:" + query;
                list.add(s);
                return list;
            }
        });
        registry.registerProvider("plurk://search", new MxPlurkSearchSuggestionProvider(app));
        UrlSuggestionAdapter adapter = new UrlSuggestionAdapter(app, null);

        registry.setCurrentProvider("plurk://search");
        List<UrlSuggestionProvider.UrlSuggestion> list = typed(adapter, "tea");
        assertEquals(2, list.size());
        assertEquals("plurk://search?type=plurk&keyword= \"tea\"", list.get(0).url);

        registry.setCurrentProvider(null);
        assertEquals("default:tea", typed(adapter, "tea").get(0).url);

        registry.setCurrentProvider("market://search");
        assertEquals("default:tea", typed(adapter, "tea").get(0).url);
        adapter.stopFilter();
    }
}
