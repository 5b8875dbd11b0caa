/*
 * Keeps local submission rows recoverable and fills in their owner ids. exportSubmissionsJson
 * writes every row to a JSON file in the app files dir and keeps one previous copy.
 * restoreSubmissionsFromJsonIfNeeded reads that file back only when the submissions table is
 * empty. tryRestoreEmergencyDb replaces the live Room file with a snapshot file.
 * backfillCollectorAndTenant stamps rows with the session's user and tenant ids.
 * protectAndBackfill runs restore, export, backfill and then the Room snapshot in that order, and
 * all of them work on the same database and session from CamaApp.
 */
package com.pelteria.datacollector.utils;

import android.content.Context;
import android.util.Log;

import com.pelteria.datacollector.CamaApp;
import com.pelteria.datacollector.database.AppDatabase;
import com.pelteria.datacollector.database.LocalSubmissionEntity;
import com.pelteria.datacollector.database.SubmissionDao;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Layers extra protection on top of {@link AppDatabase} emergency snapshots:
 * <ul>
 *   <li>Plain JSON backup of all local submission rows (survives DB wipe)</li>
 *   <li>Emergency Room DB snapshot in files dir</li>
 *   <li>Collector/tenant backfill for rows missing them</li>
 * </ul>
 */
public final class LocalDbSafety {

    private static final String TAG = "LocalDbSafety";
    /**
     * The previous-copy file receives the main file's contents just before each export overwrites
     * it, so the restore can fall back to it.
     */
    private static final String JSON_BACKUP = "cama_submissions_backup.json";
    private static final String JSON_BACKUP_PREV = "cama_submissions_backup_prev.json";
    /**
     * The restore reads the main snapshot first and falls back to the previous one; neither file
     * is written in this class.
     */
    private static final String EMERGENCY_DB = "cama_local_emergency.db";
    private static final String EMERGENCY_DB_PREV = "cama_local_emergency_prev.db";
    private static final String PREFS = "local_db_safety";
    /**
     * The user id is appended to this prefix, so each user gets their own flag.
     */
    private static final String KEY_BACKFILL_DONE = "backfill_v5_done_for_user_";

    /**
     * Static helpers only; no instances.
     */
    private LocalDbSafety() {}

    /** Fill missing collectorId/tenantId for the logged-in user. */
    public static int backfillCollectorAndTenant(Context ctx) {
        if (ctx == null) return 0;
        SessionManager session;
        try {
            session = CamaApp.getInstance().getSessionManager();
        } catch (Exception e) {
            return 0;
        }
        if (session == null || !session.isLoggedIn()) return 0;
        int uid = session.getUserId();
        int tid = session.getTenantId();
        if (uid <= 0) return 0;
        // A negative tenant becomes 0, which turns off the tenant fill below, since only tid > 0
        // is written.
        if (tid < 0) tid = 0;
        AppDatabase db;
        try {
            db = CamaApp.getInstance().getDatabase();
        } catch (Exception e) {
            return 0;
        }
        int updated = 0;
        try {
            SubmissionDao dao = db.submissionDao();
            // The null check falls back to getAll. An exception here is not caught locally; it
            // goes to the outer catch, skips the flag write and returns 0.
            List<LocalSubmissionEntity> rows = dao.getAllIncludingDeleted();
            if (rows == null) rows = dao.getAll();
            if (rows == null) return 0;
            for (LocalSubmissionEntity row : rows) {
                if (row == null || row.localId == null) continue;
                boolean changed = false;
                // Example: a row with collectorId 0 and tenantId 7, with session uid 12 and tid 3,
                // becomes collectorId 12 and keeps tenantId 7. It is counted once.
                if (row.collectorId <= 0) {
                    row.collectorId = uid;
                    changed = true;
                }
                if (tid > 0 && row.tenantId <= 0) {
                    row.tenantId = tid;
                    changed = true;
                }
                if (changed) {
                    // Each update has its own catch, so one failing row does not stop the rest; a
                    // failed row is not counted.
                    try {
                        dao.update(row);
                        updated++;
                    } catch (Exception e) {
                        Log.w(TAG, "backfill update " + row.localId + ": " + e.getMessage());
                    }
                }
            }
            if (updated > 0) {
                Log.i(TAG, "Backfilled collector/tenant on " + updated + " row(s) for user " + uid);
            }
            // The per-user flag is set after a full pass, even when no row needed changes.
            ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putBoolean(KEY_BACKFILL_DONE + uid, true).apply();
        } catch (Exception e) {
            Log.w(TAG, "backfillCollectorAndTenant: " + e.getMessage());
        }
        return updated;
    }

    /** Export every local submission (including logical-delete tombstones) to JSON file. */
    public static boolean exportSubmissionsJson(Context ctx) {
        if (ctx == null) return false;
        Context app = ctx.getApplicationContext();
        try {
            AppDatabase db = CamaApp.getInstance().getDatabase();
            List<LocalSubmissionEntity> rows;
            try {
                // Unlike the backfill, an exception, not a null, triggers the fallback to getAll
                // here.
                rows = db.submissionDao().getAllIncludingDeleted();
            } catch (Exception e) {
                rows = db.submissionDao().getAll();
            }
            if (rows == null) rows = Collections.emptyList();
            JSONArray arr = new JSONArray();
            for (LocalSubmissionEntity r : rows) {
                // Rows without a localId are left out because the restore keys rows on localId.
                if (r == null || r.localId == null) continue;
                JSONObject o = new JSONObject();
                o.put("localId", r.localId);
                o.put("formTemplateId", r.formTemplateId);
                o.put("formName", r.formName);
                o.put("propertyType", r.propertyType);
                o.put("dataJson", r.dataJson);
                o.put("photosJson", r.photosJson);
                // Coordinates and serverId are written only when set, so the restore leaves those
                // fields unset when the keys are absent.
                if (r.latitude != null) o.put("latitude", r.latitude);
                if (r.longitude != null) o.put("longitude", r.longitude);
                o.put("status", r.status);
                o.put("completionStatus", r.completionStatus);
                o.put("createdAt", r.createdAt);
                o.put("updatedAt", r.updatedAt);
                if (r.serverId != null) o.put("serverId", r.serverId);
                o.put("collectorId", r.collectorId);
                o.put("tenantId", r.tenantId);
                o.put("deletedAt", r.deletedAt);
                arr.put(o);
            }
            JSONObject root = new JSONObject();
            // Only "submissions" is read back by the restore; version, exportedAt and count are
            // metadata.
            root.put("version", 1);
            root.put("exportedAt", System.currentTimeMillis());
            root.put("count", arr.length());
            root.put("submissions", arr);
            File dest = new File(app.getFilesDir(), JSON_BACKUP);
            File prev = new File(app.getFilesDir(), JSON_BACKUP_PREV);
            // The previous copy is refreshed only from a main file over 8 bytes, and a copy
            // failure does not block the export. An export of an empty table is still larger than
            // 8 bytes, so it rotates and overwrites both files. That is why protectAndBackfill
            // restores before exporting.
            if (dest.exists() && dest.length() > 8) {
                try {
                    copyFile(dest, prev);
                } catch (Exception ignored) {}
            }
            // The main file is overwritten in place; a cut-off write is covered by the restore's
            // fallback to the previous copy when parsing fails.
            try (FileOutputStream fos = new FileOutputStream(dest)) {
                fos.write(root.toString().getBytes(StandardCharsets.UTF_8));
            }
            Log.i(TAG, "Exported " + arr.length() + " submissions to " + dest.getAbsolutePath());
            return true;
        } catch (Exception e) {
            Log.w(TAG, "exportSubmissionsJson: " + e.getMessage());
            return false;
        }
    }

    /** If DB has zero submissions but a JSON backup exists, restore rows. */
    public static int restoreSubmissionsFromJsonIfNeeded(Context ctx) {
        if (ctx == null) return 0;
        Context app = ctx.getApplicationContext();
        try {
            AppDatabase db = CamaApp.getInstance().getDatabase();
            int count = 0;
            // If both queries throw, count stays 0 and the restore goes ahead.
            try {
                List<LocalSubmissionEntity> all = db.submissionDao().getAllIncludingDeleted();
                count = all != null ? all.size() : 0;
            } catch (Exception ignored) {
                try {
                    List<LocalSubmissionEntity> all = db.submissionDao().getAll();
                    count = all != null ? all.size() : 0;
                } catch (Exception ignored2) {}
            }
            // Any existing row, a tombstone included, stops the restore.
            if (count > 0) return 0;

            // The main file is used when it is at least 8 bytes; otherwise the previous copy is
            // used.
            File src = new File(app.getFilesDir(), JSON_BACKUP);
            if (!src.isFile() || src.length() < 8) {
                src = new File(app.getFilesDir(), JSON_BACKUP_PREV);
            }
            if (!src.isFile() || src.length() < 8) return 0;

            JSONObject root;
            // At most two passes, main then previous. If the previous copy also fails to parse, or
            // was already the source, the error reaches the outer catch and 0 is returned.
            while (true) {
                String raw;
                try (FileInputStream fis = new FileInputStream(src)) {
                    // The buffer is sized from the file length and filled by a single read. A read
                    // result of -1 yields an empty string, which fails parsing and triggers the
                    // fallback.
                    byte[] buf = new byte[(int) src.length()];
                    int n = fis.read(buf);
                    raw = new String(buf, 0, Math.max(0, n), StandardCharsets.UTF_8);
                }
                try {
                    root = new JSONObject(raw);
                    break;
                } catch (JSONException bad) {
                    // A cut-off or corrupt main backup falls back to the previous one.
                    File prev = new File(app.getFilesDir(), JSON_BACKUP_PREV);
                    if (src.equals(prev) || !prev.isFile() || prev.length() < 8) throw bad;
                    src = prev;
                }
            }
            JSONArray arr = root.optJSONArray("submissions");
            if (arr == null || arr.length() == 0) return 0;

            int restored = 0;
            SessionManager sm = null;
            try {
                sm = CamaApp.getInstance().getSessionManager();
            } catch (Exception ignored) {}
            // Fallback ids come from the session whether or not it is logged in. A negative tenant
            // is clamped to 0 and so never used.
            int fallbackUid = sm != null ? sm.getUserId() : 0;
            int fallbackTid = sm != null ? Math.max(0, sm.getTenantId()) : 0;

            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String localId = o.optString("localId", null);
                if (localId == null || localId.isEmpty()) continue;
                try {
                    // A localId already present is skipped. If the lookup throws, the insert is
                    // attempted anyway.
                    if (db.submissionDao().getByLocalId(localId) != null) continue;
                } catch (Exception ignored) {}

                LocalSubmissionEntity e = new LocalSubmissionEntity();
                e.localId = localId;
                e.formTemplateId = o.optInt("formTemplateId", 0);
                e.formName = o.optString("formName", null);
                e.propertyType = o.optString("propertyType", null);
                e.dataJson = o.optString("dataJson", null);
                e.photosJson = o.optString("photosJson", null);
                if (o.has("latitude") && !o.isNull("latitude")) {
                    e.latitude = o.optDouble("latitude");
                }
                if (o.has("longitude") && !o.isNull("longitude")) {
                    e.longitude = o.optDouble("longitude");
                }
                e.status = o.optString("status", "pending");
                e.completionStatus = o.optString("completionStatus", "draft");
                // A missing createdAt becomes the current time, and a missing updatedAt copies
                // createdAt.
                e.createdAt = o.optLong("createdAt", System.currentTimeMillis());
                e.updatedAt = o.optLong("updatedAt", e.createdAt);
                if (o.has("serverId") && !o.isNull("serverId")) {
                    e.serverId = o.optInt("serverId");
                }
                e.collectorId = o.optInt("collectorId", 0);
                e.tenantId = o.optInt("tenantId", 0);
                e.deletedAt = o.optLong("deletedAt", 0L);
                // Example: a backed-up row with collectorId 0 and session uid 12 is restored with
                // collectorId 12. With no session, it stays 0.
                if (e.collectorId <= 0 && fallbackUid > 0) e.collectorId = fallbackUid;
                if (e.tenantId <= 0 && fallbackTid > 0) e.tenantId = fallbackTid;
                try {
                    db.submissionDao().insert(e);
                    restored++;
                } catch (Exception ex) {
                    Log.w(TAG, "restore insert " + localId + ": " + ex.getMessage());
                }
            }
            Log.i(TAG, "Restored " + restored + " submissions from JSON backup");
            return restored;
        } catch (Exception e) {
            Log.w(TAG, "restoreSubmissionsFromJsonIfNeeded: " + e.getMessage());
            return 0;
        }
    }

    /** Replace the live Room file with the app-private emergency snapshot, if one exists. */
    public static boolean tryRestoreEmergencyDb(Context ctx) {
        if (ctx == null) return false;
        Context app = ctx.getApplicationContext();
        try {
            // The shared instance is closed before its files are removed or replaced.
            AppDatabase.closeInstance();
            File live = app.getDatabasePath("cama_local.db");
            File emergency = new File(app.getFilesDir(), EMERGENCY_DB);
            if (!emergency.isFile() || emergency.length() < 16) {
                emergency = new File(app.getFilesDir(), EMERGENCY_DB_PREV);
            }
            if (!emergency.isFile() || emergency.length() < 16) {
                Log.w(TAG, "No emergency DB file to restore");
                return false;
            }
            if (live != null && live.getParentFile() != null) {
                live.getParentFile().mkdirs();
            }
            if (live != null) {
                // SQLite's -wal and -shm sidecars are deleted so journal pages from the old
                // database are not applied to the copied file.
                new File(live.getPath() + "-wal").delete();
                new File(live.getPath() + "-shm").delete();
                if (live.exists()) live.delete();
            }
            // If this copy throws, the live file and its sidecars are already gone, and false is
            // returned.
            copyFile(emergency, live);
            Log.i(TAG, "Restored live DB from emergency backup (" + emergency.length() + " bytes)");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "tryRestoreEmergencyDb: " + e.getMessage());
            return false;
        }
    }

    /** Keeps backups current, restores from JSON if needed and backfills collector/tenant. */
    public static void protectAndBackfill(Context ctx) {
        // Each step has its own catch so one failure does not skip the rest. The JSON restore runs
        // before the export, so an emptied DB cannot overwrite the good backup. The Room snapshot
        // runs last, so it includes any restored or backfilled rows.
        if (ctx == null) return;
        try {
            restoreSubmissionsFromJsonIfNeeded(ctx);
        } catch (Exception e) {
            Log.w(TAG, "restore on protect: " + e.getMessage());
        }
        try {
            exportSubmissionsJson(ctx);
        } catch (Exception e) {
            Log.w(TAG, "export on protect: " + e.getMessage());
        }
        try {
            backfillCollectorAndTenant(ctx);
        } catch (Exception e) {
            Log.w(TAG, "backfill on protect: " + e.getMessage());
        }
        try {
            // Unlike the other steps, a snapshot failure is not logged.
            AppDatabase.snapshotEmergencyBackup(ctx);
        } catch (Exception ignored) {}
    }

    /**
     * Creates missing parent directories and truncates dest before copying all of src with one
     * transferFrom call. Exceptions propagate: the export ignores them, while the emergency
     * restore turns them into a false result.
     */
    public static void copyFile(File src, File dest) throws Exception {
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        try (FileChannel in = new FileInputStream(src).getChannel();
             FileChannel out = new FileOutputStream(dest).getChannel()) {
            out.transferFrom(in, 0, in.size());
        }
    }
}
