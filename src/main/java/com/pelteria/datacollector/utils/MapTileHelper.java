package com.pelteria.datacollector.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;

/**
 * Single source of truth for offline / custom / default map tiles.
 *
 * Priority:
 * 1) Offline MBTiles pack (map_tiles.mbtiles) if present and valid
 * 2) Optional custom XYZ/TMS template URL stored in session ("map_tile_url")
 * 3) Default OSM tiles
 */
public final class MapTileHelper {

    private static final String TAG = "MapTileHelper";

    private static final String LOCAL_MBTILES = "map_tiles.mbtiles";
    private static final String ASSET_MBTILES = "map_tiles.mbtiles"; // assets/ folder

    private MapTileHelper() {}

    /**
     * Applies the best available tile source to the map and returns a short
     * description of the source chosen.
     */
    public static String applyBestTileSource(Context ctx, MapView map) {
        // Without a map there is nothing to configure, so no source is chosen and "none" is
        // returned.
        if (map == null) return "none";

        // 1) Offline pack (files/ or external files dir, or bundled asset)
        File offline = resolveMbtiles(ctx);
        // Files of 1024 bytes or less are not treated as a tile pack and fall through to the
        // custom URL.
        if (offline != null && offline.exists() && offline.length() > 1024) {
            try {
                // The pack is copied under files/osmdroid, a different path from
                // files/map_tiles.mbtiles, so the source file is never overwritten by itself.
                File osmBase = new File(ctx.getFilesDir(), "osmdroid");
                File tilesDir = new File(osmBase, "tiles");
                if (!tilesDir.exists()) tilesDir.mkdirs();

                File copy = new File(osmBase, LOCAL_MBTILES);
                // A re-copy is triggered only by a missing copy or a byte-length difference. A
                // same-size pack with changed content keeps the old copy.
                if (!copy.exists() || copy.length() != offline.length()) {
                    copyFile(offline, copy);
                }

                // The base path and tile cache are set first. A tile provider looks for packs in
                // the base path only when it is made, so the map gets a new one, which finds the
                // copy.
                Configuration.getInstance().setOsmdroidBasePath(osmBase);
                Configuration.getInstance().setOsmdroidTileCache(tilesDir);

                map.setTileProvider(new MapTileProviderBasic(ctx.getApplicationContext(),
                        TileSourceFactory.MAPNIK));
                map.setTileSource(TileSourceFactory.MAPNIK);
                map.setUseDataConnection(true);

                Log.i(TAG, "Using offline tile pack: " + copy.getAbsolutePath());
                return "offline:" + copy.getName();

            } catch (Exception e) {
                Log.w(TAG, "Offline tiles failed, falling back", e);
            }
        }

        // 2) Custom tile URL (optional)
        try {
            SessionManager sm = new SessionManager(ctx);

            String custom = null;
            try {
                // If SessionManager supports it
                Method m = SessionManager.class.getMethod("getMapTileUrl");
                Object v = m.invoke(sm);
                if (v != null) custom = String.valueOf(v);
            } catch (Exception ignore) {
                // Fallback: direct SharedPreferences
                custom = ctx.getSharedPreferences("cama_session", Context.MODE_PRIVATE)
                        .getString("map_tile_url", null);
            }

            // The check is on the trimmed value, and "http" also admits "https". Any other text is
            // ignored and the default is used.
            if (custom != null && !custom.trim().isEmpty() && custom.trim().startsWith("http")) {
                map.setTileSource(buildXyzSource("Custom", custom.trim()));
                map.setUseDataConnection(true);

                Log.i(TAG, "Using custom tile URL");
                return "custom";
            }
        } catch (Exception e) {
            Log.w(TAG, "Custom tiles failed", e);
        }

        // 3) Default
        try {
            map.setTileSource(TileSourceFactory.MAPNIK);
            map.setUseDataConnection(true);
            return "default:MAPNIK";
        } catch (Exception e) {
            Log.e(TAG, "Default tiles failed", e);
            return "error";
        }
    }

    private static ITileSource buildXyzSource(String name, String urlTemplate) {
        // If the user provided "{z}/{x}/{y}" style template, keep as is.
        // If it's just a base URL, append /{z}/{x}/{y}.png
        String template = urlTemplate;
        // A template with "{z}" is kept verbatim, so it must also carry "{x}" and "{y}". A base
        // ending in "tiles" becomes "tiles/{z}/{x}/{y}.png".
        if (!template.contains("{z}")) {
            if (!template.endsWith("/")) template = template + "/";
            template = template + "{z}/{x}/{y}.png";
        }
        final String finalTemplate = template;

        return new XYTileSource(
                name,
                1,      // min zoom
                19,     // max zoom
                256,    // tile size
                ".png",
                new String[]{""} // servers (not used)
        ) {
            @Override
            public String getTileURLString(long pMapTileIndex) {
                int z = MapTileIndex.getZoom(pMapTileIndex);
                int x = MapTileIndex.getX(pMapTileIndex);
                int y = MapTileIndex.getY(pMapTileIndex);
                // For zoom 12, x 2048 and y 1361, "{z}/{x}/{y}.png" becomes "12/2048/1361.png".
                return finalTemplate
                        .replace("{z}", String.valueOf(z))
                        .replace("{x}", String.valueOf(x))
                        .replace("{y}", String.valueOf(y));
            }
        };
    }

    /**
     * Resolve offline MBTiles:
     *  - files/map_tiles.mbtiles
     *  - external files dir/map_tiles.mbtiles
     *  - assets/map_tiles.mbtiles -> copied to files/ (optional)
     */
    private static File resolveMbtiles(Context ctx) {
        // The internal file wins over the external one. Both are returned without the size check,
        // which the caller applies.
        File f = new File(ctx.getFilesDir(), LOCAL_MBTILES);
        if (f.exists()) return f;

        File ext = ctx.getExternalFilesDir(null);
        if (ext != null) {
            File ex = new File(ext, LOCAL_MBTILES);
            if (ex.exists()) return ex;
        }

        try {
            InputStream in = ctx.getAssets().open(ASSET_MBTILES);

            File outFile = new File(ctx.getFilesDir(), LOCAL_MBTILES);

            // An asset is only copied over a missing or sub-1024-byte file. Otherwise the opened
            // stream is closed unused.
            if (outFile.exists() && outFile.length() >= 1024) {
                in.close(); // already have a valid tile pack
            } else {
                copyStream(in, outFile);
            }

            // Too small a file is not treated as a valid tile pack
            if (outFile.exists() && outFile.length() > 1024) return outFile;
            return null;
        } catch (Exception ignore) {
            // This also covers a failed copy, which may leave a partial file behind.
            return null; // no asset bundled
        }
    }

    private static void copyStream(InputStream in, File outFile) throws Exception {
        // The caller's stream is closed here even when the copy throws.
        try (InputStream input = in; FileOutputStream fos = new FileOutputStream(outFile)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = input.read(buf)) >= 0) fos.write(buf, 0, n);
            fos.flush();
        }
    }

    private static void copyFile(File src, File dst) throws Exception {
        try (InputStream in = new FileInputStream(src);
             FileOutputStream fos = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) >= 0) fos.write(buf, 0, n);
            fos.flush();
        }
    }
}
