/*
 * Checks that PresenceReporter posts a set location and activity so an admin account sees this
 * collector in the stub's live presence list, polling as admin until an entry for the collector's
 * user id appears.
 */
package com.pelteria.datacollector.utils;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.pelteria.datacollector.AppTestBase;

import org.junit.Test;

public class PresenceReporterTest extends AppTestBase {

    @Test
    public void postsThePhonesPositionForTheAdminsLiveMap() throws Exception {
        login("collector1", "collect1");
        String admin = stubLogin("admin", "admin123");

        PresenceReporter.setLastLocation(-15.3874, 35.3312, null);
        PresenceReporter.setActivity("main");
        PresenceReporter.start(app);
        waitUntil(() -> livePresence(admin, session.getUserId()) != null, "the admin sees a live collector");

        JsonObject me = livePresence(admin, session.getUserId());
        assertEquals(-15.3874, me.get("latitude").getAsDouble(), 1e-9);
        assertEquals(35.3312, me.get("longitude").getAsDouble(), 1e-9);
        assertEquals("main", me.get("activity").getAsString());
    }
}
