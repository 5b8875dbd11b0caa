/*
 * Polls for drafts an admin has sent back and raises a notification for each one the collector has
 * not been told about. start posts a Runnable on the main-thread Handler that reposts itself. Each
 * tick calls checkOnce, which passes the network pull (through SyncManager) and the local scan
 * (notifyNewReturns) to one background thread, and only when no check is already running. A string
 * set in its own preferences file records the keys already notified. markSeen and
 * markSeenByLocalId write to that same set and cancel the matching notification.
 */
package com.pelteria.datacollector.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelteria.datacollector.CamaApp;
import com.pelteria.datacollector.activities.SubmissionListActivity;
import com.pelteria.datacollector.database.LocalSubmissionEntity;
import com.pelteria.datacollector.network.SyncManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Periodically pulls drafts returned by admin and notifies the collector.
 * Notification keys combine the submission id and the admin note, so each
 * distinct return produces one notification.
 */
public final class ReturnedDraftsWatcher {

    private static final String TAG = "ReturnedDraftsWatcher";
    private static final String CHANNEL_ID = "returned_drafts";
    private static final String PREFS = "returned_drafts_notify";
    private static final String KEY_NOTIFIED = "notified_keys_v2";
    private static final long INTERVAL_MS_DEFAULT = 45_000L;

    /**
     * Scheduling runs on the main looper, and only the lightweight check launch happens there; the
     * network and database work goes to the executor.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs checks one after another in submission order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Cleared by stop so that a tick that was already posted returns without doing work or
     * rescheduling.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Set while a check is queued or running, so overlapping ticks or checkSoon calls are dropped
     * rather than queued.
     */
    private static final AtomicBoolean checkInFlight = new AtomicBoolean(false);
    /**
     * Created once and reused so removeCallbacks can find it; it keeps the application context
     * from the first start call.
     */
    private static Runnable loop;

    private ReturnedDraftsWatcher() {}

    public static void start(Context ctx) {
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext();
        ensureChannel(app);
        running.set(true);
        // Later start calls reuse the existing Runnable, including the context it captured the
        // first time.
        if (loop == null) {
            loop = new Runnable() {
                @Override
                public void run() {
                    if (!running.get()) return;
                    checkOnce(app);
                    if (running.get()) {
                        // The interval is read on every tick, so a changed setting applies to the
                        // next reschedule; zero or a negative value falls back to 45 seconds.
                        long next = DataSaverPrefs.returnedDraftsIntervalMs(app);
                        if (next <= 0) next = INTERVAL_MS_DEFAULT;
                        handler.postDelayed(this, next);
                    }
                }
            };
        }
        // Removing before posting means repeated start calls leave one pending loop, not several.
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    public static void stop() {
        running.set(false);
        if (loop != null) handler.removeCallbacks(loop);
    }

    /**
     * Runs one immediate check without changing the periodic schedule; it is still skipped if a
     * check is in flight.
     */
    public static void checkSoon(Context ctx) {
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext();
        ensureChannel(app);
        handler.post(() -> checkOnce(app));
    }

    private static void checkOnce(Context app) {
        // compareAndSet claims the slot atomically, and the finally block below releases it on
        // every path, including early returns and errors.
        if (!checkInFlight.compareAndSet(false, true)) return;
        executor.execute(() -> {
            try {
                SessionManager sm = (CamaApp.getInstance() != null)
                        ? CamaApp.getInstance().getSessionManager() : null;
                // Without a logged-in session and a token, or when offline, the check ends before
                // any network call.
                if (sm == null || !sm.isLoggedIn() || sm.getToken() == null) return;
                if (!NetworkUtils.isOnline(app)) return;

                SyncManager sync = new SyncManager(app);
                int n = sync.pullReturnedDraftsNow();
                // The local scan runs even when nothing new was pulled, so returned drafts already
                // stored still get a notification if they have none yet.
                notifyNewReturns(app);
                if (n > 0) Log.i(TAG, "Pulled " + n + " NEW returned draft(s)");
            } catch (Throwable t) {
                Log.w(TAG, "check failed: " + t.getMessage());
            } finally {
                checkInFlight.set(false);
            }
        });
    }

    /** Stable notification key — one notification per distinct admin return. */
    public static String notifyKey(LocalSubmissionEntity s) {
        // Example: serverId 42 with note "Fix photo" gives "srv:42:n" plus the hex hash of the
        // trimmed note; with no note it is "srv:42"; with only localId "abc" it is "loc:abc". An
        // entity with neither id gets null and is never notified.
        if (s == null) return null;
        String base;
        if (s.serverId != null && s.serverId > 0) {
            base = "srv:" + s.serverId;
        } else if (s.localId != null && !s.localId.isEmpty()) {
            base = "loc:" + s.localId;
        } else {
            return null;
        }
        String note = extractAdminNote(s);
        if (note != null && !note.isEmpty()) {
            // Include note so a new return with new feedback always notifies.
            int noteHash = note.trim().hashCode();
            base = base + ":n" + Integer.toHexString(noteHash);
        }
        return base;
    }

    private static void notifyNewReturns(Context app) {
        try {
            List<LocalSubmissionEntity> all = CamaApp.getInstance().getDatabase()
                    .submissionDao().getAll();
            if (all == null) return;

            SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // The stored set is copied before changes, as SharedPreferences requires; all
            // additions from the scan are saved once at the end.
            Set<String> notified = new HashSet<>(prefs.getStringSet(KEY_NOTIFIED, new HashSet<>()));
            boolean changed = false;

            for (LocalSubmissionEntity s : all) {
                if (s == null || !isAdminReturned(s)) continue;
                String key = notifyKey(s);
                if (key == null || notified.contains(key)) continue;
                String note = extractAdminNote(s);
                // Already recorded under the bare localId and no note sets this return apart: store
                // the key without notifying. A return with a new note always notifies.
                if (s.localId != null && notified.contains(s.localId) && (note == null || note.isEmpty())) {
                    notified.add(key);
                    changed = true;
                    continue;
                }

                String title = "Submission returned for correction";
                // The admin note becomes the notification text; a generic prompt is used when the
                // draft has no note.
                String body = (note != null && !note.isEmpty())
                        ? note
                        : "Admin sent a draft back. Tap to open and fix.";
                showNotification(app, s.localId, key, title, body);
                notified.add(key);
                // The bare localId is also recorded so the check above and markSeenByLocalId can
                // recognise this submission without its note.
                if (s.localId != null) notified.add(s.localId);
                changed = true;
            }

            if (changed) {
                prefs.edit().putStringSet(KEY_NOTIFIED, new HashSet<>(notified)).apply();
            }
        } catch (Throwable t) {
            Log.w(TAG, "notify scan: " + t.getMessage());
        }
    }

    /** Records a returned submission as seen and cancels its notification. */
    public static void markSeen(Context ctx, LocalSubmissionEntity s) {
        if (ctx == null || s == null) return;
        try {
            Context app = ctx.getApplicationContext();
            SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            Set<String> notified = new HashSet<>(prefs.getStringSet(KEY_NOTIFIED, new HashSet<>()));
            boolean changed = false;
            String key = notifyKey(s);
            // Both the full key and the bare localId are recorded, so neither notifyNewReturns
            // path will notify for this return again.
            if (key != null && notified.add(key)) changed = true;
            if (s.localId != null && notified.add(s.localId)) changed = true;
            if (changed) {
                prefs.edit().putStringSet(KEY_NOTIFIED, new HashSet<>(notified)).apply();
            }
            // Cancels even when nothing new was recorded, so a notification still on screen is
            // cleared.
            cancelNotification(app, s.localId, key);
        } catch (Throwable t) {
            Log.w(TAG, "markSeen: " + t.getMessage());
        }
    }

    /** Same as markSeen, looked up by local id. */
    public static void markSeenByLocalId(Context ctx, String localId) {
        if (ctx == null || localId == null || localId.isEmpty()) return;
        try {
            LocalSubmissionEntity s = CamaApp.getInstance().getDatabase()
                    .submissionDao().getByLocalId(localId);
            // When the row exists, the full key including the note hash is derived from it;
            // otherwise only the bare local id can be recorded and cancelled.
            if (s != null) {
                markSeen(ctx, s);
                return;
            }
            Context app = ctx.getApplicationContext();
            SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            Set<String> notified = new HashSet<>(prefs.getStringSet(KEY_NOTIFIED, new HashSet<>()));
            if (notified.add(localId)) {
                prefs.edit().putStringSet(KEY_NOTIFIED, new HashSet<>(notified)).apply();
            }
            cancelNotification(app, localId, null);
        } catch (Throwable t) {
            Log.w(TAG, "markSeenByLocalId: " + t.getMessage());
        }
    }

    // ------------------------------------------------------------------
    // Return detection
    // ------------------------------------------------------------------

    public static boolean isAdminReturned(LocalSubmissionEntity s) {
        if (s == null || s.dataJson == null || s.dataJson.isEmpty()) return false;
        // A missing status counts as "completed", so only rows explicitly marked draft can
        // qualify.
        String status = s.completionStatus != null ? s.completionStatus : "completed";
        if (!"draft".equalsIgnoreCase(status)) return false;
        try {
            JsonObject json = JsonParser.parseString(s.dataJson).getAsJsonObject();
            // An explicit true flag is enough on its own. A false or missing flag falls through to
            // the note check, and parse or type errors fall to false.
            if (json.has("_returned_by_admin")
                    && json.get("_returned_by_admin").getAsBoolean()) {
                return true;
            }
            if (json.has("_admin_review_note")
                    && !json.get("_admin_review_note").isJsonNull()) {
                String n = json.get("_admin_review_note").getAsString();
                return n != null && !n.trim().isEmpty();
            }
        } catch (Exception ignored) {}
        return false;
    }

    public static String extractAdminNote(LocalSubmissionEntity s) {
        if (s == null || s.dataJson == null) return null;
        try {
            JsonObject json = JsonParser.parseString(s.dataJson).getAsJsonObject();
            if (json.has("_admin_review_note")
                    && !json.get("_admin_review_note").isJsonNull()) {
                // The note is returned untrimmed; notifyKey trims it before hashing.
                return json.get("_admin_review_note").getAsString();
            }
        } catch (Exception ignored) {}
        return null;
    }

    // ------------------------------------------------------------------
    // Notifications
    // ------------------------------------------------------------------

    private static void ensureChannel(Context ctx) {
        // Notification channels exist only from Android O. Calling this on every start does not
        // create a duplicate, because creating a channel whose id already exists does not add a
        // second one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                "Returned submissions",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("When admin returns a submission for correction");
        ch.setShowBadge(true);
        nm.createNotificationChannel(ch);
    }

    private static int notificationIdFor(String localId, String key) {
        String seed = key != null ? key : (localId != null ? localId : "x");
        // The remainder lies in -99,999..99,999, abs maps it to 0..99,999, and adding 10,000 gives
        // ids from 10,000 to 109,999; the key is preferred, then the localId, then "x".
        return 10_000 + (Math.abs(seed.hashCode() % 100_000));
    }

    private static void cancelNotification(Context ctx, String localId, String key) {
        try {
            NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
            nm.cancel(notificationIdFor(localId, key));
            // Besides the key-based id, the id derived from localId alone is cancelled, which
            // covers notifications posted without a key.
            if (localId != null) {
                nm.cancel(notificationIdFor(localId, null));
                nm.cancel(10_000 + Math.abs(localId.hashCode() % 100_000));
            }
        } catch (Throwable ignored) {}
    }

    private static void showNotification(Context ctx, String localId, String key,
                                         String title, String body) {
        Intent open = new Intent(ctx, SubmissionListActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtra("highlight_returned", true);
        open.putExtra("focus_local_id", localId);

        // A request code per key keeps a separate PendingIntent for each return;
        // FLAG_UPDATE_CURRENT refreshes the extras if a code repeats.
        int requestCode = key != null ? key.hashCode()
                : (localId != null ? localId.hashCode() : (int) System.currentTimeMillis());
        PendingIntent pi = PendingIntent.getActivity(ctx, requestCode, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setContentIntent(pi);

        try {
            NotificationManagerCompat.from(ctx).notify(notificationIdFor(localId, key), builder.build());
        } catch (SecurityException e) {
            Log.w(TAG, "Notification permission missing");
        } catch (Throwable t) {
            Log.w(TAG, "notify failed: " + t.getMessage());
        }
    }
}
