package com.calvatro.horse.spark.hbase;

import java.util.List;

/**
 * A read of rows from startRow (inclusive) to stopRow (exclusive), or of the listed row keys, batchNum rows at a
 * time. The default range, "" to "~", covers every key made of letters, digits and "_-.:" ('~' sorts after them).
 */
public class HBaseReadRequest extends HBaseRequest {

    private String startRow = "";
    private String stopRow = "~";
    private List<String> rowKeys;
    private int batchNum = 500;

    /**
     * For request binding (the web service's query endpoints).
     */
    public HBaseReadRequest() {
        super(null, (Long) null, null);
    }

    public HBaseReadRequest(String env, Long companyId, String tableName) {
        super(env, companyId, tableName);
    }

    public String getStartRow() {
        return startRow;
    }

    public void setStartRow(String startRow) {
        this.startRow = startRow;
    }

    public String getStopRow() {
        return stopRow;
    }

    public void setStopRow(String stopRow) {
        this.stopRow = stopRow;
    }

    public List<String> getRowKeys() {
        return rowKeys;
    }

    public void setRowKeys(List<String> rowKeys) {
        this.rowKeys = rowKeys;
    }

    public int getBatchNum() {
        return batchNum;
    }

    public void setBatchNum(int batchNum) {
        this.batchNum = batchNum;
    }
}
