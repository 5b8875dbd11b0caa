package com.pelteria.datacollector.database;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A form template as synced from the server; fieldsJson holds its fields as JSON. */
@Entity(tableName = "local_forms")
public class LocalFormEntity {

    @PrimaryKey
    @ColumnInfo(name = "id")
    public int id;

    @ColumnInfo(name = "tenant_id")
    public int tenantId;

    @ColumnInfo(name = "name")
    public String name;

    @ColumnInfo(name = "description")
    public String description;

    @ColumnInfo(name = "is_predefined")
    public boolean isPredefined;

    @ColumnInfo(name = "is_active")
    public boolean isActive;

    @ColumnInfo(name = "version")
    public int version;

    /** The server's updated_at text. */
    @ColumnInfo(name = "updated_at")
    public String updatedAt;

    @ColumnInfo(name = "fields_json")
    public String fieldsJson;

    public LocalFormEntity() {}
}
