/*
 * Checks under Robolectric that, with a user logged in through the base class helper, tapping the
 * home screen's support button starts a view intent for a wa.me chat link carrying the support
 * number and message.
 */
package com.pelteria.datacollector.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.pelteria.datacollector.AppTestBase;
import com.pelteria.datacollector.R;
import com.pelteria.datacollector.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SupportHelperTest extends AppTestBase {

    @Test
    public void homeSupportButtonOpensWhatsAppChat() {
        login("collector1", "collect1");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(home, R.id.btnHomeSupport);

        // Robolectric records the intent instead of launching it, so the test reads it back here;
        // if nothing was started this returns null and the next line fails.
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        Uri uri = chat.getData();
        assertEquals("https", uri.getScheme());
        assertEquals("wa.me", uri.getHost());
        assertEquals("/265999000000", uri.getPath());
        // The expected text is read from the string resource itself, so rewording the message
        // needs no change here; getQueryParameter hands it back already decoded.
        assertEquals(app.getString(R.string.support_whatsapp_message), uri.getQueryParameter("text"));
    }
}
