/*
 * The single test logs in, adds a plurk, reads the plurks back, responds to that plurk and reads
 * its responses. It makes every call on one client, after its login. StubServer has to be running
 * before the first call.
 */
package com.google.jplurk;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StubServer;

/** PlurkClient against the Plurk stand-in, reached through the JVM proxy setting. */
public class PlurkClientTest {

    /**
     * Runs once, before any test in the class.
     */
    @BeforeClass
    public static void startStandIns() throws Exception {
        StubServer.start();
    }

    private static PlurkClient client() {
        return new PlurkClient(new ISettings.Simple("YOUR_PLURK_API_KEY", Lang.en));
    }

    @Test
    public void plurkAndResponseAddedAfterLoginAreReadBack() throws Exception {
        PlurkClient client = client();
        long uid = client.login("amy", "amy-pass").getJSONObject("user_info").getLong("uid");

        JSONObject added = client.plurkAdd("picnic on sunday?", Qualifier.WONDERS);
        // Expects the newly added plurk to come first among up to 20 plurks read from time 0.
        JSONObject first = client.getPlurks(DateTime.create(0L), 20, false, false, false).getJSONArray("plurks")
                .getJSONObject(0);
        assertEquals(added.getLong("plurk_id"), first.getLong("plurk_id"));
        assertEquals("picnic on sunday?", first.getString("content_raw"));
        assertEquals("wonders", first.getString("qualifier"));
        // The new plurk's owner must be the uid that the login returned.
        assertEquals(uid, first.getLong("owner_id"));

        String pid = added.getString("plurk_id");
        // The response targets the plurk by the string form of the id that plurkAdd returned.
        JSONObject response = client.responseAdd(pid, "I'll bring tea", Qualifier.WILL);
        JSONArray responses = client.responseGet(pid).getJSONArray("responses");
        // There must be exactly one response, since this plurk has only just received its first
        // one.
        assertEquals(1, responses.length());
        assertEquals(response.getLong("id"), responses.getJSONObject(0).getLong("id"));
        assertEquals("I'll bring tea", responses.getJSONObject(0).getString("content_raw"));
    }
}
