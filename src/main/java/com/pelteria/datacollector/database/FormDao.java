/*
 * Room queries for stored form templates: insert replaces by id, lookups by id, active lists
 * sorted by name, and bulk deactivation for all rows or one tenant. Deactivation only clears
 * is_active, so getById still finds those rows.
 */
package com.pelteria.datacollector.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface FormDao {

    // Every sync re-inserts the same ids, so an existing form is replaced.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(LocalFormEntity form);

    @Query("SELECT * FROM local_forms WHERE id = :id LIMIT 1")
    LocalFormEntity getById(int id);

    @Query("SELECT * FROM local_forms WHERE is_active = 1 ORDER BY name")
    List<LocalFormEntity> getAllActive();

    @Query("SELECT * FROM local_forms WHERE is_active = 1 AND tenant_id = :tenantId ORDER BY name")
    List<LocalFormEntity> getActiveForTenant(int tenantId);

    @Query("UPDATE local_forms SET is_active = 0")
    void deactivateAll();

    @Query("UPDATE local_forms SET is_active = 0 WHERE tenant_id = :tenantId")
    void deactivateForTenant(int tenantId);
}
