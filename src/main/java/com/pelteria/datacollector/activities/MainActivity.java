/*
 * Home screen for a signed-in collector. Without a session it hands off to the login screen;
 * otherwise it wires the buttons, the bottom navigation and the form list to their screens.
 * Dashboard counts come from SyncQueueStats and the form list from the local database. Both are
 * read on a background executor and posted back with runOnUiThread. Pull-to-refresh or the Sync
 * button runs SyncManager.syncAll, whose callbacks stop the spinner and reload the views. Each
 * resume refreshes both views again and, when online, pulls returned drafts from the server before
 * refreshing the counts.
 */
package com.pelteria.datacollector.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelteria.datacollector.CamaApp;
import com.pelteria.datacollector.R;
import com.pelteria.datacollector.adapters.FormListAdapter;
import com.pelteria.datacollector.database.AppDatabase;
import com.pelteria.datacollector.database.LocalFormEntity;
import com.pelteria.datacollector.network.SyncManager;
import com.pelteria.datacollector.utils.LocalDbSafety;
import com.pelteria.datacollector.utils.NetworkUtils;
import com.pelteria.datacollector.utils.ReturnedDraftsWatcher;
import com.pelteria.datacollector.utils.SessionManager;
import com.pelteria.datacollector.utils.SyncLog;
import com.pelteria.datacollector.utils.SyncQueueStats;

import java.util.List;

public class MainActivity extends AppCompatActivity {

    private SessionManager session;
    private TextView tvWelcome, tvPending, tvOnline;
    private TextView tvCountCompleted, tvCountDrafts, tvSyncDetail, tvLastSync;
    private TextView tvEndOfDay;
    private RecyclerView recyclerForms;
    private FormListAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private AppDatabase db;
    // Shared by the status, form and returned-draft loads; its idle threads end after a minute
    // instead of one new thread being left behind per call.
    private final java.util.concurrent.ExecutorService background =
            java.util.concurrent.Executors.newCachedThreadPool();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Watch for returned drafts.
        try { ReturnedDraftsWatcher.start(this); } catch (Exception ignored) {}

        // Session and database come from the application singleton, so this screen shares them
        // with the other screens rather than owning them.
        session = CamaApp.getInstance().getSessionManager();
        db = CamaApp.getInstance().getDatabase();

        // Without a login the activity starts LoginActivity and returns before any view is looked
        // up, so none of the view fields or listeners below are set in that case.
        if (!session.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // Protect and backfill locally saved data in the background.
        java.util.concurrent.Executors.newSingleThreadExecutor().execute(() -> {
            // Any failure in the backfill is swallowed, so it cannot stop the home screen from
            // opening.
            try { LocalDbSafety.protectAndBackfill(this); } catch (Exception ignored) {}
        });

        tvWelcome = findViewById(R.id.tvWelcome);
        tvPending = findViewById(R.id.tvPending);
        tvOnline = findViewById(R.id.tvOnline);
        tvCountCompleted = findViewById(R.id.tvCountCompleted);
        tvCountDrafts = findViewById(R.id.tvCountDrafts);
        tvSyncDetail = findViewById(R.id.tvSyncDetail);
        tvLastSync = findViewById(R.id.tvLastSync);
        tvEndOfDay = findViewById(R.id.tvEndOfDay);
        recyclerForms = findViewById(R.id.recyclerForms);
        swipeRefresh = findViewById(R.id.swipeRefresh);

        View btnSync = findViewById(R.id.btnSync);
        View btnSubmissions = findViewById(R.id.btnSubmissions);
        View btnSettings = findViewById(R.id.btnSettings);
        View btnPlotMap = findViewById(R.id.btnPlotMap);
        View btnHomeSupport = findViewById(R.id.btnHomeSupport);
        View tileNew = findViewById(R.id.tileNewInspection);
        View navHome = findViewById(R.id.navHome);
        View navSubmissions = findViewById(R.id.navSubmissions);
        View navSettings = findViewById(R.id.navSettings);

        tvWelcome.setText("Hello, " + session.getFullName());

        // Long-press "Pending" to clear queued deletes when the phone
        // counter is stuck from old deleted drafts.
        View.OnLongClickListener clearStuckDeletes = v -> {
            // n is the size of the queue PendingDeletes keeps; zero or less ends with a toast and
            // no dialog.
            int n = com.pelteria.datacollector.utils.PendingDeletes.count(this);
            if (n <= 0) {
                android.widget.Toast.makeText(this, "No pending deletes",
                        android.widget.Toast.LENGTH_SHORT).show();
                return true;
            }
            // Nothing is cleared until the user confirms. updateStatus afterwards recomputes the
            // Pending count, so the emptied queue shows at once.
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("Clear pending deletes?")
                    .setMessage(n + " queued delete(s). This only clears the phone "
                            + "counter. Use when old deletes are stuck after the drafts "
                            + "were already removed.")
                    .setPositiveButton("Clear", (d, w) -> {
                        com.pelteria.datacollector.utils.PendingDeletes.clearAll(this);
                        android.widget.Toast.makeText(this, "Pending deletes cleared",
                                android.widget.Toast.LENGTH_SHORT).show();
                        updateStatus();
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        };
        // The pending count and the sync detail line share one handler, so a long press on either
        // opens the same dialog.
        if (tvPending != null) tvPending.setOnLongClickListener(clearStuckDeletes);
        if (tvSyncDetail != null) tvSyncDetail.setOnLongClickListener(clearStuckDeletes);

        recyclerForms.setLayoutManager(new LinearLayoutManager(this));
        // Tapping a form opens FormFillActivity with the form's id and name as the extras form_id
        // and form_name.
        adapter = new FormListAdapter(form -> {
            Intent i = new Intent(this, FormFillActivity.class);
            i.putExtra("form_id", form.id);
            i.putExtra("form_name", form.name);
            startActivity(i);
        });
        recyclerForms.setAdapter(adapter);

        swipeRefresh.setColorSchemeColors(Color.parseColor("#087F8C"));
        swipeRefresh.setProgressBackgroundColorSchemeColor(Color.WHITE);
        // Pull-to-refresh and the Sync button both go through doSync, which also turns the spinner
        // on when the sync starts from the button.
        swipeRefresh.setOnRefreshListener(this::doSync);

        btnSync.setOnClickListener(v -> doSync());
        btnSubmissions.setOnClickListener(v ->
            startActivity(new Intent(this, SubmissionListActivity.class)));
        // The plot map and support buttons are optional in the layout, so they are wired only when
        // they are present.
        if (btnPlotMap != null) {
            btnPlotMap.setOnClickListener(v ->
                    startActivity(new Intent(this, MapInspectActivity.class)));
        }
        if (btnHomeSupport != null) {
            btnHomeSupport.setOnClickListener(v ->
                    com.pelteria.datacollector.utils.SupportHelper.openWhatsAppSupport(this));
        }
        btnSettings.setOnClickListener(v ->
            startActivity(new Intent(this, SettingsActivity.class)));
        // Long-press Settings → Recycle bin (restore deleted drafts)
        btnSettings.setOnLongClickListener(v -> {
            startActivity(new Intent(this, RecycleBinActivity.class));
            return true;
        });
        findViewById(R.id.btnCreateForm).setOnClickListener(v ->
                startActivity(new Intent(this, FormBuilderActivity.class)));
        findViewById(R.id.btnLogout).setOnClickListener(v -> SettingsActivity.logout(this));

        // The adapter count is what the list currently holds. Before loadForms has posted its
        // first result it is zero, so an early tap shows the "No forms yet" toast.
        tileNew.setOnClickListener(v -> {
            if (adapter.getItemCount() > 0) {
                recyclerForms.smoothScrollToPosition(0);
                Toast.makeText(this, "Select a form below to start",
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "No forms yet — tap Sync", Toast.LENGTH_SHORT).show();
            }
        });
        // Home is the current screen, so its tab does nothing.
        navHome.setOnClickListener(v -> { });
        navSubmissions.setOnClickListener(v ->
            startActivity(new Intent(this, SubmissionListActivity.class)));
        navSettings.setOnClickListener(v ->
            startActivity(new Intent(this, SettingsActivity.class)));
        if (navSettings != null) {
            // Mirrors the Settings button: a long press on the Settings tab opens the recycle bin
            // instead.
            navSettings.setOnLongClickListener(v -> {
                startActivity(new Intent(this, RecycleBinActivity.class));
                return true;
            });
        }

        // First fill of counters and forms; onResume, which follows onCreate, runs both loads
        // again.
        updateStatus();
        loadForms();
    }

    @Override
    protected void onResume() {
        try {
            // Presence reporting is told this screen is "main". Any Throwable from it is ignored,
            // so it cannot stop the resume.
            com.pelteria.datacollector.utils.PresenceReporter.setActivity("main");
            com.pelteria.datacollector.utils.PresenceReporter.start(this);
        } catch (Throwable ignored) {}
        super.onResume();
        if (session != null) session.touchActivity();
        updateStatus();
        loadForms();
        // The returned-draft pull needs the network, so an offline resume only refreshes local
        // state.
        if (NetworkUtils.isOnline(this)) {
            background.execute(() -> {
                try {
                    // n is the count pullReturnedDraftsNow returns. With n = 0 no toast shows, but
                    // the counts are still refreshed.
                    int n = new SyncManager(this).pullReturnedDraftsNow();
                    com.pelteria.datacollector.utils.ReturnedDraftsWatcher.checkSoon(this);
                    runOnUiThread(() -> {
                        if (n > 0) {
                            Toast.makeText(this,
                                    n + " new returned draft(s) ready for correction",
                                    Toast.LENGTH_LONG).show();
                        }
                        updateStatus();
                    });
                } catch (Exception e) {
                    // A failed pull still refreshes the counts and shows no message to the user.
                    runOnUiThread(this::updateStatus);
                }
            });
        }
        // Scroll to the form list when the launching intent asks for it
        if (getIntent() != null && getIntent().getBooleanExtra("scroll_to_forms", false)) {
            // Removing the extra makes the scroll happen once per intent rather than on every
            // later resume.
            getIntent().removeExtra("scroll_to_forms");
            if (recyclerForms != null) {
                // post queues the scroll on the UI thread's message loop, so it runs after the
                // work already pending there.
                recyclerForms.post(() -> recyclerForms.smoothScrollToPosition(0));
            }
        }
    }

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent in the following onResume return this intent, so a
        // scroll_to_forms extra on a relaunch is seen.
        setIntent(intent);
    }

    /**
     * The online label and last-sync label are set at once. Queue stats are computed on the
     * background executor each call, then posted back to the UI.
     */
    private void updateStatus() {
        boolean online = NetworkUtils.isOnline(this);
        // The online state is read once per call; it is not watched, so the label changes only
        // when updateStatus runs again.
        tvOnline.setText(online ? "Online" : "Offline");
        if (tvLastSync != null) tvLastSync.setText(SyncLog.lastSuccessLabel(this));
        background.execute(() -> {
            SyncQueueStats stats = SyncQueueStats.compute(this);
            runOnUiThread(() -> {
                // totalPending feeds the Pending counter, while drafts and completed fill their
                // own tiles; pendingLine gives the longer breakdown.
                tvPending.setText(String.valueOf(stats.totalPending()));
                tvCountDrafts.setText(String.valueOf(stats.drafts));
                tvCountCompleted.setText(String.valueOf(stats.completed));
                if (tvSyncDetail != null) tvSyncDetail.setText(stats.pendingLine());
                if (tvEndOfDay != null) {
                    // The end-of-day line is hidden only when drafts and pending are both zero or
                    // less. For example, drafts 0 and pending 2 keeps it visible with
                    // endOfDayLine.
                    if (stats.drafts <= 0 && stats.totalPending() <= 0) {
                        tvEndOfDay.setVisibility(View.GONE);
                    } else {
                        tvEndOfDay.setVisibility(View.VISIBLE);
                        tvEndOfDay.setText(stats.endOfDayLine());
                    }
                }
            });
        });
    }

    private void loadForms() {
        background.execute(() -> {
            // Forms for this tenant, or all active forms when no tenant is set.
            int tenantId = 0;
            // A failing tenant lookup leaves tenantId at 0, which falls back to every active form.
            try { tenantId = session.getTenantId(); } catch (Exception ignored) {}
            List<LocalFormEntity> forms = tenantId > 0
                    ? db.formDao().getActiveForTenant(tenantId)
                    : db.formDao().getAllActive();
            // The list is handed to the adapter on the UI thread, because the RecyclerView must be
            // updated there.
            runOnUiThread(() -> adapter.setForms(forms));
        });
    }

    private void doSync() {
        swipeRefresh.setRefreshing(true);
        // The start, each progress status and any error are appended to SyncLog, whose
        // last-success label is shown in tvLastSync.
        SyncLog.append(this, "Manual sync started");
        new SyncManager(this).syncAll(new SyncManager.SyncCallback() {
            @Override
            public void onSuccess(String message) {
                // Success refreshes both the counts and the form list, since a sync can bring new
                // forms; an error refreshes only the counts.
                swipeRefresh.setRefreshing(false);
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                updateStatus();
                loadForms();
            }
            @Override
            public void onError(String error) {
                swipeRefresh.setRefreshing(false);
                SyncLog.append(MainActivity.this, "ERROR: " + error);
                Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG).show();
                updateStatus();
            }
            @Override
            public void onProgress(String status) {
                SyncLog.append(MainActivity.this, status);
            }
        });
    }
}
