/*
 * Counts what the local queue still has to send and turns the counts into short status sentences.
 * compute reads the signed-in collector and tenant from the session and asks the submission DAO
 * for form, draft and completed counts. It then scans the stored submissions for photo references
 * that still point at files on the device and adds the pending-delete count. The immutable fields
 * feed totalPending, pendingLine and endOfDayLine. Drafts and completed submissions are reported
 * but are not part of totalPending.
 */
package com.pelteria.datacollector.utils;

import android.content.Context;

import com.pelteria.datacollector.CamaApp;
import com.pelteria.datacollector.database.AppDatabase;
import com.pelteria.datacollector.database.LocalSubmissionEntity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.List;

/**
 * Snapshot of what still needs to reach the server (local Room queue).
 */
public final class SyncQueueStats {

    public final int pendingForms;
    public final int pendingPhotos;
    public final int pendingDeletes;
    public final int drafts;
    public final int completed;

    public SyncQueueStats(int pendingForms, int pendingPhotos, int pendingDeletes, int drafts,
            int completed) {
        this.pendingForms = pendingForms;
        this.pendingPhotos = pendingPhotos;
        this.pendingDeletes = pendingDeletes;
        this.drafts = drafts;
        this.completed = completed;
    }

    public int totalPending() {
        return pendingForms + pendingPhotos + pendingDeletes;
    }

    /**
     * Example: 1 form, 0 photos and 2 deletes gives "Pending sync: 1 form · 0 photos · 2 deletes";
     * only a total of zero switches to the caught-up text.
     */
    public String pendingLine() {
        if (totalPending() == 0) {
            return "All caught up — nothing pending";
        }
        return "Pending sync: "
                + pendingForms + " form" + (pendingForms == 1 ? "" : "s")
                + " · " + pendingPhotos + " photo" + (pendingPhotos == 1 ? "" : "s")
                + " · " + pendingDeletes + " delete" + (pendingDeletes == 1 ? "" : "s");
    }

    /**
     * Joins whichever of drafts and pending items are non-zero; for example, 2 drafts and 1
     * pending item gives "You still have 2 drafts and 1 pending sync item."
     */
    public String endOfDayLine() {
        StringBuilder sb = new StringBuilder();
        if (drafts > 0) {
            sb.append(drafts).append(" draft").append(drafts == 1 ? "" : "s");
        }
        if (totalPending() > 0) {
            if (sb.length() > 0) sb.append(" and ");
            sb.append(totalPending()).append(" pending sync item")
                    .append(totalPending() == 1 ? "" : "s");
        }
        if (sb.length() == 0) {
            return "You're clear for the day.";
        }
        return "You still have " + sb + ".";
    }

    public static SyncQueueStats compute(Context ctx) {
        AppDatabase db = CamaApp.getInstance().getDatabase();
        int pendingForms = 0;
        int pendingPhotos = 0;
        int drafts = 0;
        int completed = 0;
        int uid = -1;
        int tid = -1;
        // Any failure reading the session leaves uid and tid at -1, which selects the unfiltered,
        // all-collector queries below.
        try {
            SessionManager sm = CamaApp.getInstance().getSessionManager();
            uid = sm.getUserId();
            tid = sm.getTenantId();
        } catch (Throwable ignored) {}

        // One catch covers every query, so a failure part-way keeps the counts already assigned
        // and leaves the rest at zero; pendingDeletes is read outside it.
        try {
            if (uid > 0) {
                pendingForms = db.submissionDao().countPendingForCollector(uid);
                drafts = db.submissionDao().countDraftsForCollector(uid);
                completed = db.submissionDao().countCompletedForCollector(uid);
            } else {
                pendingForms = db.submissionDao().countPending();
                drafts = db.submissionDao().countDrafts();
                completed = db.submissionDao().countCompleted();
            }
            // Photo scan scope: collector and tenant when both IDs are positive, collector alone
            // when only uid is, otherwise every stored submission.
            List<LocalSubmissionEntity> all = uid > 0 && tid > 0
                    ? db.submissionDao().getAllForCollectorAndTenant(uid, tid)
                    : uid > 0
                            ? db.submissionDao().getAllForCollector(uid)
                            : db.submissionDao().getAll();
            if (all != null) {
                for (LocalSubmissionEntity s : all) {
                    pendingPhotos += countLocalPhotoPaths(s);
                }
            }
        } catch (Exception ignored) {}

        int pendingDeletes = PendingDeletes.count(ctx);
        return new SyncQueueStats(pendingForms, pendingPhotos, pendingDeletes, drafts, completed);
    }

    /**
     * Counts photo references in two places. The first is the values of dataJson keys whose
     * lower-cased name contains "photo", "sketch" or "image", either a single string or an array
     * of strings. The second is the entries of photosJson. A parse error stops the scan and
     * returns what was counted so far.
     */
    private static int countLocalPhotoPaths(LocalSubmissionEntity s) {
        int n = 0;
        try {
            if (s.dataJson != null) {
                JsonObject data = JsonParser.parseString(s.dataJson).getAsJsonObject();
                for (String key : data.keySet()) {
                    if (key == null) continue;
                    String lk = key.toLowerCase();
                    if (!lk.contains("photo") && !lk.contains("sketch") && !lk.contains("image")) {
                        continue;
                    }
                    JsonElement el = data.get(key);
                    if (el == null || el.isJsonNull()) continue;
                    if (el.isJsonPrimitive() && isLocalFile(el.getAsString())) n++;
                    else if (el.isJsonArray()) {
                        for (JsonElement x : el.getAsJsonArray()) {
                            if (x != null && x.isJsonPrimitive() && isLocalFile(x.getAsString())) {
                                n++;
                            }
                        }
                    }
                }
            }
            if (s.photosJson != null && !s.photosJson.isEmpty() && !"[]".equals(s.photosJson)) {
                JsonArray arr = JsonParser.parseString(s.photosJson).getAsJsonArray();
                for (int i = 0; i < arr.size(); i++) {
                    JsonElement el = arr.get(i);
                    if (el == null) continue;
                    if (el.isJsonPrimitive() && isLocalFile(el.getAsString())) n++;
                    else if (el.isJsonObject()) {
                        JsonObject o = el.getAsJsonObject();
                        if (o.has("url") && o.get("url").isJsonPrimitive()
                                && isLocalFile(o.get("url").getAsString())) {
                            n++;
                        } else if (o.has("path") && o.get("path").isJsonPrimitive()
                                && isLocalFile(o.get("path").getAsString())) {
                            n++;
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        return n;
    }

    private static boolean isLocalFile(String path) {
        if (path == null) return false;
        String s = path.trim();
        if (s.isEmpty() || s.startsWith("http") || s.startsWith("/uploads")) return false;
        if (s.startsWith("file://")) s = s.substring(7);
        try {
            return new File(s).isFile();
        } catch (Exception e) {
            return s.startsWith("/") || s.startsWith("file:");
        }
    }
}
