package com.pelteria.datacollector.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelteria.datacollector.CamaApp;
import com.pelteria.datacollector.network.ApiClient;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Periodic presence heartbeat — sends this device's last-known GPS coordinates to
 * the server via {@code presenceHeartbeat}.
 *
 * <h3>Lifecycle</h3>
 * <ul>
 *   <li>Started via {@link #start(Context)}, stopped via {@link #stop()}.</li>
 *   <li>Uses {@link DataSaverPrefs#presenceIntervalMs} as the interval between heartbeats.</li>
 * </ul>
 *
 * <h3>Where the lat/lng come from</h3>
 * <p>Callers update {@link #setLastLocation(double, double, Float)} whenever they
 * have a fix. When no position is known yet, a single one-shot fix is requested
 * from {@link LocationHelper}.
 */
public final class PresenceReporter {

    private static final String TAG = "PresenceReporter";
    /**
     * The ticker runs on the main thread. The network call itself is enqueued asynchronously.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final AtomicBoolean started = new AtomicBoolean(false);

    // Last-known position.
    private static Double lastLat;
    private static Double lastLng;
    private static Float lastAcc;

    // Activity label sent with each heartbeat.
    private static String activity = "field";

    private PresenceReporter() {}

    /** Updates the cached position. */
    public static void setLastLocation(double lat, double lng, Float accuracyM) {
        lastLat = lat;
        lastLng = lng;
        lastAcc = accuracyM;
    }

    public static void setActivity(String newActivity) {
        if (newActivity != null && !newActivity.isEmpty()) activity = newActivity;
    }

    /** Start reporting on a main-thread ticker; restarts the ticker if already running. */
    public static void start(Context ctx) {
        if (ctx == null) return;
        // The application context is held so the repeating runnable keeps no activity alive.
        Context app = ctx.getApplicationContext();
        started.set(true);
        // Drops any earlier ticker, so calling start twice never runs two loops.
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override public void run() {
                if (!started.get()) return;
                // A failure in one send does not end the loop.
                try { sendOnce(app); } catch (Throwable ignored) {}
                if (started.get()) {
                    // The interval is re-read each tick, so a changed setting applies from the
                    // next cycle.
                    long interval = DataSaverPrefs.presenceIntervalMs(app);
                    handler.postDelayed(this, interval);
                }
            }
        });
    }

    public static void stop() {
        started.set(false);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Send a single heartbeat right now. If last-known position is null, asks
     * the GPS for one opportunistic fix (best-effort).
     */
    public static void sendOnce(Context ctx) {
        if (ctx == null || !NetworkUtils.isOnline(ctx)) return;
        SessionManager sm = CamaApp.getInstance().getSessionManager();
        if (sm == null || !sm.isLoggedIn() || sm.getToken() == null) return;

        // Once a position exists it is sent on every tick. A fresh fix is requested only while
        // none is known.
        if (lastLat != null && lastLng != null) {
            postHeartbeat(sm.getToken());
            return;
        }
        // No cached position — fetch one and post afterwards.
        try {
            LocationHelper.getCurrentLocation(ctx, new LocationHelper.LocationCallback2() {
                @Override public void onLocation(double lat, double lng) {
                    lastLat = lat; lastLng = lng;
                    // The token is read again when the fix arrives; postHeartbeat drops the send
                    // if it is null by then.
                    postHeartbeat(sm.getToken());
                }
                @Override public void onError(String m) { /* silent */ }
            });
        } catch (Throwable ignored) { /* location perms missing, etc. */ }
    }

    private static void postHeartbeat(String token) {
        if (lastLat == null || lastLng == null || token == null) return;
        Map<String, Object> body = new HashMap<>();
        body.put("latitude",  lastLat);
        body.put("longitude", lastLng);
        // Accuracy is optional and is omitted when unknown.
        if (lastAcc != null) body.put("accuracy_m", lastAcc);
        body.put("activity", activity);
        try {
            ApiClient.getService()
                    .presenceHeartbeat("Bearer " + token, body)
                    .enqueue(new Callback<JsonObject>() {
                        @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) { /* fire-and-forget */ }
                        @Override public void onFailure(Call<JsonObject> c, Throwable t) {
                            android.util.Log.w(TAG, "heartbeat fail: " + t.getMessage());
                        }
                    });
        } catch (Throwable t) {
            android.util.Log.w(TAG, "heartbeat", t);
        }
    }
}
