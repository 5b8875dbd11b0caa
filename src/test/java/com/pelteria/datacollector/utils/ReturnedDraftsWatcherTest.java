/*
 * Checks ReturnedDraftsWatcher: after the stub marks a submission returned, checkSoon pulls it as
 * a draft and posts one notification with the admin's note, whose tap intent opens
 * SubmissionListActivity. Opening that list shows the row marked as returned and clears the
 * notification, so a later return posts a fresh single one, and a new note on a draft already seen
 * notifies again.
 */
package com.pelteria.datacollector.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelteria.datacollector.AppTestBase;
import com.pelteria.datacollector.R;
import com.pelteria.datacollector.activities.SubmissionListActivity;
import com.pelteria.datacollector.adapters.SubmissionListAdapter;
import com.pelteria.datacollector.database.AppDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class ReturnedDraftsWatcherTest extends AppTestBase {

    private List<Notification> notifications() {
        // Reads posted notifications through Robolectric's shadow of the NotificationManager.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void returnedDraftNotifiesOnceAndOpensListOnIt() {
        login("collector2", "collect2");
        assertTrue(stub.returnSubmission("seed-0001", "Retake the front photo"));
        // checkSoon works in the background, so the test polls for the notification.
        ReturnedDraftsWatcher.checkSoon(app);
        waitUntil(() -> notifications().size() == 1, "a notification");
        Notification n = notifications().get(0);
        assertEquals("Submission returned for correction", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Retake the front photo", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("draft", AppDatabase.getInstance(app).submissionDao().getByLocalId("seed-0001").completionStatus);

        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SubmissionListActivity.class.getName(), open.getComponent().getClassName());
        // Builds the activity from the notification's own intent, as a tap would start it.
        SubmissionListActivity list = Robolectric.buildActivity(SubmissionListActivity.class, open).setup().get();
        RecyclerView rv = list.findViewById(R.id.recyclerSubmissions);
        SubmissionListAdapter adapter = (SubmissionListAdapter) rv.getAdapter();
        // Waits until the adapter holds the row and the RecyclerView has bound a view holder for
        // it, since both happen after setup.
        waitUntil(() -> adapter.indexOfLocalId("seed-0001") >= 0
                && rv.findViewHolderForAdapterPosition(adapter.indexOfLocalId("seed-0001")) != null,
                "returned draft listed");
        View row = rv.findViewHolderForAdapterPosition(adapter.indexOfLocalId("seed-0001")).itemView;
        // A returned draft gets a fixed background colour, a RETURNED prefix on the property type
        // and the admin's note after the form name.
        assertEquals(Color.parseColor("#FDE68A"), ((ColorDrawable) row.getBackground()).getColor());
        assertTrue(((TextView) row.findViewById(R.id.tvPropType)).getText().toString().startsWith("↩ RETURNED · "));
        assertTrue(((TextView) row.findViewById(R.id.tvFormName)).getText().toString()
                .endsWith("Admin: Retake the front photo"));
        // Opening the list cleared the notification.
        assertEquals(0, notifications().size());

        assertTrue(stub.returnSubmission("seed-0002", "Add the business licence"));
        ReturnedDraftsWatcher.checkSoon(app);
        waitUntil(() -> notifications().size() > 0, "a notification for the second return");
        // Exactly one is posted, since the first notification was cleared and seed-0001 is not
        // reported again.
        assertEquals(1, notifications().size());
        assertEquals("Add the business licence",
                notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The first draft, already seen, comes back with a new note. A check still running drops
        // a new request, so the check is asked for until one runs.
        assertTrue(stub.returnSubmission("seed-0001", "Also measure the plot"));
        waitUntil(() -> {
            ReturnedDraftsWatcher.checkSoon(app);
            return notifications().size() == 2;
        }, "a notification for the new note");
    }
}
