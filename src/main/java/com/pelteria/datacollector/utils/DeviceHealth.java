package com.pelteria.datacollector.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;

/**
 * Device health guardrails: battery and storage levels.
 */
public final class DeviceHealth {

    /** At or below this battery percentage, the device is "critical". */
    private static final int BATTERY_CRITICAL_PCT = 10;
    /** Below this, local storage is "low". */
    private static final long STORAGE_LOW_BYTES = 80L * 1024L * 1024L;

    private DeviceHealth() {}

    /** 0..100 battery percentage, or -1 when unknown. */
    public static int batteryPercent(Context ctx) {
        try {
            // A null receiver returns the sticky battery broadcast without registering anything,
            // so nothing needs unregistering.
            Intent b = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (b == null) return -1;
            int level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level < 0 || scale <= 0) return -1;
            // Scale is not always 100. For example, level 45 with scale 50 gives 90.
            return Math.round(level * 100f / scale);
        } catch (Exception ignored) {
            return -1;
        }
    }

    /** True when battery is known and at/below the critical threshold. */
    public static boolean isBatteryCritical(Context ctx) {
        int p = batteryPercent(ctx);
        // An unknown reading (-1) never counts as critical.
        return p >= 0 && p <= BATTERY_CRITICAL_PCT;
    }

    /** Free bytes on the app-private filesystem, or -1 when unknown. */
    public static long freeBytes(Context ctx) {
        try {
            StatFs fs = new StatFs(ctx.getFilesDir().getAbsolutePath());
            // Available blocks are the space usable by this app. The long multiply avoids int
            // overflow on large disks.
            return fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
        } catch (Exception e) {
            try {
                // Falls back to the data partition when the files dir cannot be queried.
                StatFs fs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
                return fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
            } catch (Exception ex) {
                return -1L;
            }
        }
    }

    /** True when local storage is known and below {@link #STORAGE_LOW_BYTES}. */
    public static boolean isStorageLow(Context ctx) {
        long free = freeBytes(ctx);
        // An unknown size (-1) never counts as low. The threshold is 80 MiB, which is 83,886,080
        // bytes.
        return free >= 0 && free < STORAGE_LOW_BYTES;
    }

    /** Human-friendly storage warning, or null when fine. */
    public static String storageWarning(Context ctx) {
        if (!isStorageLow(ctx)) return null;
        // Free space is read again here, and integer division truncates, so 52,428,799 bytes shows
        // as 49 MB.
        long mb = freeBytes(ctx) / (1024L * 1024L);
        return "Low storage (" + mb + " MB free). Free space before taking more photos.";
    }
}
