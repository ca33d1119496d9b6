package com.calvatro.horse.model.hue;

import java.util.List;

/**
 * Hue's answer to /notebook/api/autocomplete/ (the databases) and /notebook/api/autocomplete/<db> (its tables);
 * status 0 is success, -1 failure with the error.
 */
public class HueHiveTableListStatus {
    private int status;
    private String error;
    private List<String> databases;
    private List<HiveTableMeta> tables_meta;

    public int getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }

    public List<String> getDatabases() {
        return databases;
    }

    public List<HiveTableMeta> getTables_meta() {
        return tables_meta;
    }

    @Override
    public String toString() {
        return "HueHiveTableListStatus{status=" + status + ", error='" + error + "', databases=" + databases
                + ", tables_meta=" + tables_meta + '}';
    }
}
