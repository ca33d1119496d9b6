/*
 * Write request that only forwards env, company id and table to HBaseRequest.
 */
package com.calvatro.horse.spark.hbase;

public class HBaseWriteRequest extends HBaseRequest {
    public HBaseWriteRequest(String env, Long companyId, String tableName) {
        super(env, companyId, tableName);
    }

}
