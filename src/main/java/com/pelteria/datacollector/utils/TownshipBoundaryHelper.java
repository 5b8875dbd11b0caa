/*
 * Builds, once per reset, the list of polygon rings inside which data collection is allowed, and
 * answers point-in-area checks against them. Rings come from the enforcement KML, otherwise the
 * downloaded boundaries file, otherwise bundled assets when the config permits. A ring is kept
 * only if its name passes TenantMapConfig.townshipNameAllowed. TenantMapConfig calls reset() after
 * a successful pull, so the next check rebuilds the rings from the new files.
 */
package com.pelteria.datacollector.utils;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

/**
 * Allowed-area checks for collection using enforcement / boundary rings from downloaded KML.
 */
public final class TownshipBoundaryHelper {

    private static final String TAG = "TownshipBoundary";

    /**
     * Held while calling into TenantMapConfig, which takes its own lock. TenantMapConfig calls
     * reset() outside its lock, so the order stays this lock first, then TenantMapConfig's.
     */
    private static final Object LOCK = new Object();
    private static final List<List<GeoPoint>> allowedRings = new ArrayList<>();
    private static boolean loadAttempted = false;

    private TownshipBoundaryHelper() {}

    public static void ensureLoaded(Context ctx) {
        synchronized (LOCK) {
            if (loadAttempted) return;
            // Set before loading, so a failed or disabled load is not retried until reset(); the
            // rings stay empty meanwhile.
            loadAttempted = true;
            allowedRings.clear();
            try {
                TenantMapConfig.ensureLoaded(ctx);
                if (!TenantMapConfig.isBoundaryEnforcementEnabled(ctx)) {
                    Log.i(TAG, "Boundary enforcement disabled by tenant config");
                    return;
                }
                List<String> configured = TenantMapConfig.getAllowedTownshipNames(ctx);
                List<KmlLayerLoader.NamedPoly> polys =
                        KmlLayerLoader.loadEnforcementPolygons(ctx);
                if (polys.isEmpty() && TenantKmlStore.hasLocal(ctx, TenantKmlStore.Layer.BOUNDARIES)) {
                    KmlLayerLoader.Loaded tmp = new KmlLayerLoader.Loaded();
                    KmlLayerLoader.loadFileFromDisk(
                            TenantKmlStore.layerFile(ctx, TenantKmlStore.Layer.BOUNDARIES),
                            KmlLayerLoader.Kind.TOWNSHIP, tmp);
                    polys = tmp.townships;
                }
                if (polys.isEmpty() && TenantMapConfig.isUseAssetFallback(ctx)) {
                    KmlLayerLoader.Loaded loaded = KmlLayerLoader.loadAllFromAssets(ctx);
                    if (loaded != null) polys = loaded.townships;
                }
                if (polys == null) return;
                for (KmlLayerLoader.NamedPoly t : polys) {
                    // Fewer than three points cannot enclose an area.
                    if (t == null || t.ring == null || t.ring.size() < 3) continue;
                    String n = t.name != null ? t.name : "";
                    // The filter runs only when a name list exists. Unnamed polygons are checked
                    // as "" and, by the substring rule, always pass.
                    if (configured != null && !configured.isEmpty()) {
                        if (!TenantMapConfig.townshipNameAllowed(ctx, n)) {
                            continue;
                        }
                    }
                    // Copied so the stored ring does not share the loader's list.
                    allowedRings.add(new ArrayList<GeoPoint>(t.ring));
                    Log.i(TAG, "Enforcement ring: " + n + " (" + t.ring.size() + " pts)");
                }
                Log.i(TAG, "Enforcement rings: " + allowedRings.size()
                        + " (allowed names filter: " + configured + ")");
            } catch (Throwable t) {
                Log.w(TAG, "load failed: " + t.getMessage());
            }
        }
    }

    public static void reset() {
        synchronized (LOCK) {
            loadAttempted = false;
            allowedRings.clear();
        }
    }

    public static boolean hasAllowedRings(Context ctx) {
        ensureLoaded(ctx);
        synchronized (LOCK) {
            return !allowedRings.isEmpty();
        }
    }

    /**
     * Enforcement check: inside ≥1 allowed ring when enforcement is enabled.
     */
    public static boolean isInsideAllowedArea(Context ctx, double lat, double lng) {
        TenantMapConfig.ensureLoaded(ctx);
        if (!TenantMapConfig.isBoundaryEnforcementEnabled(ctx)) {
            return true;
        }
        ensureLoaded(ctx);
        synchronized (LOCK) {
            if (allowedRings.isEmpty()) {
                // No rings loaded: treat as outside when a KML layer is configured but missing.
                String enf = TenantMapConfig.getKmlUrl(ctx, TenantKmlStore.Layer.ENFORCEMENT);
                String bnd = TenantMapConfig.getKmlUrl(ctx, TenantKmlStore.Layer.BOUNDARIES);
                boolean expectsFile = (enf != null && !enf.isEmpty())
                        || (bnd != null && !bnd.isEmpty());
                if (expectsFile) {
                    Log.w(TAG, "Enforcement on but no rings available — treating as outside");
                    return false;
                }
                // No KML URL is configured either, so with nothing to check against, every point
                // is allowed.
                return true;
            }
            // The point counts as inside if any one ring contains it.
            for (List<GeoPoint> ring : allowedRings) {
                if (ring != null && pointInRing(lat, lng, ring)) {
                    return true;
                }
            }
            return false;
        }
    }

    public static String allowedAreaLabel(Context ctx) {
        return TenantMapConfig.allowedAreaLabel(ctx);
    }

    /** @deprecated use allowedAreaLabel(ctx) */
    @Deprecated
    public static String allowedAreaLabel() {
        // Ignores the config and always returns this fixed label.
        return "configured area";
    }

    /** @deprecated use isInsideAllowedArea */
    @Deprecated
    public static boolean isInsideChinamwali(Context ctx, double lat, double lng) {
        return isInsideAllowedArea(ctx, lat, lng);
    }

    /**
     * Even-odd ray casting on raw degrees, with latitude as y and longitude as x: it counts the
     * edges crossed by a ray from the point toward increasing longitude. For the ring
     * (0,0),(1,0),(1,1),(0,1) and the point (0.5,0.5), only the edge at longitude 1 lies east of
     * the point; that is one crossing, so the point is inside.
     */
    private static boolean pointInRing(double lat, double lng, List<GeoPoint> ring) {
        if (ring == null || ring.size() < 3) return false;
        boolean inside = false;
        int n = ring.size();
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double yi = ring.get(i).getLatitude(), xi = ring.get(i).getLongitude();
            double yj = ring.get(j).getLatitude(), xj = ring.get(j).getLongitude();
            // The straddle test guarantees yi differs from yj, so the division never divides by
            // zero. j = i++ pairs each vertex with the one before it, closing the ring from the
            // last point back to the first.
            boolean intersect = ((yi > lat) != (yj > lat))
                    && (lng < (xj - xi) * (lat - yi) / (yj - yi + 0.0) + xi);
            if (intersect) inside = !inside;
        }
        return inside;
    }
}
