/*
 * Shows the signed-in collector's locally stored submissions in a list split into Drafts and
 * Completed tabs, narrowed by a day picker, a search box and four quick filters. Every control
 * only updates a filter field and calls loadList, which reads the database on one background
 * thread, filters and sorts there, and hands the result to SubmissionListAdapter on the UI thread.
 * Tapping a draft opens FormFillActivity to edit it, while per-row actions sync one submission
 * through SyncManager or delete a non-PAP draft. Deleting removes the row on the phone first,
 * queues a server delete in PendingDeletes, then tries several server endpoints in turn and
 * reports the outcome in a toast.
 */
package com.pelteria.datacollector.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelteria.datacollector.CamaApp;
import com.pelteria.datacollector.R;
import com.pelteria.datacollector.adapters.SubmissionListAdapter;
import com.pelteria.datacollector.database.AppDatabase;
import com.pelteria.datacollector.database.LocalSubmissionEntity;
import com.pelteria.datacollector.network.ApiClient;
import com.pelteria.datacollector.network.SyncManager;
import com.pelteria.datacollector.utils.NetworkUtils;
import com.pelteria.datacollector.utils.PendingDeletes;
import com.pelteria.datacollector.utils.ReturnDeliveryStore;
import com.pelteria.datacollector.utils.ReturnedDraftsWatcher;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Response;

/**
 * Filter fields are written by listeners on the UI thread and read by the list loader, so a change
 * takes effect only on the next loadList call.
 */
public class SubmissionListActivity extends AppCompatActivity {

    /**
     * Intent extra with the local id of a submission that is marked seen on open and then
     * highlighted and scrolled to after each list load.
     */
    public static final String EXTRA_FOCUS_LOCAL_ID = "focus_local_id";
    /**
     * Boolean intent extra; when true the Drafts tab is chosen and the adapter is told to
     * highlight returned drafts.
     */
    public static final String EXTRA_HIGHLIGHT_RETURNED = "highlight_returned";

    private AppDatabase db;
    private SubmissionListAdapter adapter;

    /**
     * Both values come only from the launching intent and are pushed into the adapter on every
     * load, so focus and highlight survive filter changes and resumes.
     */
    private String focusLocalId = null;
    private boolean highlightReturned = false;

    // Tab state
    private String currentTab = "draft"; // "draft" or "completed"

    // Filters
    private String dayFilter = null; // "yyyy-MM-dd" or null
    /**
     * May be null if the layout lacks the view; updateDayLabel checks for that.
     */
    private TextView tvDayFilter;
    /**
     * Held trimmed and lower-cased in Locale.US; empty means no text filter.
     */
    private String searchQuery = "";
    /**
     * Applied on top of the tab and day filters; "all", or any value other than the three named
     * ones, lets every row through.
     */
    private String quickFilter = "all"; // all/today/pending/missing_photos
    /**
     * Both dayFilter and each row's timestamp are formatted with the device's default time zone,
     * so a row matches the day it fell on locally.
     */
    private final SimpleDateFormat dayFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    // One thread runs the list loads one after another, so the last load started is the last one
    // shown, and dayFmt is never used by two loads at once.
    private final ExecutorService listLoader = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submission_list);

        db = CamaApp.getInstance().getDatabase();

        RecyclerView rv = findViewById(R.id.recyclerSubmissions);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SubmissionListAdapter();
        rv.setAdapter(adapter);

        // Extras are read before any listener is attached, so the first loadList already knows the
        // focus row.
        Intent in = getIntent();
        if (in != null) {
            highlightReturned = in.getBooleanExtra(EXTRA_HIGHLIGHT_RETURNED, false);
            focusLocalId = in.getStringExtra(EXTRA_FOCUS_LOCAL_ID);
            if (highlightReturned) {
                currentTab = "draft"; // Jump to Drafts tab
                try {
                    TabLayout tabs = findViewById(R.id.tabsCompletion);
                    if (tabs != null && tabs.getTabAt(0) != null) tabs.getTabAt(0).select();
                } catch (Exception ignored) {}
            }
            // Opening with a focus id counts as having seen that returned draft; errors there are
            // swallowed so the screen still opens.
            if (focusLocalId != null && !focusLocalId.isEmpty()) {
                // mark seen safely
                try { ReturnedDraftsWatcher.markSeenByLocalId(this, focusLocalId); } catch (Exception ignored) {}
            }
        }

        // Only a completionStatus of exactly "draft" opens the editor; a null status counts as
        // completed and just shows a toast.
        adapter.setOnItemClickListener(sub -> {
            String cs = sub.completionStatus != null ? sub.completionStatus : "completed";
            if ("draft".equals(cs)) {
                // Marked seen before the editor starts; an error here does not stop the editor
                // from opening.
                try { ReturnedDraftsWatcher.markSeen(this, sub); } catch (Exception ignored) {}

                Intent i = new Intent(this, FormFillActivity.class);
                i.putExtra("form_id", sub.formTemplateId);
                i.putExtra("form_name", sub.formName);
                i.putExtra("edit_local_id", sub.localId);
                startActivity(i);
            } else {
                Toast.makeText(this, "Completed submissions cannot be edited", Toast.LENGTH_SHORT).show();
            }
        });

        // Row actions are method references, so each row hands back its own entity.
        adapter.setOnDeleteDraftListener(this::confirmDeleteDraft);
        adapter.setOnSyncOneListener(this::syncOneSubmission);

        // Tab Setup
        TabLayout tabs = findViewById(R.id.tabsCompletion);
        if (tabs != null) {
            tabs.addTab(tabs.newTab().setText("Drafts"));
            tabs.addTab(tabs.newTab().setText("Completed"));
            // Position 0 is Drafts and any other position Completed, matching the order the two
            // tabs are added above.
            tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override public void onTabSelected(TabLayout.Tab tab) {
                    currentTab = tab.getPosition() == 0 ? "draft" : "completed";
                    loadList();
                }
                @Override public void onTabUnselected(TabLayout.Tab tab) {}
                @Override public void onTabReselected(TabLayout.Tab tab) {}
            });
        }

        tvDayFilter = findViewById(R.id.tvDayFilter);
        TextView btnClearDay = findViewById(R.id.btnClearDay);

        if (tvDayFilter != null) tvDayFilter.setOnClickListener(v -> openDayPicker());
        if (btnClearDay != null) {
            // Clearing resets the label to "All days" and reloads with no day restriction.
            btnClearDay.setOnClickListener(v -> {
                dayFilter = null;
                updateDayLabel();
                loadList();
            });
        }
        // Sets the initial label before any day is chosen.
        updateDayLabel();

        EditText etSearch = findViewById(R.id.etSearch);
        if (etSearch != null) {
            etSearch.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                // Every keystroke starts a fresh load; the single-thread loader runs them in
                // order, so the result for the last typed query is shown last.
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    searchQuery = s != null ? s.toString().trim().toLowerCase(Locale.US) : "";
                    loadList();
                }
                @Override public void afterTextChanged(Editable s) {}
            });
        }
        View btnAll = findViewById(R.id.btnFilterAll);
        View btnToday = findViewById(R.id.btnFilterToday);
        View btnPending = findViewById(R.id.btnFilterPending);
        View btnMissing = findViewById(R.id.btnFilterMissingPhotos);
        // Each quick-filter button replaces the previous choice; quick filters are never combined
        // with each other.
        if (btnAll != null) btnAll.setOnClickListener(v -> { quickFilter = "all"; loadList(); });
        if (btnToday != null) btnToday.setOnClickListener(v -> { quickFilter = "today"; loadList(); });
        if (btnPending != null) btnPending.setOnClickListener(v -> { quickFilter = "pending"; loadList(); });
        if (btnMissing != null) btnMissing.setOnClickListener(v -> { quickFilter = "missing_photos"; loadList(); });

        FloatingActionButton fabSync = findViewById(R.id.fabSync);
        if (fabSync != null) {
            fabSync.setOnClickListener(v -> {
                // Only a successful full sync reloads the list; an error just shows its message.
                new SyncManager(this).syncAll(new SyncManager.SyncCallback() {
                    @Override public void onProgress(String status) {}
                    @Override public void onSuccess(String msg) {
                        Toast.makeText(SubmissionListActivity.this, msg, Toast.LENGTH_SHORT).show();
                        loadList();
                    }
                    @Override public void onError(String err) {
                        Toast.makeText(SubmissionListActivity.this, err, Toast.LENGTH_LONG).show();
                    }
                });
            });
        }

        // Initial load; onResume loads again right after.
        loadList();
    }

    /**
     * Shows the chosen yyyy-MM-dd key, or "All days" when no day filter is set.
     */
    private void updateDayLabel() {
        if (tvDayFilter == null) return;
        tvDayFilter.setText(dayFilter == null ? "All days" : dayFilter);
    }

    /**
     * The picker opens on the filtered day, or on today when none is set or the stored key cannot
     * be parsed.
     */
    private void openDayPicker() {
        Calendar c = Calendar.getInstance();
        if (dayFilter != null) {
            try { c.setTime(dayFmt.parse(dayFilter)); } catch (Exception ignored) {}
        }
        new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
            Calendar picked = Calendar.getInstance();
            // Calendar months are zero-based both here and in the dialog, so the picked month
            // passes straight through; month index 2 formats as 03 in the key.
            picked.set(year, month, dayOfMonth);
            dayFilter = dayFmt.format(picked.getTime());
            updateDayLabel();
            loadList();
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Returns quietly for a null entity or id, or when the adapter already shows that row syncing,
     * so repeated taps start only one request.
     */
    private void syncOneSubmission(LocalSubmissionEntity sub) {
        if (sub == null || sub.localId == null) return;
        if (adapter != null && adapter.isSyncing(sub.localId)) return;

        // The offline check comes before the syncing flag is set, so no row is left marked as
        // syncing when nothing was sent.
        if (!NetworkUtils.isOnline(this)) {
            Toast.makeText(this, "No internet. Connect and try again.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (adapter != null) adapter.setSyncing(sub.localId, true);

        new SyncManager(this).syncOne(sub.localId, new SyncManager.SyncCallback() {
            @Override public void onProgress(String status) {}

            // Both callbacks clear the row's syncing flag before reloading; without that the row
            // would stay busy and every later tap would be ignored by the isSyncing guard.
            @Override public void onSuccess(String msg) {
                if (adapter != null) adapter.setSyncing(sub.localId, false);

                // A null or empty message falls back to a default text.
                Toast.makeText(SubmissionListActivity.this,
                        (msg != null && !msg.isEmpty()) ? msg : "Successfully synced",
                        Toast.LENGTH_SHORT).show();

                loadList();
            }

            @Override public void onError(String err) {
                if (adapter != null) adapter.setSyncing(sub.localId, false);

                Toast.makeText(SubmissionListActivity.this,
                        (err != null) ? err : "Sync failed",
                        Toast.LENGTH_LONG).show();

                loadList();
            }
        });
    }

    /**
     * Deletion is allowed only for drafts whose trimmed, lower-cased form name contains none of
     * "pap", "compensation" or "kangankunde"; every other name, empty included, passes. E.g. "CMC
     * Form 1" passes while "PAP Survey" is refused. The status test ignores case, but a null
     * status counts as completed and is refused.
     */
    private void confirmDeleteDraft(LocalSubmissionEntity sub) {
        if (sub == null || sub.localId == null) return;
        String fn = sub.formName != null ? sub.formName.trim().toLowerCase(Locale.US) : "";
        boolean isPap = fn.contains("pap") || fn.contains("compensation") || fn.contains("kangankunde");
        boolean isCmc = !isPap;
        if (!fn.isEmpty() && !fn.contains("cmc")
                && !(fn.contains("property") && fn.contains("inspection"))
                && !fn.contains("form 1") && !fn.contains("form1")
                && !fn.contains("form 2") && !fn.contains("form2")
                && isPap) isCmc = false;
        String cs = sub.completionStatus != null ? sub.completionStatus : "completed";
        if (!"draft".equalsIgnoreCase(cs) || !isCmc || isPap) {
            Toast.makeText(this, "Only CMC form drafts can be deleted here", Toast.LENGTH_SHORT).show();
            return;
        }
        // Nothing is deleted until the user confirms; Cancel leaves the draft untouched.
        new AlertDialog.Builder(this)
                .setTitle("Delete draft?")
                .setMessage("This removes the draft from this phone and from the server (if already synced).")
                .setPositiveButton("Delete", (d, w) -> deleteDraft(sub))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** True when the response is successful and doesn't report deleted==false or "not found". */
    private static boolean responseReallyDeleted(Response<JsonObject> resp) {
        // A non-null "deleted" field decides alone; otherwise a "message" containing "not found"
        // in any case means nothing was removed; otherwise a successful reply counts. E.g. 200
        // with {"deleted":false} gives false, 200 with {"message":"Not Found"} gives false, 200
        // with an empty body gives true.
        if (resp == null || !resp.isSuccessful()) return false;
        try {
            JsonObject b = resp.body();
            if (b != null && b.has("deleted") && !b.get("deleted").isJsonNull()) {
                return b.get("deleted").getAsBoolean();
            }
            if (b != null && b.has("message") && !b.get("message").isJsonNull()) {
                String m = b.get("message").getAsString();
                if (m != null && m.toLowerCase(Locale.US).contains("not found")) return false;
            }
            return true;
        } catch (Exception ignored) {
            // Reached when reading a field throws, e.g. "deleted" holding an object; the result
            // then falls back to isSuccessful, which is already known to be true here.
            return resp.isSuccessful();
        }
    }

    /**
     * Runs the whole delete on its own background thread: local soft delete, bookkeeping, a
     * returned-draft acknowledgement, then server attempts, then one toast and a reload on the UI
     * thread. Each step swallows its own errors so one failure never skips the later steps.
     */
    private void deleteDraft(LocalSubmissionEntity sub) {
        Executors.newSingleThreadExecutor().execute(() -> {
            // 1) Remove locally IMMEDIATELY so user sees it gone.
            try {
                // Stamped with the current time and done before any network call, so a failing or
                // slow server step cannot leave the draft in place on the phone.
                db.submissionDao().softDelete(sub.localId, System.currentTimeMillis());
            } catch (Exception ignored) {}

            // 2) Record delete/consumed for returned-draft flows + queue server delete.
            try { ReturnDeliveryStore.markDeleted(this, sub.serverId, sub.localId); } catch (Exception ignored) {}
            try {
                // Queued before trying the server, so if every attempt below fails a later sync
                // can still retry; the entry is removed only once the server confirms.
                if (sub.localId != null) PendingDeletes.enqueue(this, sub.localId, sub.serverId);
            } catch (Exception ignored) {}
            try {
                // Acknowledges the returned draft with one-element "ids" and "local_ids" lists,
                // "ids" left empty when there is no server id; the response is not checked.
                if (NetworkUtils.isOnline(this)) {
                    String t = CamaApp.getInstance().getSessionManager().getToken();
                    if (t != null) {
                        JsonObject ack = new JsonObject();
                        JsonArray ids = new JsonArray();
                        if (sub.serverId != null) ids.add(sub.serverId);
                        ack.add("ids", ids);
                        JsonArray locs = new JsonArray();
                        if (sub.localId != null) locs.add(sub.localId);
                        ack.add("local_ids", locs);
                        ApiClient.getService()
                                .ackReturnedDrafts("Bearer " + t, ack)
                                .execute();
                    }
                }
            } catch (Exception ignored) {}

            // These feed the final toast: lastHttp holds the status of the most recent request and
            // lastErr the latest error text, which a later success clears.
            boolean online = false;
            boolean serverDone = false;
            int lastHttp = 0;
            String lastErr = null;
            try {
                online = NetworkUtils.isOnline(this);
                if (online) {
                    String token = CamaApp.getInstance().getSessionManager().getToken();
                    if (token != null) {
                        String auth = "Bearer " + token;

                        // A) local_id: first request, then POST variant if it failed
                        if (sub.localId != null && !sub.localId.isEmpty()) {
                            try {
                                Response<JsonObject> r1 = ApiClient.getService()
                                        .deleteSubmissionByLocalId(auth, sub.localId).execute();
                                lastHttp = r1.code();
                                if (responseReallyDeleted(r1)) {
                                    serverDone = true;
                                } else {
                                    // The first call's error body is kept here because the POST
                                    // variant's own error body is not read in this branch.
                                    if (r1.errorBody() != null) {
                                        try { lastErr = r1.errorBody().string(); } catch (Exception ignored) {}
                                    }
                                    Response<JsonObject> r2 = ApiClient.getService()
                                            .deleteSubmissionByLocalIdPost(auth, sub.localId).execute();
                                    lastHttp = r2.code();
                                    if (responseReallyDeleted(r2)) {
                                        serverDone = true;
                                        lastErr = null;
                                    }
                                }
                            } catch (Exception e) {
                                lastErr = e.getMessage();
                            }
                        }

                        // B) server_id: first request, then POST variant if it failed
                        if (!serverDone && sub.serverId != null && sub.serverId > 0) {
                            try {
                                Response<JsonObject> s1 = ApiClient.getService()
                                        .deleteMySubmissionById(auth, sub.serverId).execute();
                                lastHttp = s1.code();
                                if (responseReallyDeleted(s1)) {
                                    serverDone = true;
                                    lastErr = null;
                                } else {
                                    Response<JsonObject> s2 = ApiClient.getService()
                                            .deleteMySubmissionByIdPost(auth, sub.serverId).execute();
                                    lastHttp = s2.code();
                                    if (responseReallyDeleted(s2)) {
                                        serverDone = true;
                                        lastErr = null;
                                    } else if (s2.errorBody() != null) {
                                        try { lastErr = s2.errorBody().string(); } catch (Exception ignored) {}
                                    } else if (s1.body() != null) {
                                        lastErr = String.valueOf(s1.body());
                                    }
                                }
                            } catch (Exception e) {
                                lastErr = e.getMessage();
                            }
                        }

                        // As a last attempt the whole pending-delete queue is flushed. The server
                        // side counts as done only if the flush cleared this draft's own entry.
                        if (!serverDone) {
                            try {
                                int flushed = new SyncManager(this).flushPendingDeletesNow();
                                // A positive flush count alone is not enough: if this draft's
                                // local id is still queued afterwards, serverDone stays false.
                                if (flushed > 0 && !PendingDeletes.containsLocalId(this, sub.localId)) serverDone = true;
                            } catch (Exception ignored) {}
                        }
                    }
                }
            } catch (Exception e) {
                lastErr = e.getMessage();
            }

            // The queued entry is dropped only on confirmed server deletion; otherwise it stays
            // for the next sync to retry.
            if (online && serverDone) {
                PendingDeletes.removeMatching(this, sub.localId, sub.serverId);
            }

            // Effectively final copies for the UI lambda, since the originals are reassigned
            // above.
            boolean finalOnline = online;
            boolean finalServerDone = serverDone;
            int finalLastHttp = lastHttp;
            String finalLastErr = lastErr;
            runOnUiThread(() -> {
                String msg;
                // Three outcomes: offline, confirmed on the server, or failed while online. The
                // failure text adds the last HTTP code when one was received and the error text
                // only when it is 1 to 119 characters long, keeping the toast short.
                if (!finalOnline) {
                    msg = "Draft deleted on phone. Will remove on server when online.";
                } else if (finalServerDone) {
                    msg = "Draft deleted on phone and server.";
                } else {
                    msg = "Draft deleted on phone. Server remove failed"
                            + (finalLastHttp > 0 ? " (HTTP " + finalLastHttp + ")" : "")
                            + " — will retry on next sync.";
                    if (finalLastErr != null && finalLastErr.length() > 0 && finalLastErr.length() < 120) {
                        msg += " " + finalLastErr;
                    }
                }
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                // Reloads after the toast so the list reflects the soft delete.
                loadList();
            });
        });
    }

    @Override
    protected void onResume() {
        // Do not mark seen here.
        try { ReturnedDraftsWatcher.checkSoon(this); } catch (Exception ignored) {}
        super.onResume();
        // Reloading on every resume makes changes made while another screen was in front show up
        // here.
        loadList();
    }

    /**
     * Always rebuilds from the database instead of refiltering the shown rows, so every control
     * funnels through here; filtering and sorting run on listLoader and only publishing runs on
     * the UI thread.
     */
    private void loadList() {
        listLoader.execute(() -> {
            List<LocalSubmissionEntity> base;
            try {
                // Rows are scoped to collector and tenant when both ids are positive, to the
                // collector alone when only the user id is positive, and unscoped otherwise; any
                // error, from the session or the scoped query, falls back to all rows.
                int userId = CamaApp.getInstance().getSessionManager().getUserId();
                int tenantId = CamaApp.getInstance().getSessionManager().getTenantId();
                if (userId > 0 && tenantId > 0) {
                    base = db.submissionDao().getAllForCollectorAndTenant(userId, tenantId);
                } else if (userId > 0) {
                    base = db.submissionDao().getAllForCollector(userId);
                } else {
                    base = db.submissionDao().getAll();
                }
            } catch (Throwable t) {
                base = db.submissionDao().getAll();
            }

            List<LocalSubmissionEntity> filtered = new ArrayList<>();
            // Today's key is computed once per load, so every row in one pass compares against the
            // same day.
            String todayStr = dayFmt.format(new Date());
            if (base != null) {
                for (LocalSubmissionEntity s : base) {
                    // Status is trimmed and lower-cased, and anything other than "draft", null
                    // included, is bucketed as completed; e.g. " Draft " lands in Drafts and
                    // "submitted" in Completed.
                    String cs = s.completionStatus != null ? s.completionStatus.trim().toLowerCase() : "completed";
                    if (!"draft".equals(cs)) cs = "completed";

                    // Filter by Tab
                    if (!currentTab.equals(cs)) continue;

                    // The list time is createdAt, falling back to updatedAt when createdAt is 0 or
                    // negative; the day checks and the sort below both use it.
                    long listTs = s.createdAt > 0 ? s.createdAt : s.updatedAt;

                    if (dayFilter != null) {
                        String day = dayFmt.format(new Date(listTs));
                        if (!dayFilter.equals(day)) continue;
                    }
                    // The day picker and Today both apply when set, so picking another day while
                    // Today is active shows no rows.
                    if ("today".equals(quickFilter)) {
                        if (!todayStr.equals(dayFmt.format(new Date(listTs)))) continue;
                    } else if ("pending".equals(quickFilter)) {
                        // Pending matches the sync status field, ignoring case, not the completion
                        // status.
                        if (!"pending".equalsIgnoreCase(s.status)) continue;
                    } else if ("missing_photos".equals(quickFilter)) {
                        if (!hasBrokenLocalPhotos(s)) continue;
                    }

                    // A plain substring test over the raw data JSON, property type and form name
                    // joined with spaces, so JSON keys match too; e.g. the query "owner" matches
                    // any row whose data has an "owner" field.
                    if (searchQuery != null && !searchQuery.isEmpty()) {
                        String hay = ((s.dataJson != null ? s.dataJson : "") + " "
                                + (s.propertyType != null ? s.propertyType : "") + " "
                                + (s.formName != null ? s.formName : "")).toLowerCase(Locale.US);
                        if (!hay.contains(searchQuery)) continue;
                    }
                    filtered.add(s);
                }
            }

            // Newest first by the same list time; Long.compare avoids the overflow that
            // subtracting two timestamps could cause.
            Collections.sort(filtered, (a, b) -> {
                long ta = a.createdAt > 0 ? a.createdAt : a.updatedAt;
                long tb = b.createdAt > 0 ? b.createdAt : b.updatedAt;
                return Long.compare(tb, ta);
            });

            runOnUiThread(() -> {
                // Highlight and focus are set before setItems so the new rows are bound with the
                // current values.
                adapter.setHighlightReturned(highlightReturned);
                adapter.setFocusLocalId(focusLocalId);
                adapter.setItems(filtered);

                // Scrolls to the focus row after every load while it is in the filtered list; when
                // filters hide it the index is negative and no scroll happens.
                if (focusLocalId != null) {
                    try {
                        RecyclerView rv = findViewById(R.id.recyclerSubmissions);
                        int idx = adapter.indexOfLocalId(focusLocalId);
                        if (rv != null && idx >= 0) rv.scrollToPosition(idx);
                    } catch (Exception ignored) {}
                }
            });
        });
    }

    /**
     * True when any photo entry names a local file that does not exist. Entries may be objects,
     * read from "url" or else "path", or plain strings; entries with neither key, and paths
     * starting with "http" or "/uploads", are skipped as remote. E.g. ["/uploads/a.jpg",
     * {"path":"/data/p.jpg"}] is broken only if /data/p.jpg is not a file.
     */
    private static boolean hasBrokenLocalPhotos(LocalSubmissionEntity s) {
        if (s == null || s.photosJson == null) return false;
        try {
            JsonArray arr = JsonParser.parseString(s.photosJson).getAsJsonArray();
            for (int i = 0; i < arr.size(); i++) {
                JsonElement el = arr.get(i);
                String path = null;
                if (el != null && el.isJsonObject()) {
                    JsonObject o = el.getAsJsonObject();
                    if (o.has("url")) path = o.get("url").getAsString();
                    else if (o.has("path")) path = o.get("path").getAsString();
                } else if (el != null && el.isJsonPrimitive()) {
                    path = el.getAsString();
                }
                if (path == null) continue;
                if (path.startsWith("http") || path.startsWith("/uploads")) continue;
                if (!new File(path).isFile()) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }
}
