package com.mx.garralia;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MxSearchSuggestionProviderTest {

    private static class Named extends MxSearchSuggestionProvider.SuggestionResult {
        final String text;

        Named(String text) {
            this.text = text;
        }
    }

    private static MxSearchSuggestionProvider.SearchSuggestionProvider source(final String name) {
        return new MxSearchSuggestionProvider.SearchSuggestionProvider() {
            public List<Named> query(String uri, String query, String order) {
                return Collections.singletonList(new Named(name + ":" + uri + ":" + query));
            }
        };
    }

    private static String first(String query) {
        return ((Named) MxSearchSuggestionProvider.getInstance().query("content://mx.history", query, null).get(0)).text;
    }

    @Test
    public void queriesGoToTheCurrentProviderOrElseTheDefault() {
        MxSearchSuggestionProvider registry = MxSearchSuggestionProvider.getInstance();
        registry.registerProvider("provider://default", source("default"));
        registry.registerProvider("plurk://search", source("plurk"));

        registry.setCurrentProvider("plurk://search");
        assertEquals("plurk:content://mx.history:tea", first("tea"));

        // the app store view sets none, and a name never registered also falls back
        registry.setCurrentProvider(null);
        assertEquals("default:content://mx.history:tea", first("tea"));
        registry.setCurrentProvider("market://search");
        assertEquals("default:content://mx.history:tea", first("tea"));
    }
}
