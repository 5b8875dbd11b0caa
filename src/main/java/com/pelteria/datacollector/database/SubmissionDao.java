/*
 * Room queries over local_submissions: insert-or-replace and update by local_id, single lookups,
 * newest-first lists, oldest-first pending lists, counts of pending, draft and completed rows, and
 * soft-delete handling. Most queries come in an all-rows form and a collector-filtered form, some
 * also tenant-filtered. softDelete sets deleted_at, restore sets it back to 0, and purgeDeleted
 * removes a row only once it is soft-deleted.
 */
package com.pelteria.datacollector.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

/**
 * Live rows have deleted_at = 0. Every list and count leaves out deleted rows, except
 * getAllIncludingDeleted, the getDeleted queries and the single-row lookups.
 */
@Dao
public interface SubmissionDao {

    /**
     * REPLACE overwrites the whole row on a duplicate local_id, deleted_at included.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(LocalSubmissionEntity entity);

    /**
     * Matches the row by local_id; with no such row nothing changes.
     */
    @Update
    void update(LocalSubmissionEntity entity);

    @Query("SELECT * FROM local_submissions WHERE local_id = :localId LIMIT 1")
    LocalSubmissionEntity getByLocalId(String localId);

    /**
     * LIMIT 1 returns just one row if several share a server id.
     */
    @Query("SELECT * FROM local_submissions WHERE server_id = :serverId LIMIT 1")
    LocalSubmissionEntity getByServerId(int serverId);

    @Query("SELECT * FROM local_submissions WHERE deleted_at = 0 ORDER BY created_at DESC")
    List<LocalSubmissionEntity> getAll();

    @Query("SELECT * FROM local_submissions ORDER BY created_at DESC")
    List<LocalSubmissionEntity> getAllIncludingDeleted();

    @Query("SELECT * FROM local_submissions WHERE collector_id = :collectorId AND deleted_at = 0"
            + " ORDER BY created_at DESC")
    List<LocalSubmissionEntity> getAllForCollector(int collectorId);

    @Query("SELECT * FROM local_submissions WHERE collector_id = :collectorId AND tenant_id = :tenantId"
            + " AND deleted_at = 0 ORDER BY created_at DESC")
    List<LocalSubmissionEntity> getAllForCollectorAndTenant(int collectorId, int tenantId);

    /**
     * Pending lists run oldest first (created_at ASC), unlike the newest-first lists above.
     */
    @Query("SELECT * FROM local_submissions WHERE status = 'pending' AND deleted_at = 0"
            + " ORDER BY created_at ASC")
    List<LocalSubmissionEntity> getPending();

    @Query("SELECT * FROM local_submissions WHERE status = 'pending' AND collector_id = :collectorId"
            + " AND deleted_at = 0 ORDER BY created_at ASC")
    List<LocalSubmissionEntity> getPendingForCollector(int collectorId);

    @Query("SELECT * FROM local_submissions WHERE status = 'pending' AND collector_id = :collectorId"
            + " AND tenant_id = :tenantId AND deleted_at = 0 ORDER BY created_at ASC")
    List<LocalSubmissionEntity> getPendingForCollectorAndTenant(int collectorId, int tenantId);

    @Query("SELECT COUNT(*) FROM local_submissions WHERE status = 'pending' AND deleted_at = 0")
    int countPending();

    @Query("SELECT COUNT(*) FROM local_submissions WHERE status = 'pending' AND collector_id = :collectorId"
            + " AND deleted_at = 0")
    int countPendingForCollector(int collectorId);

    /**
     * Rows with a null completion_status are not counted as drafts.
     */
    @Query("SELECT COUNT(*) FROM local_submissions WHERE completion_status = 'draft' AND deleted_at = 0")
    int countDrafts();

    @Query("SELECT COUNT(*) FROM local_submissions WHERE completion_status = 'draft'"
            + " AND collector_id = :collectorId AND deleted_at = 0")
    int countDraftsForCollector(int collectorId);

    // Anything that is not a draft, including a null status, counts as completed.
    @Query("SELECT COUNT(*) FROM local_submissions WHERE (completion_status IS NULL"
            + " OR completion_status <> 'draft') AND deleted_at = 0")
    int countCompleted();

    @Query("SELECT COUNT(*) FROM local_submissions WHERE (completion_status IS NULL"
            + " OR completion_status <> 'draft') AND collector_id = :collectorId AND deleted_at = 0")
    int countCompletedForCollector(int collectorId);

    @Query("SELECT * FROM local_submissions WHERE deleted_at > 0 ORDER BY deleted_at DESC")
    List<LocalSubmissionEntity> getDeleted();

    @Query("SELECT * FROM local_submissions WHERE deleted_at > 0 AND collector_id = :collectorId"
            + " ORDER BY deleted_at DESC")
    List<LocalSubmissionEntity> getDeletedForCollector(int collectorId);

    /**
     * No filter on the current value, so deleting again just moves the deletion time.
     */
    @Query("UPDATE local_submissions SET deleted_at = :deletedAt WHERE local_id = :localId")
    void softDelete(String localId, long deletedAt);

    /**
     * Also stamps updated_at with the given time, so the restore counts as a change.
     */
    @Query("UPDATE local_submissions SET deleted_at = 0, updated_at = :now WHERE local_id = :localId")
    void restore(String localId, long now);

    /**
     * The deleted_at > 0 condition means a live row with this id is never removed.
     */
    @Query("DELETE FROM local_submissions WHERE local_id = :localId AND deleted_at > 0")
    void purgeDeleted(String localId);
}
