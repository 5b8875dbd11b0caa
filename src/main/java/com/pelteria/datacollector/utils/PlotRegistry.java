package com.pelteria.datacollector.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.osmdroid.util.GeoPoint;

/**
 * In-memory plot and building registry plus persisted "taken" state.
 *
 * Taken plots
 * -----------
 * Plot ids marked as taken are stored in SharedPreferences under {@value KEY_TAKEN}.
 * Raw server lat/lng pairs are stored in {@value KEY_SERVER_POINTS} and resolved to
 * plot ids once plots are loaded.
 *
 * Tiles
 * -----
 * Whether the offline basemap tiles are cached is remembered with {@value KEY_TILES_DONE}.
 */
public final class PlotRegistry {

    private PlotRegistry() {}

    /**
     * All keys live in this one preferences file; the taken ids, raw server points and the tiles
     * flag share it.
     */
    private static final String PREF = "cama_plot_status";
    private static final String KEY_TAKEN = "taken_ids";
    private static final String KEY_SERVER_POINTS = "server_taken_points";
    private static final String KEY_TILES_DONE = "zomba_tiles_cached_v1";

    // Empty until populated at runtime via setPlots().
    private static final List<Plot> PLOTS = new ArrayList<>();

    // Empty until populated at runtime via setBuildings(); also checked by the point-in-polygon lookup.
    private static final List<Plot> BUILDINGS = new ArrayList<>();

    // Set true after the first call to setPlots() or setBuildings().
    private static boolean loaded = false;

    // ================= RUNTIME PLOT LOADER =================

    /**
     * Replace the in-memory plot list.
     */
    public static synchronized void setPlots(List<Plot> newPlots) {
        // A null list empties the registry but still counts as a load, so server points start
        // resolving against nothing.
        PLOTS.clear();
        if (newPlots != null) PLOTS.addAll(newPlots);
        loaded = true;
    }

    /**
     * Replace the in-memory building list. If never called, {@link #getBuildings()} returns
     * an empty list.
     */
    public static synchronized void setBuildings(List<Plot> newBuildings) {
        BUILDINGS.clear();
        if (newBuildings != null) BUILDINGS.addAll(newBuildings);
        loaded = true;
    }

    /** Read-only snapshot of all loaded buildings. Empty list if none loaded yet. */
    public static synchronized List<Plot> getBuildings() {
        return new ArrayList<>(BUILDINGS);
    }

    /** Read-only snapshot of the currently loaded plots. Empty list if loading hasn't run. */
    public static synchronized List<Plot> getPlots() {
        return new ArrayList<>(PLOTS);
    }

    /** True once plots or buildings have been set at least once (may legitimately be empty). */
    public static boolean isLoaded() { return loaded; }

    /** Stored taken plot ids plus ids resolved from stored server points (when loaded). */
    public static Set<String> getTakenIds(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // Copy before changing: the set returned by getStringSet must not be modified in place.
        Set<String> ids = new HashSet<>(sp.getStringSet(KEY_TAKEN, new HashSet<>()));
        String pts = sp.getString(KEY_SERVER_POINTS, "");
        // Before the first load only the stored ids are returned. Server points are re-resolved on
        // every call and are not written back as ids here.
        if (pts != null && !pts.isEmpty() && loaded) {
            // Stored format is "lat,lng;lat,lng", for example
            // "1.500000,2.250000;3.000000,4.125000".
            for (String pair : pts.split(";")) {
                if (pair.isEmpty()) continue;
                String[] xy = pair.split(",");
                if (xy.length < 2) continue;
                // A pair that fails to parse is skipped without dropping the remaining pairs.
                try {
                    double lat = Double.parseDouble(xy[0]);
                    double lng = Double.parseDouble(xy[1]);
                    String id = findPlotIdContaining(lat, lng);
                    if (id != null) ids.add(id);
                } catch (Exception ignored) { /* skip bad row */ }
            }
        }
        return ids;
    }

    /** Mark a single plot by id as taken. */
    public static void markTaken(Context ctx, String plotId) {
        // A null id is ignored. Repeating an id is harmless because the set collapses duplicates.
        if (plotId == null) return;
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        Set<String> s = new HashSet<>(sp.getStringSet(KEY_TAKEN, new HashSet<>()));
        s.add(plotId);
        sp.edit().putStringSet(KEY_TAKEN, s).apply();
    }

    /** Mark the plot containing lat/lng (if any) as taken and store the raw point. */
    public static void markTakenAt(Context ctx, double lat, double lng) {
        // The raw point is stored even when no plot contains it yet, so getTakenIds can resolve it
        // after plots load.
        String id = findPlotIdContaining(lat, lng);
        if (id != null) markTaken(ctx, id);
        appendServerPoint(ctx, lat, lng);
    }

    /**
     * Replace server-taken raw points (lat,lng pairs) and (when possible) resolve them to plot ids.
     */
    public static void replaceServerPoints(Context ctx, List<double[]> latLngs) {
        StringBuilder sb = new StringBuilder();
        if (latLngs != null) {
            for (double[] p : latLngs) {
                if (p == null || p.length < 2) continue;
                if (sb.length() > 0) sb.append(';');
                // Locale.US keeps '.' as the decimal mark, so ',' and ';' stay unambiguous
                // separators for parseDouble. (1.5, 2.25) becomes "1.500000,2.250000".
                sb.append(String.format(Locale.US, "%.6f,%.6f", p[0], p[1]));
            }
        }
        // Overwrites the whole point string, so a null or empty list clears it. Ids already saved
        // under the taken key are not removed.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_SERVER_POINTS, sb.toString())
                .apply();
        // When plots are not loaded yet, resolution waits for getTakenIds.
        if (loaded && latLngs != null) {
            for (double[] p : latLngs) {
                if (p == null || p.length < 2) continue;
                String id = findPlotIdContaining(p[0], p[1]);
                if (id != null) markTaken(ctx, id);
            }
        }
    }

    private static void appendServerPoint(Context ctx, double lat, double lng) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String pts = sp.getString(KEY_SERVER_POINTS, "");
        String add = String.format(Locale.US, "%.6f,%.6f", lat, lng);
        // A point whose formatted text is already one of the stored pairs is not appended again.
        if (pts != null && (";" + pts + ";").contains(";" + add + ";")) return;
        String next = (pts == null || pts.isEmpty()) ? add : (pts + ";" + add);
        sp.edit().putString(KEY_SERVER_POINTS, next).apply();
    }

    /** Whether the offline basemap tiles have been marked as cached. */
    public static boolean areTilesCached(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY_TILES_DONE, false);
    }

    public static void setTilesCached(Context ctx, boolean v) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(KEY_TILES_DONE, v).apply();
    }

    // =============== MAP LAYOUT (plot ids, bounds) =================

    /** Find which plot or building (if any) contains the given coordinate (point-in-polygon). */
    public static String findPlotIdContaining(double lat, double lng) {
        // Uses the same lock as the synchronized static setters. Plots are tested before
        // buildings, so the first plot match wins.
        synchronized (PlotRegistry.class) {
            for (Plot p : PLOTS) {
                if (contains(p.ring, lat, lng)) return p.id;
            }
            for (Plot b : BUILDINGS) {
                if (contains(b.ring, lat, lng)) return b.id;
            }
            return null;
        }
    }

    /**
     * Bounding box for all parcels, padded by 15 % (at least 0.01 degrees) on each side.
     *
     * @return {minLat, minLon, maxLat, maxLon}.
     *         Returns {-15.42, 35.34, -15.36, 35.38} when empty.
     */
    public static synchronized double[] boundsOfAll() {
        // Starts inverted so the first vertex sets all four. With no vertices minLat stays above
        // maxLat and the fixed box is returned.
        double minLat =  90, maxLat = -90, minLon = 180, maxLon = -180;
        for (Plot p : PLOTS) {
            for (GeoPoint g : p.ring) {
                minLat = Math.min(minLat, g.getLatitude());
                maxLat = Math.max(maxLat, g.getLatitude());
                minLon = Math.min(minLon, g.getLongitude());
                maxLon = Math.max(maxLon, g.getLongitude());
            }
        }
        if (minLat > maxLat) return new double[]{-15.42, 35.34, -15.36, 35.38};
        // A span of 0.04° pads by the 0.01° floor, because 0.04 × 0.15 = 0.006. A span of 0.2°
        // pads by 0.03°.
        double padLat = Math.max(0.01, (maxLat - minLat) * 0.15);
        double padLon = Math.max(0.01, (maxLon - minLon) * 0.15);
        return new double[]{ minLat - padLat, minLon - padLon, maxLat + padLat, maxLon + padLon };
    }

    // ---- geometry helpers ----

    /**
     * Computes the polygon area in square metres from a list of WGS84 vertices using the
     * Shoelace formula with a local equirectangular projection.
     *
     * @return Area in m², or null if the ring has fewer than 3 points or the area is below 1 m².
     */
    private static Double computeAreaM2(List<GeoPoint> ring) {
        if (ring == null || ring.size() < 3) return null;
        try {
            // Mean latitude for the equirectangular projection
            double meanLat = 0;
            for (GeoPoint g : ring) meanLat += g.getLatitude();
            meanLat = Math.toRadians(meanLat / ring.size());

            double mPerDegLat = 111320.0;
            // A degree of longitude shrinks with cos(latitude); at 60° it is about 55 660 m.
            double mPerDegLng = Math.cos(meanLat) * 111320.0;

            // Shoelace formula on the projected (metres) coordinates
            double area = 0;
            int n = ring.size();
            for (int i = 0; i < n; i++) {
                GeoPoint a = ring.get(i);
                // (i + 1) % n pairs the last vertex with the first, so the ring need not repeat
                // its first point. A repeated point adds a zero term.
                GeoPoint b = ring.get((i + 1) % n);
                double xa = a.getLongitude() * mPerDegLng;
                double ya = a.getLatitude()  * mPerDegLat;
                double xb = b.getLongitude() * mPerDegLng;
                double yb = b.getLatitude()  * mPerDegLat;
                area += xa * yb - xb * ya;
            }
            // Taking the absolute value makes the area independent of winding order.
            double m2 = Math.abs(area) * 0.5;
            return m2 < 1.0 ? null : m2; // guard against degenerate polygons
        } catch (Exception e) {
            return null;
        }
    }

    private static GeoPoint centroidOf(List<GeoPoint> ring) {
        double lat = 0, lon = 0;
        int n = 0;
        for (GeoPoint g : ring) {
            lat += g.getLatitude();
            lon += g.getLongitude();
            n++;
        }
        // An empty ring yields (0,0) instead of dividing by zero.
        if (n == 0) return new GeoPoint(0, 0);
        return new GeoPoint(lat / n, lon / n);
    }

    // Ray casting point-in-polygon
    private static boolean contains(List<GeoPoint> ring, double lat, double lng) {
        boolean inside = false;
        int n = ring.size();
        // j trails i, so each edge (j, i) is visited once, including the closing edge.
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double yi = ring.get(i).getLatitude();
            double xi = ring.get(i).getLongitude();
            double yj = ring.get(j).getLatitude();
            double xj = ring.get(j).getLongitude();
            // An edge flips the state when it straddles the point's latitude and crosses to its
            // east; an odd count means inside. Horizontal edges fail the straddle test before the
            // division runs.
            boolean intersect = ((yi > lat) != (yj > lat)) &&
                    (lng < (xj - xi) * (lat - yi) / (yj - yi + 1e-15) + xi);
            if (intersect) inside = !inside;
        }
        return inside;
    }

    /**
     * Great-circle distance in metres on a sphere of radius 6 371 km; 0.001° of latitude is about
     * 111 m.
     */
    private static double haversineM(double lat1, double lon1, double lat2, double lon2) {
        final double R = 6371000.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * R * Math.asin(Math.sqrt(a));
    }

    // ================= CLASS =================

    public static class Plot {
        public final String id;
        public final List<GeoPoint> ring;
        /** Centroid of the plot ring; equals the average of {@link #ring}. */
        public final GeoPoint centroid;
        /**
         * Area in square metres: the value passed to the constructor if given, otherwise
         * computed from the ring with the Shoelace formula (null for degenerate rings).
         */
        public final Double areaM2;

        public Plot(String id, List<GeoPoint> ring) {
            this(id, ring, null);
        }

        public Plot(String id, List<GeoPoint> ring, Double areaM2File) {
            this.id = id;
            // The caller's list is kept as is, without a copy.
            this.ring = ring;
            this.centroid = centroidOf(ring);
            // computeAreaM2 handles null / degenerate rings without throwing.
            this.areaM2 = areaM2File != null ? areaM2File : computeAreaM2(ring);
        }
    }

    /** Stable id from centroid (5-decimal precision). */
    public static String makeId(List<GeoPoint> ring, int index) {
        // With no vertices the id depends only on index.
        if (ring == null || ring.isEmpty()) {
            return "plot_" + index;
        }
        GeoPoint c = centroidOf(ring);
        // The index is appended so rings whose rounded centroids match still get distinct ids.
        // Centroid (1.234567, 2.5) at index 3 gives "p_1.23457_2.50000_3".
        return String.format(Locale.US, "p_%.5f_%.5f_%d", c.getLatitude(), c.getLongitude(), index);
    }

}
