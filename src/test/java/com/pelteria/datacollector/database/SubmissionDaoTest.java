/*
 * Checks SubmissionDao's queries against four rows that differ in completion, sync status,
 * creation time and deletion time, then purge and restore, and finally how FormDao treats two
 * inserts under one id.
 */
package com.pelteria.datacollector.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.pelteria.datacollector.AppTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SubmissionDaoTest extends AppTestBase {

    @Test
    public void queriesKeepLivePendingAndDeletedRowsApart() {
        AppDatabase db = AppDatabase.getInstance(app);
        SubmissionDao dao = db.submissionDao();
        dao.insert(row("draft", "draft", "pending", 1_000L, 0L));
        dao.insert(row("sent", "completed", "synced", 2_000L, 0L));
        dao.insert(row("binned-first", "completed", "pending", 4_000L, 10_000L));
        dao.insert(row("binned-last", "completed", "synced", 3_000L, 20_000L));

        // Live rows come back newest first by createdAt: sent at 2000 before draft at 1000, with
        // both binned rows left out.
        assertEquals(Arrays.asList("sent", "draft"), ids(dao.getAllForCollectorAndTenant(1, 1)));
        assertEquals(Arrays.asList("draft"), ids(dao.getPendingForCollectorAndTenant(1, 1)));
        // The bin is ordered by deletedAt, not createdAt: binned-last, deleted at 20000, comes
        // before binned-first at 10000 although it was created earlier.
        assertEquals(Arrays.asList("binned-last", "binned-first"), ids(dao.getDeletedForCollector(1)));

        // The test expects purgeDeleted to leave a live row alone, so only binned-first is gone
        // afterwards.
        dao.purgeDeleted("sent");
        dao.purgeDeleted("binned-first");
        dao.restore("binned-last", 30_000L);
        assertNotNull(dao.getByLocalId("sent"));
        assertNull(dao.getByLocalId("binned-first"));
        assertEquals(30_000L, dao.getByLocalId("binned-last").updatedAt);
        // Once restored, binned-last at createdAt 3000 heads the live list again and the bin is
        // empty.
        assertEquals(Arrays.asList("binned-last", "sent", "draft"), ids(dao.getAll()));
        assertEquals(0, dao.getDeleted().size());

        // Both forms carry id 1; the test expects the second insert to replace the first rather
        // than add a row.
        db.formDao().insert(form("Property Inspection"));
        db.formDao().insert(form("Property Inspection v2"));
        assertEquals(1, db.formDao().getAllActive().size());
        assertEquals("Property Inspection v2", db.formDao().getById(1).name);
    }

    private static LocalSubmissionEntity row(String id, String completion, String status, long createdAt,
            long deletedAt) {
        // Takes the remaining fields from the four-argument row and sets both timestamps to
        // createdAt, so the ordering checks depend on one value.
        LocalSubmissionEntity e = row(id, completion, status, deletedAt);
        e.createdAt = e.updatedAt = createdAt;
        return e;
    }

    private static LocalFormEntity form(String name) {
        LocalFormEntity f = new LocalFormEntity();
        f.id = 1;
        f.tenantId = 1;
        f.name = name;
        f.isActive = true;
        return f;
    }

    private static List<String> ids(List<LocalSubmissionEntity> rows) {
        List<String> out = new ArrayList<>();
        for (LocalSubmissionEntity r : rows) out.add(r.localId);
        return out;
    }
}
