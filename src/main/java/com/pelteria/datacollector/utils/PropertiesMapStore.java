/*
 * Keeps a list of property points in memory, filled either lazily from a JSON string in
 * SharedPreferences or by a synchronous server pull that also rewrites that string. Readers go
 * through getCached, which calls ensureLoaded, so the first read parses the stored JSON.
 * pullFromServer fetches items with fetchPoints, filters them through the same fromJson used for
 * disk, saves the accepted points, then swaps the memory list. clear empties both stores and
 * resets the loaded flag, so the next read parses the stored JSON again.
 */
package com.pelteria.datacollector.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelteria.datacollector.network.ApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local cache of the property-points set returned by
 * {@code GET /api/sync/map-properties}.
 *
 * <h3>Caching strategy</h3>
 * <p>Points are persisted to {@link SharedPreferences} as a single JSON array,
 * then loaded into an in-memory {@link CopyOnWriteArrayList} for fast access.
 * If nothing was ever pulled, the cache is simply empty.
 */
public final class PropertiesMapStore {

    private static final String TAG          = "PropertiesMapStore";
    private static final String PREFS        = "properties_map_store";
    private static final String KEY_JSON     = "points_json";
    /**
     * Written next to the JSON on each successful pull; the count is the number of points that
     * passed fromJson, not the number of items the server sent.
     */
    private static final String KEY_COUNT    = "count";
    private static final String KEY_PULLED_AT = "pulled_at";

    /**
     * Pulls, loads, clears and getCached's snapshot all hold the class lock, so no reader sees the
     * contents mid-replace.
     */
    private static final CopyOnWriteArrayList<Point> CACHE = new CopyOnWriteArrayList<>();
    /**
     * Set by ensureLoaded, even when parsing fails, and by a successful pull. Only clear resets
     * it.
     */
    private static volatile boolean loadedFromDisk = false;

    private PropertiesMapStore() {}

    public static final class Point {
        public final long   id;
        public final double lat;
        public final double lng;
        /** Completion status, "completed" by default; "draft" marks a draft. */
        public final String completionStatus;
        public final String propertyType;
        public final String ownerName;
        public final String titleNumber;
        public final String plotNumber;

        public Point(long id, double lat, double lng,
                     String completionStatus, String propertyType,
                     String ownerName, String titleNumber, String plotNumber) {
            this.id = id;
            this.lat = lat;
            this.lng = lng;
            // A null status becomes "completed", so isDraft is false unless a status is given
            // explicitly.
            this.completionStatus = completionStatus != null ? completionStatus : "completed";
            this.propertyType = propertyType != null ? propertyType : "";
            this.ownerName = ownerName != null ? ownerName : "";
            this.titleNumber = titleNumber != null ? titleNumber : "";
            this.plotNumber = plotNumber != null ? plotNumber : "";
        }

        /**
         * Case-insensitive, so "DRAFT" also counts as a draft.
         */
        public boolean isDraft() { return "draft".equalsIgnoreCase(completionStatus); }

        /** Best-effort display label — prefers owner, falls back to title/plot, then id. */
        public String displayLabel() {
            // The constructor turns nulls into empty strings, so only emptiness decides here:
            // owner "", title "T1" gives "T1"; all three empty with id 42 gives "#42".
            if (ownerName != null && !ownerName.isEmpty())   return ownerName;
            if (titleNumber != null && !titleNumber.isEmpty()) return titleNumber;
            if (plotNumber != null && !plotNumber.isEmpty())  return plotNumber;
            return "#" + id;
        }
    }

    // -------------------- DISK CACHE --------------------

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized void ensureLoaded(Context ctx) {
        if (loadedFromDisk) return;
        try {
            // With nothing stored, the default "[]" yields an empty cache rather than an error.
            String json = prefs(ctx).getString(KEY_JSON, "[]");
            JSONArray arr = new JSONArray(json);
            List<Point> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                // optJSONObject gives null for entries that are not objects, and fromJson rejects
                // those.
                Point p = fromJson(arr.optJSONObject(i));
                if (p != null) list.add(p);
            }
            // The list is fully built before CACHE is touched, so a parse exception leaves the old
            // contents in place.
            CACHE.clear();
            CACHE.addAll(list);
            loadedFromDisk = true;
            Log.i(TAG, "Loaded " + list.size() + " property points from disk");
        } catch (Exception e) {
            Log.w(TAG, "ensureLoaded: " + e.getMessage());
            // Marked loaded after a failure too, so later reads do not reparse the same bad string
            // on every call.
            loadedFromDisk = true;
        }
    }

    private static Point fromJson(JSONObject o) {
        if (o == null) return null;
        try {
            // The lat/lng keys are preferred; the latitude/longitude keys are read only when
            // either of them is missing, so both coordinates always come from the same pair.
            double lat = o.optDouble("lat", Double.NaN);
            double lng = o.optDouble("lng", Double.NaN);
            if (Double.isNaN(lat) || Double.isNaN(lng)) {
                lat = o.optDouble("latitude", Double.NaN);
                lng = o.optDouble("longitude", Double.NaN);
            }
            if (Double.isNaN(lat) || Double.isNaN(lng)) return null;
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180) return null;
            // Drops points within 1e-5 degrees of (0,0) on both axes: (0.000003, -0.000002) is
            // dropped, while (0.00002, 0) is kept.
            if (Math.abs(lat) < 1e-5 && Math.abs(lng) < 1e-5) return null;
            return new Point(
                    o.optLong("id", 0),
                    lat, lng,
                    o.optString("completion_status", "completed"),
                    o.optString("property_type", ""),
                    o.optString("owner_name", ""),
                    o.optString("title_number", ""),
                    o.optString("plot_number", "")
            );
        } catch (Exception e) {
            return null;
        }
    }

    public static synchronized List<Point> getCached(Context ctx) {
        ensureLoaded(ctx);
        // The copy keeps the returned list from changing when CACHE is later replaced, and the
        // wrapper blocks callers from modifying it.
        return Collections.unmodifiableList(new ArrayList<>(CACHE));
    }

    /** Wipes any cached property-points data. */
    public static synchronized void clear(Context ctx) {
        if (ctx != null) {
            // Clears every key in this preferences file, including the count and the pull time.
            try { prefs(ctx).edit().clear().apply(); } catch (Exception ignored) {}
        }
        CACHE.clear();
        // The next getCached reads the now-empty preferences and finds the "[]" default.
        loadedFromDisk = false;
        Log.i(TAG, "Cleared property map cache");
    }

    // -------------------- SERVER PULL --------------------

    /**
     * Pulls fresh property-points from the server and overwrites the cache.
     * Synchronous — call from a worker thread.
     *
     * @return the new point count, or -1 on failure
     */
    public static int pullFromServer(Context ctx) {
        try {
            // A null result, meaning no session or an HTTP error, returns -1 before either the
            // preferences or the memory cache are changed.
            JSONArray items = fetchPoints(ctx, "/api/sync/map-properties", TAG);
            if (items == null) return -1;
            List<Point> list = new ArrayList<>();
            JSONArray toStore = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.optJSONObject(i);
                Point p = fromJson(o);
                if (p != null) {
                    list.add(p);
                    // Accepted points are saved under the lat/lng keys that fromJson checks first,
                    // with defaults already applied, so a reload rebuilds the same points.
                    toStore.put(new JSONObject()
                            .put("id", p.id)
                            .put("lat", p.lat)
                            .put("lng", p.lng)
                            .put("completion_status", p.completionStatus)
                            .put("property_type", p.propertyType)
                            .put("owner_name", p.ownerName)
                            .put("title_number", p.titleNumber)
                            .put("plot_number", p.plotNumber));
                }
            }
            // apply writes asynchronously; the memory cache is updated next without waiting for
            // the disk write.
            prefs(ctx).edit()
                    .putString(KEY_JSON, toStore.toString())
                    .putInt(KEY_COUNT, list.size())
                    .putLong(KEY_PULLED_AT, System.currentTimeMillis())
                    .apply();
            // Only the swap holds the class lock, so readers are not blocked during the network
            // call and parsing above.
            synchronized (PropertiesMapStore.class) {
                CACHE.clear();
                CACHE.addAll(list);
                // Prevents a later ensureLoaded from replacing the fresh list with the older disk
                // copy.
                loadedFromDisk = true;
            }
            Log.i(TAG, "Pulled " + list.size() + " property points");
            return list.size();
        } catch (Exception e) {
            Log.e(TAG, "pullFromServer: " + e.getMessage(), e);
            return -1;
        }
    }

    /**
     * GETs {server}{path} with the session's token. Returns the response's "points" array, or
     * null without a session or on an HTTP error. Synchronous.
     */
    static JSONArray fetchPoints(Context ctx, String path, String tag) throws Exception {
        // The server URL and token come from the stored session; a missing or empty value in
        // either returns null.
        SessionManager session = new SessionManager(ctx);
        String base = session.getServerUrl();
        String token = session.getToken();
        if (base == null || base.isEmpty() || token == null || token.isEmpty()) return null;
        // Trims one trailing slash so the base and the path, which starts with "/", do not join
        // with a double slash.
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        // A token that is already prefixed is sent as is, so the header never gets "Bearer "
        // twice.
        String bearer = token.startsWith("Bearer ") ? token : "Bearer " + token;

        OkHttpClient client = ApiClient.getOkHttpClient();
        Request req = new Request.Builder()
                .url(base + path)
                .header("Authorization", bearer)
                .get()
                .build();
        // try-with-resources closes the response, and its body, on every path.
        try (Response resp = client.newCall(req).execute()) {
            if (!resp.isSuccessful() || resp.body() == null) {
                // Logs under the caller's tag, so failures show up in the calling class's log.
                Log.w(tag, "HTTP " + resp.code());
                return null;
            }
            // A body that is not valid JSON throws to the caller; in pullFromServer that becomes
            // -1.
            JSONObject root = new JSONObject(resp.body().string());
            JSONArray items = root.optJSONArray("points");
            // A missing "points" array counts as empty: the caller overwrites its points with
            // nothing and returns 0, not -1.
            return items != null ? items : new JSONArray();
        }
    }
}
