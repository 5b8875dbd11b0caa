package com.pelteria.datacollector.utils;

import android.content.Context;
import android.util.Log;

import com.pelteria.datacollector.network.ApiClient;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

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
            SessionManager session = new SessionManager(ctx);
            if (!session.isLoggedIn()) return -1;
            String base = session.getServerUrl();
            String token = session.getToken();
            if (base == null || base.isEmpty() || token == null || token.isEmpty()) return -1;
            if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
            String bearer = token.startsWith("Bearer ") ? token : "Bearer " + token;

            OkHttpClient client = ApiClient.getOkHttpClient();
            Request req = new Request.Builder()
                    .url(base + "/api/sync/taken-plots")
                    .header("Authorization", bearer)
                    .get()
                    .build();
            try (Response resp = client.newCall(req).execute()) {
                if (!resp.isSuccessful() || resp.body() == null) {
                    Log.w(TAG, "HTTP " + resp.code());
                    return -1;
                }
                JSONObject root = new JSONObject(resp.body().string());
                JSONArray items = root.optJSONArray("points");
                // A missing "points" array counts as empty, so the stored points are cleared.
                if (items == null) items = new JSONArray();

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
            }
        } catch (Exception e) {
            Log.w(TAG, "downloadAndApply: " + e.getMessage());
            return -1;
        }
    }
}
