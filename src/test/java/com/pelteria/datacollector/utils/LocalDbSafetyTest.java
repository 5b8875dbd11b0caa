/*
 * Checks the JSON backup kept by LocalDbSafety: rows are written, protectAndBackfill saves them,
 * the database files are deleted and app.onCreate runs again, after which the rows must be back
 * with their fields. The second test cuts the newest backup in half and expects the restore to use
 * the earlier copy.
 */
package com.pelteria.datacollector.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.pelteria.datacollector.AppTestBase;
import com.pelteria.datacollector.database.AppDatabase;
import com.pelteria.datacollector.database.LocalSubmissionEntity;
import com.pelteria.datacollector.database.SubmissionDao;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class LocalDbSafetyTest extends AppTestBase {

    @Test
    public void submissionsComeBackFromJsonBackupWhenAppStartsWithoutItsDatabaseFile() {
        SubmissionDao dao = AppDatabase.getInstance(app).submissionDao();
        dao.insert(row("draft-1", "draft", "pending", 0L));
        LocalSubmissionEntity sent = row("sent-1", "completed", "synced", 0L);
        sent.serverId = 42;
        sent.latitude = -13.96;
        dao.insert(sent);
        dao.insert(row("binned-1", "completed", "pending", 1_700_000_000_000L));
        // Saves the three rows to the JSON backup before the database is wiped.
        LocalDbSafety.protectAndBackfill(app);

        wipeDatabase();

        // Rerunning onCreate finds the missing database and restores from the backup.
        app.onCreate();

        dao = AppDatabase.getInstance(app).submissionDao();
        // All three rows return, and the binned one stays out of getAll because its deletedAt
        // survives the restore.
        assertEquals(3, dao.getAllIncludingDeleted().size());
        assertEquals(2, dao.getAll().size());
        LocalSubmissionEntity draft = dao.getByLocalId("draft-1");
        assertEquals("draft", draft.completionStatus);
        assertEquals("pending", draft.status);
        assertEquals("{\"owner_name\":\"draft-1\"}", draft.dataJson);
        assertEquals(1, draft.collectorId);
        LocalSubmissionEntity back = dao.getByLocalId("sent-1");
        assertEquals(Integer.valueOf(42), back.serverId);
        assertEquals(-13.96, back.latitude, 0);
        assertNotNull(dao.getByLocalId("binned-1"));
        assertEquals(1_700_000_000_000L, dao.getByLocalId("binned-1").deletedAt);
    }

    @Test
    public void cutOffBackupFallsBackToThePreviousOne() throws Exception {
        AppDatabase.getInstance(app).submissionDao().insert(row("draft-1", "draft", "pending", 0L));
        LocalDbSafety.protectAndBackfill(app);
        // Called twice so that a previous backup exists beside the newest one.
        LocalDbSafety.protectAndBackfill(app);
        File backup = new File(app.getFilesDir(), "cama_submissions_backup.json");
        byte[] whole = Files.readAllBytes(backup.toPath());
        // Keeping only the first half leaves the file cut off partway through its JSON.
        Files.write(backup.toPath(), Arrays.copyOf(whole, whole.length / 2));
        wipeDatabase();

        app.onCreate();

        assertNotNull(AppDatabase.getInstance(app).submissionDao().getByLocalId("draft-1"));
    }

    private void wipeDatabase() {
        // Closes the singleton first so no open handle holds the files, then removes the SQLite
        // -wal and -shm side files as well so nothing of the old database is left.
        AppDatabase.closeInstance();
        File db = app.getDatabasePath("cama_local.db");
        for (String suffix : new String[] {"", "-wal", "-shm"}) {
            new File(db.getPath() + suffix).delete();
        }
        assertFalse(db.exists());
    }
}
