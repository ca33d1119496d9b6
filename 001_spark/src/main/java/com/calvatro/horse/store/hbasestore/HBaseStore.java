package com.calvatro.horse.store.hbasestore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Reads and writes of HBaseRecords on one table. Each call takes its own Table from the shared connection.
 */
public class HBaseStore {

    private final Connection connection;
    private final TableName tableName;

    HBaseStore(Connection connection, TableName tableName) {
        this.connection = connection;
        this.tableName = tableName;
    }

    /**
     * A Table of the shared connection; the caller closes it.
     */
    public Table getHTable() throws IOException {
        return connection.getTable(tableName);
    }

    public void put(HBaseRecord record) throws IOException {
        try (Table table = getHTable()) {
            table.put(record.toPut());
        }
    }

    public void put(List<HBaseRecord> records) throws IOException {
        List<Put> puts = new ArrayList<>();
        for (HBaseRecord record : records) {
            puts.add(record.toPut());
        }
        try (Table table = getHTable()) {
            table.put(puts);
        }
    }

    /**
     * Adds each value of the record, read as a long, to the stored counter of its column.
     */
    public void inc(HBaseRecord record) throws IOException {
        Increment increment = new Increment(Bytes.toBytes(record.getKey()));
        record.getQualifierDatas().forEach((family, columns) -> columns.forEach((qualifier, value) ->
                increment.addColumn(Bytes.toBytes(family), Bytes.toBytes(qualifier), Bytes.toLong(value))));
        try (Table table = getHTable()) {
            table.increment(increment);
        }
    }

    /**
     * The rows of the given keys that exist, in key order of the list.
     */
    public List<HBaseRecord> get(List<String> keys) throws IOException {
        List<Get> gets = new ArrayList<>();
        for (String key : keys) {
            gets.add(new Get(Bytes.toBytes(key)));
        }
        List<HBaseRecord> records = new ArrayList<>();
        try (Table table = getHTable()) {
            for (Result result : table.get(gets)) {
                if (!result.isEmpty()) {
                    records.add(HBaseRecord.fromResult(result));
                }
            }
        }
        return records;
    }

    public void remove(List<String> keys) throws IOException {
        List<Delete> deletes = new ArrayList<>();
        for (String key : keys) {
            deletes.add(new Delete(Bytes.toBytes(key)));
        }
        try (Table table = getHTable()) {
            table.delete(deletes);
        }
    }

    /**
     * Rows from startKey (inclusive) to endKey (exclusive); the caller closes the scanner.
     */
    public HBaseRecordScanner getHBaseScanner(String startKey, String endKey) throws IOException {
        Scan scan = new Scan().withStartRow(Bytes.toBytes(startKey)).withStopRow(Bytes.toBytes(endKey));
        Table table = getHTable();
        try {
            return new HBaseRecordScanner(table, table.getScanner(scan));
        } catch (IOException | RuntimeException e) {
            table.close();
            throw e;
        }
    }
}
