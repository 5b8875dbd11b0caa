package com.pelteria.datacollector.utils;

import android.content.Context;

/**
 * Data saver = the app's low-data mode, ON by default.
 *
 * When on (the default): background polling (live map, presence, returned-drafts)
 * runs at longer intervals, field photos are smaller and more compressed, and the
 * map tops out at zoom 18.
 *
 * When off, the shorter polling intervals apply only on unmetered networks.
 */
public final class DataSaverPrefs {

    private static final String PREF = "cama_data_saver";
    private static final String KEY_ENABLED = "data_saver_enabled";

    private DataSaverPrefs() {}

    /** Default ON: a brand-new install starts in data-saver mode until the user opts out. */
    public static boolean isEnabled(Context ctx) {
        // A null context reports enabled, matching the default for a fresh install.
        if (ctx == null) return true;
        return ctx.getApplicationContext()
            .getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, true);
    }

    public static void setEnabled(Context ctx, boolean on) {
        if (ctx == null) return;
        // apply() persists asynchronously, but an isEnabled call in the same process sees the new
        // value at once.
        ctx.getApplicationContext()
            .getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, on)
            .apply();
    }

    /** Returned-drafts poll interval: slower when saving, even on Wi-Fi. */
    public static long returnedDraftsIntervalMs(Context ctx) {
        // The fast interval applies only when saver is off and the network is unmetered. For
        // example, off on Wi-Fi gives 20 s, while off on mobile data still gives 45 s.
        return (isEnabled(ctx) || NetworkUtils.isMetered(ctx)) ? 45_000L : 20_000L;
    }

    /** Presence heartbeat interval. */
    public static long presenceIntervalMs(Context ctx) {
        // Same rule as above: saver on or a metered network selects the 90 s interval.
        return (isEnabled(ctx) || NetworkUtils.isMetered(ctx)) ? 90_000L : 45_000L;
    }

    /** Live-collector poll interval for the map. */
    public static long liveCollectorIntervalMs(Context ctx) {
        // Same rule: the 15 s interval needs saver off on an unmetered network.
        return (isEnabled(ctx) || NetworkUtils.isMetered(ctx)) ? 30_000L : 15_000L;
    }

    /** Field-photo longest edge. */
    public static int photoMaxDim(Context ctx) {
        // Photo size and quality follow the saver setting only. The network type does not change
        // them.
        return isEnabled(ctx) ? 1280 : 1600;
    }

    /** Field-photo JPEG quality. */
    public static int photoJpegQuality(Context ctx) {
        return isEnabled(ctx) ? 70 : 75;
    }

    /** Highest map zoom level allowed. */
    public static double mapMaxZoom(Context ctx) {
        return isEnabled(ctx) ? 18.0 : 20.0;
    }
}
