package com.pelteria.datacollector.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Persistent queue of pending deletes.
 *
 * Stored as a Set under SharedPreferences key "local_ids". Each entry encodes:
 *   - the local_id (always present, used as the primary key)
 *   - optionally, the server id the row was synced to, joined by '#'
 *
 * Encoding examples:
 *     "abc12345"              -> local-only entry; never synced.
 *     "abc12345#42"           -> synced; server id 42.
 *     "srv_42"                -> server-only entry; no local row exists.
 */
public final class PendingDeletes {

    private static final String PREF = "cama_pending_deletes";
    private static final String KEY  = "local_ids";

    private PendingDeletes() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** Queue a delete for a local-only row that was never synced to the server. */
    public static synchronized void enqueue(Context ctx, String localId) {
        enqueue(ctx, localId, null);
    }

    /**
     * Queue a delete with an optional attached server id. A plain entry for the
     * same localId is replaced by the new one.
     */
    public static synchronized void enqueue(Context ctx, String localId, Integer serverId) {
        if (localId == null || localId.trim().isEmpty()) return;
        String token = localId.trim();
        // A serverId of null, zero or below gives a plain "localId" token.
        if (serverId != null && serverId > 0) token += "#" + serverId;

        // The set returned by SharedPreferences must not be modified, so a copy is edited and a
        // fresh set is stored.
        Set<String> current = new HashSet<>(prefs(ctx).getStringSet(KEY, new HashSet<>()));
        // Drop a plain entry for this localId so it is replaced by the new token.
        current.remove(localId.trim());
        current.add(token);
        // commit() writes synchronously, so the change is on disk before the lock is released.
        prefs(ctx).edit().putStringSet(KEY, new HashSet<>(current)).commit();
    }

    /** Snapshot of pending entries (each is "localId" or "localId#serverId"). */
    public static synchronized List<String> snapshot(Context ctx) {
        Set<String> current = prefs(ctx).getStringSet(KEY, new HashSet<>());
        return new ArrayList<>(current != null ? current : new HashSet<>());
    }

    /** True if a pending delete targets the given local_id. */
    public static boolean containsLocalId(Context ctx, String localId) {
        // This uses the same class monitor as the synchronized static methods.
        synchronized (PendingDeletes.class) {
            if (localId == null) return false;
            for (String entry : snapshot(ctx)) {
                if (entry == null) continue;
                String l = entry.contains("#") ? entry.substring(0, entry.indexOf('#')) : entry;
                if (localId.equals(l)) return true;
            }
            return false;
        }
    }

    /** True if a pending delete targets the given server id. */
    public static synchronized boolean containsServerId(Context ctx, Integer serverId) {
        if (serverId == null || serverId <= 0) return false;
        // "srv_42" entries exist only when "srv_42" itself was enqueued as a localId.
        String srvKey = "srv_" + serverId;
        for (String entry : snapshot(ctx)) {
            if (entry == null) continue;
            Integer s = serverIdOf(entry);
            if (s != null && s.intValue() == serverId.intValue()) return true;
            String l = localIdOf(entry);
            if (srvKey.equals(l)) return true;
        }
        return false;
    }

    /**
     * Forget pending entries that match either the local id or the server id
     * (as "localId#serverId" or "srv_serverId").
     */
    public static synchronized void removeMatching(Context ctx, String localId, Integer serverId) {
        // Local matches are removed first, in a separate write. The server-id pass then rereads
        // the stored set.
        if (localId != null) remove(ctx, localId);
        if (serverId == null || serverId <= 0) return;
        Set<String> current = new HashSet<>(prefs(ctx).getStringSet(KEY, new HashSet<>()));
        boolean changed = false;
        String srvKey = "srv_" + serverId;
        Iterator<String> it = current.iterator();
        while (it.hasNext()) {
            String entry = it.next();
            if (entry == null) continue;
            boolean match = false;
            Integer s = serverIdOf(entry);
            if (s != null && s.intValue() == serverId.intValue()) match = true;
            String l = localIdOf(entry);
            if (srvKey.equals(l)) match = true;
            if (match) {
                it.remove();
                changed = true;
            }
        }
        if (changed) {
            prefs(ctx).edit().putStringSet(KEY, new HashSet<>(current)).commit();
        }
    }

    /** Remove all entries referencing this localId. */
    public static synchronized void remove(Context ctx, String localId) {
        if (localId == null) return;
        Set<String> current = new HashSet<>(prefs(ctx).getStringSet(KEY, new HashSet<>()));
        boolean changed = false;
        Iterator<String> it = current.iterator();
        while (it.hasNext()) {
            String entry = it.next();
            if (entry == null) continue;
            String l = entry.contains("#") ? entry.substring(0, entry.indexOf('#')) : entry;
            // Matching the whole entry lets a full token such as "abc#42" be passed as localId.
            if (localId.equals(l) || localId.equals(entry)) {
                it.remove();
                changed = true;
            }
        }
        if (changed) {
            prefs(ctx).edit().putStringSet(KEY, new HashSet<>(current)).commit();
        }
    }

    /** Wipe the journal. */
    public static synchronized void clearAll(Context ctx) {
        prefs(ctx).edit().remove(KEY).commit();
    }

    /** Total queued deletes. */
    public static synchronized int count(Context ctx) {
        // Entries are counted, not distinct local ids, so "abc#7" and "abc#42" count as 2.
        Set<String> c = prefs(ctx).getStringSet(KEY, new HashSet<>());
        return c != null ? c.size() : 0;
    }

    /** Extract the local_id portion of a journal entry. */
    public static String localIdOf(String entry) {
        if (entry == null) return null;
        int hash = entry.indexOf('#');
        return hash >= 0 ? entry.substring(0, hash) : entry;
    }

    /** Extract the server id portion of a journal entry (or null). */
    public static Integer serverIdOf(String entry) {
        if (entry == null) return null;
        int hash = entry.indexOf('#');
        // "abc#" and "abc" both give null. " 42" after '#' parses as 42 because of trim.
        if (hash < 0 || hash + 1 >= entry.length()) return null;
        try {
            // Non-numeric suffixes such as "abc#x" give null rather than throwing.
            return Integer.parseInt(entry.substring(hash + 1).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
