/*
 * Detects when the session's user, tenant or tenant slug differs from the values recorded last
 * time and, if so, wipes tenant-bound local data. ensureScope compares the new values with those
 * kept in a private preferences file, calls clearAllLocalCaches on a change and then records the
 * new values. clearAllLocalCaches deactivates forms, soft-deletes submissions and clears the map,
 * grid and taken-plot stores. onLogout runs the same clearing.
 */
package com.pelteria.datacollector.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelteria.datacollector.CamaApp;
import com.pelteria.datacollector.database.AppDatabase;
import com.pelteria.datacollector.database.LocalSubmissionEntity;

import java.util.List;

/**
 * When the signed-in collector, tenant, or server slug changes, drop all local database / map
 * caches.
 */
public final class TenantLocalData {

    private static final String TAG = "TenantLocalData";
    private static final String PREFS_SCOPE = "tenant_local_scope";
    private static final String KEY_LAST_USER = "last_user_id";
    private static final String KEY_LAST_TENANT = "last_tenant_id";
    private static final String KEY_LAST_SLUG = "last_tenant_slug";

    private TenantLocalData() {}

    /**
     * If a new user/tenant signs in (or the tenant slug changes), purge local tenant data.
     *
     * @return true when a reset was performed
     */
    public static boolean ensureScope(Context ctx, int userId, int tenantId, String tenantSlug) {
        if (ctx == null) return false;
        Context app = ctx.getApplicationContext();
        SharedPreferences sp = app.getSharedPreferences(PREFS_SCOPE, Context.MODE_PRIVATE);
        int prevUser = sp.getInt(KEY_LAST_USER, -1);
        int prevTenant = sp.getInt(KEY_LAST_TENANT, -1);
        String prevSlug = sp.getString(KEY_LAST_SLUG, "");
        String slug = tenantSlug == null ? "" : tenantSlug.trim().toLowerCase();

        // A stored -1 means no earlier sign-in, so the first call never counts as a change but
        // still records the values below.
        boolean userChanged = prevUser != -1 && prevUser != userId;
        // Slugs are compared case-insensitively, and only when both are non-empty; the stored slug
        // is already trimmed and lower-cased.
        boolean slugChanged = prevSlug != null && !prevSlug.isEmpty() && slug != null
                && !slug.isEmpty() && !prevSlug.equalsIgnoreCase(slug);
        // A tenant ID change counts only when the slugs cannot settle it. Tenant 3 to 5 with slug
        // "north" on both sides is not a change, while the same IDs with a missing slug on either
        // side are.
        boolean tenantChanged = prevTenant > 0 && tenantId > 0 && prevTenant != tenantId
                && (prevSlug == null || prevSlug.isEmpty() || slug == null || slug.isEmpty()
                || !prevSlug.equalsIgnoreCase(slug));

        boolean changed = userChanged || slugChanged || tenantChanged;
        if (changed) {
            Log.i(TAG, "Scope change user " + prevUser + "->" + userId
                    + " tenant " + prevTenant + "->" + tenantId
                    + " slug " + prevSlug + "->" + slug + " — clearing local tenant data");
            clearAllLocalCaches(app);
        }
        // Written whether or not anything changed, so the next call compares against this sign-in.
        sp.edit()
                .putInt(KEY_LAST_USER, userId)
                .putInt(KEY_LAST_TENANT, tenantId)
                .putString(KEY_LAST_SLUG, slug)
                .apply();
        return changed;
    }

    private static boolean shouldForceClearOnFirst(Context app) {
        try {
            AppDatabase db = CamaApp.getInstance().getDatabase();
            return db.formDao().getAllActive() != null && !db.formDao().getAllActive().isEmpty();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Each step has its own try, so one failing store does not stop the others; the database part
     * only hides rows rather than removing them.
     */
    public static void clearAllLocalCaches(Context ctx) {
        if (ctx == null) return;
        Context app = ctx.getApplicationContext();
        try {
            AppDatabase db = CamaApp.getInstance().getDatabase();
            try {
                db.formDao().deactivateAll();
            } catch (Exception ignored) {}
            try {
                long ts = System.currentTimeMillis();
                List<LocalSubmissionEntity> all = db.submissionDao().getAll();
                if (all != null) {
                    for (LocalSubmissionEntity s : all) {
                        if (s == null || s.localId == null) continue;
                        // Rows with deletedAt already set keep their original time; the rest all
                        // get the same timestamp.
                        if (s.deletedAt == 0L) {
                            db.submissionDao().softDelete(s.localId, ts);
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "soft-clear submissions: " + e.getMessage());
            }
        } catch (Exception e) {
            Log.w(TAG, "clear DB: " + e.getMessage());
        }
        try {
            PropertiesMapStore.clear(app);
        } catch (Exception e) {
            Log.w(TAG, "clear map store: " + e.getMessage());
        }
        try {
            MapGridStore.clear(app);
        } catch (Exception ignored) {}
        try {
            app.getSharedPreferences("taken_plots_store", Context.MODE_PRIVATE).edit().clear().apply();
        } catch (Exception ignored) {}
    }

    /** Call on sign-out to clear local tenant data. */
    public static void onLogout(Context ctx) {
        clearAllLocalCaches(ctx);
    }
}
