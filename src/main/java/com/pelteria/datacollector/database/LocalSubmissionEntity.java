/*
 * Room row for one submission: identified by a string local id, with form data and photos stored
 * as JSON text and location as nullable coordinates. status and completion_status carry the sync
 * and edit states, and deleted_at marks soft deletion used by the DAO queries.
 */
package com.pelteria.datacollector.database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One locally stored submission. deletedAt 0 means the row is live; a positive value is the
 * soft-delete time in ms.
 */
@Entity(tableName = "local_submissions")
public class LocalSubmissionEntity {

    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "local_id")
    public String localId = "";

    @ColumnInfo(name = "form_template_id")
    public int formTemplateId;

    @ColumnInfo(name = "form_name")
    public String formName;

    @ColumnInfo(name = "property_type")
    public String propertyType;

    @ColumnInfo(name = "data_json")
    public String dataJson;

    @ColumnInfo(name = "photos_json")
    public String photosJson;

    /**
     * Boxed so a missing location is stored as NULL rather than 0.
     */
    @ColumnInfo(name = "latitude")
    public Double latitude;

    @ColumnInfo(name = "longitude")
    public Double longitude;

    /** Sync state: "pending" or "synced". */
    @ColumnInfo(name = "status")
    public String status;

    /** Edit state: "draft" or "completed". */
    @ColumnInfo(name = "completion_status")
    public String completionStatus;

    @ColumnInfo(name = "created_at")
    public long createdAt;

    @ColumnInfo(name = "updated_at")
    public long updatedAt;

    /**
     * Boxed, so a row without a server id stores NULL, which getByServerId can never match.
     */
    @ColumnInfo(name = "server_id")
    public Integer serverId;

    @ColumnInfo(name = "collector_id")
    public int collectorId;

    @ColumnInfo(name = "tenant_id")
    public int tenantId;

    /**
     * The column default makes rows inserted without this value start live, and the DAO filters
     * compare against it.
     */
    @ColumnInfo(name = "deleted_at", defaultValue = "0")
    public long deletedAt;

    public LocalSubmissionEntity() {}
}
