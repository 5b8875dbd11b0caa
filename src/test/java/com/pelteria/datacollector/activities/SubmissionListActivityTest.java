/*
 * Drives the submission list screen for collector2 after a full sync has brought down two seeded
 * submissions: seed-0002 appears with the drafts and seed-0001 with the completed rows. Extra rows
 * are inserted by save() the way a filled form would store them. The tests cover tabs, search,
 * quick filters and the day filter; syncing a single row; and deleting drafts online and offline,
 * which fills and drains the PendingDeletes queue. Rows are found through the adapter by local id,
 * and row() needs the matching view holder to be laid out, hence the waits before each lookup.
 */
package com.pelteria.datacollector.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelteria.datacollector.AppTestBase;
import com.pelteria.datacollector.R;
import com.pelteria.datacollector.adapters.SubmissionListAdapter;
import com.pelteria.datacollector.database.AppDatabase;
import com.pelteria.datacollector.database.LocalSubmissionEntity;
import com.pelteria.datacollector.database.SubmissionDao;
import com.pelteria.datacollector.network.ApiClient;
import com.pelteria.datacollector.network.SyncManager;
import com.pelteria.datacollector.utils.PendingDeletes;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class SubmissionListActivityTest extends AppTestBase {

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; the L suffix keeps the arithmetic in long.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private SubmissionDao dao() {
        return AppDatabase.getInstance(app).submissionDao();
    }

    /** collector2 logs in and a full sync brings the two seeded submissions down. */
    private void collector2WithSeededRows() {
        login("collector2", "collect2");
        AtomicReference<String> done = new AtomicReference<>();
        // Either outcome stores a message, so the wait below ends on error too, and the "ERROR "
        // prefix appears in the assertion message.
        new SyncManager(app).syncAll(new SyncManager.SyncCallback() {
            @Override public void onSuccess(String message) { done.set(message); }
            @Override public void onProgress(String message) {}
            @Override public void onError(String error) { done.set("ERROR " + error); }
        });
        waitUntil(() -> done.get() != null, "first sync");
        // The success message must report that two submissions were restored.
        assertTrue(done.get(), done.get().contains("Restored 2"));
    }

    /** A row as FormFillActivity saves it. */
    private void save(String localId, String completion, String owner, long createdAt, String photosJson) {
        LocalSubmissionEntity e = new LocalSubmissionEntity();
        e.localId = localId;
        e.formTemplateId = 1;
        e.formName = "Property Inspection";
        e.propertyType = "Residential";
        e.dataJson = "{\"owner_name\":\"" + owner + "\",\"property_type\":\"Residential\"}";
        e.photosJson = photosJson;
        e.status = "pending";
        e.completionStatus = completion;
        e.createdAt = createdAt;
        e.updatedAt = createdAt;
        // The session ids are clamped to at least 0, so a negative value is stored as 0.
        e.collectorId = Math.max(0, session.getUserId());
        e.tenantId = Math.max(0, session.getTenantId());
        dao().insert(e);
    }

    /**
     * Asks the server directly for this user's submissions and collects each item's local_id, so
     * tests can check what exists there independently of the app.
     */
    private Set<String> serverLocalIds() throws Exception {
        JsonObject body = ApiClient.getService()
                .listMySubmissions("Bearer " + session.getToken(), 1, 200).execute().body();
        Set<String> ids = new HashSet<>();
        for (JsonElement e : body.getAsJsonArray("items")) ids.add(e.getAsJsonObject().get("local_id").getAsString());
        return ids;
    }

    /**
     * Succeeds when the count matches and every given id is present; order is not checked, and
     * with no ids it waits for an empty list.
     */
    private static void waitForList(SubmissionListAdapter adapter, String... localIds) {
        waitUntil(() -> {
            if (adapter.getItemCount() != localIds.length) return false;
            for (String id : localIds) if (adapter.indexOfLocalId(id) < 0) return false;
            return true;
        }, "list shows " + String.join(", ", localIds));
    }

    private static View row(RecyclerView rv, SubmissionListAdapter adapter, String localId) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which the
        // assertion reports with the id.
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(adapter.indexOfLocalId(localId));
        assertNotNull("row on screen: " + localId, h);
        return h.itemView;
    }

    @Test
    public void tabsSearchQuickFiltersAndDayFilter() {
        collector2WithSeededRows();
        long now = System.currentTimeMillis();
        long oldDay = now - 3 * DAY_MS;
        // old-1 is three days old and lists a photo path with no file behind it; the
        // missing-photos filter later keeps only this row.
        save("old-1", "completed", "Hannah Banda", oldDay, "[\"/sdcard/gone/front.jpg\"]");
        save("today-1", "completed", "Isaac Tembo", now, "[]");

        SubmissionListActivity list = Robolectric.buildActivity(SubmissionListActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.recyclerSubmissions);
        SubmissionListAdapter adapter = (SubmissionListAdapter) rv.getAdapter();
        // The first tab shows only the draft seed-0002.
        waitForList(adapter, "seed-0002");

        ((TabLayout) list.findViewById(R.id.tabsCompletion)).getTabAt(1).select();
        // Tab 1 lists the three completed rows, with the three-day-old old-1 at the last index, 2.
        waitForList(adapter, "seed-0001", "today-1", "old-1");
        assertEquals(2, adapter.indexOfLocalId("old-1"));

        EditText search = list.findViewById(R.id.etSearch);
        // The query narrows the list to seed-0001 alone, and clearing it brings all three
        // completed rows back.
        search.setText("GRACE");
        waitForList(adapter, "seed-0001");
        search.setText("");
        waitForList(adapter, "seed-0001", "today-1", "old-1");

        // Each quick filter replaces the previous one: Pending still shows old-1 although it is
        // not from today, and it drops seed-0001, which came down synced.
        click(list, R.id.btnFilterToday);
        waitForList(adapter, "seed-0001", "today-1");
        click(list, R.id.btnFilterPending);
        waitForList(adapter, "today-1", "old-1");
        click(list, R.id.btnFilterMissingPhotos);
        waitForList(adapter, "old-1");
        click(list, R.id.btnFilterAll);
        waitForList(adapter, "seed-0001", "today-1", "old-1");

        click(list, R.id.tvDayFilter);
        // The picker is set to old-1's day, so only that row remains.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(oldDay);
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForList(adapter, "old-1");
        // The label shows the chosen day in zero-padded year-month-day form; clearing the day
        // restores the full list.
        assertEquals(String.format(Locale.US, "%1$tY-%1$tm-%1$td", c),
                ((TextView) list.findViewById(R.id.tvDayFilter)).getText().toString());
        click(list, R.id.btnClearDay);
        waitForList(adapter, "seed-0001", "today-1", "old-1");
    }

    @Test
    public void rowSyncButtonUploadsOnlyThatRow() throws Exception {
        collector2WithSeededRows();
        long now = System.currentTimeMillis();
        save("new-a", "draft", "Agnes Phiri", now, "[]");
        // new-b is one day older than new-a; both are pending drafts next to seed-0002.
        save("new-b", "draft", "Bertha Zulu", now - DAY_MS, "[]");

        SubmissionListActivity list = Robolectric.buildActivity(SubmissionListActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.recyclerSubmissions);
        SubmissionListAdapter adapter = (SubmissionListAdapter) rv.getAdapter();
        waitForList(adapter, "new-a", "new-b", "seed-0002");
        // Waiting for position 1 makes sure at least two rows are laid out before row() looks them
        // up.
        waitUntil(() -> rv.findViewHolderForAdapterPosition(1) != null, "rows laid out");
        // The already synced seed-0002 has no Sync button, while the pending new-a shows one.
        assertEquals(View.GONE, row(rv, adapter, "seed-0002").findViewById(R.id.btnSyncOne).getVisibility());
        View syncA = row(rv, adapter, "new-a").findViewById(R.id.btnSyncOne);
        assertEquals(View.VISIBLE, syncA.getVisibility());

        // Only the clicked row is uploaded: new-a becomes synced and reaches the server, while
        // new-b stays pending and absent there.
        assertTrue(syncA.performClick());
        waitUntil(() -> "Successfully synced".equals(ShadowToast.getTextOfLatestToast()), "row synced");
        assertEquals("synced", dao().getByLocalId("new-a").status);
        assertEquals("pending", dao().getByLocalId("new-b").status);
        Set<String> onServer = serverLocalIds();
        assertTrue(onServer.contains("new-a"));
        assertFalse(onServer.contains("new-b"));
        // Once the row refreshes after its sync, its Sync button is hidden.
        waitUntil(() -> row(rv, adapter, "new-a").findViewById(R.id.btnSyncOne).getVisibility() == View.GONE,
                "synced row loses its Sync button");
    }

    @Test
    public void deletingDraftMovesItToBinAndRemovesItOnServer() throws Exception {
        collector2WithSeededRows();
        SubmissionListActivity list = Robolectric.buildActivity(SubmissionListActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.recyclerSubmissions);
        SubmissionListAdapter adapter = (SubmissionListAdapter) rv.getAdapter();
        waitForList(adapter, "seed-0002");
        waitUntil(() -> rv.findViewHolderForAdapterPosition(0) != null, "row laid out");

        // The online delete is confirmed, the toast reports removal on both the phone and the
        // server, and the list empties.
        assertTrue(row(rv, adapter, "seed-0002").findViewById(R.id.btnDeleteDraft).performClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Draft deleted on phone and server.".equals(ShadowToast.getTextOfLatestToast()),
                "delete reported");
        waitForList(adapter);
        // The row is soft-deleted into the bin, is gone from the server, and leaves nothing in the
        // delete queue.
        assertTrue(dao().getByLocalId("seed-0002").deletedAt > 0);
        assertEquals("seed-0002", dao().getDeletedForCollector(session.getUserId()).get(0).localId);
        assertFalse(serverLocalIds().contains("seed-0002"));
        assertEquals(0, PendingDeletes.count(app));

        save("new-c", "draft", "Chikondi Mbewe", System.currentTimeMillis(), "[]");
        // Offline, the same delete still soft-deletes the row but queues its local id for the
        // server.
        setOnline(false);
        // new-c was inserted after the list loaded; clicking the All filter makes it appear.
        click(list, R.id.btnFilterAll);
        waitForList(adapter, "new-c");
        waitUntil(() -> rv.findViewHolderForAdapterPosition(0) != null, "row laid out");
        assertTrue(row(rv, adapter, "new-c").findViewById(R.id.btnDeleteDraft).performClick());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Draft deleted on phone. Will remove on server when online."
                .equals(ShadowToast.getTextOfLatestToast()), "offline delete reported");
        assertTrue(dao().getByLocalId("new-c").deletedAt > 0);
        assertTrue(PendingDeletes.containsLocalId(app, "new-c"));
    }

    @Test
    public void draftTheServerCannotDeleteStaysQueuedWhenAnotherQueuedDeleteGoesThrough() throws Exception {
        collector2WithSeededRows();
        // new-d was never synced, so the server has nothing to delete for it.
        save("new-d", "draft", "Dalitso Banda", System.currentTimeMillis(), "[]");
        // The current network info is kept so it can be restored after the offline step.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        setOnline(false);
        SubmissionListActivity list = Robolectric.buildActivity(SubmissionListActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.recyclerSubmissions);
        SubmissionListAdapter adapter = (SubmissionListAdapter) rv.getAdapter();
        waitForList(adapter, "new-d", "seed-0002");
        waitUntil(() -> rv.findViewHolderForAdapterPosition(1) != null, "rows laid out");
        // The offline delete of seed-0002 only queues it, and the list keeps new-d alone.
        assertTrue(row(rv, adapter, "seed-0002").findViewById(R.id.btnDeleteDraft).performClick());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Draft deleted on phone. Will remove on server when online."
                .equals(ShadowToast.getTextOfLatestToast()), "offline delete reported");
        waitForList(adapter, "new-d");

        // Back online, deleting new-d is the only action taken, yet seed-0002 ends up removed on
        // the server, so the queued delete is sent as well.
        shadowOf(cm).setActiveNetworkInfo(network);
        waitUntil(() -> rv.findViewHolderForAdapterPosition(0) != null, "row laid out");
        assertTrue(row(rv, adapter, "new-d").findViewById(R.id.btnDeleteDraft).performClick());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith("Draft deleted on phone. Server remove failed"), "failed server delete reported");
        // seed-0002 has left the queue after its server delete succeeded, while new-d, which the
        // server could not delete, is now the only queued id.
        assertFalse(serverLocalIds().contains("seed-0002"));
        assertEquals(Arrays.asList("new-d"), PendingDeletes.snapshot(app));
    }
}
