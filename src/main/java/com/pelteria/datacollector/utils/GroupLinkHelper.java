package com.pelteria.datacollector.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Group-link helpers: reads the locally cached group list and formats the
 * {@code link_code} used to link records to a group.
 */
public final class GroupLinkHelper {

    private static final String PREF     = "cama_group_pref";
    private static final String KEY      = "groups_json";

    private GroupLinkHelper() {}

    /** Persist the groups JSON array ({@code [{name, code}, ...]}). */
    public static void saveGroupsJson(Context ctx, String jsonArray) {
        // null is stored as "[]" so readers always find a JSON array. Other strings are stored
        // without validation.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY, jsonArray == null ? "[]" : jsonArray)
                .apply();
    }

    /**
     * @return list of {@code {name, code}} pairs, in stored order.
     * Returns an empty list if nothing is cached or the JSON is malformed.
     */
    public static List<String[]> getGroups(Context ctx) {
        List<String[]> out = new ArrayList<>();
        try {
            String raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .getString(KEY, "[]");
            // A malformed document or a non-object element ends the loop. Groups read before it
            // stay in the list, and a missing name or code reads as "".
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                out.add(new String[]{ o.optString("name"), o.optString("code") });
            }
        } catch (Exception ignored) {}
        return out;
    }

    public static boolean hasGroups(Context ctx) {
        // This parses the stored JSON on every call.
        return !getGroups(ctx).isEmpty();
    }

    /**
     * Whether screens should show the group-assignment picker UI.
     * Gated on the tenant config rather than on the locally cached group list.
     */
    public static boolean shouldShowGroupAssignment(Context ctx) {
        // This can be true while no groups are cached, so the picker must handle an empty list.
        return TenantMapConfig.isGroupsEnabled(ctx);
    }

    /** First group's code (or "" if none). */
    public static String primaryCode(Context ctx) {
        List<String[]> g = getGroups(ctx);
        return g.isEmpty() ? "" : g.get(0)[1];
    }

    /** First group's name (or "" if none). */
    public static String primaryName(Context ctx) {
        List<String[]> g = getGroups(ctx);
        return g.isEmpty() ? "" : g.get(0)[0];
    }

    /**
     * Build the {@code link_code} for a record.
     *
     * <p>The group code is trimmed and lowercased (null counts as empty). A null or blank
     * {@code partDigit} yields just that code; a {@code partDigit} of {@code "1"} or
     * {@code "2"} is appended to it; any other {@code partDigit} is returned lowercased
     * in place of the group code:
     * <pre>
     *   GroupLinkHelper.buildLinkCode("SOR", null)  // → "sor"
     *   GroupLinkHelper.buildLinkCode("sor", "1")   // → "sor1"
     *   GroupLinkHelper.buildLinkCode("sor", "B3")  // → "b3"
     * </pre>
     */
    public static String buildLinkCode(String groupCode, String partDigit) {
        // A null code with a slot digit gives just the digit: (null, "1") → "1". A two-character
        // "12" is returned as is, not appended.
        String norm = groupCode == null ? "" : groupCode.trim().toLowerCase();
        if (partDigit == null) return norm;
        String pd = partDigit.trim();
        if (pd.isEmpty()) return norm;
        // Only slot digits 1 and 2 are appended; any other value is used as the link code itself.
        if (pd.length() == 1 && (pd.equals("1") || pd.equals("2"))) return norm + pd;
        return pd.toLowerCase();
    }
}
