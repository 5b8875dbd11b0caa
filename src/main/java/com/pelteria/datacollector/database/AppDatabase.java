/*
 * Keeps one Room database per process for the submission and form tables, built lazily under a
 * class lock. closeInstance drops it so the following getInstance reopens the file, and
 * snapshotEmergencyBackup reuses the open instance to flush and copy the live file into the files
 * folder, keeping one earlier copy. A schema version without a migration rebuilds the tables and
 * drops local rows.
 */
package com.pelteria.datacollector.database;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.pelteria.datacollector.utils.LocalDbSafety;

import java.io.File;

/**
 * Room database in cama_local.db, one instance per process. Queries may run on the main thread.
 */
@Database(entities = {LocalSubmissionEntity.class, LocalFormEntity.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static final String TAG = "AppDatabase";
    private static final String DB_NAME = "cama_local.db";
    private static final String EMERGENCY_DB = "cama_local_emergency.db";
    private static final String EMERGENCY_DB_PREV = "cama_local_emergency_prev.db";

    // volatile so a thread passing the unlocked null check sees a fully built instance.
    private static volatile AppDatabase instance;

    public abstract SubmissionDao submissionDao();

    public abstract FormDao formDao();

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // The application context keeps no activity alive;
                    // fallbackToDestructiveMigration makes Room recreate tables, losing stored
                    // rows, when the version changes without a migration.
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                                    AppDatabase.class, DB_NAME)
                            .allowMainThreadQueries()
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return instance;
    }

    /** Closes the open instance; the next getInstance opens the file again. */
    public static void closeInstance() {
        synchronized (AppDatabase.class) {
            if (instance != null) {
                try {
                    instance.close();
                } catch (Exception e) {
                    Log.w(TAG, "close: " + e.getMessage());
                }
                // Cleared even when close threw, so a broken instance is never handed out again.
                instance = null;
            }
        }
    }

    /**
     * Checkpoints the WAL into the main file, then copies it to files/cama_local_emergency.db.
     * The previous copy is moved to cama_local_emergency_prev.db first.
     */
    public static boolean snapshotEmergencyBackup(Context context) {
        Context app = context.getApplicationContext();
        try {
            AppDatabase db = getInstance(app);
            try (Cursor c = db.getOpenHelper().getWritableDatabase().query("PRAGMA wal_checkpoint(FULL)")) {
                c.moveToFirst();
            }
            File live = app.getDatabasePath(DB_NAME);
            // No database file on disk means no snapshot and false.
            if (!live.isFile()) return false;
            File dest = new File(app.getFilesDir(), EMERGENCY_DB);
            File prev = new File(app.getFilesDir(), EMERGENCY_DB_PREV);
            // Only a copy of at least 16 bytes is rotated, so an empty or tiny copy never replaces
            // the previous one.
            if (dest.isFile() && dest.length() >= 16) {
                LocalDbSafety.copyFile(dest, prev);
            }
            LocalDbSafety.copyFile(live, dest);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "snapshotEmergencyBackup: " + e.getMessage());
            return false;
        }
    }
}
