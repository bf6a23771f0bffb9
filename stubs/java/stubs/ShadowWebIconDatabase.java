/*
 * Stand-in for the device's WebView provider's icon database. Robolectric has no WebView
 * provider, so WebIconDatabase.getInstance() throws there; on a device the provider's icon
 * database does nothing (since API 18): this gives that one. Named in
 * src/test/resources/robolectric.properties, so the start and every test have it.
 */
package stubs;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase {

    private static final WebIconDatabase NONE = new WebIconDatabase() {
        public void open(String path) {
        }

        public void close() {
        }

        public void removeAllIcons() {
        }

        public void requestIconForPageUrl(String url, IconListener listener) {
        }

        public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) {
        }

        public void retainIconForPageUrl(String url) {
        }

        public void releaseIconForPageUrl(String url) {
        }
    };

    @Implementation
    protected static WebIconDatabase getInstance() {
        return NONE;
    }
}
