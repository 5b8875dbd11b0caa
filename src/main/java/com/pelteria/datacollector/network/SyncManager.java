/*
 * Runs two-way sync between this device and the server on a single background thread, and reports
 * progress to a caller-supplied callback. A full sync runs these steps in order: flush queued
 * server deletes, pull form templates, pull admin-returned drafts, and restore the collector's own
 * submissions until a preference flag is set. It then uploads local photo files and rewrites their
 * paths to server URLs, pushes pending submissions in batches of six, and finally pulls taken
 * plots, map grid cells and property map points. The steps share state through the local
 * submission table, where `status` ("pending" or "synced") decides what gets pushed and
 * `completionStatus` ("draft" or "completed") decides what the collector sees as editable. Photos
 * are uploaded before the push, so the rows sent already carry server URLs. Static helpers re-mark
 * rows as pending when local photo files still need uploading, so a later sync sends them.
 */
package com.pelteria.datacollector.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelteria.datacollector.CamaApp;
import com.pelteria.datacollector.database.AppDatabase;
import com.pelteria.datacollector.database.LocalFormEntity;
import com.pelteria.datacollector.database.LocalSubmissionEntity;
import com.pelteria.datacollector.models.FormTemplate;
import com.pelteria.datacollector.utils.MapGridStore;
import com.pelteria.datacollector.utils.NetworkUtils;
import com.pelteria.datacollector.utils.PendingDeletes;
import com.pelteria.datacollector.utils.PropertiesMapStore;
import com.pelteria.datacollector.utils.ReturnDeliveryStore;
import com.pelteria.datacollector.utils.SessionManager;
import com.pelteria.datacollector.utils.SyncLog;
import com.pelteria.datacollector.utils.TakenPlotsSync;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SyncManager {

    private static final String TAG = "SyncManager";

    /**
     * Calls made from the worker thread are posted through `mainHandler`, so they arrive on the
     * main thread. The early checks in `syncAll` and `syncOne` call `onError` directly on the
     * caller's thread. A run that reaches the worker thread ends with exactly one `onSuccess` or
     * `onError`, after zero or more `onProgress` calls.
     */
    public interface SyncCallback {
        void onSuccess(String message);
        void onProgress(String message);
        void onError(String error);
    }

    /**
     * The application context is kept rather than the one passed in, so this object does not hold
     * on to an Activity after it is destroyed.
     */
    private final Context context;
    private final AppDatabase db;
    private final SessionManager session;
    /**
     * One Gson instance is reused by all instance methods. The static helpers further down build
     * their own because they have no instance to borrow from.
     */
    private final Gson gson = new Gson();
    /**
     * Each SyncManager has exactly one worker thread, so a `syncAll` and a `syncOne` queued on the
     * same instance run one after the other, never at the same time. Two separate SyncManager
     * instances each get their own thread and can overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Rows per batch-sync request in `pushSubmissions`. With 14 pending rows the requests carry 6,
     * 6 and 2 rows.
     */
    private static final int BATCH_SIZE = 6;

    public SyncManager(Context ctx) {
        this.context = ctx.getApplicationContext();
        // The database and session come from the application singleton, so every SyncManager
        // shares them with the rest of the app.
        this.db = CamaApp.getInstance().getDatabase();
        this.session = CamaApp.getInstance().getSessionManager();
    }

    public void syncAll(SyncCallback callback) {
        // Offline and logged-out checks run on the caller's thread before any work is queued. When
        // offline, a background retry is enqueued and the error is reported immediately. Because
        // the login check comes second, the retry is enqueued even when no token is stored.
        if (!NetworkUtils.isOnline(context)) {
            // Schedule background retry once we're back online
            SyncWorker.enqueue(context);
            callback.onError("No internet. Sync scheduled for when online.");
            return;
        }
        if (session.getToken() == null) { callback.onError("Not logged in"); return; }

        // Every step below runs on the worker thread in a fixed order. An exception from any step
        // that is not wrapped in its own try (for example `pullForms`, `uploadPendingPhotos` or
        // `pushSubmissions`) ends the run in the outer catch. The later pulls catch their own
        // errors, so they never change the outcome.
        executor.execute(() -> {
            try {
                mainHandler.post(() -> callback.onProgress("Removing deleted drafts..."));
                // Deletes go first. A record the collector removed is then gone from the server,
                // or still listed as a pending delete, before the returned-draft pull and the
                // restore below look at server rows. Both of those skip ids that are still pending
                // deletion.
                int deletedRemote = flushPendingDeletes();
                mainHandler.post(() -> callback.onProgress("Pulling forms..."));
                pullForms();

                // Pull admin-returned drafts into the local DB.
                mainHandler.post(() -> callback.onProgress("Pulling returned drafts..."));
                // Returns only the number of newly delivered returns. A failure inside counts as
                // zero and does not stop the run.
                int returned = pullReturnedDrafts();
                // One-time: restore this collector's submissions from the server.
                int restored = 0;
                try {
                    // The flag is written only after `restoreMySubmissionsFromServer` returns.
                    // That method returns 0 rather than throwing when a request fails, so any
                    // return sets the flag and the restore is not attempted again on later syncs.
                    android.content.SharedPreferences rp =
                            context.getSharedPreferences("cama_restore", Context.MODE_PRIVATE);
                    if (!rp.getBoolean("my_subs_restored_v1", false)) {
                        mainHandler.post(() -> callback.onProgress("Restoring submissions from server..."));
                        restored = restoreMySubmissionsFromServer();
                        rp.edit().putBoolean("my_subs_restored_v1", true).apply();
                    }
                } catch (Exception ignored) { }

                mainHandler.post(() -> callback.onProgress("Uploading photos..."));
                // Photos must be uploaded before submissions are pushed, so the pushed data
                // carries server URLs instead of on-device paths. Any row whose photo fields
                // change here is set back to "pending", so `pushSubmissions` picks it up in the
                // same run.
                uploadPendingPhotos();

                mainHandler.post(() -> callback.onProgress("Uploading submissions..."));
                // Throws only when no row was uploaded and a batch failed. A partial upload
                // returns the count and leaves the remaining rows pending for the next sync.
                int uploaded = pushSubmissions(callback);

                try {
                    // Runs after the push and ignores any failure, so a plot download problem
                    // never turns a successful upload into an error.
                    TakenPlotsSync.downloadAndApply(context.getApplicationContext());
                } catch (Exception ignored) {}

                // Map grid groups from server
                mainHandler.post(() -> callback.onProgress("Pulling map grid groups..."));
                try {
                    int mg = MapGridStore.pullIfLoggedIn(this.context);
                    // Only non-negative counts are logged. Other return values are passed over
                    // silently, the same as an exception.
                    if (mg >= 0) {
                        android.util.Log.i(TAG, "Map grid synced: " + mg + " cells");
                    }
                } catch (Exception ignored) {
                    // Non-fatal
                }

                mainHandler.post(() -> callback.onProgress("Pulling property map points..."));
                try {
                    int pts = PropertiesMapStore.pullFromServer(this.context);
                    if (pts >= 0) {
                        android.util.Log.i(TAG, "Property map points: " + pts);
                    }
                } catch (Exception ignored) {}

                // Example: with 3 uploaded, 1 remote delete and nothing returned or restored, the
                // message reads "Sync complete. Uploaded 3 submission(s). Removed 1 draft(s) on
                // server."
                String msg = "Sync complete. Uploaded " + uploaded + " submission(s).";
                if (deletedRemote > 0) msg += " Removed " + deletedRemote + " draft(s) on server.";
                if (returned > 0) msg += " Received " + returned + " returned draft(s) for correction.";
                if (restored > 0) msg += " Restored " + restored + " missing submission(s) from server.";
                // Reached only when no unwrapped step threw, so a recorded success means forms,
                // photos and the push all completed without an exception.
                SyncLog.markSuccess(context);
                final String successMsg = msg;
                mainHandler.post(() -> callback.onSuccess(successMsg));

            } catch (Exception e) {
                // Every unhandled failure is logged, appended to the sync log and queued for a
                // background retry before the caller is told.
                Log.e(TAG, "Sync failed", e);
                SyncLog.append(context, "FAIL: " + e.getMessage());
                SyncWorker.enqueue(context); // schedule auto-retry
                mainHandler.post(() -> callback.onError("Sync failed: " + e.getMessage() + ". Will retry."));
            }
        });
    }

    /**
     * Sync one collector-saved submission to the server.
     * Uploads photos, then batch-syncs that single record — same server path full Sync uses.
     */
    public void syncOne(String localId, SyncCallback callback) {
        // A null callback makes this a no-op with no sync at all, because every outcome is
        // reported through it.
        if (callback == null) return;
        if (localId == null || localId.trim().isEmpty()) {
            callback.onError("Missing submission id");
            return;
        }
        if (!NetworkUtils.isOnline(context)) {
            SyncWorker.enqueue(context);
            callback.onError("No internet. Sync scheduled for when online.");
            return;
        }
        if (session.getToken() == null) {
            callback.onError("Not logged in");
            return;
        }
        // The id is trimmed once, so the lookups and log lines below all use the same key even if
        // the caller passed surrounding spaces.
        final String id = localId.trim();
        executor.execute(() -> {
            try {
                // The row is read on the worker thread, because DAO calls are made here rather
                // than on the calling thread.
                LocalSubmissionEntity entity = db.submissionDao().getByLocalId(id);
                if (entity == null) {
                    mainHandler.post(() -> callback.onError("Submission not found on this phone"));
                    return;
                }
                mainHandler.post(() -> callback.onProgress("Uploading photos…"));
                // Uploads this row's local photo files and saves the rewritten paths to the
                // database. An upload that fails leaves the old path in place rather than
                // throwing.
                uploadPhotosForOne(entity);
                // Re-read after photo upload (paths may have changed to /uploads URLs)
                entity = db.submissionDao().getByLocalId(id);
                if (entity == null) {
                    mainHandler.post(() -> callback.onError("Submission disappeared during photo upload"));
                    return;
                }
                mainHandler.post(() -> callback.onProgress("Uploading form data…"));
                // `pushOneSubmission` returns false only for a row with no local id. HTTP failures
                // throw, so they reach the catch below, which also queues a background retry.
                boolean ok = pushOneSubmission(entity);
                if (ok) {
                    try { SyncLog.markSuccess(context); } catch (Exception ignored) {}
                    mainHandler.post(() -> callback.onSuccess("Successfully synced"));
                } else {
                    mainHandler.post(() -> callback.onError("Server did not accept this form. Try full sync."));
                }
            } catch (Exception e) {
                // On any exception the failure is logged and appended to the sync log, which is
                // wrapped so a logging error cannot hide the original one. A background retry is
                // then queued.
                android.util.Log.e(TAG, "syncOne failed for " + id, e);
                try {
                    SyncLog.append(context, "FAIL one " + id + ": " + e.getMessage());
                } catch (Exception ignored) {}
                SyncWorker.enqueue(context);
                mainHandler.post(() -> callback.onError("Sync failed: " + e.getMessage()));
            }
        });
    }

    /** Upload local photo files for a single submission. */
    private void uploadPhotosForOne(LocalSubmissionEntity s) throws Exception {
        // Handles a single row in two passes. First it checks `dataJson` fields whose lowercase
        // key contains "photo", "sketch" or "image". Then it checks each entry of `photosJson`.
        // Every local path that uploads successfully is replaced in place by the server URL, and
        // the row is written once at the end, only if something changed. Unlike
        // `uploadPendingPhotos`, this does not set `status` back to "pending".
        if (s == null || s.localId == null) return;
        String token = "Bearer " + session.getToken();

        JsonObject data;
        try {
            // A null `dataJson` becomes an empty object. Unparseable text returns early, which
            // also skips the `photosJson` pass for this row.
            data = s.dataJson != null
                    ? gson.fromJson(s.dataJson, JsonObject.class)
                    : new JsonObject();
        } catch (Exception parseEx) {
            Log.w(TAG, "Bad dataJson for " + s.localId + ", photos skipped", parseEx);
            return;
        }
        // The JSON text "null" parses to a null object and is replaced here, so the key scan below
        // never sees null.
        if (data == null) data = new JsonObject();

        boolean changed = false;

        // Matching keys are collected into a separate list first, so the loop below can write new
        // values into `data` without walking the map it is changing.
        java.util.List<String> keys = new java.util.ArrayList<>();
        for (String key : data.keySet()) {
            if (key == null) continue;
            String lk = key.toLowerCase(java.util.Locale.US);
            // Matching is by substring after lowercasing. For example "Front_Photo", "siteSketch"
            // and "imageUrl" all qualify, while "roofPic" does not.
            if (lk.contains("photo") || lk.contains("sketch") || lk.contains("image")) {
                keys.add(key);
            }
        }
        for (String key : keys) {
            JsonElement el = data.get(key);
            if (el == null || el.isJsonNull()) continue;

            // `uploadOneLocalFile` returns null for server URLs, missing files and failed uploads.
            // In all those cases the field keeps its current value.
            if (el.isJsonPrimitive()) {
                String uploaded = uploadOneLocalFile(token, s.localId, key, el.getAsString());
                if (uploaded != null) {
                    data.addProperty(key, uploaded);
                    changed = true;
                }
                continue;
            }

            // For arrays, non-string items are copied through unchanged and order is kept. The
            // array is replaced only if at least one item was uploaded.
            if (el.isJsonArray()) {
                JsonArray arr = el.getAsJsonArray();
                JsonArray out = new JsonArray();
                boolean arrChanged = false;
                for (int i = 0; i < arr.size(); i++) {
                    JsonElement item = arr.get(i);
                    if (item == null || !item.isJsonPrimitive()) {
                        out.add(item);
                        continue;
                    }
                    String path = item.getAsString();
                    String uploaded = uploadOneLocalFile(token, s.localId, key, path);
                    if (uploaded != null) {
                        out.add(uploaded);
                        arrChanged = true;
                    } else {
                        out.add(path);
                    }
                }
                if (arrChanged) {
                    data.add(key, out);
                    changed = true;
                }
            }
        }

        // An empty string and the literal "[]" are both treated as having no photos, so no parse
        // is attempted.
        if (s.photosJson != null && !s.photosJson.equals("[]") && !s.photosJson.isEmpty()) {
            try {
                JsonArray photos = gson.fromJson(s.photosJson, JsonArray.class);
                if (photos != null) {
                    JsonArray updated = new JsonArray();
                    boolean photosChanged = false;
                    for (int i = 0; i < photos.size(); i++) {
                        JsonElement el = photos.get(i);
                        // Null entries are left out of `updated`. This only shows in the stored
                        // value when some other entry changed and the array is written back.
                        if (el == null || el.isJsonNull()) continue;
                        if (el.isJsonPrimitive()) {
                            String path = el.getAsString();
                            // Plain string entries are uploaded under a field key built from their
                            // position. For example, the third entry uses "photo_2".
                            String uploaded = uploadOneLocalFile(token, s.localId, "photo_" + i, path);
                            if (uploaded != null) {
                                updated.add(uploaded);
                                photosChanged = true;
                            } else {
                                updated.add(path);
                            }
                        } else if (el.isJsonObject()) {
                            JsonObject obj = el.getAsJsonObject();
                            String path = null;
                            String fk = "photo_" + i;
                            // The path to upload is taken in this priority: `local_path`, then
                            // `url`, then `path`. The first non-null one wins even if a later key
                            // also holds a value.
                            if (obj.has("local_path") && !obj.get("local_path").isJsonNull()) {
                                path = obj.get("local_path").getAsString();
                            } else if (obj.has("url") && !obj.get("url").isJsonNull()) {
                                path = obj.get("url").getAsString();
                            } else if (obj.has("path") && !obj.get("path").isJsonNull()) {
                                path = obj.get("path").getAsString();
                            }
                            // An explicit `field_key` replaces the positional "photo_N" name sent
                            // with the upload.
                            if (obj.has("field_key") && !obj.get("field_key").isJsonNull()) {
                                fk = obj.get("field_key").getAsString();
                            }
                            // Only paths that are not already server URLs are uploaded. The object
                            // is changed in place, so its `local_path` survives alongside the new
                            // URL.
                            if (path != null && !path.startsWith("http") && !path.startsWith("/uploads")) {
                                String uploaded = uploadOneLocalFile(token, s.localId, fk, path);
                                if (uploaded != null) {
                                    // Both `url` and `path` get the server URL, so any reader that
                                    // looks at either key sees the uploaded copy.
                                    obj.addProperty("url", uploaded);
                                    obj.addProperty("path", uploaded);
                                    photosChanged = true;
                                }
                            }
                            updated.add(obj);
                        } else {
                            updated.add(el);
                        }
                    }
                    if (photosChanged) {
                        s.photosJson = updated.toString();
                        changed = true;
                    }
                }
            } catch (Exception ex) {
                android.util.Log.w(TAG, "uploadPhotosForOne photosJson: " + ex.getMessage());
            }
        }

        // The row is written once, with a fresh `updatedAt`, only if either pass replaced a path.
        if (changed) {
            s.dataJson = data.toString();
            s.updatedAt = System.currentTimeMillis();
            db.submissionDao().update(s);
        }
    }

    /** POST one submission via batch-sync; true if server accepted or updated that local_id. */
    private boolean pushOneSubmission(LocalSubmissionEntity s) throws Exception {
        // Builds the same per-row JSON as `pushSubmissions` and sends it as a one-element batch.
        // Differences from the batch path: a `photosJson` that fails to parse is left out rather
        // than sent as an empty array, and `acknowledges_return` is set only by the "completed"
        // plus `_admin_review` rule.
        if (s == null || s.localId == null) return false;
        String token = "Bearer " + session.getToken();

        JsonObject obj = new JsonObject();
        obj.addProperty("local_id", s.localId);
        obj.addProperty("form_template_id", s.formTemplateId);
        obj.addProperty("property_type", s.propertyType);
        // A null completion status is sent as "completed".
        obj.addProperty("completion_status", s.completionStatus != null ? s.completionStatus : "completed");
        // Device timestamps are sent only when positive, so a zero default is never reported as a
        // real time.
        if (s.createdAt > 0) obj.addProperty("created_at_ms", s.createdAt);
        if (s.updatedAt > 0) obj.addProperty("updated_at_ms", s.updatedAt);
        try {
            obj.add("data", s.dataJson != null
                    ? gson.fromJson(s.dataJson, JsonObject.class) : new JsonObject());
        } catch (Exception parseEx) {
            Log.w(TAG, "Bad dataJson for " + s.localId, parseEx);
            obj.add("data", new JsonObject());
        }
        if (s.photosJson != null && !s.photosJson.isEmpty()) {
            try {
                obj.add("photos", gson.fromJson(s.photosJson, JsonArray.class));
            } catch (Exception ignored) { }
        }
        if (s.latitude != null) obj.addProperty("latitude", s.latitude);
        if (s.longitude != null) obj.addProperty("longitude", s.longitude);
        try {
            // This is a raw substring test on the stored JSON text. It matches keys such as
            // "_admin_review_note" or "_admin_review_at" and also any value containing that text,
            // but only on rows whose status is "completed" (case-insensitive).
            if ("completed".equalsIgnoreCase(s.completionStatus != null ? s.completionStatus : "")
                    && s.dataJson != null && s.dataJson.contains("_admin_review")) {
                obj.addProperty("acknowledges_return", true);
            }
        } catch (Exception ignored) {}

        JsonArray arr = new JsonArray();
        arr.add(obj);
        JsonObject body = new JsonObject();
        body.add("submissions", arr);

        retrofit2.Response<com.google.gson.JsonObject> resp =
                com.pelteria.datacollector.network.ApiClient.getService()
                        .batchSync(token, body).execute();
        // A non-2xx response or an empty body throws, so `syncOne` reports the failure and queues
        // a background retry.
        if (!resp.isSuccessful() || resp.body() == null) {
            String err = "HTTP " + (resp != null ? resp.code() : -1);
            Log.w(TAG, "pushOneSubmission failed: " + err);
            throw new Exception("Upload failed (" + err + ")");
        }
        JsonObject result = resp.body();
        // Only the result entry whose `local_id` equals this row's id is applied. If there is no
        // `results` array or no matching entry, the row is marked "synced" anyway after the loop.
        if (result.has("results")) {
            JsonArray results = result.getAsJsonArray("results");
            for (int i = 0; i < results.size(); i++) {
                JsonObject r = results.get(i).getAsJsonObject();
                if (!r.has("local_id") || r.get("local_id").isJsonNull()) continue;
                if (!s.localId.equals(r.get("local_id").getAsString())) continue;
                // An entry without a status counts as "updated", which is treated like any
                // accepted write.
                String st = r.has("status") && !r.get("status").isJsonNull()
                        ? r.get("status").getAsString() : "updated";
                // An admin return is detected only by status "conflict" together with reason
                // "admin_returned". Any other conflict reason falls through to the accepted
                // branch.
                boolean isAdminReturn = "conflict".equals(st)
                        && r.has("reason") && !r.get("reason").isJsonNull()
                        && "admin_returned".equals(r.get("reason").getAsString());
                // The row is re-read so the status change lands on the stored copy. If it is gone,
                // the in-memory row is used instead.
                LocalSubmissionEntity entity = db.submissionDao().getByLocalId(s.localId);
                if (entity == null) entity = s;
                // On an admin return the row becomes a draft marked "synced", so the collector can
                // edit it and it is not pushed again as-is. The admin's note is copied into the
                // data under "_admin_review_note".
                if (isAdminReturn) {
                    entity.completionStatus = "draft";
                    entity.status = "synced";
                    if (r.has("server_id") && !r.get("server_id").isJsonNull()) {
                        entity.serverId = r.get("server_id").getAsInt();
                    }
                    if (r.has("admin_note") && !r.get("admin_note").isJsonNull()) {
                        try {
                            JsonObject data = entity.dataJson != null
                                    ? gson.fromJson(entity.dataJson, JsonObject.class)
                                    : new JsonObject();
                            if (data == null) data = new JsonObject();
                            data.addProperty("_admin_review_note",
                                    r.get("admin_note").getAsString());
                            entity.dataJson = data.toString();
                        } catch (Exception ignored) {}
                    }
                    entity.updatedAt = System.currentTimeMillis();
                    db.submissionDao().update(entity);
                    return true;
                }
                // On an accepted write the row is marked "synced" and takes the server id when one
                // is given. Otherwise the existing `serverId` is kept.
                entity.status = "synced";
                if (r.has("server_id") && !r.get("server_id").isJsonNull()) {
                    entity.serverId = r.get("server_id").getAsInt();
                }
                entity.updatedAt = System.currentTimeMillis();
                db.submissionDao().update(entity);
                return true;
            }
        }
        // No row in results — assume accepted in DB
        s.status = "synced";
        s.updatedAt = System.currentTimeMillis();
        db.submissionDao().update(s);
        return true;
    }

    /**
     * Server must return deleted:true for the row to be gone.
     * A 2xx with deleted:false or a "not found" message must NOT be treated
     * as success — otherwise we drop pending_deletes and the delivered record reappears on Sync.
     */
    private static boolean responseReallyDeleted(retrofit2.Response<com.google.gson.JsonObject> resp) {
        // Worked cases: a 2xx with {"deleted":true} gives true, and {"deleted":false} gives false.
        // {"message":"Record not found"} gives false. An empty object or a null body gives true,
        // and any non-2xx gives false. A present `deleted` flag decides the result even if a
        // message is also present.
        if (resp == null || !resp.isSuccessful()) return false;
        try {
            com.google.gson.JsonObject body = resp.body();
            if (body != null && body.has("deleted") && !body.get("deleted").isJsonNull()) {
                return body.get("deleted").getAsBoolean();
            }
            if (body != null && body.has("message") && !body.get("message").isJsonNull()) {
                String m = body.get("message").getAsString();
                if (m != null && m.toLowerCase(java.util.Locale.US).contains("not found")) {
                    return false;
                }
            }
        } catch (Exception e) {
            // Unreadable body — fall back to HTTP success only
            return resp.isSuccessful();
        }
        // 2xx with no explicit delete flag — treat as deleted
        return true;
    }

    /**
     * Walks the queued delete entries and tries up to four server calls for each: the plain and
     * Post variants by local id, then the plain and Post variants by server id. Each call is
     * confirmed only through `responseReallyDeleted`. An entry leaves the queue only when one of
     * them is confirmed. The return value counts cleared entries, and blank entries are counted as
     * cleared too.
     */
    private int flushPendingDeletes() {
        List<String> ids = PendingDeletes.snapshot(context);
        if (ids == null || ids.isEmpty()) return 0;
        String token = session.getToken();
        // Without a token nothing is sent and every entry stays queued for a later attempt.
        if (token == null) return 0;
        String auth = "Bearer " + token;
        int ok = 0;
        // Iterate over a snapshot so concurrent background syncs don't trip the iterator.
        for (String entry : ids) {
            // Blank entries are dropped and counted, so they cannot stay in the queue forever.
            if (entry == null || entry.trim().isEmpty()) {
                PendingDeletes.remove(context, entry);
                ok++;
                continue;
            }
            // Each entry is split into a local id and an optional server id by `PendingDeletes`.
            // Both are read from the trimmed text.
            String localId = PendingDeletes.localIdOf(entry.trim());
            Integer serverId = PendingDeletes.serverIdOf(entry.trim());
            // A local id of the form "srv_<number>" gives a server id when the entry has none. For
            // example "srv_417" becomes 417, while a non-numeric suffix leaves it null.
            if (serverId == null && localId != null && localId.startsWith("srv_")) {
                try {
                    serverId = Integer.parseInt(localId.substring(4).trim());
                } catch (Exception ignored) { }
            }
            // `localGone` is only logged. It does not affect whether the entry is cleared.
            boolean localGone = true;
            if (localId != null) {
                try {
                    LocalSubmissionEntity sub = db.submissionDao().getByLocalId(localId);
                    localGone = (sub == null);
                } catch (Exception ignored) { }
            }
            boolean serverOk = false;
            // Prefer delete by local_id. Only treat as success
            // when the server confirms the delete in the body.
            if (localId != null && !localId.isEmpty()) {
                try {
                    retrofit2.Response<com.google.gson.JsonObject> resp =
                            com.pelteria.datacollector.network.ApiClient.getService()
                                    .deleteSubmissionByLocalId(auth, localId).execute();
                    if (responseReallyDeleted(resp)) {
                        serverOk = true;
                        Log.d(TAG, "Server delete ok for local_id=" + localId);
                    } else {
                        Log.w(TAG, "Server delete by local_id failed for " + localId
                                + ": HTTP " + resp.code() + " body=" + resp.body());
                        // POST fallback
                        retrofit2.Response<com.google.gson.JsonObject> respP =
                                com.pelteria.datacollector.network.ApiClient.getService()
                                        .deleteSubmissionByLocalIdPost(auth, localId).execute();
                        if (responseReallyDeleted(respP)) {
                            serverOk = true;
                            Log.d(TAG, "Server delete POST ok for local_id=" + localId);
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Server delete error for " + localId, e);
                }
            }
            // The server-id calls run only when the local-id calls did not confirm a delete and a
            // positive server id is known.
            if (!serverOk && serverId != null && serverId > 0) {
                try {
                    retrofit2.Response<com.google.gson.JsonObject> resp2 =
                            com.pelteria.datacollector.network.ApiClient.getService()
                                    .deleteMySubmissionById(auth, serverId).execute();
                    if (responseReallyDeleted(resp2)) {
                        serverOk = true;
                        Log.d(TAG, "Server delete ok for serverId=" + serverId);
                    } else {
                        Log.w(TAG, "Server delete by id failed for " + serverId
                                + ": HTTP " + resp2.code() + " body=" + resp2.body());
                        retrofit2.Response<com.google.gson.JsonObject> resp2p =
                                com.pelteria.datacollector.network.ApiClient.getService()
                                        .deleteMySubmissionByIdPost(auth, serverId).execute();
                        if (responseReallyDeleted(resp2p)) {
                            serverOk = true;
                            Log.d(TAG, "Server delete POST ok for serverId=" + serverId);
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Server delete by id error for " + serverId, e);
                }
            }
            // Only remove from pending_deletes when server accepted the delete.
            // If server still has the row, keep tombstone so next Sync can retry and pull won't bring it back.
            if (serverOk) {
                // Both ids are passed so every queued form of this record is removed together.
                PendingDeletes.removeMatching(context, localId, serverId);
                ok++;
                Log.d(TAG, "Pending delete cleared local=" + localId + " serverOk=" + serverOk
                        + " localGone=" + localGone);
            } else {
                Log.w(TAG, "Pending delete kept for retry local=" + localId
                        + " serverId=" + serverId + " localGone=" + localGone);
            }
        }
        // The count includes blank entries that were dropped, so it can be higher than the number
        // of server deletes.
        return ok;
    }

    /**
     * Prefers `pullSync`. A 2xx body without "forms" leaves local forms untouched and does not
     * fall back to `listForms`. Only a non-2xx response or an empty body triggers `listForms`, and
     * if that also fails nothing is saved. Network exceptions propagate, which ends `syncAll` in
     * its catch.
     */
    private void pullForms() throws Exception {
        String token = "Bearer " + session.getToken();
        // Try pullSync first, fall back to listForms
        retrofit2.Response<com.google.gson.JsonObject> resp =
                com.pelteria.datacollector.network.ApiClient.getService().pullSync(token, null).execute();
        if (resp.isSuccessful() && resp.body() != null) {
            JsonObject body = resp.body();
            if (body.has("forms")) {
                // A TypeToken is needed because Gson cannot recover the element type of a generic
                // List from the raw List class.
                List<FormTemplate> forms = gson.fromJson(
                        body.get("forms"),
                        new com.google.gson.reflect.TypeToken<List<FormTemplate>>(){}.getType()
                );
                saveForms(forms);
            }
        } else {
            retrofit2.Response<List<FormTemplate>> formsResp =
                    com.pelteria.datacollector.network.ApiClient.getService().listForms(token).execute();
            if (formsResp.isSuccessful() && formsResp.body() != null) {
                saveForms(formsResp.body());
            }
        }
    }

    /**
     * Public helper to pull returned drafts on demand, then flush pending deletes.
     * Safe to call off the main thread.
     */
    public int pullReturnedDraftsNow() {
        // This runs the pull before the delete flush, the reverse of `syncAll`. The flush count is
        // discarded and its errors are ignored, so the return value is just the number of newly
        // delivered returns.
        int n = pullReturnedDrafts();
        try { flushPendingDeletes(); } catch (Exception ignored) {}
        return n;
    }

    /**
     * Restore this collector's submissions from the server into the local DB,
     * skipping deleted rows and rows already on this phone.
     */
    public int restoreMySubmissionsFromServer() {
        // Pages through `listMySubmissions` at 200 rows per page and inserts server rows that this
        // phone lacks. It skips ids queued for deletion and returns already delivered. Any
        // exception that escapes the per-row handling returns 0, even if earlier pages were
        // already inserted.
        try {
            String rawToken = session.getToken();
            if (rawToken == null || rawToken.isEmpty()) return 0;
            String token = "Bearer " + rawToken;
            int page = 1;
            int pages = 1;
            int inserted = 0;
            // Paging stops at the server-reported page count or at page 50, whichever comes first.
            // That caps a restore at 10,000 rows.
            while (page <= pages && page <= 50) {
                retrofit2.Response<JsonObject> resp =
                        com.pelteria.datacollector.network.ApiClient.getService()
                                .listMySubmissions(token, page, 200).execute();
                // A failed page stops paging. Rows inserted from earlier pages remain in the
                // database.
                if (!resp.isSuccessful() || resp.body() == null) break;
                JsonObject body = resp.body();
                if (body.has("pages") && !body.get("pages").isJsonNull()) {
                    try {
                        // The page count is floored at 1 and re-read on every page, so a server
                        // that reports more pages later extends the loop.
                        pages = Math.max(1, body.get("pages").getAsInt());
                    } catch (Exception ignored) { }
                }
                if (!body.has("items") || !body.get("items").isJsonArray()) break;
                JsonArray items = body.getAsJsonArray("items");
                for (int i = 0; i < items.size(); i++) {
                    try {
                        JsonObject o = items.get(i).getAsJsonObject();
                        Integer serverId = null;
                        if (o.has("id") && !o.get("id").isJsonNull()) {
                            try { serverId = o.get("id").getAsInt(); } catch (Exception ignored) { }
                        }
                        String localId = null;
                        if (o.has("local_id") && !o.get("local_id").isJsonNull()) {
                            localId = o.get("local_id").getAsString();
                        }
                        // Rows without a local id are keyed "srv_" plus the server id, for example
                        // id 52 becomes "srv_52". Rows with neither id are skipped.
                        if (localId == null || localId.isEmpty()) {
                            localId = serverId != null ? ("srv_" + serverId) : null;
                        }
                        if (localId == null) continue;
                        try {
                            // Rows the collector deleted, or that were already delivered as
                            // returned drafts, are never restored. A failed check is ignored and
                            // the row continues to the lookups below.
                            if (PendingDeletes.containsLocalId(context, localId)
                                    || PendingDeletes.containsServerId(context, serverId)
                                    || ReturnDeliveryStore.wasDeliveredFor(context, serverId, localId)) {
                                continue;
                            }
                        } catch (Exception ignored) { }
                        // An existing row is matched first by local id, then by server id. A match
                        // is not overwritten; it only receives the server id when it had none.
                        LocalSubmissionEntity existing = db.submissionDao().getByLocalId(localId);
                        if (existing == null && serverId != null && serverId > 0) {
                            try {
                                LocalSubmissionEntity bySrv = db.submissionDao().getByServerId(serverId);
                                if (bySrv != null) existing = bySrv;
                            } catch (Exception ignored) { }
                        }
                        if (existing != null) {
                            if (existing.serverId == null && serverId != null && serverId > 0) {
                                existing.serverId = serverId;
                                try { db.submissionDao().update(existing); } catch (Exception ignored) {}
                            }
                            continue;
                        }
                        LocalSubmissionEntity entity = new LocalSubmissionEntity();
                        try {
                            // Collector and tenant come from the session. A non-positive tenant is
                            // stored as 0, and any failure reading the session sets both to 0.
                            entity.collectorId = session.getUserId();
                            int tid = session.getTenantId();
                            entity.tenantId = tid > 0 ? tid : 0;
                        } catch (Throwable ignored) {
                            entity.collectorId = 0;
                            entity.tenantId = 0;
                        }
                        entity.localId = localId;
                        entity.serverId = serverId;
                        // A missing `form_template_id` is stored as 0.
                        entity.formTemplateId = (o.has("form_template_id") && !o.get("form_template_id").isJsonNull())
                                ? o.get("form_template_id").getAsInt() : 0;
                        if (o.has("form_name") && !o.get("form_name").isJsonNull()) {
                            entity.formName = o.get("form_name").getAsString();
                        }
                        if (o.has("property_type") && !o.get("property_type").isJsonNull()) {
                            entity.propertyType = o.get("property_type").getAsString();
                        }
                        // An object is stored as its JSON text. A string is stored as-is on the
                        // assumption that it already holds JSON text. Anything else, including a
                        // missing field, becomes "{}".
                        if (o.has("data") && o.get("data").isJsonObject()) {
                            entity.dataJson = o.get("data").toString();
                        } else if (o.has("data") && o.get("data").isJsonPrimitive()) {
                            entity.dataJson = o.get("data").getAsString();
                        } else {
                            entity.dataJson = "{}";
                        }
                        // Photos are copied as raw JSON text whatever their type, so a JSON null
                        // is stored as the text "null".
                        if (o.has("photos")) entity.photosJson = o.get("photos").toString();
                        if (o.has("latitude") && !o.get("latitude").isJsonNull()) {
                            entity.latitude = o.get("latitude").getAsDouble();
                        }
                        if (o.has("longitude") && !o.get("longitude").isJsonNull()) {
                            entity.longitude = o.get("longitude").getAsDouble();
                        }
                        String cs = (o.has("completion_status") && !o.get("completion_status").isJsonNull())
                                ? o.get("completion_status").getAsString() : "completed";
                        entity.completionStatus = cs != null ? cs : "completed";
                        // Restored rows are marked "synced", so the next push does not send them
                        // back to the server.
                        entity.status = "synced";
                        entity.updatedAt = System.currentTimeMillis();
                        entity.createdAt = System.currentTimeMillis();
                        // Both timestamps are set to the current time. The server `created_at` is
                        // read but leaves `createdAt` unchanged.
                        if (o.has("created_at") && !o.get("created_at").isJsonNull()) {
                            try {
                                String ca = o.get("created_at").getAsString();
                                if (ca != null && ca.length() >= 10) {
                                    entity.createdAt = entity.createdAt; // keep local epoch; parse skipped
                                }
                            } catch (Exception ignored) { }
                        }
                        try {
                            // A failed insert skips only this row and is logged. Only successful
                            // inserts are counted.
                            db.submissionDao().insert(entity);
                            inserted++;
                        } catch (Exception ex) {
                            Log.w(TAG, "restore row skip: " + ex.getMessage());
                        }
                    } catch (Exception ex) {
                        Log.w(TAG, "restore row skip: " + ex.getMessage());
                    }
                }
                page++;
            }
            Log.i(TAG, "restoreMySubmissionsFromServer inserted=" + inserted);
            return inserted;
        } catch (Exception e) {
            Log.w(TAG, "restoreMySubmissionsFromServer failed: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Hard-flush pending server deletes.
     */
    public int flushPendingDeletesNow() {
        // The same delete flush that `syncAll` runs first. It returns the number of cleared
        // entries and does not check connectivity.
        return flushPendingDeletes();
    }

    /**
     * Pull server-side admin-returned drafts into the local DB so the collector can see
     * and edit them on their phone. Marks them as completion_status="draft" + status="synced".
     *
     * Returns the number of newly delivered returns.
     */
    private int pullReturnedDrafts() {
        // Fetches the admin-returned drafts in one request. For each row, it either wipes a record
        // the collector deleted, ignores a row that is not really an admin return, keeps a newer
        // local copy, or writes the server version locally as an editable draft. The local ids,
        // server ids and delivery keys of every handled row are gathered, recorded in
        // `ReturnDeliveryStore` and acknowledged to the server in one call at the end. An error on
        // one row skips that row; a failure outside the loop returns 0.
        try {
            String token = "Bearer " + session.getToken();
            retrofit2.Response<JsonObject> resp =
                    com.pelteria.datacollector.network.ApiClient.getService()
                            .myReturnedDrafts(token).execute();
            // A non-2xx response, an empty body or a missing "drafts" array all mean nothing to
            // deliver.
            if (!resp.isSuccessful() || resp.body() == null) return 0;
            JsonObject body = resp.body();
            if (!body.has("drafts") || !body.get("drafts").isJsonArray()) return 0;
            JsonArray arr = body.getAsJsonArray("drafts");
            int count = 0;
            java.util.ArrayList<Integer> deliveredIds = new java.util.ArrayList<>();
            java.util.ArrayList<String> deliveredLocalIds = new java.util.ArrayList<>();
            java.util.ArrayList<String> deliveredKeys = new java.util.ArrayList<>();
            for (int i = 0; i < arr.size(); i++) {
                try {
                    JsonObject o = arr.get(i).getAsJsonObject();
                    // Fall back to srv_<id> when the row has no local_id.
                    Integer returnedServerId = null;
                    // A server id that cannot be read as an int is left null rather than failing
                    // the row.
                    if (o.has("id") && !o.get("id").isJsonNull()) {
                        try { returnedServerId = o.get("id").getAsInt(); } catch (Exception ignored) { }
                    }
                    String localId = null;
                    if (o.has("local_id") && !o.get("local_id").isJsonNull()) {
                        localId = o.get("local_id").getAsString();
                    }
                    if (localId == null || localId.isEmpty()) {
                        // As in the restore, a row without a local id is keyed "srv_" plus its
                        // server id, and a row with neither id is skipped.
                        localId = returnedServerId != null ? ("srv_" + returnedServerId) : null;
                    }
                    if (localId == null) continue;

                    // Collector deleted this record earlier — never bring it back from the server.
                    // Try to wipe the server copy now (e.g. first delete attempt failed at delete time).
                    boolean userDeleted = false;
                    // A row counts as deleted by the collector when its local or server id is
                    // still in `PendingDeletes`, or when `ReturnDeliveryStore` says a return was
                    // delivered for it before. A failed check leaves the flag false.
                    try {
                        userDeleted = PendingDeletes.containsLocalId(context, localId)
                                || PendingDeletes.containsServerId(context, returnedServerId)
                                || ReturnDeliveryStore.wasDeliveredFor(context, returnedServerId, localId);
                        if (!userDeleted) {
                            LocalSubmissionEntity gone = db.submissionDao().getByLocalId(localId);
                            if (gone == null
                                    && ReturnDeliveryStore.wasDeliveredFor(context, returnedServerId, localId)) {
                                userDeleted = true;
                            }
                        }
                    } catch (Exception ignored) { }
                    // Deleted rows are never written locally. The server copy is deleted by server
                    // id (plain, then Post), then by local id (plain, then Post). Only a confirmed
                    // delete clears the pending entry and records the deletion.
                    if (userDeleted) {
                        try {
                            boolean wiped = false;
                            if (returnedServerId != null && returnedServerId > 0) {
                                retrofit2.Response<com.google.gson.JsonObject> dr =
                                        com.pelteria.datacollector.network.ApiClient.getService()
                                                .deleteMySubmissionById(token, returnedServerId).execute();
                                wiped = responseReallyDeleted(dr);
                                if (!wiped) {
                                    retrofit2.Response<com.google.gson.JsonObject> drp =
                                            com.pelteria.datacollector.network.ApiClient.getService()
                                                    .deleteMySubmissionByIdPost(token, returnedServerId).execute();
                                    wiped = responseReallyDeleted(drp);
                                }
                            }
                            if (!wiped && localId != null) {
                                retrofit2.Response<com.google.gson.JsonObject> dr2 =
                                        com.pelteria.datacollector.network.ApiClient.getService()
                                                .deleteSubmissionByLocalId(token, localId).execute();
                                wiped = responseReallyDeleted(dr2);
                                if (!wiped) {
                                    retrofit2.Response<com.google.gson.JsonObject> dr2p =
                                            com.pelteria.datacollector.network.ApiClient.getService()
                                                    .deleteSubmissionByLocalIdPost(token, localId).execute();
                                    wiped = responseReallyDeleted(dr2p);
                                }
                            }
                            if (wiped) {
                                PendingDeletes.removeMatching(context, localId, returnedServerId);
                                ReturnDeliveryStore.markDeleted(context, returnedServerId, localId);
                                Log.d(TAG, "Wiped previously-deleted returned draft local="
                                        + localId + " server=" + returnedServerId);
                            }
                        } catch (Exception delEx) {
                            Log.w(TAG, "Force-delete returned draft failed: " + delEx.getMessage());
                        }
                        // The row is acknowledged even when the server delete was not confirmed,
                        // so the server stops offering it as a returned draft.
                        if (returnedServerId != null) deliveredIds.add(returnedServerId);
                        deliveredLocalIds.add(localId);
                        continue;
                    }

                    // Parse admin note and returned_at to build the delivery key.
                    String returnedAt = null;
                    // A row is an admin return only when its data has a non-null
                    // "_admin_review_note" or "_returned_by_admin" set to true. The review time
                    // and note are read from the same object to build the delivery key.
                    String adminNote = null;
                    boolean adminReturned = false;
                    String dataStr = null;
                    if (o.has("data") && o.get("data").isJsonObject()) {
                        dataStr = o.get("data").toString();
                        JsonObject dj = o.getAsJsonObject("data");
                        if ((dj.has("_admin_review_note") && !dj.get("_admin_review_note").isJsonNull())
                                || (dj.has("_returned_by_admin") && dj.get("_returned_by_admin").getAsBoolean())) {
                            adminReturned = true;
                        }
                        if (dj.has("_admin_review_at") && !dj.get("_admin_review_at").isJsonNull()) {
                            returnedAt = dj.get("_admin_review_at").getAsString();
                        }
                        if (dj.has("_admin_review_note") && !dj.get("_admin_review_note").isJsonNull()) {
                            adminNote = dj.get("_admin_review_note").getAsString();
                        }
                    } else if (o.has("data") && o.get("data").isJsonPrimitive()) {
                        // String data is kept as the text to store, and parsed only to read the
                        // same flags. A parse failure leaves the row treated as not returned.
                        dataStr = o.get("data").getAsString();
                        // Same parse for string-backed JSON
                        try {
                            JsonObject dj = gson.fromJson(dataStr, JsonObject.class);
                            if (dj != null) {
                                if ((dj.has("_admin_review_note") && !dj.get("_admin_review_note").isJsonNull())
                                        || (dj.has("_returned_by_admin")
                                        && dj.get("_returned_by_admin").getAsBoolean())) {
                                    adminReturned = true;
                                }
                                if (dj.has("_admin_review_at") && !dj.get("_admin_review_at").isJsonNull()) {
                                    returnedAt = dj.get("_admin_review_at").getAsString();
                                }
                                if (dj.has("_admin_review_note") && !dj.get("_admin_review_note").isJsonNull()) {
                                    adminNote = dj.get("_admin_review_note").getAsString();
                                }
                            }
                        } catch (Exception ignored) {}
                    }
                    // Top-level `returned_at` and `admin_note` values override those read from the
                    // data. They do not mark the row as returned on their own.
                    if (o.has("returned_at") && !o.get("returned_at").isJsonNull()) {
                        returnedAt = o.get("returned_at").getAsString();
                    }
                    if (o.has("admin_note") && !o.get("admin_note").isJsonNull()) {
                        adminNote = o.get("admin_note").getAsString();
                    }
                    // Only insert/update rows that really are admin returns.
                    if (!adminReturned) {
                        // Rows not flagged as admin returns are skipped without being
                        // acknowledged, so the server keeps offering them.
                        continue;
                    }
                    // The key combines the server id, local id, review time and note. A fresh
                    // return of the same record with a new time or note gives a new key and is
                    // delivered again.
                    String deliveryKey = ReturnDeliveryStore.keyFor(returnedServerId, localId, returnedAt, adminNote);
                    boolean alreadyDelivered = ReturnDeliveryStore.wasDelivered(context, deliveryKey);
                    // Lookup starts with the local id. If that finds nothing, the server-id match
                    // below switches `localId` to the phone's own id, so later writes and the
                    // acknowledgement use it.
                    LocalSubmissionEntity existing = db.submissionDao().getByLocalId(localId);
                    // Server may use a different local_id than the one on this phone.
                    // Match by server id before we flip the row back to "returned" again.
                    if (existing == null && returnedServerId != null && returnedServerId > 0) {
                        try {
                            LocalSubmissionEntity byServer = db.submissionDao().getByServerId(returnedServerId);
                            if (byServer != null) {
                                existing = byServer;
                                localId = byServer.localId;
                            }
                        } catch (Exception ignored) { }
                    }
                    // A row the collector had already completed counts as a new return.
                    boolean wasCompletedLocally = false;
                    // A null completion status counts as completed here but as not completed in
                    // the checks below. This only affects whether the row adds to the returned
                    // count.
                    if (existing != null) {
                        String localCs = existing.completionStatus != null ? existing.completionStatus : "completed";
                        wasCompletedLocally = !"draft".equalsIgnoreCase(localCs);
                    }
                    if (existing != null) {
                        String localCs = existing.completionStatus != null ? existing.completionStatus : "";
                        String localSt = existing.status != null ? existing.status : "";
                        boolean localCompleted = "completed".equalsIgnoreCase(localCs);
                        // A locally completed row whose return was already delivered has been
                        // handled before. It is only acknowledged again and its data is not
                        // touched.
                        if (localCompleted && alreadyDelivered) {
                            // Completed locally and already delivered — only acknowledge it.
                            if (returnedServerId != null && returnedServerId > 0) {
                                deliveredIds.add(returnedServerId);
                            }
                            deliveredLocalIds.add(localId);
                            deliveredKeys.add(deliveryKey);
                            continue;
                        }
                        // A completed row waiting in the push queue holds the collector's newer
                        // edit. It is acknowledged but not overwritten by the server draft.
                        if (localCompleted && "pending".equalsIgnoreCase(localSt)) {
                            // Re-save queued locally — do not pull server draft over it.
                            if (returnedServerId != null && returnedServerId > 0) {
                                deliveredIds.add(returnedServerId);
                            }
                            deliveredLocalIds.add(localId);
                            deliveredKeys.add(deliveryKey);
                            continue;
                        }
                    }
                    // In every other case, the server version is written over the existing row or
                    // into a new one. The row is set to draft and marked "synced", so it shows as
                    // editable without being pushed back unchanged.
                    LocalSubmissionEntity entity = existing != null ? existing : new LocalSubmissionEntity();
                    entity.localId = localId;
                    // Server id and form template keep their current values when the server row
                    // does not provide them.
                    entity.serverId = (returnedServerId != null ? returnedServerId : entity.serverId);
                    entity.formTemplateId = o.has("form_template_id") && !o.get("form_template_id").isJsonNull()
                            ? o.get("form_template_id").getAsInt() : entity.formTemplateId;
                    entity.completionStatus = "draft";
                    entity.status = "synced";
                    // Prefer server payload when we can read it; else keep existing dataJson
                    if (dataStr != null) {
                        entity.dataJson = dataStr;
                    }
                    if (o.has("photos")) entity.photosJson = o.get("photos").toString();
                    if (o.has("latitude") && !o.get("latitude").isJsonNull())
                        entity.latitude = o.get("latitude").getAsDouble();
                    if (o.has("longitude") && !o.get("longitude").isJsonNull())
                        entity.longitude = o.get("longitude").getAsDouble();
                    if (o.has("property_type") && !o.get("property_type").isJsonNull())
                        entity.propertyType = o.get("property_type").getAsString();
                    entity.updatedAt = System.currentTimeMillis();
                    // New rows get creation time, collector and tenant from the session, with a
                    // negative tenant id stored as 0.
                    if (existing == null) {
                        entity.createdAt = System.currentTimeMillis();
                        entity.collectorId = session.getUserId();
                        entity.tenantId = Math.max(session.getTenantId(), 0);
                        db.submissionDao().insert(entity);
                    } else {
                        db.submissionDao().update(entity);
                    }
                    // A row is counted when its delivery key is new, or when the local row was not
                    // a draft. For example, a repeat of the same key onto a row that is still a
                    // draft is not counted.
                    if (!alreadyDelivered || wasCompletedLocally) count++;
                    deliveredKeys.add(deliveryKey);
                    if (returnedServerId != null && returnedServerId > 0) {
                        deliveredIds.add(returnedServerId);
                    }
                    deliveredLocalIds.add(localId);
                } catch (Exception rowEx) {
                    Log.w(TAG, "Skip returned draft row: " + rowEx.getMessage());
                }
            }
            try {
                // Delivery keys are recorded before the server acknowledgement, so a failed
                // acknowledgement still stops the same return from being counted twice.
                ReturnDeliveryStore.markDeliveredMany(context, deliveredKeys);
            } catch (Exception ignored) {}
            // Acknowledge delivered drafts to the server (best-effort).
            if (!deliveredIds.isEmpty() || !deliveredLocalIds.isEmpty()) {
                // Example acknowledgement body: {"ids":[52],"local_ids":["srv_52"]}. The response
                // is not checked.
                try {
                    JsonObject ackBody = new JsonObject();
                    JsonArray idArr = new JsonArray();
                    for (Integer id : deliveredIds) idArr.add(id);
                    JsonArray locArr = new JsonArray();
                    for (String lid : deliveredLocalIds) locArr.add(lid);
                    ackBody.add("ids", idArr);
                    ackBody.add("local_ids", locArr);
                    com.pelteria.datacollector.network.ApiClient.getService()
                            .ackReturnedDrafts(token, ackBody).execute();
                } catch (Exception ackEx) {
                    Log.w(TAG, "ack returned drafts failed: " + ackEx.getMessage());
                }
            }
            return count;
        } catch (Exception e) {
            Log.w(TAG, "pullReturnedDrafts failed: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Deactivates the stored forms first and then inserts the fetched ones, so forms the server no
     * longer sends stay inactive. With a null list everything is deactivated and nothing is
     * inserted.
     */
    private void saveForms(List<FormTemplate> forms) {
        // Deactivate this tenant's forms (or all forms) before inserting the fetched ones.
        int tenantIdForDeactivate = 0;
        // With a positive tenant id, only that tenant's forms are deactivated. With 0 or a failed
        // read, every stored form is deactivated.
        try { tenantIdForDeactivate = session.getTenantId(); } catch (Exception ignored) {}
        try {
            if (tenantIdForDeactivate > 0) {
                db.formDao().deactivateForTenant(tenantIdForDeactivate);
            } else {
                db.formDao().deactivateAll();
            }
        } catch (Exception ignored) {}
        if (forms == null) return;
        int tid = 0;
        try { tid = session.getTenantId(); } catch (Exception ignored) {}
        for (FormTemplate f : forms) {
            if (f == null) continue;
            // Forms belonging to another tenant are skipped. For example, with session tenant 3 a
            // form for tenant 5 is dropped, while a form with a null or 0 tenant is kept and
            // stored under tenant 3.
            if (tid > 0 && f.tenant_id != null && f.tenant_id > 0 && f.tenant_id != tid) continue;
            LocalFormEntity e = new LocalFormEntity();
            e.id = f.id;
            e.tenantId = (f.tenant_id != null && f.tenant_id > 0) ? f.tenant_id : tid;
            e.name = f.name;
            e.description = f.description;
            e.isPredefined = f.is_predefined;
            e.isActive = f.is_active;
            e.version = f.version;
            e.updatedAt = f.updated_at;
            // Field definitions are stored as JSON text and rebuilt from it when the form is read
            // back.
            e.fieldsJson = gson.toJson(f.fields);
            db.formDao().insert(e);
        }
    }

    /**
     * Picks this collector's pending rows plus any other row of theirs that still holds a local
     * photo path. It uploads each local file and writes the server URLs back into both `dataJson`
     * and `photosJson`. Any row that changed is set back to "pending", so `pushSubmissions` sends
     * the new URLs in the same sync.
     */
    private void uploadPendingPhotos() throws Exception {
        // Upload photos for pending submissions and for any other submission
        // that still has local photo paths.
        java.util.LinkedHashMap<String, LocalSubmissionEntity> byId = new java.util.LinkedHashMap<>();
        List<LocalSubmissionEntity> pending;
        // Only upload OUR collector's pending photos
        try {
            int uid = session.getUserId();
            int tid = session.getTenantId();
            // The query narrows by collector and tenant when both ids are positive, and by
            // collector alone when only that one is. Otherwise every pending row is used. Any
            // failure falls back to all pending rows.
            if (uid > 0 && tid > 0)
                pending = db.submissionDao().getPendingForCollectorAndTenant(uid, tid);
            else if (uid > 0)
                pending = db.submissionDao().getPendingForCollector(uid);
            else
                pending = db.submissionDao().getPending();
        } catch (Throwable ignored) {
            pending = db.submissionDao().getPending();
        }
        if (pending != null) {
            for (LocalSubmissionEntity p : pending) {
                if (p != null && p.localId != null) byId.put(p.localId, p);
            }
        }

        try {
            List<LocalSubmissionEntity> all = db.submissionDao().getAll();
            int uid = session.getUserId();
            if (all != null) {
                for (LocalSubmissionEntity p : all) {
                    if (p == null || p.localId == null) continue;
                    if (byId.containsKey(p.localId)) continue;
                    // Only OUR collector's rows, as for the pending ones above.
                    if (uid > 0 && p.collectorId != uid) continue;
                    if (stillHasLocalPhotoPaths(p)) {
                        byId.put(p.localId, p);
                    }
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, "scan completed for local photos failed", ex);
        }
        String token = "Bearer " + session.getToken();

        // All uploads use the token read once above, for every row in this pass.
        for (LocalSubmissionEntity s : byId.values()) {
            // A null dataJson parses to null and is replaced by an empty object. A corrupt one
            // skips this row's photos, so it can't wedge the sync.
            JsonObject data;
            try {
                data = gson.fromJson(s.dataJson, JsonObject.class);
            } catch (Exception parseEx) {
                Log.w(TAG, "Bad dataJson for " + s.localId + ", photos skipped", parseEx);
                continue;
            }
            if (data == null) data = new JsonObject();
            boolean changed = false;

            // Keys are matched the same way as in `uploadPhotosForOne`: a lowercase substring test
            // for photo, sketch or image.
            java.util.List<String> keys = new java.util.ArrayList<>();
            for (String key : data.keySet()) {
                if (key == null) continue;
                String lk = key.toLowerCase(java.util.Locale.US);
                if (lk.contains("photo") || lk.contains("sketch") || lk.contains("image")) {
                    keys.add(key);
                }
            }
            for (String key : keys) {
                JsonElement el = data.get(key);
                if (el == null || el.isJsonNull()) continue;
                if (el.isJsonPrimitive()) {
                    String uploaded = uploadOneLocalFile(token, s.localId, key, el.getAsString());
                    if (uploaded != null) { data.addProperty(key, uploaded); changed = true; }
                } else if (el.isJsonArray()) {
                    JsonArray arr = el.getAsJsonArray();
                    JsonArray out = new JsonArray();
                    boolean arrChanged = false;
                    for (int i = 0; i < arr.size(); i++) {
                        JsonElement item = arr.get(i);
                        if (item == null || !item.isJsonPrimitive()) { out.add(item); continue; }
                        String path = item.getAsString();
                        String uploaded = uploadOneLocalFile(token, s.localId, key, path);
                        if (uploaded != null) { out.add(uploaded); arrChanged = true; }
                        else out.add(path);
                    }
                    if (arrChanged) { data.add(key, out); changed = true; }
                }
            }

            // Unlike the first pass, the upload path here comes from `url`, then `path`, and an
            // on-device `local_path` wins over both. Each successful upload is also written into
            // the data under the entry's field key.
            if (s.photosJson != null && !s.photosJson.equals("[]") && !s.photosJson.isEmpty()) {
                try {
                    JsonArray photos = gson.fromJson(s.photosJson, JsonArray.class);
                    if (photos != null) {
                        JsonArray updated = new JsonArray();
                        for (int i = 0; i < photos.size(); i++) {
                            JsonElement el = photos.get(i);
                            if (el == null || el.isJsonNull()) continue;
                            if (el.isJsonObject()) {
                                JsonObject obj = el.getAsJsonObject();
                                // The field key is the entry's `field_key` when it is a string,
                                // otherwise "photo_" plus its position in the array.
                                String fk = obj.has("field_key") && obj.get("field_key").isJsonPrimitive()
                                        ? obj.get("field_key").getAsString() : ("photo_" + i);
                                String path = null;
                                if (obj.has("url") && obj.get("url").isJsonPrimitive()) path = obj.get("url").getAsString();
                                else if (obj.has("path") && obj.get("path").isJsonPrimitive()) path = obj.get("path").getAsString();
                                String localKeep = path;
                                if (obj.has("local_path") && obj.get("local_path").isJsonPrimitive()) {
                                    String lp = obj.get("local_path").getAsString();
                                    // A `local_path` is used only when `isLocalPath` accepts it,
                                    // so a stored server URL there never replaces a usable `url`
                                    // or `path`.
                                    if (lp != null && !lp.isEmpty() && isLocalPath(lp)) {
                                        path = lp;
                                        localKeep = lp;
                                    }
                                }
                                // The local path is recorded in `local_path` before the upload.
                                // After `url` and `path` switch to the server URL,
                                // `restoreLocalPhotoPaths` can still find the file.
                                if (isLocalPath(path)) {
                                    obj.addProperty("local_path", path);
                                }
                                // A null or already-uploaded path returns null without a request,
                                // and the entry is kept as it is.
                                String uploaded = uploadOneLocalFile(token, s.localId, fk, path);
                                if (uploaded != null) {
                                    if (localKeep != null && isLocalPath(localKeep)) {
                                        obj.addProperty("local_path", localKeep);
                                    }
                                    obj.addProperty("url", uploaded);
                                    obj.addProperty("path", uploaded);
                                    // The uploaded URL also goes into the data. For example, an
                                    // entry with `field_key` "roof_photo" sets the data's
                                    // "roof_photo" to the server URL.
                                    data.addProperty(fk, uploaded);
                                    changed = true;
                                }
                                updated.add(obj);
                            } else if (el.isJsonPrimitive()) {
                                String path = el.getAsString();
                                String fk = "photo_" + i;
                                String uploaded = uploadOneLocalFile(token, s.localId, fk, path);
                                if (uploaded != null) {
                                    updated.add(uploaded);
                                    data.addProperty(fk, uploaded);
                                    changed = true;
                                } else {
                                    updated.add(path);
                                }
                            } else {
                                updated.add(el);
                            }
                        }
                        // The rebuilt array is assigned even when nothing uploaded. It reaches the
                        // database only if some upload set `changed`.
                        s.photosJson = gson.toJson(updated);
                    }
                } catch (Exception ex) {
                    Log.w(TAG, "photosJson upload scan failed", ex);
                }
            }

            // A changed row is set to "pending" even if it was synced before, so the push sends
            // the new server URLs.
            if (changed) {
                s.dataJson = gson.toJson(data);
                s.updatedAt = System.currentTimeMillis();
                s.status = "pending";
                db.submissionDao().update(s);
                Log.d(TAG, "Re-queued " + s.localId + " after photo upload");
            }
        }
    }

    /** Whether any photo field of this row still holds a local file path. */
    private boolean stillHasLocalPhotoPaths(LocalSubmissionEntity s) {
        // Uses the same key test as the uploads but does not check that the file exists. A row
        // pointing at a deleted file still qualifies. Any parse error gives false.
        if (s == null) return false;
        try {
            if (s.dataJson != null) {
                JsonObject data = gson.fromJson(s.dataJson, JsonObject.class);
                if (data != null) {
                    for (String key : data.keySet()) {
                        if (key == null) continue;
                        String lk = key.toLowerCase(java.util.Locale.US);
                        if (!(lk.contains("photo") || lk.contains("sketch") || lk.contains("image"))) continue;
                        JsonElement el = data.get(key);
                        if (el == null || el.isJsonNull()) continue;
                        if (el.isJsonPrimitive() && isLocalPath(el.getAsString())) return true;
                        if (el.isJsonArray()) {
                            for (JsonElement x : el.getAsJsonArray()) {
                                if (x != null && x.isJsonPrimitive() && isLocalPath(x.getAsString())) return true;
                            }
                        }
                    }
                }
            }
            if (s.photosJson != null && !s.photosJson.isEmpty() && !"[]".equals(s.photosJson)) {
                JsonArray photos = gson.fromJson(s.photosJson, JsonArray.class);
                if (photos != null) {
                    for (int i = 0; i < photos.size(); i++) {
                        JsonElement el = photos.get(i);
                        if (el == null) continue;
                        if (el.isJsonPrimitive() && isLocalPath(el.getAsString())) return true;
                        if (el.isJsonObject()) {
                            JsonObject o = el.getAsJsonObject();
                            if (o.has("url") && o.get("url").isJsonPrimitive() && isLocalPath(o.get("url").getAsString())) return true;
                            if (o.has("path") && o.get("path").isJsonPrimitive() && isLocalPath(o.get("path").getAsString())) return true;
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    private static boolean isLocalPath(String path) {
        if (path == null) return false;
        String s = path.trim();
        if (s.isEmpty()) return false;
        if (s.startsWith("http") || s.startsWith("/uploads")) return false;
        return s.startsWith("/") || s.startsWith("file:");
    }

    /**
     * Upload one local photo path and return the server URL, or null if nothing was uploaded.
     */
    private String uploadOneLocalFile(String token, String localId, String fieldKey, String path) {
        // Blank paths and paths that are already server URLs return null without a request. The
        // "http" prefix also covers "https".
        if (path == null || path.trim().isEmpty()) return null;
        path = path.trim();
        // Already uploaded — nothing to do.
        if (path.startsWith("http") || path.startsWith("/uploads")) return null;
        java.io.File f = new java.io.File(path);
        // A path that is not an existing regular file is logged and skipped without any attempt.
        // The caller then keeps the old path.
        if (!f.exists() || !f.isFile()) {
            Log.w(TAG, "Photo file missing for " + fieldKey + ": " + path);
            return null;
        }
        Exception lastEx = null;
        // Up to three attempts, with pauses of 800 ms and 1600 ms between them. If all fail, the
        // wait adds up to 2.4 s plus request time. An interrupted pause is ignored and the next
        // attempt starts at once.
        for (int attempt = 1; attempt <= 3; attempt++) {
            try {
                // The multipart body is rebuilt on each attempt. Every file is sent as image/jpeg
                // whatever its real type, together with the row's local id and the field key as
                // text parts.
                okhttp3.RequestBody reqFile = okhttp3.RequestBody.create(
                        f, okhttp3.MediaType.parse("image/jpeg"));
                okhttp3.MultipartBody.Part part =
                        okhttp3.MultipartBody.Part.createFormData("file", f.getName(), reqFile);
                okhttp3.RequestBody lid = okhttp3.RequestBody.create(
                        localId != null ? localId : "unknown",
                        okhttp3.MediaType.parse("text/plain"));
                okhttp3.RequestBody fk = okhttp3.RequestBody.create(
                        fieldKey != null ? fieldKey : "photo",
                        okhttp3.MediaType.parse("text/plain"));
                retrofit2.Response<JsonObject> uploadResp =
                        com.pelteria.datacollector.network.ApiClient.getService()
                                .uploadPhoto(token, part, lid, fk).execute();
                // Success needs a 2xx response whose body contains "url". A 2xx response without
                // it counts as a failed attempt and is retried.
                if (uploadResp.isSuccessful() && uploadResp.body() != null
                        && uploadResp.body().has("url")) {
                    String url = uploadResp.body().get("url").getAsString();
                    Log.d(TAG, "Uploaded photo " + fieldKey + " -> " + url
                            + (attempt > 1 ? " (attempt " + attempt + ")" : ""));
                    return url;
                }
                Log.w(TAG, "Photo upload failed for " + fieldKey + ": HTTP "
                        + uploadResp.code() + " (attempt " + attempt + "/3)");
            } catch (Exception ex) {
                lastEx = ex;
                Log.w(TAG, "Photo upload error for " + fieldKey
                        + " (attempt " + attempt + "/3): " + ex.getMessage());
            }
            if (attempt < 3) {
                try { Thread.sleep(800L * attempt); } catch (InterruptedException ignored) {}
            }
        }
        if (lastEx != null) {
            Log.w(TAG, "Photo upload gave up for " + fieldKey, lastEx);
        }
        return null;
    }

    /**
     * Picks pending rows the same way as `uploadPendingPhotos` and sends them in batches of
     * `BATCH_SIZE`. Each failed batch gets one retry: after 1.2 s for an HTTP error, or 1.5 s for
     * an exception. A batch that still fails stops the loop and leaves the rest pending. The
     * return value counts accepted rows only; admin-returned conflicts are not included.
     */
    private int pushSubmissions(SyncCallback callback) throws Exception {
        // Only push OUR collector's pending submissions — never another user's
        List<LocalSubmissionEntity> pending;
        try {
            int uid = session.getUserId();
            int tid = session.getTenantId();
            if (uid > 0 && tid > 0)
                pending = db.submissionDao().getPendingForCollectorAndTenant(uid, tid);
            else if (uid > 0)
                pending = db.submissionDao().getPendingForCollector(uid);
            else
                pending = db.submissionDao().getPending();
        } catch (Throwable ignored) {
            pending = db.submissionDao().getPending();
        }
        if (pending == null || pending.isEmpty()) return 0;

        String token = "Bearer " + session.getToken();
        int totalUploaded = 0;
        int total = pending.size();
        Exception lastNetworkError = null;

        for (int startIdx = 0; startIdx < pending.size(); startIdx += BATCH_SIZE) {
            int endIdx = Math.min(startIdx + BATCH_SIZE, pending.size());
            // `subList` is a view of `pending`, so the rows updated below are the same objects
            // held in that list.
            List<LocalSubmissionEntity> chunk = pending.subList(startIdx, endIdx);

            // Progress is reported before each batch. For example, with 14 pending rows and the
            // first batch fully accepted, the second report reads "Uploading submissions... 6 /
            // 14".
            if (callback != null) {
                final int doneSoFar = totalUploaded;
                mainHandler.post(() -> callback.onProgress(
                        "Uploading submissions... " + doneSoFar + " / " + total));
            }

            JsonArray arr = new JsonArray();
            for (LocalSubmissionEntity s : chunk) {
                JsonObject obj = new JsonObject();
                obj.addProperty("local_id", s.localId);
                obj.addProperty("form_template_id", s.formTemplateId);
                obj.addProperty("property_type", s.propertyType);
                obj.addProperty("completion_status", s.completionStatus != null ? s.completionStatus : "completed");
                // Send device-side timestamps of when the record was created and last edited.
                if (s.createdAt > 0) obj.addProperty("created_at_ms", s.createdAt);
                if (s.updatedAt > 0) obj.addProperty("updated_at_ms", s.updatedAt);
                // Coerce every JSON parse to a non-null fallback so a single corrupt
                // row in the queue can't wedge the entire sync.
                try {
                    obj.add("data", s.dataJson != null
                            ? gson.fromJson(s.dataJson, JsonObject.class) : new JsonObject());
                } catch (Exception parseEx) {
                    Log.w(TAG, "Bad dataJson for " + s.localId + ", sending empty", parseEx);
                    obj.add("data", new JsonObject());
                }
                // A null `photosJson` leaves the key out. Text that fails to parse is sent as an
                // empty array.
                if (s.photosJson != null) {
                    try { obj.add("photos", gson.fromJson(s.photosJson, JsonArray.class)); }
                    catch (Exception ex) { obj.add("photos", new JsonArray()); }
                }
                if (s.latitude != null) obj.addProperty("latitude", s.latitude);
                if (s.longitude != null) obj.addProperty("longitude", s.longitude);
                // Flag rows that acknowledge an admin return.
                try {
                    // The flag is set when the raw data text contains any of the three return
                    // markers, or when a "completed" row's data contains "_admin_review". Both are
                    // substring tests on the stored text.
                    if (s.dataJson != null && (s.dataJson.contains("_returned_by_admin")
                            || s.dataJson.contains("_admin_review_note")
                            || s.dataJson.contains("_acknowledges_return"))) {
                        obj.addProperty("acknowledges_return", true);
                    }
                    if ("completed".equalsIgnoreCase(s.completionStatus != null ? s.completionStatus : "")
                            && s.dataJson != null && s.dataJson.contains("_admin_review")) {
                        obj.addProperty("acknowledges_return", true);
                    }
                } catch (Exception ignored) { }
                arr.add(obj);
            }

            JsonObject body = new JsonObject();
            body.add("submissions", arr);

            boolean batchSuccess = false;
            try {
                retrofit2.Response<JsonObject> resp =
                        com.pelteria.datacollector.network.ApiClient.getService()
                                .batchSync(token, body).execute();

                // Only rows named in `results` are updated. A row in the chunk with no matching
                // entry keeps its status and is sent again on the next sync.
                if (resp.isSuccessful() && resp.body() != null) {
                    JsonObject result = resp.body();
                    if (result.has("results")) {
                        JsonArray results = result.getAsJsonArray("results");
                        int conflicts = 0;
                        for (int i = 0; i < results.size(); i++) {
                            JsonObject r = results.get(i).getAsJsonObject();
                            if (!r.has("local_id") || r.get("local_id").isJsonNull()) continue;
                            String localId = r.get("local_id").getAsString();
                            LocalSubmissionEntity entity = db.submissionDao().getByLocalId(localId);
                            if (entity == null) continue;
                            String st = (r.has("status") && !r.get("status").isJsonNull())
                                    ? r.get("status").getAsString() : "updated";
                            boolean isAdminReturn = "conflict".equals(st)
                                    && r.has("reason") && !r.get("reason").isJsonNull()
                                    && "admin_returned".equals(r.get("reason").getAsString());
                            if (isAdminReturn) {
                                // Server version wins — admin reviewed it.
                                // Flip the local row to a draft so the collector can see
                                // the admin's note and re-edit.
                                entity.completionStatus = "draft";
                                // Marked "synced" so the draft is not pushed again until the
                                // collector edits and saves it.
                                entity.status = "synced"; // don't push again
                                if (r.has("server_id") && !r.get("server_id").isJsonNull())
                                    entity.serverId = r.get("server_id").getAsInt();
                                if (r.has("admin_note") && !r.get("admin_note").isJsonNull()) {
                                    try {
                                        com.google.gson.JsonObject data = entity.dataJson != null
                                                ? gson.fromJson(entity.dataJson, com.google.gson.JsonObject.class)
                                                : new com.google.gson.JsonObject();
                                        if (data == null) data = new com.google.gson.JsonObject();
                                        data.addProperty("_admin_review_note", r.get("admin_note").getAsString());
                                        entity.dataJson = data.toString();
                                    } catch (Exception ignored) {}
                                }
                                entity.updatedAt = System.currentTimeMillis();
                                db.submissionDao().update(entity);
                                conflicts++;
                                Log.w(TAG, "Conflict admin_returned for " + localId);
                            } else {
                                entity.status = "synced";
                                if (r.has("server_id") && !r.get("server_id").isJsonNull())
                                    entity.serverId = r.get("server_id").getAsInt();
                                entity.updatedAt = System.currentTimeMillis();
                                db.submissionDao().update(entity);
                                totalUploaded++;
                            }
                        }
                        if (conflicts > 0) {
                            Log.w(TAG, conflicts + " submission(s) returned by admin — set to draft");
                        }
                    } else {
                        // Response without `results` — assume all synced
                        for (LocalSubmissionEntity s : chunk) {
                            // When the response has no `results` array, every row in the chunk is
                            // marked "synced" and counted.
                            s.status = "synced";
                            s.updatedAt = System.currentTimeMillis();
                            db.submissionDao().update(s);
                            totalUploaded++;
                        }
                    }
                    batchSuccess = true;
                    Log.i(TAG, "Batch " + (startIdx / BATCH_SIZE + 1) + " OK (" + chunk.size() +
                          " rows). Total uploaded: " + totalUploaded);
                } else {
                    // The error body text replaces the status code in the log and in any error
                    // raised, when it can be read.
                    String err = "HTTP " + resp.code();
                    try { if (resp.errorBody() != null) err = resp.errorBody().string(); } catch (Exception ignored) {}
                    Log.w(TAG, "Batch " + (startIdx / BATCH_SIZE + 1) + " failed: " + err);
                    // Try once more after a brief pause
                    try {
                        // The identical body is resent once. An exception here is only logged and
                        // leaves `batchSuccess` false.
                        Thread.sleep(1200);
                        retrofit2.Response<JsonObject> resp2 =
                                com.pelteria.datacollector.network.ApiClient.getService()
                                        .batchSync(token, body).execute();
                        if (resp2.isSuccessful() && resp2.body() != null) {
                            // Simplified result handling: any conflict becomes a draft
                            JsonObject result2 = resp2.body();
                            if (result2.has("results")) {
                                JsonArray results2 = result2.getAsJsonArray("results");
                                for (int i = 0; i < results2.size(); i++) {
                                    JsonObject r = results2.get(i).getAsJsonObject();
                                    if (!r.has("local_id") || r.get("local_id").isJsonNull()) continue;
                                    String localId = r.get("local_id").getAsString();
                                    LocalSubmissionEntity entity = db.submissionDao().getByLocalId(localId);
                                    if (entity != null) {
                                        String st = (r.has("status") && !r.get("status").isJsonNull())
                                                ? r.get("status").getAsString() : "updated";
                                        if ("conflict".equals(st)) {
                                            entity.completionStatus = "draft";
                                            entity.status = "synced";
                                        } else {
                                            entity.status = "synced";
                                            totalUploaded++;
                                        }
                                        if (r.has("server_id") && !r.get("server_id").isJsonNull())
                                            entity.serverId = r.get("server_id").getAsInt();
                                        entity.updatedAt = System.currentTimeMillis();
                                        db.submissionDao().update(entity);
                                    }
                                }
                            } else {
                                for (LocalSubmissionEntity s : chunk) {
                                    s.status = "synced";
                                    s.updatedAt = System.currentTimeMillis();
                                    db.submissionDao().update(s);
                                    totalUploaded++;
                                }
                            }
                            batchSuccess = true;
                            Log.i(TAG, "Batch " + (startIdx / BATCH_SIZE + 1) + " OK after retry");
                        }
                    } catch (Exception retryEx) {
                        Log.w(TAG, "Batch retry failed: " + retryEx.getMessage());
                    }
                    // A batch that still fails stops the loop. Later batches are not sent and
                    // their rows stay pending.
                    if (!batchSuccess) {
                        lastNetworkError = new Exception("Batch sync failed: " + err);
                        break;
                    }
                }
            } catch (Exception networkError) {
                // This catch also receives exceptions thrown while handling a successful response.
                // In that case the same body is sent again.
                Log.e(TAG, "Batch network error (chunk starting " + startIdx + ")", networkError);
                // Pause briefly + retry once on network-layer errors
                boolean recovered = false;
                try {
                    Thread.sleep(1500);
                    retrofit2.Response<JsonObject> resp2 =
                            com.pelteria.datacollector.network.ApiClient.getService()
                                    .batchSync(token, body).execute();
                    if (resp2.isSuccessful() && resp2.body() != null) {
                        // Assume the whole chunk synced on retry
                        for (LocalSubmissionEntity s : chunk) {
                            s.status = "synced";
                            s.updatedAt = System.currentTimeMillis();
                            db.submissionDao().update(s);
                            totalUploaded++;
                        }
                        recovered = true;
                        Log.i(TAG, "Batch recovered after network error retry");
                    }
                } catch (Exception retryEx) {
                    Log.w(TAG, "Network retry failed: " + retryEx.getMessage());
                }
                if (!recovered) {
                    lastNetworkError = networkError;
                    break;
                }
            }
        }

        // If we got zero uploads AND saw a network error, surface it so the caller can retry
        if (totalUploaded == 0 && lastNetworkError != null) {
            // Errors are raised only when nothing uploaded. For example, if batch 1 accepts 6 rows
            // and batch 2 fails, 6 is returned and `syncAll` reports success.
            throw lastNetworkError;
        }
        return totalUploaded;
    }

    /**
     * Marks submissions as pending when they still have local photo files to upload
     * or had local photo paths restored, so the next sync uploads them again.
     * Never throws.
     */
    public static void prepareAutomaticPhotoReupload(Context ctx) {
        // Covers every stored row, whatever its collector. It first points photo entries back at
        // on-disk files, then marks the row "pending" when a path was restored or a local file
        // still needs uploading. Changes from the restore step are saved only for rows that end up
        // marked pending.
        try {
            com.pelteria.datacollector.database.AppDatabase db =
                    com.pelteria.datacollector.CamaApp.getInstance().getDatabase();
            List<com.pelteria.datacollector.database.LocalSubmissionEntity> all =
                    db.submissionDao().getAll();
            if (all == null) return;
            int touched = 0;
            for (com.pelteria.datacollector.database.LocalSubmissionEntity s : all) {
                if (s == null) continue;
                String before = s.photosJson;
                restoreLocalPhotoPaths(s);
                // The comparison is on the serialized text. `restoreLocalPhotoPaths` rewrites the
                // text only when it changed an entry, so unchanged rows compare equal.
                boolean pathRestored = before != null && s.photosJson != null
                        && !before.equals(s.photosJson);
                boolean needsUpload = submissionNeedsPhotoUpload(s);
                if (!pathRestored && !needsUpload) continue;
                // Only skip rows we already pushed if they have nothing left to upload
                if ("synced".equalsIgnoreCase(s.status) && !needsUpload) continue;
                // Rows reaching here either need an upload or had a path restored, and are not
                // synced rows with nothing to upload. Setting "pending" makes the next sync's
                // photo and push steps handle them.
                s.status = "pending";
                s.updatedAt = System.currentTimeMillis();
                db.submissionDao().update(s);
                touched++;
            }
            if (touched > 0) {
                android.util.Log.i(TAG, "Auto photo re-upload prepared for " + touched + " submission(s)");
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "prepareAutomaticPhotoReupload: " + e.getMessage());
        }
    }

    /**
     * True when a `photosJson` entry, or a photo, sketch or image field of the data, holds a local
     * path to a file that exists. For objects, only `url` and `path` are checked, not
     * `local_path`. Array values inside the data are not examined, and any parse error gives
     * false.
     */
    private static boolean submissionNeedsPhotoUpload(
            com.pelteria.datacollector.database.LocalSubmissionEntity s) {
        try {
            if (s.photosJson != null && !s.photosJson.isEmpty()) {
                com.google.gson.JsonArray arr = new com.google.gson.Gson()
                        .fromJson(s.photosJson, com.google.gson.JsonArray.class);
                if (arr != null) {
                    for (int i = 0; i < arr.size(); i++) {
                        com.google.gson.JsonElement el = arr.get(i);
                        if (el == null) continue;
                        String path = null;
                        if (el.isJsonPrimitive()) path = el.getAsString();
                        else if (el.isJsonObject()) {
                            com.google.gson.JsonObject o = el.getAsJsonObject();
                            if (o.has("url") && o.get("url").isJsonPrimitive())
                                path = o.get("url").getAsString();
                            else if (o.has("path") && o.get("path").isJsonPrimitive())
                                path = o.get("path").getAsString();
                        }
                        if (path != null && isLocalPath(path) && new java.io.File(path).isFile()) {
                            return true;
                        }
                    }
                }
            }
            if (s.dataJson != null) {
                com.google.gson.JsonObject data = new com.google.gson.Gson()
                        .fromJson(s.dataJson, com.google.gson.JsonObject.class);
                if (data != null) {
                    for (java.util.Map.Entry<String, com.google.gson.JsonElement> e : data.entrySet()) {
                        String key = e.getKey();
                        if (key == null) continue;
                        String lk = key.toLowerCase(java.util.Locale.US);
                        if (!(lk.contains("photo") || lk.contains("sketch") || lk.contains("image")))
                            continue;
                        if (e.getValue() == null || !e.getValue().isJsonPrimitive()) continue;
                        String p = e.getValue().getAsString();
                        if (isLocalPath(p) && new java.io.File(p).isFile()) return true;
                    }
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    private static boolean submissionHasLocalPhotoFile(com.pelteria.datacollector.database.LocalSubmissionEntity s) {
        // Returns the same result as `submissionNeedsPhotoUpload` for the same row.
        return submissionNeedsPhotoUpload(s);
    }

    /**
     * Point `url`/`path` in photos_json at the on-disk `local_path` when that file
     * still exists and the current value is missing or already a local path.
     */
    public static void restoreLocalPhotoPaths(
            com.pelteria.datacollector.database.LocalSubmissionEntity s) {
        // Example: {"local_path":"/data/p1.jpg","url":null} with that file present gets both `url`
        // and `path` set to "/data/p1.jpg". An entry whose `url` is "/uploads/p1.jpg" is left
        // alone. Plain string entries are never touched. Only the in-memory row changes; the
        // caller decides whether to save it.
        if (s == null || s.photosJson == null || s.photosJson.isEmpty()) return;
        try {
            com.google.gson.Gson g = new com.google.gson.Gson();
            JsonArray photos = g.fromJson(s.photosJson, JsonArray.class);
            if (photos == null) return;
            boolean changed = false;
            for (int i = 0; i < photos.size(); i++) {
                com.google.gson.JsonElement el = photos.get(i);
                if (el == null || !el.isJsonObject()) continue;
                JsonObject obj = el.getAsJsonObject();
                String lp = null;
                if (obj.has("local_path") && obj.get("local_path").isJsonPrimitive()) {
                    lp = obj.get("local_path").getAsString();
                }
                if (lp == null || lp.isEmpty()) continue;
                java.io.File f = new java.io.File(lp);
                // Nothing is rewritten when the local file is gone, so a server URL is never
                // swapped for a dead path.
                if (!f.isFile()) continue;
                String currentUrl = null;
                if (obj.has("url") && obj.get("url").isJsonPrimitive())
                    currentUrl = obj.get("url").getAsString();
                else if (obj.has("path") && obj.get("path").isJsonPrimitive())
                    currentUrl = obj.get("path").getAsString();
                // Missing or local → ensure url/path point at the file on disk
                if (currentUrl == null || isLocalPath(currentUrl)) {
                    // Only a missing value or one that is already local is replaced. A server URL
                    // in `url` or `path` is kept as the uploaded copy.
                    obj.addProperty("url", lp);
                    obj.addProperty("path", lp);
                    changed = true;
                }
            }
            if (changed) {
                s.photosJson = g.toJson(photos);
            }
        } catch (Exception ignored) {}
    }
}
