package com.pelteria.datacollector.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Shared GPS / coordinate formatting and polygon helpers.
 */
public final class GeoUtils {

    private GeoUtils() {}

    /**
     * Format a lat/lng pair for display, e.g. {@code "12.345678, 98.765432"}.
     * Uses {@link Locale#US} to ensure a period decimal separator regardless of locale.
     */
    public static String formatCoordinates(double lat, double lng) {
        // Six decimals is about 0.11 m of latitude (0.000001° × 111,319 m).
        return String.format(Locale.US, "%.6f, %.6f", lat, lng);
    }

    /** Earth radius in metres (WGS84 equatorial). */
    private static final double EARTH_RADIUS_M = 6378137.0;

    /**
     * Minimum gap between stored polygon vertices in metres. Closer points are within the spread
     * that LocationHelper still takes as one stable fix, so they are GPS jitter, not a new corner.
     */
    public static final double MIN_VERTEX_SPACING_M = 2.5;

    /**
     * Haversine distance between two coordinates in metres.
     */
    public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double lat1Rad = Math.toRadians(lat1);
        double lat2Rad = Math.toRadians(lat2);

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1Rad) * Math.cos(lat2Rad)
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // c is the central angle in radians, and the radius turns it into arc length. For example,
        // 0.001° of latitude apart gives about 111.3 m.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return EARTH_RADIUS_M * c;
    }

    /**
     * {@code true} if (lat, lng) is at least {@link #MIN_VERTEX_SPACING_M} from the last point
     * in {@code existing}, or if {@code existing} is empty.
     */
    public static boolean isUsefulVertex(List<double[]> existing, double lat, double lng) {
        if (existing == null || existing.isEmpty()) {
            return true;
        }
        double[] last = existing.get(existing.size() - 1);
        // Only the last stored point is compared. The test is >=, so a point exactly
        // MIN_VERTEX_SPACING_M away is accepted.
        return distanceMeters(last[0], last[1], lat, lng) >= MIN_VERTEX_SPACING_M;
    }

    /**
     * Returns the distance in metres from the last stored vertex to (lat, lng), or {@code -1}
     * if no vertices exist yet.
     */
    public static double distanceToLastVertex(List<double[]> existing, double lat, double lng) {
        if (existing == null || existing.isEmpty()) {
            // Distances are never negative, so -1 cannot be mistaken for a real distance.
            return -1;
        }
        double[] last = existing.get(existing.size() - 1);
        return distanceMeters(last[0], last[1], lat, lng);
    }

    /**
     * Returns {@code true} if (lat, lng) is within {@code minMeters} of ANY vertex in {@code existing}.
     */
    public static boolean isNearAnyVertex(List<double[]> existing, double lat, double lng, double minMeters) {
        // An empty list also returns false because the loop never runs. The test is strict, so a
        // point exactly minMeters away does not count as near.
        if (existing == null) return false;
        for (double[] p : existing) {
            if (distanceMeters(p[0], p[1], lat, lng) < minMeters) {
                return true;
            }
        }
        return false;
    }

    /**
     * Area of a simple polygon in square metres, using a local equirectangular projection about
     * the polygon centroid.
     * <p>
     * Points are {@code {lat, lng}}. The ring may be open or closed; duplicate consecutive
     * vertices are ignored. Returns 0 if fewer than 3 distinct vertices.
     */
    public static double polygonAreaSquareMeters(List<double[]> latLngPoints) {
        List<double[]> pts = prepareClosedRing(latLngPoints);
        if (pts == null) {
            return 0;
        }
        // The closing copy is excluded so the first vertex is not counted twice in the centroid.
        int n = pts.size() - 1; // last == first in prepared ring
        double centLat = 0;
        double centLng = 0;
        for (int i = 0; i < n; i++) {
            centLat += pts.get(i)[0];
            centLng += pts.get(i)[1];
        }
        centLat /= n;
        centLng /= n;

        // Projecting about the centroid keeps the cos(latitude) scale error small for field-sized
        // polygons.
        double lat0 = Math.toRadians(centLat);
        double mPerDegLat = Math.toRadians(1.0) * EARTH_RADIUS_M;
        double mPerDegLng = Math.toRadians(1.0) * EARTH_RADIUS_M * Math.cos(lat0);
        // Near the poles cos(lat0) approaches 0, and this floor keeps longitude offsets from
        // collapsing to exactly zero.
        if (Math.abs(mPerDegLng) < 1e-6) {
            mPerDegLng = 1e-6;
        }

        // This is the shoelace sum over the closed ring. Its sign depends on winding, so abs makes
        // clockwise and counter-clockwise rings agree. A 10 m × 10 m square gives a sum of 200 and
        // an area of 100 m².
        double sum = 0;
        for (int i = 0; i < pts.size() - 1; i++) {
            double x1 = (pts.get(i)[1] - centLng) * mPerDegLng;
            double y1 = (pts.get(i)[0] - centLat) * mPerDegLat;
            double x2 = (pts.get(i + 1)[1] - centLng) * mPerDegLng;
            double y2 = (pts.get(i + 1)[0] - centLat) * mPerDegLat;
            sum += x1 * y2 - x2 * y1;
        }
        return Math.abs(sum) / 2.0;
    }

    /**
     * Ensures a closed ring (first == last) and removes consecutive duplicates within
     * sub-metre distance. Returns {@code null} when fewer than 3 distinct vertices remain.
     */
    private static List<double[]> prepareClosedRing(List<double[]> latLngPoints) {
        if (latLngPoints == null || latLngPoints.size() < 3) {
            return null;
        }
        // dedupeConsecutive builds a new list, so the caller's list is never modified by the
        // removals below.
        List<double[]> pts = dedupeConsecutive(latLngPoints, 0.3);
        if (pts.size() < 3) {
            return null;
        }

        // Strip auto-closed duplicates at the end (last == first within ~0.5 m).
        while (pts.size() > 3) {
            // Stopping at 3 points means stripping never leaves fewer than a triangle.
            double[] first = pts.get(0);
            double[] last = pts.get(pts.size() - 1);
            if (distanceMeters(first[0], first[1], last[0], last[1]) < 0.5) {
                pts.remove(pts.size() - 1);
            } else {
                break;
            }
        }
        if (pts.size() < 3) {
            return null;
        }

        // Ensure closed ring explicitly.
        double[] first = pts.get(0);
        double[] last = pts.get(pts.size() - 1);
        pts = new ArrayList<>(pts);
        // A last point within 0.3 m is snapped to an exact copy of the first; otherwise a closing
        // copy is appended. Either way the closing entry is a new array, never the first vertex's
        // own object.
        if (distanceMeters(first[0], first[1], last[0], last[1]) > 0.3) {
            pts.add(new double[]{first[0], first[1]});
        } else {
            pts.set(pts.size() - 1, new double[]{first[0], first[1]});
        }
        return pts;
    }

    private static List<double[]> dedupeConsecutive(List<double[]> in, double minDistM) {
        List<double[]> out = new ArrayList<>();
        for (double[] p : in) {
            // Null or short entries are dropped without throwing.
            if (p == null || p.length < 2) {
                continue;
            }
            if (out.isEmpty()) {
                out.add(p);
                continue;
            }
            double[] prev = out.get(out.size() - 1);
            // This compares against the last kept point, not the previous input. A chain of 0.2 m
            // jitter steps therefore collapses until 0.3 m has built up.
            if (distanceMeters(prev[0], prev[1], p[0], p[1]) >= minDistM) {
                out.add(p);
            }
        }
        return out;
    }

    /** Convert square metres to hectares (1 ha = 10 000 m²). */
    public static double squareMetersToHectares(double m2) {
        return m2 / 10000.0;
    }

    /**
     * Human-readable area string for saved polygon footprint, e.g. {@code "512.4 m² (0.0512 Ha)"}.
     */
    public static String formatAreaSummary(double areaM2) {
        // Below 1 m², extra decimals stop small areas printing as 0.0. For example, 0.5 gives
        // "0.50 m² (0.000050 Ha)".
        if (areaM2 < 1.0) {
            return String.format(Locale.US, "%.2f m² (%.6f Ha)", areaM2, squareMetersToHectares(areaM2));
        }
        return String.format(Locale.US, "%.1f m² (%.4f Ha)", areaM2, squareMetersToHectares(areaM2));
    }

    /** Semicolon-separated vertex list, e.g. {@code "lat, lng; lat, lng; ..."}. */
    public static String formatPolygonVertices(List<double[]> points) {
        if (points == null || points.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < points.size(); i++) {
            if (i > 0) {
                sb.append("; ");
            }
            sb.append(formatCoordinates(points.get(i)[0], points.get(i)[1]));
        }
        return sb.toString();
    }

    /** Result of {@link #assessPolygon}: problem flags + human hints. */
    public static final class PolygonQuality {
        public final boolean selfIntersects;
        public final int outlierEdgeIndex;      // -1 if none
        public final double areaM2;
        public final boolean areaSuspiciouslySmall;
        public final boolean areaSuspiciouslyLarge;
        public final String summary;

        public PolygonQuality(boolean selfIntersects, int outlierEdgeIndex, double areaM2,
                              boolean areaSuspiciouslySmall, boolean areaSuspiciouslyLarge,
                              String summary) {
            this.selfIntersects       = selfIntersects;
            this.outlierEdgeIndex     = outlierEdgeIndex;
            this.areaM2               = areaM2;
            this.areaSuspiciouslySmall= areaSuspiciouslySmall;
            this.areaSuspiciouslyLarge= areaSuspiciouslyLarge;
            this.summary              = summary;
        }

        /**
         * Only the four flags are checked; summary is not consulted.
         */
        public boolean hasWarnings() {
            return selfIntersects || outlierEdgeIndex >= 0
                    || areaSuspiciouslySmall || areaSuspiciouslyLarge;
        }
    }

    /**
     * Quality gate for an in-progress block polygon. Catches:
     *  <ol>
     *    <li>Self-intersections (figure-8 paths)</li>
     *    <li>One-off outlier edges that are much longer than the median edge length</li>
     *    <li>Areas that are way too small</li>
     *    <li>Areas that are way too big</li>
     *  </ol>
     */
    public static PolygonQuality assessPolygon(List<double[]> latLngPoints) {
        double area = polygonAreaSquareMeters(latLngPoints);
        boolean selfX = isSelfIntersecting(latLngPoints);
        int outlier = findOutlierEdgeIndex(latLngPoints);
        // Area 0 means fewer than 3 distinct vertices, and it is left unflagged rather than
        // reported as small.
        boolean small = area > 0 && area < AREA_WARN_MIN_M2;
        boolean big   = area > AREA_WARN_MAX_M2;
        StringBuilder msg = new StringBuilder();
        if (selfX) msg.append("Polygon edges cross each other (figure-8). Undo a point or re-walk. ");
        if (outlier >= 0) {
            // Point numbers are 1-based and index the raw input, as findOutlierEdgeIndex does.
            // With 5 points, edge 4 reads "#5→#1".
            int from = outlier + 1;
            // The last edge wraps around to the first point.
            int to   = ((outlier + 1) % latLngPoints.size()) + 1;
            msg.append("One edge looks like a GPS spike (point #").append(from).append("→#").append(to).append("). Undo last or re-capture. ");
        }
        if (small) msg.append("Area is very small (").append(formatAreaSummary(area)).append("). ");
        if (big)   msg.append("Area is very large (").append(formatAreaSummary(area)).append("). ");
        if (msg.length() == 0) msg.append("Polygon looks OK.");
        // trim drops the trailing space that each appended sentence leaves.
        return new PolygonQuality(selfX, outlier, area, small, big, msg.toString().trim());
    }

    /** Areas below this (m²) are flagged as suspiciously small. */
    public static final double AREA_WARN_MIN_M2 = 5.0;
    /** Areas above this (m²) are flagged as suspiciously large. */
    public static final double AREA_WARN_MAX_M2 = 500_000.0;

    /** Pin accuracy threshold in metres above which a warning is worth showing. */
    public static final float PIN_ACCURACY_WARN_M   = 15f;
    /** GPS sample is further than this from a pick-on-map pin → confusing dual input. */
    public static final float PIN_GPS_MISMATCH_WARN_M = 20f;

    /**
     * Detect self-intersecting polygon edges. O(n²).
     * Uses a 2D planar projection so it agrees with {@link #polygonAreaSquareMeters} on
     * which polygons fold over each other.
     */
    public static boolean isSelfIntersecting(List<double[]> latLngPoints) {
        List<double[]> ring = prepareClosedRing(latLngPoints);
        if (ring == null || ring.size() < 5) return false;   // need at least a quad before crossings are possible
        int n = ring.size() - 1; // last == first
        // Project the ring to local meters like polygonAreaSquareMeters does.
        double centLat = 0, centLng = 0;
        for (int i = 0; i < n; i++) { centLat += ring.get(i)[0]; centLng += ring.get(i)[1]; }
        centLat /= n; centLng /= n;
        double mLat = Math.toRadians(1.0) * EARTH_RADIUS_M;
        double mLng = Math.toRadians(1.0) * EARTH_RADIUS_M * Math.cos(Math.toRadians(centLat));
        if (Math.abs(mLng) < 1e-6) mLng = 1e-6;
        // Local x/y arrays of length n+1 (last duplicates first).
        double[] xs = new double[n + 1];
        double[] ys = new double[n + 1];
        for (int i = 0; i <= n; i++) {
            xs[i] = (ring.get(i)[1] - centLng) * mLng;
            ys[i] = (ring.get(i)[0] - centLat) * mLat;
        }
        // Test every non-adjacent edge pair for proper intersection.
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                // Because j starts at i + 1, this only skips j == i + 1.
                if (Math.abs(i - j) <= 1) continue;                   // adjacent edges share a vertex
                if (i == 0 && j == n - 1) continue;                   // first/last edges share a vertex too
                // The test is strict, so collinear overlaps and crossings exactly through a vertex
                // are not reported.
                if (segmentsIntersectProper(
                        xs[i], ys[i], xs[i + 1], ys[i + 1],
                        xs[j], ys[j], xs[j + 1], ys[j + 1])) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Strict (proper) 2D segment intersection — touching endpoints counts as not intersecting. */
    private static boolean segmentsIntersectProper(double ax, double ay, double bx, double by,
                                                   double cx, double cy, double dx, double dy) {
        double d1 = cross(ax, ay, bx, by, cx, cy);
        double d2 = cross(ax, ay, bx, by, dx, dy);
        double d3 = cross(cx, cy, dx, dy, ax, ay);
        double d4 = cross(cx, cy, dx, dy, bx, by);
        // Each segment's endpoints must lie strictly on opposite sides of the other's line. Any
        // zero cross product fails the test.
        return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0))
            && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0));
    }

    private static double cross(double ox, double oy, double ax, double ay, double bx, double by) {
        // This is the z component of (a−o)×(b−o). It is positive when b lies left of the direction
        // o→a and zero when the points are collinear.
        return (ax - ox) * (by - oy) - (ay - oy) * (bx - ox);
    }

    /** An edge longer than this factor times the median edge length counts as an outlier. */
    public static final double OUTLIER_EDGE_FACTOR = 4.0;

    /**
     * Find the index of the longest edge whose length is much larger than the median edge.
     * Returns {@code -1} when nothing stands out.
     */
    public static int findOutlierEdgeIndex(List<double[]> latLngPoints) {
        if (latLngPoints == null || latLngPoints.size() < 3) return -1;
        // The input is treated as a closed ring, including the edge from the last point back to
        // the first. If the input already repeats the first point, that edge is 0 m long.
        int n = latLngPoints.size();
        double[] lens = new double[n];
        for (int i = 0; i < n; i++) {
            double[] a = latLngPoints.get(i);
            double[] b = latLngPoints.get((i + 1) % n);
            lens[i] = distanceMeters(a[0], a[1], b[0], b[1]);
        }
        // Median via sort copy.
        double[] sorted = lens.clone();
        Arrays.sort(sorted);
        // For even n this takes the upper of the two middle values. Edges 10, 10, 10, 50 give a
        // median of 10, so 50 > 40 is flagged at index 3.
        double median = sorted[sorted.length / 2];
        if (median < 1.0) median = 1.0; // floor so sub-meter polygons don't false-positive
        int worst = -1;
        double worstLen = 0;
        for (int i = 0; i < n; i++) {
            // The test is strict, so an edge exactly 4× the median is not an outlier. Among equal
            // lengths the first such edge wins.
            if (lens[i] > OUTLIER_EDGE_FACTOR * median && lens[i] > worstLen) {
                worstLen = lens[i];
                worst = i;
            }
        }
        return worst;
    }
}
