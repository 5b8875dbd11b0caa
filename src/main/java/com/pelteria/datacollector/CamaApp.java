/*
 * Sets up process-wide state at startup, in this order: crash logging, the database, a session
 * manager, local-data protection and the returned-drafts watcher. A static self-reference lets
 * other code reach the database and session through getInstance(). A connectivity callback turns
 * each return of internet into a debounced, rate-limited sync request. Each event posts a runnable
 * to the main handler, and that runnable enqueues SyncWorker two seconds later unless a newer
 * event replaces it first.
 */
package com.pelteria.datacollector;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelteria.datacollector.database.AppDatabase;
import com.pelteria.datacollector.network.SyncWorker;
import com.pelteria.datacollector.utils.CrashLogger;
import com.pelteria.datacollector.utils.LocalDbSafety;
import com.pelteria.datacollector.utils.ReturnedDraftsWatcher;
import com.pelteria.datacollector.utils.SessionManager;

/**
 * CamaApp – Application singleton providing database and session access.
 */
public class CamaApp extends Application {

    private static final String TAG = "CamaApp";
    /**
     * Assigned in onCreate, so getInstance() returns null until the Application has been created.
     */
    private static CamaApp instance;

    private AppDatabase database;
    private SessionManager sessionManager;
    /**
     * Wall-clock time of the last real enqueue. It starts at 0, so the first qualifying event
     * always passes the 45 s check.
     */
    private long lastAutoSyncAt = 0L;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The most recently posted debounce runnable. It is cancelled and replaced on each new event,
     * so a burst of network events ends in a single enqueue.
     */
    private Runnable pendingSyncRunnable;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that anything calling getInstance() during the rest of onCreate gets
        // this object.
        instance = this;

        // Installed before the database is opened.
        CrashLogger.install(this);

        database = AppDatabase.getInstance(this);
        sessionManager = new SessionManager(this);

        // Protects and backfills local data; failures are only logged.
        try {
            LocalDbSafety.protectAndBackfill(this);
        } catch (Exception e) {
            Log.w(TAG, "LocalDbSafety: " + e.getMessage());
        }

        // Called after sessionManager is assigned, because scheduleAutoSync reads it and returns
        // early while it is null.
        registerNetworkAutoSync();

        // Starts the returned-drafts watcher; failures are ignored.
        try { ReturnedDraftsWatcher.start(this); } catch (Exception ignored) {}
    }

    public static CamaApp getInstance() {
        return instance;
    }

    public AppDatabase getDatabase() {
        return database;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * Re-check sync whenever the phone gets internet again.
     *
     * This connectivity callback is registered only while the app process is
     * alive.
     */
    private void registerNetworkAutoSync() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null) return;

            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();

            cm.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    scheduleAutoSync("network available");
                    try { ReturnedDraftsWatcher.checkSoon(getApplicationContext()); } catch (Exception ignored) {}
                }
                @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                    if (caps == null) return;
                    // Counts as online only when the network has the internet capability and a
                    // Wi-Fi, cellular or Ethernet transport. Changes on any other transport do not
                    // schedule a sync.
                    boolean online = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
                    if (online) {
                        scheduleAutoSync("capabilities online");
                        try { ReturnedDraftsWatcher.checkSoon(getApplicationContext()); } catch (Exception ignored) {}
                    }
                }
            });
            Log.i(TAG, "Network auto-sync callback registered");
        } catch (Exception e) {
            Log.w(TAG, "Could not register network callback: " + e.getMessage());
        }
    }

    private void scheduleAutoSync(String reason) {
        try {
            // A logged-out session never triggers a sync. An exception thrown by the session check
            // is treated the same way.
            if (sessionManager == null || !sessionManager.isLoggedIn()) return;
        } catch (Exception ignored) {
            return;
        }

        long now = System.currentTimeMillis();
        // The timestamp is set only when the runnable runs, not when it is posted. Example: last
        // enqueue at t=100 000 ms; an event at 130 000 is dropped (30 000 < 45 000), while one at
        // 146 000 passes. Events inside the 2 s window before an enqueue pass this check and only
        // reschedule it.
        if (now - lastAutoSyncAt < 45_000L) return; // at most one auto-sync every 45 s

        if (pendingSyncRunnable != null) {
            mainHandler.removeCallbacks(pendingSyncRunnable);
        }
        pendingSyncRunnable = () -> {
            lastAutoSyncAt = System.currentTimeMillis();
            Log.i(TAG, "Auto-sync enqueued (" + reason + ")");
            try {
                SyncWorker.enqueue(getApplicationContext());
            } catch (Exception e) {
                Log.w(TAG, "Auto-sync enqueue failed: " + e.getMessage());
            }
        };
        // Debounce before enqueueing the sync.
        mainHandler.postDelayed(pendingSyncRunnable, 2_000);
    }
}
