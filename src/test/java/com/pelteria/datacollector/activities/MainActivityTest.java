/*
 * Exercises the home screen's sync status panel: a sync-button run that restores forms and fills
 * the counts, a pull-to-refresh that uploads a locally stored pending submission, an offline
 * refusal, and a long press on the pending count that clears queued deletes after confirmation.
 * Each test signs in through the shared base class, waits for background work with waitUntil, and
 * reads results from views, toasts and the local database.
 */
package com.pelteria.datacollector.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelteria.datacollector.AppTestBase;
import com.pelteria.datacollector.R;
import com.pelteria.datacollector.database.AppDatabase;
import com.pelteria.datacollector.database.LocalSubmissionEntity;
import com.pelteria.datacollector.utils.PendingDeletes;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class MainActivityTest extends AppTestBase {

    /**
     * Passes the Intent returned by login to the activity, so the home screen starts the way it
     * does right after signing in.
     */
    private MainActivity start(String user, String pw) {
        return Robolectric.buildActivity(MainActivity.class, login(user, pw)).setup().get();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The null check comes first because no toast may have been shown yet; matching on a prefix
     * lets callers ignore the rest of the message.
     */
    private static void waitForToast(String prefix) {
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith(prefix), "toast " + prefix);
    }

    @Test
    public void syncButtonFillsCountsAndFormList() {
        MainActivity main = start("collector2", "collect2");
        assertEquals("Online", text(main, R.id.tvOnline));
        assertEquals("Never synced on this device", text(main, R.id.tvLastSync));
        RecyclerView forms = main.findViewById(R.id.recyclerForms);
        // Before any sync the form list is empty; after it, the toast reports two restored items,
        // and the list and the draft and completed counts must catch up.
        assertEquals(0, forms.getAdapter().getItemCount());

        click(main, R.id.btnSync);
        waitForToast("Sync complete");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Restored 2"));
        waitUntil(() -> "1".equals(text(main, R.id.tvCountDrafts))
                && "1".equals(text(main, R.id.tvCountCompleted))
                && forms.getAdapter().getItemCount() == 2, "counts and forms after sync");
        assertEquals("0", text(main, R.id.tvPending));
        assertEquals("All caught up — nothing pending", text(main, R.id.tvSyncDetail));
        assertTrue(text(main, R.id.tvLastSync).startsWith("Last sync: "));
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipeRefresh)).isRefreshing());
    }

    @Test
    public void pullToRefreshUploadsPendingAndOfflineSyncIsRefused() throws Exception {
        login("collector1", "collect1");
        // Builds a completed submission marked pending and tied to the signed-in collector and
        // tenant, so the home screen counts it as one pending item and a sync has something to
        // upload.
        LocalSubmissionEntity e = new LocalSubmissionEntity();
        e.localId = "home-1";
        e.formTemplateId = 2;
        e.formName = "Market Stall Survey";
        e.dataJson = "{\"stall_owner\":\"Ruth\"}";
        e.photosJson = "[]";
        e.status = "pending";
        e.completionStatus = "completed";
        e.createdAt = e.updatedAt = System.currentTimeMillis();
        e.collectorId = session.getUserId();
        e.tenantId = session.getTenantId();
        AppDatabase.getInstance(app).submissionDao().insert(e);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> "1".equals(text(main, R.id.tvPending)), "one pending form");
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefresh);
        // SwipeRefreshLayout keeps its refresh listener in the private field mListener; calling it
        // directly replaces a pull gesture, and getDeclaredField throws if the library names the
        // field differently.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        assertTrue(swipe.isRefreshing());
        waitForToast("Sync complete. Uploaded 1 submission(s).");
        waitUntil(() -> "0".equals(text(main, R.id.tvPending)), "nothing pending after sync");
        assertFalse(swipe.isRefreshing());
        // The upload is confirmed in the database too: the row found by its local id has moved
        // from pending to synced.
        assertEquals("synced", AppDatabase.getInstance(app).submissionDao().getByLocalId("home-1").status);

        // With the device offline the sync button is refused at once, the panel shows Offline, and
        // the refresh spinner must not be left running.
        setOnline(false);
        click(main, R.id.btnSync);
        assertEquals("No internet. Sync scheduled for when online.", ShadowToast.getTextOfLatestToast());
        assertEquals("Offline", text(main, R.id.tvOnline));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void longPressPendingClearsStuckDeletes() {
        login("collector1", "collect1");
        // One delete is queued with an extra number and one without; both count, so the pending
        // view should read 2.
        PendingDeletes.enqueue(app, "gone-1", 41);
        PendingDeletes.enqueue(app, "gone-2");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView pending = main.findViewById(R.id.tvPending);
        waitUntil(() -> "2".equals(pending.getText().toString()), "two pending deletes shown");

        // performLongClick returns true only when a long-click listener consumed the press.
        assertTrue(pending.performLongClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pending deletes cleared", ShadowToast.getTextOfLatestToast());
        assertEquals(0, PendingDeletes.count(app));
        waitUntil(() -> "0".equals(pending.getText().toString()), "pending count back to 0");

        // With the queue now empty, a second long press reports that there is nothing to clear.
        assertTrue(pending.performLongClick());
        assertEquals("No pending deletes", ShadowToast.getTextOfLatestToast());
    }
}
