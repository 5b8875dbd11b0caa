/*
 * Keeps a fixed latitude/longitude grid and the list of grid cells tagged with group numbers, both
 * in memory and in app SharedPreferences. Static helpers turn coordinates into integer row and
 * column indexes, keys, edges and cell centres. Readers go through ensureLoaded, which fills the
 * memory list from disk once per process. pullFromServer fetches a new list, normalizes each cell
 * with fromJson, and writes disk and memory together under the class lock; clear wipes both so
 * that the next read reloads.
 */
package com.pelteria.datacollector.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelteria.datacollector.CamaApp;
import com.pelteria.datacollector.network.ApiClient;
import com.pelteria.datacollector.network.ApiService;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit2.Response;

/**
 * Holds the map grid cells on-device and in the app process.
 */
public final class MapGridStore {

    private static final String TAG = "MapGridStore";

    /** GPS grid cell size in degrees. */
    public static final double STEP = 0.0031440891124685593;
    /** Grid origin. */
    public static final double ORIGIN_LAT = -16.0;
    public static final double ORIGIN_LNG = 35.0;

    // ── Grid index ───────────────────────────────────────────────────────────
    public static int latIndex(double lat) {
        // Floor rather than a plain cast, so points south of the origin get negative rows. Lat
        // -16.001 gives -0.318 steps and row -1, while -15.99 gives 3.18 steps and row 3.
        return (int) Math.floor((lat - ORIGIN_LAT) / STEP);
    }

    public static int lngIndex(double lng) {
        return (int) Math.floor((lng - ORIGIN_LNG) / STEP);
    }

    public static double centerLat(int i) {
        // The centre is half a step past the south edge: row 3 gives -16 + 3.5 × STEP ≈ -15.98900.
        return ORIGIN_LAT + (i + 0.5) * STEP;
    }

    public static double centerLng(int j) {
        return ORIGIN_LNG + (j + 0.5) * STEP;
    }

    public static String cellKey(double lat, double lng) {
        // The key is row:column, so a point in row 3 and column -2 gives "3:-2". Both overloads
        // produce the same text for the same cell.
        return latIndex(lat) + ":" + lngIndex(lng);
    }

    public static String cellKey(int i, int j) {
        return i + ":" + j;
    }

    /** Grid line latitude for row i (south edge) and longitude for column j (west edge). */
    public static double gridLat(int i) {
        return ORIGIN_LAT + i * STEP;
    }

    public static double gridLng(int j) {
        return ORIGIN_LNG + j * STEP;
    }

    // ── Cell model ────────────────────────────────────────────────────────────
    public static final class Cell {
        public final String cellKey;
        public final double centerLat;
        public final double centerLng;
        public final int groupNum;
        public final String label;
        public final String roadHint;

        public Cell(String cellKey, double centerLat, double centerLng,
                    int groupNum, String label, String roadHint) {
            // Nulls become empty strings, and a missing or empty label falls back to G plus the
            // group number, so no field is ever null.
            this.cellKey = cellKey != null ? cellKey : "";
            this.centerLat = centerLat;
            this.centerLng = centerLng;
            this.groupNum = groupNum;
            this.label = label != null && !label.isEmpty() ? label : ("G" + groupNum);
            this.roadHint = roadHint != null ? roadHint : "";
        }
    }

    private static final String PREFS = "map_grid_store";
    private static final String KEY_VERSION = "version";
    private static final String KEY_CELLS_JSON = "cells_json";
    private static final String KEY_UPDATED_AT = "updated_at";

    private static final Gson GSON = new Gson();

    /**
     * Every replacement (clear then addAll) and every copy taken by getCachedCells runs under the
     * class lock.
     */
    private static final CopyOnWriteArrayList<Cell> CACHE = new CopyOnWriteArrayList<>();
    private static volatile int cachedVersion = 0;
    /**
     * Gates ensureLoaded. It is set by a load (even a failed one) or a pull, and reset only by
     * clear.
     */
    private static volatile boolean loadedFromDisk = false;

    private MapGridStore() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Load cached grid from disk into memory (once per process). */
    public static synchronized void ensureLoaded(Context ctx) {
        if (loadedFromDisk) return;
        try {
            SharedPreferences p = prefs(ctx);
            cachedVersion = p.getInt(KEY_VERSION, 0);
            // "[]" when nothing was ever stored, which gives an empty list, while the version
            // stays 0.
            String json = p.getString(KEY_CELLS_JSON, "[]");
            Type listType = new TypeToken<List<JsonObject>>() {}.getType();
            List<JsonObject> raw = GSON.fromJson(json, listType);
            List<Cell> cells = new ArrayList<>();
            if (raw != null) {
                for (JsonObject o : raw) {
                    Cell c = fromJson(o);
                    if (c != null) cells.add(c);
                }
            }
            CACHE.clear();
            CACHE.addAll(cells);
            loadedFromDisk = true;
            Log.i(TAG, "Loaded " + cells.size() + " cells from disk (v" + cachedVersion + ")");
        } catch (Exception e) {
            Log.w(TAG, "ensureLoaded failed: " + e.getMessage());
            loadedFromDisk = true; // don't retry on later calls
        }
    }

    private static Cell fromJson(JsonObject o) {
        if (o == null) return null;
        try {
            int g = o.has("group_num") ? o.get("group_num").getAsInt() : 0;
            // Cells outside groups 1 to 16, including those with no group field, are dropped.
            if (g < 1 || g > 16) return null;
            double lat = o.has("center_lat") ? o.get("center_lat").getAsDouble() : 0;
            double lng = o.has("center_lng") ? o.get("center_lng").getAsDouble() : 0;
            // Both coordinates zero, which includes both being missing, marks an unusable point.
            if (lat == 0 && lng == 0) return null;
            int i = latIndex(lat);
            int j = lngIndex(lng);
            String key = o.has("cell_key") ? o.get("cell_key").getAsString() : null;
            // A key without a colon is replaced by the derived row:column key. A key containing a
            // colon is kept even when it differs from the coordinates.
            if (key == null || !key.contains(":")) key = cellKey(i, j);
            // Incoming centres are snapped to the centre of the grid cell that holds them, so a
            // centre_lat of -15.99 is kept as ≈ -15.98900.
            double lat1 = centerLat(i);
            double lng1 = centerLng(j);
            String label = o.has("label") && !o.get("label").isJsonNull()
                    ? o.get("label").getAsString() : ("G" + g);
            String road = o.has("road_hint") && !o.get("road_hint").isJsonNull()
                    ? o.get("road_hint").getAsString() : "";
            return new Cell(key, lat1, lng1, g, label, road);
        } catch (Exception e) {
            // A type error in any field, such as a non-numeric group, drops only this cell.
            return null;
        }
    }

    public static synchronized List<Cell> getCachedCells(Context ctx) {
        ensureLoaded(ctx);
        // Returns a read-only copy, so later pulls or clears do not change a list the caller
        // already holds.
        return Collections.unmodifiableList(new ArrayList<>(CACHE));
    }

    public static int getCachedVersion(Context ctx) {
        ensureLoaded(ctx);
        // 0 when nothing has been stored or after clear.
        return cachedVersion;
    }

    // ── Server pull ───────────────────────────────────────────────────────────
    /**
     * Pull the grid from the server and persist locally.
     *
     * @return cell count stored, or -1 on failure
     */
    public static int pullFromServer(Context ctx, String authHeader) {
        // With no header no request is made, and the result is -1 as for any other failure.
        if (authHeader == null || authHeader.isEmpty()) return -1;
        try {
            ApiService api = ApiClient.getService();
            // execute() blocks the calling thread until the response arrives.
            Response<JsonObject> resp = api.getMapGrid(authHeader).execute();
            if (!resp.isSuccessful() || resp.body() == null) {
                Log.w(TAG, "pull failed HTTP " + resp.code());
                return -1;
            }
            JsonObject body = resp.body();
            // A body without a version is treated as version 1.
            int version = body.has("version") ? body.get("version").getAsInt() : 1;
            // Missing or non-array cells give an empty list, which still replaces the stored grid
            // and makes the call return 0.
            JsonArray arr = body.has("cells") && body.get("cells").isJsonArray()
                    ? body.getAsJsonArray("cells") : new JsonArray();

            List<Cell> cells = new ArrayList<>();
            List<JsonObject> toStore = new ArrayList<>();
            for (JsonElement el : arr) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                Cell c = fromJson(o);
                if (c == null) continue;
                cells.add(c);
                // The stored snapshot holds the normalized values, so a later fromJson reload
                // rebuilds the same cells.
                JsonObject snap = new JsonObject();
                snap.addProperty("cell_key", c.cellKey);
                snap.addProperty("center_lat", c.centerLat);
                snap.addProperty("center_lng", c.centerLng);
                snap.addProperty("group_num", c.groupNum);
                snap.addProperty("label", c.label);
                snap.addProperty("road_hint", c.roadHint);
                toStore.add(snap);
            }

            // Under the class lock, so a first ensureLoaded, a clear or a reader never runs between
            // the disk write and the cache swap.
            synchronized (MapGridStore.class) {
                SharedPreferences.Editor ed = prefs(ctx).edit();
                ed.putInt(KEY_VERSION, version);
                ed.putString(KEY_CELLS_JSON, GSON.toJson(toStore));
                ed.putString(KEY_UPDATED_AT, body.has("updated_at") && !body.get("updated_at").isJsonNull()
                        ? body.get("updated_at").getAsString() : "");
                // apply() updates the in-memory preferences at once and writes the file in the
                // background.
                ed.apply();

                CACHE.clear();
                CACHE.addAll(cells);
                cachedVersion = version;
                loadedFromDisk = true;
            }
            Log.i(TAG, "Pulled " + cells.size() + " cells · v" + version);
            return cells.size();
        } catch (Exception e) {
            Log.e(TAG, "pullFromServer: " + e.getMessage(), e);
            return -1;
        }
    }

    /** Pull using saved session token. */
    public static int pullIfLoggedIn(Context ctx) {
        try {
            String token = CamaApp.getInstance().getSessionManager().getToken();
            if (token == null || token.isEmpty()) return -1;
            // Adds the Bearer prefix unless the token already has it.
            String header = token.startsWith("Bearer ") ? token : ("Bearer " + token);
            return pullFromServer(ctx, header);
        } catch (Exception e) {
            Log.w(TAG, "pullIfLoggedIn: " + e.getMessage());
            return -1;
        }
    }

    public static synchronized void clear(Context ctx) {
        if (ctx != null) {
            try {
                prefs(ctx).edit().clear().apply();
            } catch (Exception ignored) {}
        }
        CACHE.clear();
        // The next read reloads from the now empty preferences, which gives no cells and version
        // 0.
        loadedFromDisk = false;
        cachedVersion = 0;
        Log.i(TAG, "Cleared map grid cache");
    }
}
