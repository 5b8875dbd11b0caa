/*
 * Holds the tenant's map settings (boundary enforcement, allowed township names, layer visibility,
 * per-layer KML URLs and versions) in static fields. They are filled from a JSON object that comes
 * either from a network pull or from a login/sync payload, and that object is also saved to
 * private SharedPreferences. Accessors first call ensureLoaded, which reads the saved JSON once
 * per process (or once after clear), so settings survive restarts before any pull. applyFromObject
 * reassigns every field from each new object, so keys missing from a payload fall back to defaults
 * rather than keeping old values. Refreshes and list reads take LOCK; scalar flags are volatile
 * and read without it.
 */
package com.pelteria.datacollector.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelteria.datacollector.network.ApiClient;
import com.pelteria.datacollector.network.ApiService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit2.Response;

public final class TenantMapConfig {

    private static final String TAG = "TenantMapConfig";
    private static final String PREFS = "tenant_map_config";
    private static final String KEY_JSON = "config_json";
    private static final String KEY_UPDATED = "updated_at";

    /**
     * Guards refreshes, the loaded flag and township-list reads. Java monitors are reentrant, so
     * applyFromObject can lock again when it is reached from ensureLoaded, which already holds it.
     */
    private static final Object LOCK = new Object();
    /**
     * Becomes true once the cache has been read or any config applied; only clear sets it back to
     * false.
     */
    private static volatile boolean loaded = false;

    private static volatile boolean boundaryEnforcement = false;
    /**
     * Copy-on-write, so iteration never throws on a concurrent change; entries are trimmed,
     * non-empty and kept in payload order, duplicates included.
     */
    private static final CopyOnWriteArrayList<String> allowedTownships = new CopyOnWriteArrayList<>();
    private static volatile boolean showTownshipBoundaries = false;
    private static volatile boolean showStreets = false;
    private static volatile boolean showGrid = false;
    private static volatile boolean showUncovered = false;
    private static volatile boolean groupsEnabled = false;

    private static volatile String kmlStreetsUrl = null;
    /**
     * Each version field is 0 when no version was sent or it was not a number.
     */
    private static volatile int kmlStreetsVersion = 0;
    private static volatile String kmlBoundariesUrl = null;
    private static volatile int kmlBoundariesVersion = 0;
    private static volatile String kmlEnforcementUrl = null;
    private static volatile int kmlEnforcementVersion = 0;
    private static volatile String kmlGridUrl = null;
    private static volatile int kmlGridVersion = 0;
    private static volatile String kmlUncoveredUrl = null;
    private static volatile int kmlUncoveredVersion = 0;
    private static volatile boolean useAssetFallback = false;

    private TenantMapConfig() {}

    public static void ensureLoaded(Context ctx) {
        // Without a context nothing is read, and accessors return whatever is already in memory.
        if (ctx == null) return;
        synchronized (LOCK) {
            if (loaded) return;
            // Set before reading, so a corrupt or unreadable cache is tried only once rather than
            // on every accessor call; a parse error is logged by applyJson and leaves the current
            // values.
            loaded = true;
            try {
                SharedPreferences sp = ctx.getApplicationContext()
                        .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                String raw = sp.getString(KEY_JSON, null);
                if (raw != null && !raw.isEmpty()) applyJson(raw);
            } catch (Throwable t) {
                Log.w(TAG, "cache load failed: " + t.getMessage());
            }
        }
    }

    public static void pullIfLoggedIn(Context ctx) {
        if (ctx == null) return;
        // Load the cache first, so a failed or skipped request still leaves the last saved config
        // in effect.
        ensureLoaded(ctx);
        try {
            SessionManager sm = new SessionManager(ctx.getApplicationContext());
            if (!sm.isLoggedIn()) return;
            String token = sm.getToken();
            if (token == null || token.isEmpty()) return;
            // Accepts a token stored with or without the scheme prefix: "abc" becomes "Bearer
            // abc", while "Bearer abc" is sent as is.
            String auth = token.startsWith("Bearer ") ? token : "Bearer " + token;
            ApiService api = ApiClient.getService();
            // execute() blocks the calling thread until the response arrives, so this must run off
            // the main thread; any exception lands in the outer catch and is only logged.
            Response<JsonObject> resp = api.getTenantMapConfig(auth).execute();
            if (resp.isSuccessful() && resp.body() != null) {
                applyFromObject(resp.body());
                // The raw body is saved unchanged, so the next cold start rebuilds the same state
                // through applyJson.
                persist(ctx, resp.body().toString());
                // Merge `groups` array if the response carries it in the same object
                if (resp.body().has("groups") && resp.body().get("groups").isJsonArray()) {
                    GroupLinkHelper.saveGroupsJson(ctx, resp.body().get("groups").toString());
                }
                try {
                    TenantKmlStore.syncFromConfig(ctx);
                    // KML files are synced for the new URLs and versions first, then the cached
                    // rings are dropped so the next boundary check rebuilds them from those files.
                    // A failure here is ignored and the new config stays applied.
                    TownshipBoundaryHelper.reset();
                } catch (Throwable ignored) {}
                Log.i(TAG, "map-config pulled: enforce=" + boundaryEnforcement
                        + " townships=" + showTownshipBoundaries
                        + " streets=" + showStreets
                        + " grid=" + showGrid
                        + " uncovered=" + showUncovered
                        + " groups=" + groupsEnabled
                        + " allowed=" + allowedTownships);
            } else {
                Log.w(TAG, "map-config HTTP " + resp.code());
            }
        } catch (Throwable t) {
            Log.w(TAG, "map-config pull failed: " + t.getMessage());
        }
    }

    /**
     * Same apply-and-save path as a pull, for a payload already in hand. Unlike pullIfLoggedIn, it
     * neither syncs KML files nor resets the boundary rings.
     */
    public static void applyFromLoginOrSync(Context ctx, JsonObject obj) {
        if (obj == null) return;
        applyFromObject(obj);
        persist(ctx, obj.toString());
        if (obj.has("groups") && obj.get("groups").isJsonArray()) {
            GroupLinkHelper.saveGroupsJson(ctx, obj.get("groups").toString());
        }
    }

    private static void persist(Context ctx, String json) {
        if (ctx == null || json == null) return;
        // apply() queues the disk write asynchronously; KEY_UPDATED records the save time in epoch
        // milliseconds.
        try {
            ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_JSON, json)
                    .putLong(KEY_UPDATED, System.currentTimeMillis())
                    .apply();
        } catch (Throwable ignored) {}
    }

    private static void applyJson(String raw) {
        try {
            // Throws, and is logged, when the saved text is not a JSON object, leaving every field
            // at its prior value.
            JsonObject o = JsonParser.parseString(raw).getAsJsonObject();
            applyFromObject(o);
        } catch (Throwable t) {
            Log.w(TAG, "parse failed: " + t.getMessage());
        }
    }

    private static void applyFromObject(JsonObject o) {
        if (o == null) return;
        synchronized (LOCK) {
            // Each flag reads the primary key, then its alias, then false. For example,
            // {"enforce_boundaries":true} alone enables enforcement, but a present
            // "boundary_enforcement":false wins over it.
            boundaryEnforcement = optBool(o, "boundary_enforcement", optBool(o, "enforce_boundaries", false));
            showTownshipBoundaries = optBool(o, "show_township_boundaries", optBool(o, "show_townships", false));
            showStreets = optBool(o, "show_streets", optBool(o, "show_roads", false));
            showGrid = optBool(o, "show_grid", false);
            showUncovered = optBool(o, "show_uncovered", false);
            groupsEnabled = optBool(o, "groups_enabled", false);

            // Cleared before refilling, so a payload without the array leaves no township
            // restriction; readers that lock LOCK never see the list half rebuilt.
            allowedTownships.clear();
            JsonElement at = o.get("allowed_townships");
            if (at != null && at.isJsonArray()) {
                JsonArray arr = at.getAsJsonArray();
                for (JsonElement e : arr) {
                    // Numbers are taken as their text; objects, arrays and JSON nulls are skipped.
                    if (e != null && e.isJsonPrimitive()) {
                        String s = e.getAsString();
                        if (s != null && !s.trim().isEmpty()) allowedTownships.add(s.trim());
                    }
                }
            }

            // KML URLs / versions (flat keys or nested "kml" object from server)
            JsonObject kml = null;
            try {
                if (o.has("kml") && o.get("kml").isJsonObject()) {
                    kml = o.getAsJsonObject("kml");
                }
            } catch (Throwable ignored) {}
            // Key order outranks nesting. With flat "streets_url":"a" and nested
            // "kml_streets_url":"b", the result is "a", because the first key is tried in both
            // places before the second.
            kmlStreetsUrl = firstString(o, kml, "streets_url", "kml_streets_url");
            // A version that is not a number throws inside firstInt and is skipped, so the lookup
            // falls through to the next source or to 0.
            kmlStreetsVersion = firstInt(o, kml, "streets_version", "kml_streets_version");
            kmlBoundariesUrl = firstString(o, kml, "boundaries_url", "kml_boundaries_url");
            kmlBoundariesVersion = firstInt(o, kml, "boundaries_version", "kml_boundaries_version");
            kmlEnforcementUrl = firstString(o, kml, "enforcement_url", "kml_enforcement_url");
            kmlEnforcementVersion = firstInt(o, kml, "enforcement_version", "kml_enforcement_version");
            kmlGridUrl = firstString(o, kml, "grid_url", "kml_grid_url");
            kmlGridVersion = firstInt(o, kml, "grid_version", "kml_grid_version");
            kmlUncoveredUrl = firstString(o, kml, "uncovered_url", "kml_uncovered_url");
            kmlUncoveredVersion = firstInt(o, kml, "uncovered_version", "kml_uncovered_version");
            useAssetFallback = optBool(o, "use_asset_fallback", false);

            // Infer layer flags from KML URLs when the server doesn't send explicit show_* keys.
            if (kmlStreetsUrl != null && !kmlStreetsUrl.isEmpty() && !o.has("show_streets") && !o.has("show_roads")) {
                showStreets = true;
            }
            if (kmlBoundariesUrl != null && !kmlBoundariesUrl.isEmpty()
                    && !o.has("show_township_boundaries") && !o.has("show_townships")) {
                showTownshipBoundaries = true;
            }
            // Inference applies only when neither the key nor its alias is present.
            // {"kml":{"grid_url":"g.kml"}} turns the grid on, while adding "show_grid":false keeps
            // it off.
            if (kmlGridUrl != null && !kmlGridUrl.isEmpty() && !o.has("show_grid")) {
                showGrid = true;
            }
            if (kmlUncoveredUrl != null && !kmlUncoveredUrl.isEmpty() && !o.has("show_uncovered")) {
                showUncovered = true;
            }
            // Enforcement URL implies boundary enforcement unless the flag is sent explicitly
            if (kmlEnforcementUrl != null && !kmlEnforcementUrl.isEmpty()
                    && !o.has("boundary_enforcement") && !o.has("enforce_boundaries")) {
                boundaryEnforcement = true;
            }

            // Marking loaded here stops a later ensureLoaded from overwriting freshly applied
            // server values with the older cache.
            loaded = true;
        }
    }

    /**
     * For each key in turn, tries the nested kml object before the flat object and returns the
     * first trimmed non-blank string, or null when nothing matches.
     */
    private static String firstString(JsonObject o, JsonObject nested, String... keys) {
        for (String k : keys) {
            try {
                if (nested != null && nested.has(k) && nested.get(k).isJsonPrimitive()) {
                    String s = nested.get(k).getAsString();
                    if (s != null && !s.trim().isEmpty()) return s.trim();
                }
            } catch (Throwable ignored) {}
            try {
                if (o != null && o.has(k) && o.get(k).isJsonPrimitive()) {
                    String s = o.get(k).getAsString();
                    if (s != null && !s.trim().isEmpty()) return s.trim();
                }
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Same lookup order as firstString. A present but unparseable value is skipped, and 0 is
     * returned when nothing parses.
     */
    private static int firstInt(JsonObject o, JsonObject nested, String... keys) {
        for (String k : keys) {
            try {
                if (nested != null && nested.has(k) && nested.get(k).isJsonPrimitive()) {
                    return nested.get(k).getAsInt();
                }
            } catch (Throwable ignored) {}
            try {
                if (o != null && o.has(k) && o.get(k).isJsonPrimitive()) {
                    return o.get(k).getAsInt();
                }
            } catch (Throwable ignored) {}
        }
        return 0;
    }

    /**
     * Returns def when the key is missing, JSON null or not a primitive, or when o is null (the
     * NullPointerException is caught).
     */
    private static boolean optBool(JsonObject o, String key, boolean def) {
        try {
            if (o.has(key) && o.get(key).isJsonPrimitive()) {
                return o.get(key).getAsBoolean();
            }
        } catch (Throwable ignored) {}
        return def;
    }

    // --- Accessors ---

    public static boolean isBoundaryEnforcementEnabled(Context ctx) {
        ensureLoaded(ctx);
        return boundaryEnforcement;
    }

    public static List<String> getAllowedTownshipNames(Context ctx) {
        ensureLoaded(ctx);
        // This is a snapshot copy, taken under LOCK so a refresh is never seen half done; later
        // config updates do not change a list already handed out.
        synchronized (LOCK) {
            return Collections.unmodifiableList(new ArrayList<String>(allowedTownships));
        }
    }

    public static boolean isShowTownshipBoundaries(Context ctx) {
        ensureLoaded(ctx);
        return showTownshipBoundaries;
    }

    public static boolean isShowStreets(Context ctx) {
        ensureLoaded(ctx);
        return showStreets;
    }

    public static boolean isShowGrid(Context ctx) {
        ensureLoaded(ctx);
        return showGrid;
    }

    public static boolean isShowUncovered(Context ctx) {
        ensureLoaded(ctx);
        return showUncovered;
    }

    public static boolean isGroupsEnabled(Context ctx) {
        ensureLoaded(ctx);
        // Enabled only when the API allows it and groups are stored locally.
        if (!groupsEnabled) return false;
        boolean empty;
        try {
            // A failure reading the stored groups counts as disabled.
            empty = GroupLinkHelper.getGroups(ctx).isEmpty();
        } catch (Throwable t) {
            return false;
        }
        return !empty;
    }

    public static boolean townshipNameAllowed(Context ctx, String name) {
        ensureLoaded(ctx);
        // Read under LOCK, so a config refresh is never seen with the list half refilled.
        synchronized (LOCK) {
            if (!boundaryEnforcement) return true;
            if (allowedTownships.isEmpty()) return true;
            // A null name is refused only when enforcement is on and there is a list to check
            // against.
            if (name == null) return false;
            // Lower-cased with Locale.US, so matching does not depend on the device locale.
            String n = name.toLowerCase(Locale.US);
            for (String a : allowedTownships) {
                if (a == null) continue;
                String al = a.toLowerCase(Locale.US);
                // Substring match in either direction: allowed "Habitat East" accepts "habitat"
                // and "Habitat East Ext". An empty name is contained in every entry, so it always
                // matches here.
                if (n.contains(al) || al.contains(n)) return true;
                // Spelling variants are grouped: an entry containing any token of a group accepts
                // any name containing any token of that same group.
                if (al.contains("habitat") && (n.contains("habitat") || n.contains("habiitat"))) return true;
                if ((al.contains("sogoja") || al.contains("tsogola") || al.contains("sogola"))
                        && (n.contains("sogoja") || n.contains("tsogola") || n.contains("sogola"))) {
                    return true;
                }
            }
            return false;
        }
    }

    public static String allowedAreaLabel(Context ctx) {
        ensureLoaded(ctx);
        synchronized (LOCK) {
            if (!boundaryEnforcement) return "any area";
            if (allowedTownships.isEmpty()) return "configured area";
            // Joins entries with " or ", e.g. [North, South] gives "North or South"; the fixed
            // texts above cover enforcement off and an empty list.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < allowedTownships.size(); i++) {
                if (i > 0) sb.append(" or ");
                sb.append(allowedTownships.get(i));
            }
            return sb.toString();
        }
    }

    /**
     * Null when the current config has no URL for the layer, the layer is null, or an unhandled
     * layer value is passed.
     */
    public static String getKmlUrl(Context ctx, TenantKmlStore.Layer layer) {
        ensureLoaded(ctx);
        if (layer == null) return null;
        switch (layer) {
            case STREETS: return kmlStreetsUrl;
            case BOUNDARIES: return kmlBoundariesUrl;
            case ENFORCEMENT: return kmlEnforcementUrl;
            case GRID: return kmlGridUrl;
            case UNCOVERED: return kmlUncoveredUrl;
            default: return null;
        }
    }

    /**
     * 0 when no version was sent for the layer or the layer is null.
     */
    public static int getKmlVersion(Context ctx, TenantKmlStore.Layer layer) {
        ensureLoaded(ctx);
        if (layer == null) return 0;
        switch (layer) {
            case STREETS: return kmlStreetsVersion;
            case BOUNDARIES: return kmlBoundariesVersion;
            case ENFORCEMENT: return kmlEnforcementVersion;
            case GRID: return kmlGridVersion;
            case UNCOVERED: return kmlUncoveredVersion;
            default: return 0;
        }
    }

    public static boolean isUseAssetFallback(Context ctx) {
        ensureLoaded(ctx);
        return useAssetFallback;
    }

    /** Reset runtime config and cache. */
    public static void clear(Context ctx) {
        synchronized (LOCK) {
            // Clearing loaded makes the next accessor reread preferences, which are wiped below,
            // so defaults hold until a new config is applied.
            loaded = false;
            boundaryEnforcement = false;
            allowedTownships.clear();
            showTownshipBoundaries = false;
            showStreets = false;
            showGrid = false;
            showUncovered = false;
            groupsEnabled = false;
            kmlStreetsUrl = null;
            kmlStreetsVersion = 0;
            kmlBoundariesUrl = null;
            kmlBoundariesVersion = 0;
            kmlEnforcementUrl = null;
            kmlEnforcementVersion = 0;
            kmlGridUrl = null;
            kmlGridVersion = 0;
            kmlUncoveredUrl = null;
            kmlUncoveredVersion = 0;
            useAssetFallback = false;
            // Cleared under LOCK too, so no accessor can reload the old config in between.
            if (ctx != null) {
                try {
                    ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
                } catch (Throwable ignored) {}
            }
        }
    }
}
