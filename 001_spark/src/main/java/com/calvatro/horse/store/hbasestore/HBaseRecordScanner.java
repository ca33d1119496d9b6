package com.calvatro.horse.store.hbasestore;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Table;

/**
 * A scan over one table, read a batch at a time.
 */
public class HBaseRecordScanner implements Closeable {

    private final Table table;
    private final ResultScanner scanner;

    HBaseRecordScanner(Table table, ResultScanner scanner) {
        this.table = table;
        this.scanner = scanner;
    }

    /**
     * Up to n next rows; fewer (or none) at the end of the scan.
     */
    public List<HBaseRecord> next(int n) throws IOException {
        List<HBaseRecord> records = new ArrayList<>();
        for (Result result : scanner.next(n)) {
            records.add(HBaseRecord.fromResult(result));
        }
        return records;
    }

    @Override
    public void close() throws IOException {
        scanner.close();
        table.close();
    }
}
