/*
 * Draws a lat/lng grid of polylines and group labels onto an osmdroid MapView, covering the
 * township extent. The extent comes from every non-null point of every township ring, or from a
 * fixed fallback box when none exists, and is widened by PAD. It is then turned into MapGridStore
 * indices and capped per axis around its middle. Cached cells from MapGridStore with groups 1–15
 * inside the box become centred "G<n>" markers, up to a cap. Each call appends new overlays to the
 * map's list without removing any.
 */
package com.pelteria.datacollector.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

/**
 * Draws a globe-style lat/lng grid (from the datum) and labels each group number (1-15) from MapGridStore.
 * Only renders cells inside township bounding box (+ small padding).
 * On API 24 and below uses smaller coverage and fewer lines/labels.
 */
public final class TownshipGroupHelper {

    /**
     * Private so the class, which has only static members, cannot be instantiated.
     */
    private TownshipGroupHelper() {}

    /** Cell size in degrees (about 350m). */
    public static final double STEP = 0.0031440891124685593;

    /**
     * Degrees added on every side of the extent before grid indices are computed.
     */
    private static final double PAD = 0.001;

    /**
     * Box used when no township supplies a single non-null point.
     */
    private static final double FALLBACK_SOUTH = -15.45;
    private static final double FALLBACK_NORTH = -15.32;
    private static final double FALLBACK_WEST = 35.28;
    private static final double FALLBACK_EAST = 35.42;

    /** Add graph-paper grid (datum from MapGridStore). */
    public static void addGraphPaperGrid(MapView mapView, List<KmlLayerLoader.NamedPoly> townships) {
        // Delegates with no roads and no Context, so labels load through the map view's own
        // Context.
        addGraphPaperGrid(mapView, townships, null, null);
    }

    /** Add graph-paper grid; roads are accepted but not used. */
    public static void addGraphPaperGrid(MapView mapView,
                                         List<KmlLayerLoader.NamedPoly> townships,
                                         List<KmlLayerLoader.NamedLine> roads) {
        addGraphPaperGrid(mapView, townships, roads, null);
    }

    /** Add graph-paper grid with optional Context for loading cached cells for the group labels. */
    public static void addGraphPaperGrid(MapView mapView,
                                         List<KmlLayerLoader.NamedPoly> townships,
                                         List<KmlLayerLoader.NamedLine> roads,
                                         Context context) {
        // With no map view, nothing is drawn and no cells are loaded.
        if (mapView == null) return;
        double west = Double.POSITIVE_INFINITY, east = Double.NEGATIVE_INFINITY;
        double south = Double.POSITIVE_INFINITY, north = Double.NEGATIVE_INFINITY;
        // Only set by a real point, so a null list, empty rings or all-null points all fall back
        // to the fixed box.
        boolean hasPolys = false;
        if (townships != null) {
            for (KmlLayerLoader.NamedPoly t : townships) {
                if (t == null || t.ring == null) continue;
                for (GeoPoint p : t.ring) {
                    if (p == null) continue;
                    hasPolys = true;
                    double lat = p.getLatitude(), lng = p.getLongitude();
                    if (lat < south) south = lat;
                    if (lat > north) north = lat;
                    if (lng < west) west = lng;
                    if (lng > east) east = lng;
                }
            }
        }
        if (!hasPolys) {
            south = FALLBACK_SOUTH;
            north = FALLBACK_NORTH;
            west = FALLBACK_WEST;
            east = FALLBACK_EAST;
        }
        west -= PAD; east += PAD; south -= PAD; north += PAD;

        // The upper indices get one added, so the drawn range reaches one index past the one for
        // the padded north and east edges.
        int i0 = MapGridStore.latIndex(south), i1 = MapGridStore.latIndex(north) + 1;
        int j0 = MapGridStore.lngIndex(west), j1 = MapGridStore.lngIndex(east) + 1;
        // Lower cap on API 24 and below to reduce overlays
        boolean lowSdk = Build.VERSION.SDK_INT <= Build.VERSION_CODES.N;
        int maxLinesPerAxis = lowSdk ? 80 : 150;
        // Too wide a range is re-centred on its midpoint at exactly the cap; for example, i0=0 and
        // i1=200 with a cap of 150 gives mid=100, so i0=25 and i1=175.
        if (i1 - i0 > maxLinesPerAxis) {
            int mid = (i0 + i1) / 2;
            i0 = mid - maxLinesPerAxis / 2;
            i1 = mid + maxLinesPerAxis / 2;
        }
        if (j1 - j0 > maxLinesPerAxis) {
            int mid = (j0 + j1) / 2;
            j0 = mid - maxLinesPerAxis / 2;
            j1 = mid + maxLinesPerAxis / 2;
        }

        int lineCol = Color.argb(220, 20, 20, 20);
        int strongCol = Color.argb(255, 0, 0, 0);
        float width = lowSdk ? 1.5f : 2.0f;
        float strongWidth = lowSdk ? 2.5f : 3.0f;

        for (int j = j0, iter = 0; j <= j1; j++, iter++) {
            double lng = MapGridStore.gridLng(j);
            int color = (iter % 5 == 0) ? strongCol : lineCol;
            float w = (iter % 5 == 0) ? strongWidth : width;
            drawLine(mapView, new GeoPoint(MapGridStore.gridLat(i0), lng), new GeoPoint(MapGridStore.gridLat(i1), lng), color, w);
        }
        for (int i = i0, iter = 0; i <= i1; i++, iter++) {
            double lat = MapGridStore.gridLat(i);
            int color = (iter % 5 == 0) ? strongCol : lineCol;
            float w = (iter % 5 == 0) ? strongWidth : width;
            drawLine(mapView, new GeoPoint(lat, MapGridStore.gridLng(j0)), new GeoPoint(lat, MapGridStore.gridLng(j1)), color, w);
        }

        // Group labels from the cached cells
        Context ctx = context != null ? context : mapView.getContext();
        // Without a Context the grid lines stay on the map, but no labels are added.
        if (ctx == null) return;
        List<MapGridStore.Cell> cells = MapGridStore.getCachedCells(ctx);
        if (cells == null || cells.isEmpty()) return;

        // Labels: cap on API 24 and below to reduce overlay count
        int maxLabels = lowSdk ? 80 : 200;
        int labelCount = 0;
        for (MapGridStore.Cell cell : cells) {
            // Only markers actually added count toward the cap, so the cell list order decides
            // which labels appear.
            if (labelCount >= maxLabels) break;
            if (cell == null || cell.groupNum < 1 || cell.groupNum > 15) continue;
            // south, north, west and east already include PAD, so this accepts centres up to two
            // PADs beyond the township extent.
            if (cell.centerLat < south - PAD || cell.centerLat > north + PAD) continue;
            if (cell.centerLng < west - PAD || cell.centerLng > east + PAD) continue;
            try {
                Marker m = new Marker(mapView);
                m.setPosition(new GeoPoint(cell.centerLat, cell.centerLng));
                m.setTitle("G" + cell.groupNum);
                m.setAnchor(0.5f, 0.5f);
                // Icon and info-window failures are swallowed, so the marker is still added.
                try { m.setIcon(makeLabelDrawable(mapView, "G" + cell.groupNum)); } catch (Exception ignored) {}
                try { m.setInfoWindow(null); } catch (Exception ignored) {}
                mapView.getOverlays().add(m);
                labelCount++;
            } catch (Exception ignored) { }
        }
    }

    /**
     * Each line is a two-point polyline added as its own overlay. Any exception is swallowed, so
     * one failed line does not stop the others.
     */
    private static void drawLine(MapView mapView, GeoPoint a, GeoPoint b, int color, float width) {
        try {
            Polyline line = new Polyline(mapView);
            ArrayList<GeoPoint> pts = new ArrayList<>(2);
            pts.add(a);
            pts.add(b);
            line.setPoints(pts);
            line.setColor(color);
            line.setWidth(width);
            try { line.setInfoWindow(null); } catch (Exception ignored) {}
            mapView.getOverlays().add(line);
        } catch (Exception ignored) { }
    }

    /** Sized to wrap text so anchor center = text center; white text on a dark rounded background. */
    private static Drawable makeLabelDrawable(MapView mapView, String text) {
        // Sizes scale with screen density; at density 2, padding is 12 px, text is 24 px, and the
        // bitmap is the text bounds plus 24 px in each direction.
        float dens = mapView.getContext().getResources().getDisplayMetrics().density;
        int padPx = (int) (6 * dens);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(12 * dens);
        textPaint.setFakeBoldText(true);
        Rect textBounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        int w = textBounds.width() + padPx * 2;
        int h = textBounds.height() + padPx * 2;
        // Bitmap.createBitmap rejects zero dimensions, so each side is held to at least 1 pixel.
        Bitmap bmp = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(Color.argb(200, 15, 23, 42));
        c.drawRoundRect(0, 0, bmp.getWidth(), bmp.getHeight(), 6 * dens, 6 * dens, bg);
        float x = padPx;
        // textBounds.top is negative, measured from the baseline, so this puts the glyph top at
        // padPx; with top=-17 and padPx=12, the baseline is at y=29.
        float y = padPx - textBounds.top;
        c.drawText(text, x, y, textPaint);
        return new BitmapDrawable(mapView.getContext().getResources(), bmp);
    }
}
