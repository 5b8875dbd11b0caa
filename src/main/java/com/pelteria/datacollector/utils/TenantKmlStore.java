/*
 * Keeps a downloaded KML file per map layer for the active tenant under the app's files directory,
 * and remembers the version of each download in SharedPreferences. syncFromConfig loads the tenant
 * map config and calls ensureLayer for each of the five layers. ensureLayer compares the cached
 * version with the server's, decides whether a download is needed and calls downloadTo, which
 * writes to a temp file and moves it into place. The tenant directory name, and so both the file
 * paths and the version keys, come from the current session each time they are needed.
 */
package com.pelteria.datacollector.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * Persists one KML per tenant per layer on internal storage.
 */
public final class TenantKmlStore {

    private static final String TAG = "TenantKmlStore";
    private static final String PREFS = "tenant_kml_store";
    private static final int CONNECT_MS = 20_000;
    private static final int READ_MS = 60_000;

    public enum Layer {
        STREETS("streets"),
        BOUNDARIES("boundaries"),
        ENFORCEMENT("enforcement"),
        GRID("grid"),
        UNCOVERED("uncovered");

        /**
         * Base name of the layer's file, so STREETS is stored as "streets.kml"; it is also part of
         * the layer's version key.
         */
        public final String fileKey;

        Layer(String fileKey) {
            this.fileKey = fileKey;
        }
    }

    private TenantKmlStore() {}

    /**
     * Prefers the tenant ID, so 12 gives "t12". Next comes the slug, lower-cased with any
     * character outside a-z, 0-9, underscore and hyphen replaced, so "North Ward" gives
     * "s_north_ward". Falls back to "default" when neither is set or the session cannot be read.
     */
    private static String tenantDirName(Context ctx) {
        try {
            SessionManager sm = new SessionManager(ctx.getApplicationContext());
            int id = sm.getTenantId();
            if (id > 0) return "t" + id;
            String slug = sm.getTenantSlug();
            if (slug != null && !slug.trim().isEmpty()) {
                return "s_" + slug.trim().toLowerCase(Locale.US).replaceAll("[^a-z0-9_-]", "_");
            }
        } catch (Throwable ignored) {}
        return "default";
    }

    /**
     * Creates the tenant directory as a side effect, so callers can write straight into the
     * returned path.
     */
    public static File layerFile(Context ctx, Layer layer) {
        File dir = new File(ctx.getApplicationContext().getFilesDir(), "tenant_kml/"
                + tenantDirName(ctx));
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, layer.fileKey + ".kml");
    }

    public static boolean hasLocal(Context ctx, Layer layer) {
        File f = layerFile(ctx, layer);
        // A file of 32 bytes or less is treated as absent, matching the floor used after a
        // download.
        return f.isFile() && f.length() > 32L;
    }

    private static String versionKey(Layer layer) {
        return "ver_" + tenantDirName(null) + "_" + layer.fileKey;
    }

    /**
     * Key is per tenant directory and layer, for example "ver_t12_streets", so tenants sharing the
     * preferences file keep separate versions.
     */
    private static String versionKey(Context ctx, Layer layer) {
        return "ver_" + tenantDirName(ctx) + "_" + layer.fileKey;
    }

    public static int cachedVersion(Context ctx, Layer layer) {
        try {
            return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getInt(versionKey(ctx, layer), 0);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static void setCachedVersion(Context ctx, Layer layer, int version) {
        try {
            ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putInt(versionKey(ctx, layer), version).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Download the layer if the file is missing or the server version changed; an empty URL
     * removes the local file. Without network the existing file is kept.
     *
     * @return true when a local file exists after the call (existing or newly downloaded)
     */
    public static boolean ensureLayer(Context ctx, Layer layer, String url, int version) {
        if (ctx == null) return false;
        // A blank URL deletes the file and resets the version to 0, so a later non-blank URL
        // downloads afresh.
        if (url == null || url.trim().isEmpty()) {
            try {
                File f = layerFile(ctx, layer);
                if (f.exists()) f.delete();
                setCachedVersion(ctx, layer, 0);
            } catch (Throwable ignored) {}
            return false;
        }
        String trimmedUrl = url.trim();
        int localVer = cachedVersion(ctx, layer);
        boolean have = hasLocal(ctx, layer);
        if (have && version > 0 && localVer == version) return true;
        // With no server version (0 or less), any earlier successful download counts as current,
        // since it left a positive cached version; a file whose cached version is 0 is fetched
        // again.
        if (have && version <= 0 && localVer > 0) return true;
        // Offline, the answer is just whether a usable file already exists.
        if (!NetworkUtils.isOnline(ctx)) return have;
        boolean ok = downloadTo(ctx, layer, trimmedUrl);
        // Stores the server version. Without one it stores a counter bumped from the old value:
        // cached 0 gives 1, which then satisfies the check above on the next call.
        if (ok) setCachedVersion(ctx, layer, version > 0 ? version : Math.max(1, localVer + 1));
        // A failed download still reports true when an older file is present.
        return ok || hasLocal(ctx, layer);
    }

    /** Pull all layers from the current server config. */
    public static void syncFromConfig(Context ctx) {
        if (ctx == null) return;
        // The config is loaded before any lookup below; the five layers are then fetched one after
        // another on the calling thread, each possibly making a blocking network call.
        TenantMapConfig.ensureLoaded(ctx);
        ensureLayer(ctx, Layer.STREETS,
                TenantMapConfig.getKmlUrl(ctx, Layer.STREETS),
                TenantMapConfig.getKmlVersion(ctx, Layer.STREETS));
        ensureLayer(ctx, Layer.BOUNDARIES,
                TenantMapConfig.getKmlUrl(ctx, Layer.BOUNDARIES),
                TenantMapConfig.getKmlVersion(ctx, Layer.BOUNDARIES));
        ensureLayer(ctx, Layer.ENFORCEMENT,
                TenantMapConfig.getKmlUrl(ctx, Layer.ENFORCEMENT),
                TenantMapConfig.getKmlVersion(ctx, Layer.ENFORCEMENT));
        ensureLayer(ctx, Layer.GRID,
                TenantMapConfig.getKmlUrl(ctx, Layer.GRID),
                TenantMapConfig.getKmlVersion(ctx, Layer.GRID));
        ensureLayer(ctx, Layer.UNCOVERED,
                TenantMapConfig.getKmlUrl(ctx, Layer.UNCOVERED),
                TenantMapConfig.getKmlVersion(ctx, Layer.UNCOVERED));
    }

    /**
     * Streams into "<layer>.kml.tmp", then moves it over the real file. The finally block removes
     * the temp file on every exit, including the size abort. A non-2xx reply, or one of 32 bytes
     * or less, leaves the existing file untouched.
     */
    private static boolean downloadTo(Context ctx, Layer layer, String urlStr) {
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        File tmp = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_MS);
            conn.setReadTimeout(READ_MS);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Accept", "application/vnd.google-earth.kml+xml,application/xml,text/xml,*/*");
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.w(TAG, "download " + layer + " HTTP " + code);
                return false;
            }
            File dest = layerFile(ctx, layer);
            tmp = new File(dest.getParentFile(), dest.getName() + ".tmp");
            in = new BufferedInputStream(conn.getInputStream(), 32 * 1024);
            out = new FileOutputStream(tmp);
            byte[] buf = new byte[32 * 1024];
            long total = 0;
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                total += n;
                // Cap of 40 MiB (41,943,040 bytes); going past it returns false, and the finally
                // block deletes the partial temp file.
                if (total > 40L * 1024 * 1024) {
                    Log.w(TAG, "KML too large, abort");
                    return false;
                }
            }
            // The stream is closed before the rename so the data is complete on disk, and out is
            // nulled so the finally block does not close it again.
            out.flush();
            out.close();
            out = null;
            // Uses the same 32-byte floor as hasLocal, so a tiny reply counts as a failure and
            // the existing file stays.
            if (total <= 32L) return false;
            // The existing file is removed before the rename; if renameTo still fails, the temp
            // file is copied over the destination instead.
            if (dest.exists()) dest.delete();
            if (!tmp.renameTo(dest)) {
                Files.copy(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                tmp.delete();
            }
            Log.i(TAG, "Downloaded " + layer + " (" + dest.length() + " bytes) → " + dest.getAbsolutePath());
            return dest.isFile() && dest.length() > 32L;
        } catch (Throwable t) {
            Log.w(TAG, "download " + layer + " failed: " + t.getMessage());
            return false;
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception ignored) {}
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {}
            if (conn != null) {
                try { conn.disconnect(); } catch (Exception ignored) {}
            }
            try {
                if (tmp != null && tmp.exists()) tmp.delete();
            } catch (Exception ignored) {}
        }
    }

    /** Remove local files and cached versions for the active tenant. */
    public static void clearAll(Context ctx) {
        try {
            File dir = new File(ctx.getApplicationContext().getFilesDir(), "tenant_kml/"
                    + tenantDirName(ctx));
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) f.delete();
            }
            ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().clear().apply();
        } catch (Throwable ignored) {}
    }
}
