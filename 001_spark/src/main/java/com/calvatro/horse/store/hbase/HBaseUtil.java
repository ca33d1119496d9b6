/*
 * Removes single rows by key through the store manager obtained for one quorum at construction.
 */
package com.calvatro.horse.store.hbase;

import java.io.IOException;
import java.util.Collections;

import com.calvatro.horse.store.hbasestore.HBaseStoreManager;

/**
 * Row deletes on the HBase of a ZooKeeper quorum.
 */
public class HBaseUtil {

    private final HBaseStoreManager storeManager;

    public HBaseUtil(String zkQuorum) {
        storeManager = HBaseStoreManager.getInstance(zkQuorum);
    }

    public void delRecord(String tableName, String rowKey) throws IOException {
        // Each call looks up the table's store again and removes a one-key list.
        storeManager.getStore(tableName).remove(Collections.singletonList(rowKey));
    }
}
