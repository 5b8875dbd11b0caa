/*
 * Tests the recycle bin screen by putting already soft-deleted drafts into the database through
 * the DAO, building the activity with Robolectric and then finding cards and buttons by walking
 * the view tree. The card container is the first child of the first ScrollView, and each card is
 * matched by the owner name shown in its first TextView. A "Delete forever" or "Empty bin" click
 * opens a dialog that confirm() then accepts, so confirm() must come right after the click that
 * opened it. The checks cover restoring a draft (its deletedAt goes back to 0), purging one draft,
 * and emptying the bin without touching another collector's rows.
 */
package com.pelteria.datacollector.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelteria.datacollector.AppTestBase;
import com.pelteria.datacollector.database.AppDatabase;
import com.pelteria.datacollector.database.LocalSubmissionEntity;
import com.pelteria.datacollector.database.SubmissionDao;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class RecycleBinActivityTest extends AppTestBase {

    /**
     * Fetches the DAO from the shared database on each call, so setup and assertions read the same
     * store the activity writes to.
     */
    private SubmissionDao dao() {
        return AppDatabase.getInstance(app).submissionDao();
    }

    /** A draft as SubmissionListActivity leaves it after a delete. */
    private void deletedDraft(String localId, String owner, int collectorId) {
        // Inserts a fresh row and then soft-deletes it, so the draft starts out in the bin;
        // collectorId decides whose bin shows it.
        LocalSubmissionEntity e = new LocalSubmissionEntity();
        e.localId = localId;
        e.formTemplateId = 1;
        e.formName = "Property Inspection";
        // The owner name put here is the text card() later searches for, so each row in a test
        // needs a distinct owner.
        e.dataJson = "{\"owner_name\":\"" + owner + "\"}";
        e.photosJson = "[]";
        e.status = "pending";
        e.completionStatus = "draft";
        e.createdAt = e.updatedAt = System.currentTimeMillis();
        e.collectorId = collectorId;
        e.tenantId = 1;
        dao().insert(e);
        // softDelete stamps deletedAt with the current time; the restore check later expects it to
        // return to 0.
        dao().softDelete(localId, System.currentTimeMillis());
    }

    /**
     * Collects the view and all its descendants in depth-first order, with each parent before its
     * children.
     */
    private static List<View> views(View v) {
        List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /**
     * Called inside waitUntil polls, so each poll walks the current tree again; it throws
     * AssertionError if no ScrollView exists yet.
     */
    private static ViewGroup cards(Activity a) {
        for (View v : views(a.getWindow().getDecorView())) {
            if (v instanceof ScrollView) return (ViewGroup) ((ScrollView) v).getChildAt(0);
        }
        throw new AssertionError("no card list");
    }

    /**
     * Compares with contentEquals because getText returns a CharSequence; the first matching
     * Button in tree order wins.
     */
    private static Button button(View in, String label) {
        for (View v : views(in)) {
            if (v instanceof Button && label.contentEquals(((Button) v).getText())) return (Button) v;
        }
        throw new AssertionError("no button " + label);
    }

    /**
     * Assumes every card is a ViewGroup whose first child is a TextView; a different layout fails
     * with ClassCastException rather than the AssertionError below.
     */
    private static View card(Activity a, String owner) {
        ViewGroup list = cards(a);
        for (int i = 0; i < list.getChildCount(); i++) {
            View c = list.getChildAt(i);
            if (owner.contentEquals(((TextView) ((ViewGroup) c).getChildAt(0)).getText())) return c;
        }
        throw new AssertionError("no card for " + owner);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void restoreAndDeleteForever() {
        // Both drafts below use collector id 1, so they belong to the user who logs in here.
        login("collector1", "collect1");
        deletedDraft("bin-a", "Agnes Phiri", 1);
        deletedDraft("bin-b", "Bertha Zulu", 1);
        Activity bin = Robolectric.buildActivity(RecycleBinActivity.class).setup().get();
        // The bin loads asynchronously, so the test polls until both cards are present.
        waitUntil(() -> cards(bin).getChildCount() == 2, "two cards");

        // performClick returns true only when a click listener is attached, so this also proves
        // the button is wired.
        assertTrue(button(card(bin, "Agnes Phiri"), "Restore").performClick());
        // Waits for the toast and the shorter list together, since both appear only after the
        // restore finishes.
        waitUntil(() -> "Restored".equals(ShadowToast.getTextOfLatestToast()) && cards(bin).getChildCount() == 1,
                "restored");
        assertEquals(0, dao().getByLocalId("bin-a").deletedAt);
        // bin-b is still deleted, so the collector's normal list holds only bin-a, and index 0
        // must be it.
        assertEquals("bin-a", dao().getAllForCollector(1).get(0).localId);

        assertTrue(button(card(bin, "Bertha Zulu"), "Delete forever").performClick());
        confirm();
        waitUntil(() -> cards(bin).getChildCount() == 0, "card removed");
        // A permanent delete removes the row entirely, while the restored bin-a remains.
        assertNull(dao().getByLocalId("bin-b"));
        assertNotNull(dao().getByLocalId("bin-a"));
    }

    @Test
    public void emptyBinPurgesOnlyThisCollectorsRows() {
        login("collector1", "collect1");
        deletedDraft("bin-c", "Chikondi Mbewe", 1);
        deletedDraft("bin-d", "Dalitso Banda", 1);
        // bin-x belongs to collector 2, so it must neither be listed nor purged.
        deletedDraft("bin-x", "Other Collector", 2);
        Activity bin = Robolectric.buildActivity(RecycleBinActivity.class).setup().get();
        // Two cards rather than three shows that the bin is filtered by the logged-in collector.
        waitUntil(() -> cards(bin).getChildCount() == 2, "this collector's two cards");

        // "Empty bin" sits outside the card list, so it is searched for from the decor view.
        assertTrue(button(bin.getWindow().getDecorView(), "Empty bin").performClick());
        confirm();
        waitUntil(() -> "Bin emptied".equals(ShadowToast.getTextOfLatestToast()) && cards(bin).getChildCount() == 0,
                "bin emptied");
        assertNull(dao().getByLocalId("bin-c"));
        assertNull(dao().getByLocalId("bin-d"));
        assertNotNull(dao().getByLocalId("bin-x"));
        // After emptying, a TextView with exactly this empty-state text must be visible somewhere
        // in the tree.
        boolean emptyShown = false;
        for (View v : views(bin.getWindow().getDecorView())) {
            if (v instanceof TextView && "Recycle bin is empty".contentEquals(((TextView) v).getText())
                    && v.getVisibility() == View.VISIBLE) emptyShown = true;
        }
        assertTrue(emptyShown);
    }
}
