package com.pelteria.datacollector.utils;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pulls the points of plots already taken ({@code GET /api/sync/taken-plots}) and hands them to
 * {@link PlotRegistry#replaceServerPoints}. The count and pull time are kept in taken_plots_store.
 */
public final class TakenPlotsSync {

    private static final String TAG           = "TakenPlotsSync";
    private static final String PREFS         = "taken_plots_store";
    private static final String KEY_COUNT     = "count";
    private static final String KEY_PULLED_AT = "pulled_at";

    private TakenPlotsSync() {}

    /**
     * Synchronous — call from a worker thread.
     *
     * @return the number of points applied, or -1 on failure or when logged out
     */
    public static int downloadAndApply(Context ctx) {
        // Any failure returns -1 and leaves the stored points untouched.
        try {
            if (!new SessionManager(ctx).isLoggedIn()) return -1;
            JSONArray items = PropertiesMapStore.fetchPoints(ctx, "/api/sync/taken-plots", TAG);
            if (items == null) return -1;
            List<double[]> points = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.optJSONObject(i);
                if (o == null) continue;
                double lat = o.optDouble("lat", Double.NaN);
                double lng = o.optDouble("lng", Double.NaN);
                if (Double.isNaN(lat) || Double.isNaN(lng)) continue;
                points.add(new double[]{lat, lng});
            }
            PlotRegistry.replaceServerPoints(ctx, points);
            ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putInt(KEY_COUNT, points.size())
                    .putLong(KEY_PULLED_AT, System.currentTimeMillis())
                    .apply();
            Log.i(TAG, "Pulled " + points.size() + " taken plot points");
            return points.size();
        } catch (Exception e) {
            Log.w(TAG, "downloadAndApply: " + e.getMessage());
            return -1;
        }
    }
}
