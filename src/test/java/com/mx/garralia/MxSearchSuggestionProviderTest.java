/*
 * Registers suggestion providers by name in the shared MxSearchSuggestionProvider and runs typed
 * text through a UrlSuggestionAdapter. The first test switches the current provider and checks
 * that the plurk provider answers under its own name, while a null or never-registered name gets
 * the default provider's search suggestion. The second writes a top-sites file in which one entry
 * has no url and checks that the other entry and the search suggestion still appear.
 */
package com.mx.garralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mx.garralia.app.plurk.MxPlurkSearchSuggestionProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MxSearchSuggestionProviderTest {

    /**
     * A linear scan by url equality; the wanted url is the receiver of equals, so a suggestion
     * with a null url simply does not match.
     */
    private static boolean offersSearch(List<UrlSuggestionProvider.UrlSuggestion> list, String url) {
        for (UrlSuggestionProvider.UrlSuggestion s : list) {
            if (url.equals(s.url)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void addressBarQueriesGoToTheCurrentProviderOrElseTheDefault() {
        Application app = RuntimeEnvironment.getApplication();
        MxSearchSuggestionProvider registry = MxSearchSuggestionProvider.getInstance();
        // The registry is a shared instance, so each test registers the default provider itself
        // instead of relying on the other test.
        registry.registerProvider("provider://default", new UrlSuggestionProvider(app));
        registry.registerProvider("plurk://search", new MxPlurkSearchSuggestionProvider(app));
        UrlSuggestionAdapter adapter = new UrlSuggestionAdapter(app, null);
        // The search-engine address for the same text, used to spot the default provider's search
        // row.
        String search = BrowserSettings.getInstance().generateSearchEngineUrl("green tea");

        registry.setCurrentProvider("plurk://search");
        List<UrlSuggestionProvider.UrlSuggestion> list = adapter.doFilter("green tea", true);
        // The plurk provider gives two rows, the first of which searches plurks for the typed
        // words, left unencoded in its url.
        assertEquals(2, list.size());
        assertEquals("plurk://search?type=plurk&keyword=green tea", list.get(0).url);
        assertEquals("Plurks \"green tea\"", list.get(0).textLine1);

        // the app store view sets none, and a name never registered also falls back
        registry.setCurrentProvider(null);
        assertTrue(offersSearch(adapter.doFilter("green tea", true), search));
        registry.setCurrentProvider("market://search");
        assertTrue(offersSearch(adapter.doFilter("green tea", true), search));
        adapter.stopFilter();
    }

    @Test
    public void aTopSiteWithoutAnAddressLeavesTheOtherSuggestions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The file goes where the properties place the topsites resource, and it is written before
        // the adapter filters.
        File file = new File(MxBrowserProperties.getInstance().getResourceFileName("topsites"));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // The first entry has a title and keywords but no url; the second is complete.
        out.write(("{\"topsites\":[{\"title\":\"Coming soon\",\"keywords\":\"soon\"},"
                + "{\"title\":\"Maps\",\"url\":\"http://maps.example/\",\"keywords\":\"maps\"}]}").getBytes("UTF-8"));
        out.close();
        MxSearchSuggestionProvider registry = MxSearchSuggestionProvider.getInstance();
        registry.registerProvider("provider://default", new UrlSuggestionProvider(app));
        registry.setCurrentProvider(null);
        UrlSuggestionAdapter adapter = new UrlSuggestionAdapter(app, null);
        List<UrlSuggestionProvider.UrlSuggestion> list = adapter.doFilter("ma", true);
        assertTrue(offersSearch(list, "http://maps.example/"));
        assertTrue(offersSearch(list, BrowserSettings.getInstance().generateSearchEngineUrl("ma")));
        adapter.stopFilter();
    }
}
