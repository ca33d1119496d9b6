package com.calvatro.horse.model.po;

import com.google.gson.annotations.SerializedName;

/**
 * The Hive table of a Griffin data connector, read with Gson from the connector's config JSON
 * ({"database":..., "table.name":..., "where":...}).
 */
public class GriffinTableInfo {

    private String database;

    @SerializedName("table.name")
    private String tableName;

    private String where;

    public String getDatabase() {
        return database;
    }

    public String getTableName() {
        return tableName;
    }

    public String getWhere() {
        return where;
    }
}
