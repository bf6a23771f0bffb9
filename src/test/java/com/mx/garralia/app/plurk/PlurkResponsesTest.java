/*
 * Drives the app as amy through one plurk's response view under Robolectric. A second client,
 * signed in as cleo, adds a response outside the app so that a reload has something new to show.
 * The count on the reply button is checked after each change and goes from 2 to 5. Each step
 * relies on the state left by the step before it. The shared and deleted responses are checked
 * both on screen and through cleo's client.
 */
package com.mx.garralia.app.plurk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.jplurk.PlurkClient;
import com.google.jplurk.Qualifier;
import com.mx.garralia.MxBrowserActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A plurk with its responses; reloading, replying to it and to a response, sharing and deleting one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class PlurkResponsesTest {

    @Test
    public void readsRepliesSharesAndDeletesResponses() throws Exception {
        PlurkDriver.storeLogin("amy", "amy-pass");
        MxBrowserActivity activity = PlurkDriver.start(null);
        PlurkDriver.tap(PlurkDriver.findContaining("Photos from the harbour walk"));
        assertEquals(MxPlurkViewClientView.class, activity.getViewManager().getActiveClientView().getClass());
        assertNotNull(PlurkDriver.findContaining("Lovely light"));
        assertNotNull(PlurkDriver.find("Next time I am coming along"));
        // The reply button carries the response count in brackets, and two responses exist before
        // anything is added.
        assertNotNull(PlurkDriver.find(activity.getString(R.string.plurk_reply) + "(2)"));

        ListView view = (ListView) activity.findViewById(R.id.plurk_view_list);
        // Item 0 of the response list is the plurk itself, and cleo's client needs its id to
        // respond to it.
        String plurkId = String.valueOf(((Plurk) view.getItemAtPosition(0)).getPlurkId());
        PlurkClient cleo = PlurkDriver.otherUser("cleo", "cleo-pass");
        cleo.responseAdd(plurkId, "Bring an umbrella", Qualifier.SAYS);
        PlurkDriver.toolbar(3); // reload
        assertNotNull(PlurkDriver.find("Bring an umbrella"));

        // With cleo's response in, the button reads (3). Tapping it opens the write screen with an
        // empty field, so send starts disabled.
        PlurkDriver.tap(activity.getString(R.string.plurk_reply) + "(3)");
        Button send = (Button) activity.findViewById(R.id.plurk_write_send);
        assertFalse("nothing to send yet", send.isEnabled());
        ((EditText) activity.findViewById(R.id.plurk_write_edit)).setText("Count me in");
        PlurkDriver.tap(send);
        // A sent reply is confirmed by a toast, then the view returns to the plurk and the count
        // rises to 4.
        assertEquals(activity.getString(R.string.plurk_write_comment_success), ShadowToast.getTextOfLatestToast());
        assertNotNull("back on the plurk", PlurkDriver.find("Count me in"));
        assertNotNull(PlurkDriver.find(activity.getString(R.string.plurk_reply) + "(4)"));

        // The reply icon on cleo's row prefills the field with an @-mention. The appended text
        // then completes the reply as "@cleo: under the bridge then".
        PlurkDriver.tap(PlurkDriver.row("Bring an umbrella").findViewById(R.id.plurk_response_reply));
        EditText text = (EditText) activity.findViewById(R.id.plurk_write_edit);
        assertEquals("@cleo: ", text.getText().toString());
        text.append("under the bridge then");
        PlurkDriver.tap((Button) activity.findViewById(R.id.plurk_write_send));
        assertNotNull(PlurkDriver.find(activity.getString(R.string.plurk_reply) + "(5)"));
        // The fifth response is expected after the visible rows, so the list is scrolled to its
        // end before searching.
        PlurkDriver.scrollToEnd(view);
        assertNotNull(PlurkDriver.find("@cleo: under the bridge then"));

        // Share on a response starts a chooser that wraps an ACTION_SEND intent carrying only that
        // response's text.
        PlurkDriver.longPress("Next time I am coming along");
        PlurkDriver.tap("Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Next time I am coming along", shared.getStringExtra(Intent.EXTRA_TEXT));

        PlurkDriver.longPress("Count me in");
        PlurkDriver.tap("Delete");
        assertEquals(activity.getString(R.string.plurk_delete_success), ShadowToast.getTextOfLatestToast());
        assertNull(PlurkDriver.find("Count me in"));
        // Read back through cleo's client, five responses less the deleted one leaves 4, and none
        // of them holds the deleted text.
        JSONArray held = cleo.responseGet(plurkId).getJSONArray("responses");
        assertEquals(4, held.length());
        for (int i = 0; i < held.length(); i++) {
            assertTrue(!"Count me in".equals(held.getJSONObject(i).getString("content_raw")));
        }
    }
}
