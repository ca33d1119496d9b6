package com.calvatro.horse.api.model.request;

import java.io.Serializable;

/**
 * Index and type that a search reads or a Spark job writes.
 */
public class SparkESRequest implements Serializable {
    private String indexName;
    private String indexType;

    public SparkESRequest(String indexName, String indexType) {
        this.indexName = indexName;
        this.indexType = indexType;
    }

    public String getIndexName() { return indexName; }

    public String getIndexType() { return indexType; }

    /**
     * The "index/type" resource that the es-spark writers take.
     */
    public String getESIndexType() { return indexName + "/" + indexType; }
}
