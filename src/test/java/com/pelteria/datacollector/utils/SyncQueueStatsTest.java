/*
 * Checks that SyncQueueStats.compute, after a login, counts only rows of the session's collector
 * whose deletedAt is zero, leaving out rows of another collector.
 */
package com.pelteria.datacollector.utils;

import static org.junit.Assert.assertEquals;

import com.pelteria.datacollector.AppTestBase;
import com.pelteria.datacollector.database.AppDatabase;
import com.pelteria.datacollector.database.LocalSubmissionEntity;
import com.pelteria.datacollector.database.SubmissionDao;

import org.junit.Test;

public class SyncQueueStatsTest extends AppTestBase {

    @Test
    public void countsOnlyTheCollectorsLiveRows() {
        login("collector1", "collect1");
        int me = session.getUserId();
        SubmissionDao dao = AppDatabase.getInstance(app).submissionDao();
        dao.insert(row("draft", me, "draft", "pending", 0L));
        dao.insert(row("done", me, "completed", "pending", 0L));
        dao.insert(row("sent", me, "completed", "synced", 0L));
        // A deletedAt of 5000 marks this row as binned, so it is not counted although it is a
        // pending draft of this collector.
        dao.insert(row("binned", me, "draft", "pending", 5_000L));
        dao.insert(row("other-draft", me + 1, "draft", "pending", 0L));
        dao.insert(row("other-done", me + 1, "completed", "pending", 0L));

        SyncQueueStats stats = SyncQueueStats.compute(app);

        // Of the three live rows of this collector, one is a draft; done and sent give completed
        // 2; draft and done both have status pending, which gives pendingForms 2.
        assertEquals(1, stats.drafts);
        assertEquals(2, stats.completed);
        assertEquals(2, stats.pendingForms);
    }

    /**
     * Calls the base class's four-argument row builder, then sets the collector, so rows can
     * belong to another user (me + 1).
     */
    private static LocalSubmissionEntity row(String id, int collector, String completion, String status,
            long deletedAt) {
        LocalSubmissionEntity e = row(id, completion, status, deletedAt);
        e.collectorId = collector;
        return e;
    }
}
