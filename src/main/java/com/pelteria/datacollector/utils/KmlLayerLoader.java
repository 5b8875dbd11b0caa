/*
 * Reads KML map layers, either from tenant files on disk or from bundled app assets, and turns
 * each Placemark's coordinate blocks into capped lists of road lines, township and uncovered
 * polygons, and plot records collected in a Loaded bundle. loadAll tries the tenant layer files
 * first and merges asset layers only when the tenant config allows fallback. loadAllFromAssets
 * first tries a pipe-delimited text cache in the app cache directory, and writes that cache back
 * after a fresh parse. Parsing is regex-based: loadFile and loadFileFromDisk read a whole file as
 * text, cut out each Placemark, and parsePlacemark sorts its rings by Kind into the shared Loaded
 * lists, while per-kind caps stop the lists from growing further. addReferenceLayers turns a
 * Loaded into osmdroid overlays, and small helpers draw text-label bitmaps and pick road styling.
 */
package com.pelteria.datacollector.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;

/**
 * Loads KML asset layers (plots, roads, townships, buildings) with HARD caps to
 * avoid OutOfMemoryError on large datasets. When SHOW_SURVEY_PLOTS is OFF we do
 * not read survey-plot KMLs at all; buildings are NEVER loaded on any map.
 */
public final class KmlLayerLoader {

    private static final String TAG = "KmlLayerLoader";

    /**
     * Upper bounds on each list's size. Both the per-file loops and parsePlacemark check them
     * against the running size of the shared Loaded, so several files feeding one Loaded share a
     * single budget. Uncovered areas have no cap.
     */
    private static final int MAX_PLOTS = 2500;
    private static final int MAX_ROADS = 800;
    private static final int MAX_TOWNSHIPS = 80;
    private static final int MAX_BUILDINGS = 600;

    /**
     * Target layer for a file's placemarks. OTHER makes parsePlacemark choose ROAD or PLOT for
     * each ring from the geometry tags. classify never returns UNCOVERED, so only tenant loading
     * produces that kind.
     */
    public enum Kind {
        PLOT,
        ROAD,
        TOWNSHIP,
        BUILDING,
        UNCOVERED,
        OTHER
    }

    /**
     * Mutable result bundle. The lists are final but filled in place, so one instance can gather
     * several files, and the caps apply to the combined totals.
     */
    public static class Loaded {
        public final List<PlotRegistry.Plot> surveyPlots = new ArrayList<>();
        public final List<NamedLine> roads = new ArrayList<>();
        public final List<NamedPoly> townships = new ArrayList<>();
        public final List<NamedPoly> buildings = new ArrayList<>();
        /**
         * Filled in step with buildings, one Plot per building polygon, with ids prefixed "bldg_".
         * loadAllFromAssets empties both lists before it returns.
         */
        public final List<PlotRegistry.Plot> buildingPlots = new ArrayList<>();
        /** Uncovered / holding areas shown on survey map as static reference overlays. */
        public final List<NamedPoly> uncovered = new ArrayList<>();
    }

    public static class NamedLine {
        public final String name;
        public final String roadClass;
        public final List<GeoPoint> points;

        /**
         * Null name or class become empty strings, so drawing code can trim or lowercase them
         * without null checks. The point list is kept as passed in, not copied.
         */
        public NamedLine(String name, String roadClass, List<GeoPoint> points) {
            this.name = name != null ? name : "";
            this.roadClass = roadClass != null ? roadClass : "";
            this.points = points;
        }
    }

    public static class NamedPoly {
        public final String name;
        public final List<GeoPoint> ring;
        /** Plot area in m² from KML (optional). Null if unknown. */
        public final Double areaM2;

        public NamedPoly(String name, List<GeoPoint> ring) {
            this(name, ring, null);
        }

        /**
         * A null name becomes an empty string; areaM2 stays null when the KML gave no parseable
         * area.
         */
        public NamedPoly(String name, List<GeoPoint> ring, Double areaM2) {
            this.name = name != null ? name : "";
            this.ring = ring;
            this.areaM2 = areaM2;
        }
    }

    /**
     * Static helpers only; no instances.
     */
    private KmlLayerLoader() {
    }

    /**
     * Returns asset layers, taking them from the disk cache when it is usable. Otherwise it parses
     * the preferred asset names, then any other root .kml assets, then plot files in the sub
     * folder, and finally rewrites the cache. Buildings are always emptied, and survey plots are
     * emptied whenever the plots preference is off.
     */
    public static Loaded loadAllFromAssets(Context ctx) {
        Loaded out = new Loaded();

        try {
            if (tryLoadCache(ctx, out)) {
                // The preference is read on each call, so a cache written while plots were on
                // still gives no plots once they are switched off.
                boolean showPlots = MapDisplayPrefs.isShowSurveyPlots(ctx);
                out.buildingPlots.clear();
                out.buildings.clear();
                if (!showPlots) {
                    out.surveyPlots.clear();
                }
                // Keeps the first MAX_ROADS roads in cache order. The subList is copied before
                // clear() because it is a view of out.roads and would not survive clearing its
                // backing list.
                if (out.roads.size() > MAX_ROADS) {
                    List<NamedLine> keep = new ArrayList<>(out.roads.subList(0, MAX_ROADS));
                    out.roads.clear();
                    out.roads.addAll(keep);
                }
                Log.i(TAG, "cache hit roads=" + out.roads.size()
                        + " town=" + out.townships.size()
                        + " plots=" + out.surveyPlots.size()
                        + " (showPlots=" + showPlots + ")");
                // If map plots are ON but cache never had plots, force one-time re-parse from assets
                if (!showPlots || !out.surveyPlots.isEmpty()) {
                    return out;
                }
                // Plots are on but the cache had none, for example because it was saved during a
                // plots-off run. The cached results are dropped and a full parse follows, and its
                // save rewrites the cache with P rows.
                out = new Loaded();
            } else {
                // An unused cache (plots only, or a read that failed midway) may have filled out.
                out = new Loaded();
            }
        } catch (Throwable t) {
            Log.e(TAG, "cache read failed", t);
            // A partly filled bundle from a failed read is discarded so the parse below starts
            // from empty lists.
            out = new Loaded();
        }

        boolean showPlots = MapDisplayPrefs.isShowSurveyPlots(ctx);
        // Named assets are tried first, in this order. When plots are on, the merged plot files
        // come first, so they use up the plot cap before any plot file found later by the folder
        // scans.
        String[] prefer = showPlots
                ? new String[]{
                    "plots_merged.kml",
                    "New folder/plots_merged.kml",
                    "Zomba_roads.kml",
                    "Zomba_townships.kml"
                }
                : new String[]{
                    "Zomba_roads.kml",
                    "Zomba_townships.kml"
                };

        // Holds names already loaded or deliberately skipped, so the folder scans do not load them
        // a second time. loadFile handles its own errors, so a name reaches this set even when its
        // asset could not be opened.
        Set<String> done = new HashSet<>();
        for (String name : prefer) {
            try {
                // Drops names containing "group" or "building", and plot names when plots are off.
                // The classify checks below repeat the building and plot rules for names that
                // pass.
                if (shouldSkipAsset(name, showPlots)) {
                    done.add(name);
                    continue;
                }
                Kind k = classify(name);
                // Never load buildings into the app.
                if (k == Kind.BUILDING) {
                    done.add(name);
                    continue;
                }
                if (k == Kind.PLOT && !showPlots) {
                    done.add(name);
                    continue;
                }
                loadFile(ctx, name, k, out);
                done.add(name);
            } catch (Throwable t) {
                Log.e(TAG, "skip " + name, t);
            }
        }

        try {
            // Lists the assets root and handles only names ending in ".kml", in any case, that the
            // preferred pass did not already handle.
            String[] root = ctx.getAssets().list("");
            if (root != null) {
                for (String name : root) {
                    if (name == null || !name.toLowerCase(Locale.US).endsWith(".kml")) continue;
                    if (done.contains(name)) continue;
                    if (shouldSkipAsset(name, showPlots)) {
                        done.add(name);
                        continue;
                    }
                    Kind k = classify(name);
                    if (k == Kind.BUILDING) {
                        done.add(name);
                        continue;
                    }
                    if (k == Kind.PLOT && !showPlots) {
                        done.add(name);
                        continue;
                    }
                    try {
                        loadFile(ctx, name, k, out);
                        done.add(name);
                    } catch (Throwable t) {
                        Log.e(TAG, "skip " + name, t);
                    }
                }
            }
            if (showPlots) {
                // Failures while scanning the sub folder are ignored silently.
                try {
                    // Sub folder entries are listed without the folder prefix. The full path is
                    // rebuilt for loading, and both the prefixed and the bare name are checked
                    // against done. Only files that classify as PLOT are loaded from here.
                    String[] sub = ctx.getAssets().list("New folder");
                    if (sub != null) {
                        for (String name : sub) {
                            if (name == null || !name.toLowerCase(Locale.US).endsWith(".kml")) continue;
                            String path = "New folder/" + name;
                            if (done.contains(path) || done.contains(name)) continue;
                            if (shouldSkipAsset(name, showPlots)) continue;
                            Kind k = classify(name);
                            if (k == Kind.PLOT) {
                                try {
                                    loadFile(ctx, path, k, out);
                                    done.add(path);
                                } catch (Throwable t) {
                                    Log.e(TAG, "skip " + path, t);
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "list assets", t);
        }

        // Applied again after parsing, so buildings stay empty whatever the assets held.
        out.buildingPlots.clear();
        out.buildings.clear();

        if (!showPlots) {
            out.surveyPlots.clear();
        }

        try {
            // Saved after plots have been emptied, so a plots-off run writes a cache with no P
            // rows. A later plots-on call then takes the re-parse branch above.
            saveCache(ctx, out);
        } catch (Throwable t) {
            Log.e(TAG, "cache write", t);
        }

        Log.i(TAG, "loaded roads=" + out.roads.size()
                + " town=" + out.townships.size()
                + " plots=" + out.surveyPlots.size()
                + " (showPlots=" + showPlots + ", buildings always off)");
        return out;
    }

    /** Skip KML assets that must never load (grouped dumps, buildings, or plot sets when plots are off). */
    private static boolean shouldSkipAsset(String name, boolean showPlots) {
        // Matching is on the lowercased name, so "Building_Footprints.KML" is always skipped, and
        // "plots_merged.kml" is skipped only when showPlots is false.
        if (name == null) return true;
        String n = name.toLowerCase(Locale.US);
        if (n.contains("group")) return true;
        if (n.contains("building")) return true;
        if (!showPlots && (n.contains("plot") || n.contains("plots_merged"))) return true;
        return false;
    }

    /**
     * The order of the checks decides ties. "plot_groups.kml" is OTHER because "group" is tested
     * first, and "ward_roads.kml" is ROAD because "road" is tested before "ward".
     */
    private static Kind classify(String filename) {
        String n = filename.toLowerCase(Locale.US);
        if (n.contains("group")) return Kind.OTHER;
        if (n.contains("plot")) return Kind.PLOT;
        if (n.contains("road")) return Kind.ROAD;
        if (n.contains("township") || n.contains("ward")) return Kind.TOWNSHIP;
        if (n.contains("building")) return Kind.BUILDING;
        return Kind.OTHER;
    }

    /** Load a KML file from disk. */
    public static void loadFileFromDisk(File file, Kind forcedKind, Loaded out) {
        if (file == null || !file.isFile()) return;
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(is), 32 * 1024);
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[32 * 1024];
            int n;
            while ((n = br.read(buf)) >= 0) {
                sb.append(buf, 0, n);
            }
            br.close();
            String s = sb.toString();
            sb.setLength(0);
            // The lazy match ends each Placemark at the nearest closing tag, and the
            // case-insensitive flag also accepts lowercase tag names.
            Pattern pm = Pattern.compile("<Placemark[\\s\\S]*?</Placemark>", Pattern.CASE_INSENSITIVE);
            Matcher m = pm.matcher(s);
            int idx = 0;
            String source = file.getName();
            while (m.find()) {
                // Stops reading a file once the forced kind's list is full, which avoids the regex
                // and parse work for the rest of the file. OTHER and UNCOVERED never stop here;
                // for OTHER, parsePlacemark checks each list's cap.
                if (forcedKind == Kind.BUILDING && out.buildingPlots.size() >= MAX_BUILDINGS) break;
                if (forcedKind == Kind.PLOT && out.surveyPlots.size() >= MAX_PLOTS) break;
                if (forcedKind == Kind.ROAD && out.roads.size() >= MAX_ROADS) break;
                if (forcedKind == Kind.TOWNSHIP && out.townships.size() >= MAX_TOWNSHIPS) break;
                try {
                    parsePlacemark(m.group(), forcedKind, out, source, idx++);
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "loadFileFromDisk " + file, t);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** Tenant offline layers first; merge asset fallback only when useAssetFallback is on. */
    public static Loaded loadAll(Context ctx) {
        Loaded out = new Loaded();
        TenantMapConfig.ensureLoaded(ctx);
        boolean usedTenant = false;
        try {
            if (TenantMapConfig.isShowStreets(ctx)
                    || TenantKmlStore.hasLocal(ctx, TenantKmlStore.Layer.STREETS)) {
                File f = TenantKmlStore.layerFile(ctx, TenantKmlStore.Layer.STREETS);
                if (f.isFile() && f.length() > 32) {
                    loadFileFromDisk(f, Kind.ROAD, out);
                    usedTenant = true;
                    Log.i(TAG, "tenant streets → " + out.roads.size() + " lines");
                }
            }
            if (TenantMapConfig.isShowTownshipBoundaries(ctx)
                    || TenantKmlStore.hasLocal(ctx, TenantKmlStore.Layer.BOUNDARIES)) {
                File f = TenantKmlStore.layerFile(ctx, TenantKmlStore.Layer.BOUNDARIES);
                if (f.isFile() && f.length() > 32) {
                    loadFileFromDisk(f, Kind.TOWNSHIP, out);
                    usedTenant = true;
                    Log.i(TAG, "tenant boundaries → " + out.townships.size() + " polys");
                }
            }
            if (TenantMapConfig.isShowGrid(ctx)
                    || TenantKmlStore.hasLocal(ctx, TenantKmlStore.Layer.GRID)) {
                File f = TenantKmlStore.layerFile(ctx, TenantKmlStore.Layer.GRID);
                if (f.isFile() && f.length() > 32) {
                    Loaded gridOut = new Loaded();
                    // The grid file is parsed with OTHER, so geometry decides each ring. Only its
                    // roads and townships lists are copied across, and addAll does not apply
                    // MAX_ROADS, so the merged road count can go above it.
                    loadFileFromDisk(f, Kind.OTHER, gridOut);
                    out.roads.addAll(gridOut.roads);
                    out.townships.addAll(gridOut.townships);
                    usedTenant = true;
                    Log.i(TAG, "tenant grid overlay loaded");
                }
            }
            if (TenantMapConfig.isShowUncovered(ctx)
                    || TenantKmlStore.hasLocal(ctx, TenantKmlStore.Layer.UNCOVERED)) {
                File f = TenantKmlStore.layerFile(ctx, TenantKmlStore.Layer.UNCOVERED);
                if (f.isFile() && f.length() > 32) {
                    loadFileFromDisk(f, Kind.UNCOVERED, out);
                    usedTenant = true;
                    Log.i(TAG, "tenant uncovered → " + out.uncovered.size() + " polys");
                }
            }
        } catch (Throwable t) {
            // An exception stops the remaining tenant layers, but whatever was already loaded is
            // kept.
            Log.w(TAG, "tenant layer load: " + t.getMessage());
        }
        // Both branches return when asset fallback is off; only an enabled fallback reaches the
        // asset merge below.
        if (usedTenant && !TenantMapConfig.isUseAssetFallback(ctx)) {
            return out;
        }
        if (!usedTenant && !TenantMapConfig.isUseAssetFallback(ctx)) {
            Log.i(TAG, "no tenant KMLs and asset fallback off — empty layers");
            return out;
        }
        // Asset layers are appended after the tenant ones. The assets never produce uncovered
        // areas, so that list comes only from the tenant file.
        Loaded assets = loadAllFromAssets(ctx);
        if (assets != null) {
            if (assets.roads != null && !assets.roads.isEmpty()) {
                out.roads.addAll(assets.roads);
            }
            if (assets.townships != null && !assets.townships.isEmpty()) {
                out.townships.addAll(assets.townships);
            }
            if (assets.surveyPlots != null && !assets.surveyPlots.isEmpty()) {
                out.surveyPlots.addAll(assets.surveyPlots);
            }
            Log.i(TAG, "asset fallback merged → roads=" + out.roads.size()
                    + " townships=" + out.townships.size()
                    + " plots=" + out.surveyPlots.size());
        }
        return out;
    }

    /**
     * Same pipeline as loadFileFromDisk, but opened from the app assets by path, with the asset
     * path passed on as the source.
     */
    private static void loadFile(Context ctx, String assetPath, Kind forcedKind, Loaded out) {
        InputStream is = null;
        try {
            is = ctx.getAssets().open(assetPath);
            BufferedReader br = new BufferedReader(new InputStreamReader(is), 32 * 1024);
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[32 * 1024];
            int n;
            while ((n = br.read(buf)) >= 0) {
                sb.append(buf, 0, n);
            }
            br.close();
            String xml = sb.toString();
            sb.setLength(0);
            Pattern pm = Pattern.compile("<Placemark[\\s\\S]*?</Placemark>", Pattern.CASE_INSENSITIVE);
            Matcher m = pm.matcher(xml);
            int idx = 0;
            while (m.find()) {
                if (forcedKind == Kind.BUILDING && out.buildingPlots.size() >= MAX_BUILDINGS) break;
                if (forcedKind == Kind.PLOT && out.surveyPlots.size() >= MAX_PLOTS) break;
                if (forcedKind == Kind.ROAD && out.roads.size() >= MAX_ROADS) break;
                if (forcedKind == Kind.TOWNSHIP && out.townships.size() >= MAX_TOWNSHIPS) break;
                try {
                    parsePlacemark(m.group(), forcedKind, out, assetPath, idx++);
                } catch (Throwable ignored) {
                    // skip bad placemark
                }
            }
            // Asks the runtime to reclaim the large text buffers between asset files; the runtime
            // may ignore the request.
            System.gc();
        } catch (Throwable t) {
            Log.e(TAG, "loadFile " + assetPath, t);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * A single placemark can produce several entries, one per coordinates block, such as each part
     * of a multi-geometry or an inner ring. Name and area are parsed once and shared by all of
     * them.
     */
    private static void parsePlacemark(String pm, Kind forcedKind, Loaded out, String source, int idx) {
        String name = extractName(pm, forcedKind);
        List<List<GeoPoint>> rings = extractCoordinateRings(pm);
        if (rings.isEmpty()) return;

        Double areaM2 = parseAreaM2(pm);

        // The flags come from the whole placemark's text, so they apply to every ring in it, not
        // just the ring that holds the tag.
        boolean hasLineString = pm.toLowerCase(Locale.US).contains("<linestring");
        boolean hasPolygon = pm.toLowerCase(Locale.US).contains("<polygon")
                || pm.toLowerCase(Locale.US).contains("<linearring");

        for (List<GeoPoint> pts : rings) {
            // Single-point geometries are dropped for every kind.
            if (pts.size() < 2) continue;
            Kind use = forcedKind;
            // Example outcomes: a LineString with no polygon tags becomes ROAD; any Polygon or
            // LinearRing becomes PLOT; an untagged block of 3 or more points becomes PLOT; an
            // untagged 2-point block becomes ROAD.
            if (use == Kind.OTHER) {
                if (hasLineString && !hasPolygon) use = Kind.ROAD;
                else if (hasPolygon || pts.size() >= 3) use = Kind.PLOT;
                else use = Kind.ROAD;
            }
            switch (use) {
                case ROAD:
                    if (out.roads.size() >= MAX_ROADS) break;
                    // The class comes from the placemark's Road_Class field and decides color and
                    // width when drawing; it is null when the field is missing and then stored as
                    // empty.
                    out.roads.add(new NamedLine(name, simpleData(pm, "Road_Class"), pts));
                    break;
                case TOWNSHIP:
                    if (out.townships.size() >= MAX_TOWNSHIPS) break;
                    // Rings with only two points cannot form an area and are dropped without being
                    // counted toward the cap.
                    if (pts.size() >= 3) {
                        out.townships.add(new NamedPoly(name, pts, areaM2));
                    }
                    break;
                case UNCOVERED:
                    if (pts.size() >= 3) {
                        out.uncovered.add(new NamedPoly(name, pts, areaM2));
                    }
                    break;
                case BUILDING:
                    if (out.buildingPlots.size() >= MAX_BUILDINGS) break;
                    if (pts.size() >= 3) {
                        out.buildings.add(new NamedPoly(name, pts, areaM2));
                        // The id comes from PlotRegistry.makeId with the ring and the current
                        // building count. The prefix keeps building ids apart from survey plot ids
                        // built the same way.
                        String id = "bldg_" + PlotRegistry.makeId(pts, out.buildingPlots.size());
                        out.buildingPlots.add(new PlotRegistry.Plot(id, pts, areaM2));
                    }
                    break;
                case PLOT:
                default:
                    if (out.surveyPlots.size() >= MAX_PLOTS) break;
                    if (pts.size() >= 3) {
                        // The current plot count is passed to makeId, so a plot's position in the
                        // list is part of what builds its id.
                        String id = PlotRegistry.makeId(pts, out.surveyPlots.size());
                        out.surveyPlots.add(new PlotRegistry.Plot(id, pts, areaM2));
                    }
                    break;
            }
        }
    }

    /**
     * Tries area_m2 first, then Area, and removes thousands separators, so "1,234.5" becomes
     * 1234.5. A missing or unparseable value gives null instead of failing the placemark.
     */
    private static Double parseAreaM2(String pm) {
        String a = simpleData(pm, "area_m2");
        if (a == null || a.isEmpty()) {
            a = simpleData(pm, "Area");
        }
        if (a == null || a.isEmpty()) return null;
        try {
            return Double.parseDouble(a.trim().replace(",", ""));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Roads prefer Road_Name; townships prefer Township, then TA_NAME. Every kind falls back to
     * the first name element, and an empty string is returned when none is found.
     */
    private static String extractName(String pm, Kind kind) {
        if (kind == Kind.ROAD) {
            String r = simpleData(pm, "Road_Name");
            if (r != null && !r.isEmpty()) return r;
        }
        if (kind == Kind.TOWNSHIP) {
            String t = simpleData(pm, "Township");
            if (t != null && !t.isEmpty()) return t;
            String ta = simpleData(pm, "TA_NAME");
            if (ta != null && !ta.isEmpty()) return ta;
        }
        String n = firstGroup(pm, "<name>\\s*([^<]+)\\s*</name>");
        return n != null ? n : "";
    }

    /**
     * The field is quoted so that regex characters in it match literally. The attribute must use
     * double quotes. The first match's text is returned trimmed, an empty element gives "", and no
     * match gives null. A new Pattern is compiled on each call.
     */
    private static String simpleData(String pm, String field) {
        Pattern p = Pattern.compile(
                "<SimpleData\\s+name=\"" + Pattern.quote(field) + "\"\\s*>\\s*([^<]*)\\s*</SimpleData>",
                Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(pm);
        return m.find() ? m.group(1).trim() : null;
    }

    /**
     * KML tuples are "lon,lat[,alt]" separated by whitespace, and they are swapped into
     * GeoPoint(lat, lon) with altitude ignored. For example, "35.30,-15.40,0 35.31,-15.41,0" gives
     * two points, the first at latitude -15.40 and longitude 35.30. Malformed tuples are skipped,
     * and a block with no valid points adds no ring.
     */
    private static List<List<GeoPoint>> extractCoordinateRings(String xml) {
        List<List<GeoPoint>> rings = new ArrayList<>();
        Matcher m = Pattern.compile("<coordinates>\\s*([^<]+)\\s*</coordinates>", Pattern.CASE_INSENSITIVE).matcher(xml);
        while (m.find()) {
            List<GeoPoint> pts = new ArrayList<>();
            String[] toks = m.group(1).trim().split("\\s+");
            for (String t : toks) {
                if (t.isEmpty()) continue;
                String[] p = t.split(",");
                if (p.length < 2) continue;
                try {
                    double lon = Double.parseDouble(p[0]);
                    double lat = Double.parseDouble(p[1]);
                    pts.add(new GeoPoint(lat, lon));
                } catch (Exception ignored) {
                }
            }
            if (!pts.isEmpty()) rings.add(pts);
        }
        return rings;
    }

    private static String firstGroup(String text, String regex) {
        Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(text);
        return m.find() ? m.group(1).trim() : null;
    }

    /**
     * Overlays are added in three passes, so later ones draw on top: uncovered areas, then
     * townships with labels, then roads with labels. Each item has its own try, so one bad item
     * does not stop the others. Existing overlays are left in place, so calling this twice adds
     * duplicates.
     */
    public static void addReferenceLayers(MapView map, Loaded loaded) {
        if (map == null || loaded == null) return;

        // 1) Uncovered areas first, as orange reference overlays.
        for (NamedPoly u : loaded.uncovered) {
            try {
                if (u.ring == null || u.ring.size() < 3) continue;
                Polygon poly = new Polygon(map);
                poly.setPoints(u.ring);
                // Low fill alpha keeps the base map visible under the area, while the stroke is
                // nearly opaque.
                poly.setFillColor(Color.argb(55, 249, 115, 22));
                poly.setStrokeColor(Color.argb(220, 234, 88, 12));
                poly.setStrokeWidth(3.5f);
                if (u.name != null && !u.name.isEmpty()) {
                    try { poly.setTitle(u.name); } catch (Exception ignored) {}
                }
                map.getOverlays().add(poly);
            } catch (Throwable ignored) {}
        }

        // 2) Township polygons (drawn under roads) so nearer grid road lines remain visible.
        for (NamedPoly t : loaded.townships) {
            try {
                if (t.ring == null || t.ring.size() < 3) continue;
                if (t.name != null) {
                    String tn = t.name.trim().toLowerCase(Locale.US);
                    // Skips the whole township, outline and label, when its lowercased trimmed
                    // name starts with "group " or with g and a digit, as in "G12 north".
                    if (tn.startsWith("group ") || tn.matches("g\\d+.*")) continue;
                }
                Polygon poly = new Polygon(map);
                poly.setPoints(t.ring);
                poly.setFillColor(Color.argb(30, 59, 130, 246));
                poly.setStrokeColor(Color.argb(255, 29, 78, 216));
                poly.setStrokeWidth(4.5f);
                if (t.name != null && !t.name.isEmpty()) {
                    try { poly.setTitle(t.name); } catch (Exception ignored) {}
                }
                map.getOverlays().add(poly);

                // Label township polygons with high-contrast text on map.
                if (t.name != null && !t.name.trim().isEmpty()) {
                    GeoPoint labelPos = labelPointOnRing(t.ring);
                    Marker label = new Marker(map);
                    label.setPosition(labelPos);
                    label.setAnchor(0.5f, 0.5f);
                    // The label shows no info window, so it works as plain map text.
                    try { label.setInfoWindow(null); } catch (Exception ignored) {}
                    try {
                        label.setIcon(makeTownshipNameIcon(map, t.name.trim()));
                    } catch (Exception e) {
                        label.setTitle(t.name.trim());
                    }
                    map.getOverlays().add(label);
                }
            } catch (Throwable ignored) {}
        }

        // 3) Roads on top (grid + major lines clearly visible).
        Set<String> labeled = new HashSet<>();
        int labelCount = 0;
        for (NamedLine s : loaded.roads) {
            try {
                if (s.points == null || s.points.size() < 2) continue;
                Polyline line = new Polyline(map);
                line.setPoints(s.points);
                // The same color is reused as the label background, so a label matches its line.
                int color = roadColor(s.roadClass);
                line.setColor(color);
                line.setWidth(roadWidth(s.roadClass));
                if (s.name != null && !s.name.isEmpty()) {
                    line.setTitle(s.name);
                }
                map.getOverlays().add(line);

                if (s.name != null && !s.name.trim().isEmpty() && labelCount < 80) {
                    String key = s.name.trim().toLowerCase(Locale.US);
                    if (!labeled.contains(key)) {
                        labeled.add(key);
                        labelCount++;
                        // The label sits on the middle vertex, not the geometric midpoint; for a
                        // 5-point line that is index 2.
                        GeoPoint mid = s.points.get(s.points.size() / 2);
                        Marker label = new Marker(map);
                        label.setPosition(mid);
                        label.setAnchor(0.5f, 0.5f);
                        try {
                            label.setInfoWindow(null);
                        } catch (Exception ignored) {}
                        try {
                            label.setIcon(makeRoadNameIcon(map, s.name.trim(), color));
                        } catch (Exception e) {
                            label.setTitle(s.name.trim());
                        }
                        map.getOverlays().add(label);
                    }
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Names longer than 26 characters keep their first 25 and gain an ellipsis. The bitmap is the
     * text width plus 22px of padding, 36px high and at least 8px wide, and the background is the
     * line color at alpha 210.
     */
    private static Drawable makeRoadNameIcon(MapView map, String name, int lineColor) {
        String text = name.length() > 26 ? name.substring(0, 25) + "…" : name;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(26f);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setColor(Color.WHITE);
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(Color.argb(210, Color.red(lineColor), Color.green(lineColor), Color.blue(lineColor)));
        float w = paint.measureText(text) + 22;
        float h = 36;
        Bitmap bmp = Bitmap.createBitmap(Math.max(8, (int) w), (int) h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawRoundRect(0, 0, w, h, 8, 8, bg);
        c.drawText(text, 11, h - 11, paint);
        return new BitmapDrawable(map.getContext().getResources(), bmp);
    }

    /**
     * Names longer than 22 characters become their first 21 plus "...". The bitmap uses a fixed
     * background color and is sized from the measured text plus 28px.
     */
    private static Drawable makeTownshipNameIcon(MapView map, String name) {
        String text = name.length() > 22 ? name.substring(0, 21) + "..." : name;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(28f);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setColor(Color.WHITE);
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(Color.argb(220, 109, 40, 217));
        float w = paint.measureText(text) + 28f;
        float h = 40f;
        Bitmap bmp = Bitmap.createBitmap(Math.max(8, (int) w), (int) h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawRoundRect(0, 0, w, h, 10, 10, bg);
        c.drawText(text, 14, h - 12, paint);
        return new BitmapDrawable(map.getContext().getResources(), bmp);
    }

    /**
     * Takes the northernmost vertex, the first one on ties, and moves it 45% of the way toward the
     * plain average of all vertices. For example, a top vertex at latitude 10 and an average of 0
     * give 5.5. A closed ring repeats its first vertex, so that vertex counts twice in the
     * average. An empty ring gives (0,0).
     */
    private static GeoPoint labelPointOnRing(List<GeoPoint> ring) {
        if (ring == null || ring.isEmpty()) return new GeoPoint(0, 0);
        GeoPoint best = ring.get(0);
        double maxLat = -90;
        for (GeoPoint g : ring) {
            if (g.getLatitude() > maxLat) {
                maxLat = g.getLatitude();
                best = g;
            }
        }
        // Blend the northernmost vertex toward the vertex centroid.
        double lat = 0, lng = 0;
        for (GeoPoint g : ring) {
            lat += g.getLatitude();
            lng += g.getLongitude();
        }
        lat /= ring.size();
        lng /= ring.size();
        return new GeoPoint(best.getLatitude() * 0.55 + lat * 0.45,
                best.getLongitude() * 0.55 + lng * 0.45);
    }

    /**
     * Null text becomes empty, and text longer than 18 characters becomes its first 17 plus "...".
     * The result is a small rounded label with a fixed background.
     */
    public static Drawable makeAreaLabelIcon(MapView map, String text) {
        if (text == null) text = "";
        if (text.length() > 18) text = text.substring(0, 17) + "...";
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(22f);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setColor(Color.WHITE);
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(Color.argb(200, 15, 118, 110));
        float w = paint.measureText(text) + 16;
        float h = 30;
        Bitmap bmp = Bitmap.createBitmap(Math.max(8, (int) w), (int) h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawRoundRect(0, 0, w, h, 6, 6, bg);
        c.drawText(text, 8, h - 9, paint);
        return new BitmapDrawable(map.getContext().getResources(), bmp);
    }

    /**
     * Returns null for a missing, zero or negative area. From 10000 m² it switches to hectares, so
     * 12345 gives "1.23 ha", while 950.4 gives "950 m2". Locale.US keeps the dot as the decimal
     * mark.
     */
    public static String formatAreaLabel(Double areaM2) {
        if (areaM2 == null || areaM2 <= 0) return null;
        if (areaM2 >= 10000) {
            return String.format(Locale.US, "%.2f ha", areaM2 / 10000.0);
        }
        return String.format(Locale.US, "%.0f m2", areaM2);
    }

    /**
     * Substring match on the lowercased class, tested in order, so "primary/secondary" gets the
     * primary style and an empty class gets the last color.
     */
    private static int roadColor(String roadClass) {
        String c = roadClass != null ? roadClass.toLowerCase(Locale.US) : "";
        if (c.contains("highway") || c.contains("primary")) return Color.argb(230, 234, 88, 12);
        if (c.contains("secondary")) return Color.argb(220, 245, 158, 11);
        if (c.contains("residential")) return Color.argb(210, 148, 163, 184);
        return Color.argb(225, 71, 85, 105);
    }

    /**
     * Residential roads have their own color but share the default width with unknown classes.
     */
    private static float roadWidth(String roadClass) {
        String c = roadClass != null ? roadClass.toLowerCase(Locale.US) : "";
        if (c.contains("highway") || c.contains("primary")) return 6f;
        if (c.contains("secondary")) return 4.5f;
        return 3.5f;
    }

    /**
     * Load enforcement polygons from the tenant's local enforcement KML layer.
     */
    public static List<NamedPoly> loadEnforcementPolygons(Context ctx) {
        List<NamedPoly> list = new ArrayList<>();
        try {
            File f = TenantKmlStore.layerFile(ctx, TenantKmlStore.Layer.ENFORCEMENT);
            if (!f.isFile() || f.length() < 32) return list;
            Loaded tmp = new Loaded();
            loadFileFromDisk(f, Kind.TOWNSHIP, tmp);
            list.addAll(tmp.townships);
            Log.i(TAG, "enforcement polygons: " + list.size());
        } catch (Throwable t) {
            Log.w(TAG, "enforcement load: " + t.getMessage());
        }
        return list;
    }

    // --- Disk cache ---

    private static File cacheFile(Context ctx) {
        // Kept in the app cache directory under a fixed name, so clearing the app cache simply
        // forces a re-parse.
        return new File(ctx.getCacheDir(), "kml_geom_cache_v5.txt");
    }

    /**
     * Each line reads "type|id|name|lat,lon;lat,lon;...", with type P, B, R or T; a line with
     * fewer than three pipes or fewer than 5 characters is skipped. Road class and area are not
     * stored, so cached roads take the default style and cached areas are null. It returns true
     * when any roads were read. A cache holding townships but no roads is cleared and treated as a
     * miss. A cache with only plots returns false with out still filled, and the caller discards
     * it.
     */
    private static boolean tryLoadCache(Context ctx, Loaded out) {
        File f = cacheFile(ctx);
        if (!f.exists() || f.length() < 50) return false;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(f)), 32 * 1024);
            String line;
            while ((line = br.readLine()) != null) {
                if (line.length() < 5) continue;
                int p1 = line.indexOf('|');
                if (p1 < 0) continue;
                int p2 = line.indexOf('|', p1 + 1);
                if (p2 < 0) continue;
                int p3 = line.indexOf('|', p2 + 1);
                if (p3 < 0) continue;
                String type = line.substring(0, p1);
                String id = line.substring(p1 + 1, p2);
                String name = line.substring(p2 + 1, p3);
                String coords = line.substring(p3 + 1);
                List<GeoPoint> pts = new ArrayList<>();
                for (String pair : coords.split(";")) {
                    if (pair.isEmpty()) continue;
                    int c = pair.indexOf(',');
                    if (c < 0) continue;
                    try {
                        double lat = Double.parseDouble(pair.substring(0, c));
                        double lon = Double.parseDouble(pair.substring(c + 1));
                        pts.add(new GeoPoint(lat, lon));
                    } catch (Exception ignored) {
                    }
                }
                // Rows with fewer than 2 valid points are dropped before the type switch, and
                // unknown type letters are ignored.
                if (pts.size() < 2) continue;
                switch (type) {
                    case "P":
                        if (out.surveyPlots.size() < MAX_PLOTS) {
                            out.surveyPlots.add(new PlotRegistry.Plot(id, pts));
                        }
                        break;
                    case "B":
                        if (out.buildingPlots.size() < MAX_BUILDINGS) {
                            out.buildingPlots.add(new PlotRegistry.Plot(id, pts));
                            out.buildings.add(new NamedPoly(name, pts));
                        }
                        break;
                    case "R":
                        if (out.roads.size() < MAX_ROADS) {
                            out.roads.add(new NamedLine(name, "", pts));
                        }
                        break;
                    case "T":
                        if (out.townships.size() < MAX_TOWNSHIPS) {
                            out.townships.add(new NamedPoly(name, pts));
                        }
                        break;
                }
            }
            // Empty cache, or townships without roads — reparse KMLs
            boolean ok = !out.roads.isEmpty() || !out.townships.isEmpty();
            if (ok && out.roads.isEmpty()) {
                Log.w(TAG, "cache has no roads — ignore cache and reparse assets");
                out.surveyPlots.clear();
                out.buildingPlots.clear();
                out.buildings.clear();
                out.townships.clear();
                return false;
            }
            return ok;
        } catch (Throwable t) {
            Log.e(TAG, "cache", t);
            return false;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Overwrites the whole file. P and B rows leave the name field empty; road and township rows
     * use the fixed ids "road" and "tw". Pipes and semicolons in names become "/" and ",", so
     * "A|B; C" is stored as "A/B, C" and the fields still split correctly. Uncovered areas are not
     * cached. PrintWriter records write errors instead of throwing them.
     */
    private static void saveCache(Context ctx, Loaded out) {
        File f = cacheFile(ctx);
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new FileOutputStream(f));
            for (PlotRegistry.Plot p : out.surveyPlots) {
                pw.println("P|" + p.id + "||" + ringToCoords(p.ring));
            }
            for (PlotRegistry.Plot p : out.buildingPlots) {
                pw.println("B|" + p.id + "||" + ringToCoords(p.ring));
            }
            for (NamedLine r : out.roads) {
                String nm = r.name != null ? r.name.replace('|', '/').replace(';', ',') : "";
                pw.println("R|road|" + nm + "|" + ringToCoords(r.points));
            }
            for (NamedPoly t : out.townships) {
                String nm = t.name != null ? t.name.replace('|', '/').replace(';', ',') : "";
                pw.println("T|tw|" + nm + "|" + ringToCoords(t.ring));
            }
        } catch (Throwable t) {
            Log.e(TAG, "cache write", t);
        } finally {
            if (pw != null) pw.close();
        }
    }

    /**
     * Writes latitude first, the reverse of KML order, matching how tryLoadCache reads it back.
     * Double.toString may produce exponent forms such as "1.0E-5", which Double.parseDouble
     * accepts. An empty or null list gives "", which the reader then drops.
     */
    private static String ringToCoords(List<GeoPoint> pts) {
        if (pts == null || pts.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(pts.size() * 24);
        for (int i = 0; i < pts.size(); i++) {
            if (i > 0) sb.append(';');
            GeoPoint g = pts.get(i);
            sb.append(g.getLatitude()).append(',').append(g.getLongitude());
        }
        return sb.toString();
    }
}
