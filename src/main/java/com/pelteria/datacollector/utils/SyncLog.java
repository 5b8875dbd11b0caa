/*
 * Keeps a short, newest-first text log of sync events plus the time of the last successful sync,
 * both in one private SharedPreferences file. append reads the current list through snapshot, puts
 * a time-stamped entry in front, trims the list to the cap and writes it back as one
 * newline-joined string. markSuccess stores the timestamp and then appends. asText and
 * lastSuccessLabel turn the stored values into display strings.
 */
package com.pelteria.datacollector.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rolling in-app sync log (newest first), stored in SharedPreferences.
 */
public final class SyncLog {

    private static final String PREF = "cama_sync_log";
    private static final String KEY = "lines";
    private static final String KEY_LAST_OK = "last_ok_at";
    /**
     * Cap on stored entries; once it is exceeded, the oldest entries at the end of the list are
     * dropped.
     */
    private static final int MAX = 40;

    private SyncLog() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized on the class so this read-modify-write of the whole list cannot interleave with
     * another append, markSuccess or clear and lose an entry; each entry carries only a time of
     * day, not a date.
     */
    public static synchronized void append(Context ctx, String line) {
        if (line == null || line.trim().isEmpty()) return;
        String stamp = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        String entry = stamp + "  " + line.trim();
        List<String> lines = snapshot(ctx);
        lines.add(0, entry);
        while (lines.size() > MAX) lines.remove(lines.size() - 1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) sb.append('\n');
            sb.append(lines.get(i));
        }
        prefs(ctx).edit().putString(KEY, sb.toString()).apply();
    }

    /** Records the time of a successful sync and logs it. */
    public static synchronized void markSuccess(Context ctx) {
        prefs(ctx).edit().putLong(KEY_LAST_OK, System.currentTimeMillis()).apply();
        append(ctx, "Sync OK");
    }

    /** Epoch ms of last successful sync on this install, or 0 if never. */
    public static long lastSuccessAt(Context ctx) {
        return prefs(ctx).getLong(KEY_LAST_OK, 0L);
    }

    public static String lastSuccessLabel(Context ctx) {
        long t = lastSuccessAt(ctx);
        if (t <= 0L) return "Never synced on this device";
        return "Last sync: "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(t));
    }

    public static synchronized List<String> snapshot(Context ctx) {
        String raw = prefs(ctx).getString(KEY, "");
        List<String> out = new ArrayList<>();
        if (raw == null || raw.isEmpty()) return out;
        // Entries are split back on newline and empty pieces are skipped, so logged text that
        // itself contains a newline reappears as separate entries.
        for (String line : raw.split("\n")) {
            if (line != null && !line.isEmpty()) out.add(line);
        }
        return out;
    }

    public static String asText(Context ctx) {
        List<String> lines = snapshot(ctx);
        if (lines.isEmpty()) return "(no sync log yet)";
        StringBuilder sb = new StringBuilder();
        for (String l : lines) sb.append(l).append('\n');
        return sb.toString().trim();
    }

    public static synchronized void clear(Context ctx) {
        prefs(ctx).edit().remove(KEY).apply();
    }
}
