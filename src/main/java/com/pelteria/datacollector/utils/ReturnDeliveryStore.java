/*
 * Keeps a lasting set of delivery keys in private SharedPreferences so that code elsewhere can
 * tell whether a returned submission was already handled. keyFor builds a key from an id prefix
 * and an optional return suffix. markDelivered, markDeliveredMany and markDeleted add keys.
 * wasDelivered and wasDeliveredFor test them. Each method that reads or changes the set is
 * synchronized on the class, so a read, copy, add and write-back cannot interleave with another
 * one in the same process.
 */
package com.pelteria.datacollector.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public final class ReturnDeliveryStore {

    /**
     * Name of the preferences file; the single string-set entry under KEY holds every recorded
     * key.
     */
    private static final String PREF = "cama_return_delivery";
    private static final String KEY = "delivered_v1";

    private ReturnDeliveryStore() {}

    /**
     * Always uses the application context, so a short-lived Activity context passed in is not held
     * by the preferences.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** Compose a delivery key: id plus return timestamp, or id plus admin note hash. */
    public static String keyFor(Integer serverId, String localId, String returnedAt, String note) {
        // Example: serverId 12 with returnedAt "T" gives "s12@T". A null serverId, localId "abc",
        // no returnedAt and note " fix " give "labc#" plus the hex hash of "fix". A serverId of 0
        // or below counts as missing, and returnedAt wins over the note when both are present.
        StringBuilder sb = new StringBuilder();
        if (serverId != null && serverId > 0) {
            sb.append("s").append(serverId);
        } else if (localId != null && !localId.isEmpty()) {
            sb.append("l").append(localId);
        } else {
            sb.append("x");
        }
        if (returnedAt != null && !returnedAt.isEmpty()) {
            sb.append("@").append(returnedAt);
        } else if (note != null && !note.isEmpty()) {
            // The note is trimmed before hashing, so notes that differ only in outer whitespace
            // share a key; a whitespace-only note trims to "", whose hash 0 gives "#0".
            sb.append("#").append(Integer.toHexString(note.trim().hashCode()));
        }
        return sb.toString();
    }

    /** Key without the timestamp or note suffix. */
    public static String baseKey(Integer serverId, String localId) {
        // Uses the same "s"/"l" prefixes as keyFor so these bare keys match the fallback in
        // wasDelivered, but returns null rather than "x" when neither id is usable.
        if (serverId != null && serverId > 0) return "s" + serverId;
        if (localId != null && !localId.isEmpty()) return "l" + localId;
        return null;
    }

    public static synchronized boolean wasDelivered(Context ctx, String key) {
        if (ctx == null || key == null) return false;
        // The set returned by getStringSet is only read here; the methods that write take a copy
        // first.
        Set<String> set = prefs(ctx).getStringSet(KEY, new HashSet<>());
        if (set == null || set.isEmpty()) return false;
        if (set.contains(key)) return true;
        // Fallback: if the key contains an "@timestamp" or "#hash" suffix, also
        // accept an existing entry that was recorded without the suffix.
        int at = key.indexOf('@');
        int hash = key.indexOf('#');
        // Key prefixes are one letter, so a suffix marker is never at index 0. For example,
        // "s12@T" cuts at 3 and matches a stored bare "s12", such as one written by markDeleted.
        int cut = at > 0 ? at : (hash > 0 ? hash : -1);
        if (cut > 0) {
            String base = key.substring(0, cut);
            if (set.contains(base)) return true;
        }
        return false;
    }

    /** Lookup by id only. */
    public static synchronized boolean wasDeliveredFor(Context ctx, Integer serverId, String localId) {
        if (ctx == null) return false;
        Set<String> set = prefs(ctx).getStringSet(KEY, new HashSet<>());
        if (set == null || set.isEmpty()) return false;
        // A positive server id is checked first; if it has no match, the local id is tried.
        if (serverId != null && serverId > 0 && set.contains("s" + serverId)) return true;
        return localId != null && !localId.isEmpty() && set.contains("l" + localId);
    }

    public static synchronized void markDelivered(Context ctx, String key) {
        if (ctx == null || key == null || key.isEmpty()) return;
        // Copies the stored set because SharedPreferences does not allow the instance it returns
        // to be modified.
        Set<String> set = new HashSet<>(prefs(ctx).getStringSet(KEY, new HashSet<>()));
        // Writes only when the key is new, so repeated marks cost no disk write.
        if (set.add(key)) {
            prefs(ctx).edit().putStringSet(KEY, new HashSet<>(set)).apply();
        }
    }

    /** Records the base ids of a deleted draft as delivered. */
    public static synchronized void markDeleted(Context ctx, Integer serverId, String localId) {
        if (ctx == null) return;
        Set<String> set = new HashSet<>(prefs(ctx).getStringSet(KEY, new HashSet<>()));
        boolean changed = false;
        // Stores bare base keys. wasDelivered's fallback and wasDeliveredFor then treat any later
        // suffixed key for the same id as delivered.
        if (serverId != null && serverId > 0 && set.add("s" + serverId)) changed = true;
        if (localId != null && !localId.isEmpty() && set.add("l" + localId)) changed = true;
        if (changed) {
            prefs(ctx).edit().putStringSet(KEY, new HashSet<>(set)).apply();
        }
    }

    public static synchronized void markDeliveredMany(Context ctx, Iterable<String> keys) {
        if (ctx == null || keys == null) return;
        Set<String> set = new HashSet<>(prefs(ctx).getStringSet(KEY, new HashSet<>()));
        boolean changed = false;
        for (String k : keys) {
            // Null and empty keys are skipped; the whole batch is saved in a single apply().
            if (k != null && !k.isEmpty() && set.add(k)) changed = true;
        }
        if (changed) {
            prefs(ctx).edit().putStringSet(KEY, new HashSet<>(set)).apply();
        }
    }
}
