/*
 * Lists soft-deleted submissions from the local database. The user can restore one, delete one
 * permanently, or purge the whole list. The screen is built in code: a header, two action buttons,
 * an empty-state label and a scrolling column of cards. Every query and write runs on the
 * background executor and reports back through runOnUiThread. Successful actions call load again,
 * so the list is rebuilt from the database rather than patched in place. The same user-id rule
 * decides which rows are listed and which rows Empty bin removes.
 */
package com.pelteria.datacollector.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pelteria.datacollector.CamaApp;
import com.pelteria.datacollector.database.AppDatabase;
import com.pelteria.datacollector.database.LocalSubmissionEntity;
import com.pelteria.datacollector.utils.SessionManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Recycle bin — restore or permanently delete soft-deleted submissions. */
public class RecycleBinActivity extends AppCompatActivity {

    private AppDatabase db;
    private SessionManager session;
    private LinearLayout list;
    private TextView empty;
    /**
     * SimpleDateFormat is not thread-safe. Here it is used only in card, which runs on the UI
     * thread through bind.
     */
    private final SimpleDateFormat fmt =
            new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    /** Runs every load and action; its idle threads end after a minute. */
    private final ExecutorService background = Executors.newCachedThreadPool();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = CamaApp.getInstance().getSessionManager();
        db = CamaApp.getInstance().getDatabase();

        // The layout is built in code; dp turns each size into pixels for the screen density.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(16), dp(16), dp(16));
        root.setBackgroundColor(0xFFF1F5F9);

        TextView title = new TextView(this);
        title.setText("Recycle bin");
        title.setTextSize(22.f);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(0xFF0F172A);
        root.addView(title);

        TextView sub = new TextView(this);
        sub.setText("Deleted drafts and records stay here. Restore brings them back.");
        sub.setTextSize(13.f);
        sub.setTextColor(0xFF64748B);
        sub.setPadding(0, dp(4), 0, dp(12));
        root.addView(sub);

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        Button btnRefresh = btn("Refresh", 0xFF0F2744);
        Button btnEmpty = btn("Empty bin", 0xFFB91C1C);
        actions.addView(btnRefresh);
        actions.addView(btnEmpty);
        root.addView(actions);

        empty = new TextView(this);
        empty.setText("Recycle bin is empty");
        empty.setTextColor(0xFF94A3B8);
        empty.setPadding(0, dp(24), 0, 0);
        empty.setVisibility(View.GONE);
        root.addView(empty);

        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        // Height 0 with weight 1 lets the scroll view take whatever height the header, buttons and
        // empty label leave.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        root.addView(scroll, lp);

        setContentView(root);

        btnRefresh.setOnClickListener(v -> load());
        btnEmpty.setOnClickListener(v -> confirmEmpty());
        // First fill of the list; the Refresh button repeats the same load.
        load();
    }

    /**
     * Width 0 with weight 1 splits the actions row evenly between the buttons, and the right and
     * bottom margins of 8dp space them apart.
     */
    private Button btn(String text, int bg) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextColor(0xFFFFFFFF);
        b.setBackgroundColor(bg);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        p.setMargins(0, 0, dp(8), dp(8));
        b.setLayoutParams(p);
        return b;
    }

    private int dp(int v) {
        // Multiplies by the display density and rounds. For example, 16 at density 2.75 gives 44
        // pixels.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private void load() {
        background.execute(() -> {
            List<LocalSubmissionEntity> rows;
            try {
                // With a user id above 0, only that collector's deleted rows are shown; otherwise
                // all deleted rows are. A query error shows a toast and leaves the list as it was.
                int uid = session.getUserId();
                if (uid > 0) {
                    rows = db.submissionDao().getDeletedForCollector(uid);
                } else {
                    rows = db.submissionDao().getDeleted();
                }
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Could not load the bin", Toast.LENGTH_SHORT).show());
                return;
            }
            List<LocalSubmissionEntity> finalRows = rows;
            runOnUiThread(() -> bind(finalRows));
        });
    }

    /**
     * Rebuilds the column from scratch on each call. A null or empty list shows only the empty
     * label.
     */
    private void bind(List<LocalSubmissionEntity> rows) {
        list.removeAllViews();
        if (rows == null || rows.isEmpty()) {
            empty.setVisibility(View.VISIBLE);
            return;
        }
        empty.setVisibility(View.GONE);
        for (LocalSubmissionEntity s : rows) {
            list.addView(card(s));
        }
    }

    private View card(LocalSubmissionEntity s) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(12), dp(12), dp(12), dp(12));
        card.setBackgroundColor(0xFFFFFFFF);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.bottomMargin = dp(10);
        card.setLayoutParams(clp);

        String owner = "-";
        try {
            // The contains check skips parsing when "owner" does not appear in the text, and
            // owner_name wins over owner. Bad JSON or a value that is not a string is caught, and
            // owner stays "-".
            if (s.dataJson != null && s.dataJson.contains("owner")) {
                JsonObject o = JsonParser.parseString(s.dataJson).getAsJsonObject();
                if (o.has("owner_name")) owner = o.get("owner_name").getAsString();
                else if (o.has("owner")) owner = o.get("owner").getAsString();
            }
        } catch (Exception ignored) { }
        // Only an empty owner value falls back, to formName and then to "Submission"; the default
        // "-" stays when no owner key was read.
        if (owner == null || owner.isEmpty()) owner = s.formName != null ? s.formName : "Submission";

        TextView t1 = new TextView(this);
        t1.setText(owner);
        t1.setTextSize(16.f);
        t1.setTypeface(null, Typeface.BOLD);
        t1.setTextColor(0xFF0F172A);
        card.addView(t1);

        TextView t2 = new TextView(this);
        // Joins status, deletion time and form name with middle dots. An em dash stands in for a
        // missing status or a deletedAt of 0 or less.
        t2.setText((s.completionStatus != null ? s.completionStatus : "\u2014")
                + " \u00b7 deleted " + (s.deletedAt > 0 ? fmt.format(new Date(s.deletedAt)) : "\u2014")
                + (s.formName != null ? " \u00b7 " + s.formName : ""));
        t2.setTextSize(12.f);
        t2.setTextColor(0xFF64748B);
        card.addView(t2);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(8), 0, 0);
        Button restore = new Button(this);
        restore.setText("Restore");
        restore.setAllCaps(false);
        // Each card's buttons capture its localId, so an action always targets the row it was
        // built for.
        restore.setOnClickListener(v -> doRestore(s.localId));
        row.addView(restore);
        Button purge = new Button(this);
        purge.setText("Delete forever");
        purge.setAllCaps(false);
        purge.setTextColor(0xFFB91C1C);
        purge.setOnClickListener(v -> confirmPurge(s.localId));
        row.addView(purge);
        card.addView(row);

        return card;
    }

    private void doRestore(String localId) {
        background.execute(() -> {
            try {
                // restore receives the local id and the current time in milliseconds. On failure a
                // toast shows and the list is not reloaded.
                db.submissionDao().restore(localId, System.currentTimeMillis());
                runOnUiThread(() -> {
                    Toast.makeText(this, "Restored", Toast.LENGTH_SHORT).show();
                    load();
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Restore failed", Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Nothing is deleted until Delete is pressed in the dialog; Cancel just closes it.
     */
    private void confirmPurge(String localId) {
        new AlertDialog.Builder(this)
                .setTitle("Delete forever?")
                .setMessage("This cannot be undone.")
                .setPositiveButton("Delete", (d, w) ->
                        background.execute(() -> {
                            try {
                                // A failed purge shows a toast and leaves the list as it was.
                                db.submissionDao().purgeDeleted(localId);
                                runOnUiThread(this::load);
                            } catch (Exception e) {
                                runOnUiThread(() -> Toast.makeText(this, "Delete failed", Toast.LENGTH_SHORT).show());
                            }
                        }))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void confirmEmpty() {
        new AlertDialog.Builder(this)
                .setTitle("Empty recycle bin?")
                .setMessage("Permanently delete all items in the bin?")
                .setPositiveButton("Empty", (d, w) ->
                        background.execute(() -> {
                            try {
                                // Rows are read again at confirm time with the same user-id rule
                                // as load, so only rows this user could see are purged.
                                int uid = session.getUserId();
                                List<LocalSubmissionEntity> rows;
                                if (uid > 0) {
                                    rows = db.submissionDao().getDeletedForCollector(uid);
                                } else {
                                    rows = db.submissionDao().getDeleted();
                                }
                                if (rows != null) {
                                    for (LocalSubmissionEntity s : rows) {
                                        // Null rows and rows without a localId are skipped rather
                                        // than passed to purgeDeleted.
                                        if (s != null && s.localId != null) {
                                            // Each row is purged separately. An exception partway
                                            // leaves the rows already purged deleted and shows
                                            // "Failed" without reloading.
                                            db.submissionDao().purgeDeleted(s.localId);
                                        }
                                    }
                                }
                                runOnUiThread(() -> {
                                    Toast.makeText(this, "Bin emptied", Toast.LENGTH_SHORT).show();
                                    load();
                                });
                            } catch (Exception e) {
                                runOnUiThread(() -> Toast.makeText(this, "Failed", Toast.LENGTH_SHORT).show());
                            }
                        }))
                .setNegativeButton("Cancel", null)
                .show();
    }
}
