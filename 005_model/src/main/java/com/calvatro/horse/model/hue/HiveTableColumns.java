package com.calvatro.horse.model.hue;

import java.util.List;

/**
 * Hue's answer to /notebook/api/autocomplete/<db>/<table>: the table's columns with their types and comments;
 * status 0 is success, -1 failure with the error.
 */
public class HiveTableColumns {
    private int status;
    private String error;
    private List<HiveTableMeta> extended_columns;

    public int getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }

    public List<HiveTableMeta> getExtended_columns() {
        return extended_columns;
    }

    @Override
    public String toString() {
        return "HiveTableColumns{status=" + status + ", error='" + error + "', extended_columns=" + extended_columns + '}';
    }
}
