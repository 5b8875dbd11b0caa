package com.pelteria.datacollector.utils;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelteria.datacollector.AppTestBase;
import com.pelteria.datacollector.network.ApiClient;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class PresenceReporterTest extends AppTestBase {

    @Test
    public void postsThePhonesPositionForTheAdminsLiveMap() throws Exception {
        login("collector1", "collect1");
        String admin = adminToken();

        PresenceReporter.setLastLocation(-15.3874, 35.3312, null);
        PresenceReporter.setActivity("main");
        PresenceReporter.start(app);
        waitUntil(() -> live(admin).size() > 0, "the admin sees a live collector");

        JsonObject me = live(admin).get(0).getAsJsonObject();
        assertEquals(session.getUserId(), me.get("user_id").getAsInt());
        assertEquals(-15.3874, me.get("latitude").getAsDouble(), 1e-9);
        assertEquals(35.3312, me.get("longitude").getAsDouble(), 1e-9);
        assertEquals("main", me.get("activity").getAsString());
    }

    private static String adminToken() throws Exception {
        Map<String, String> body = new HashMap<>();
        body.put("username", "admin");
        body.put("password", "admin123");
        body.put("tenant_slug", "demo");
        return ApiClient.getService().login(body).execute().body().access_token;
    }

    private static JsonArray live(String token) {
        try {
            return ApiClient.getService().presenceLive("Bearer " + token).execute().body()
                    .getAsJsonArray("collectors");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
