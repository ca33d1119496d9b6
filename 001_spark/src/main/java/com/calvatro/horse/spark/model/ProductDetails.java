/*
 * Extends ClientProduct with per-product figures for a job: a job id, a product id, a source, an
 * image URL, and count and ping statistics. Each field has only a plain getter and setter, with no
 * checks or derived values.
 */
package com.calvatro.horse.spark.model;

public class ProductDetails extends ClientProduct {
    private String jobid;
    private double avgCount;
    /**
     * Unlike avgCount, avgPing and totalPing, which are primitive doubles that read as 0.0 until
     * set, this total is a String and reads as null until set.
     */
    private String totalCount;
    private double avgPing;
    private double totalPing;
    private String productId;
    private String source;
    private String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getJobid() {
        return jobid;
    }

    public void setJobid(String jobid) {
        this.jobid = jobid;
    }

    public double getAvgCount() {
        return avgCount;
    }

    public void setAvgCount(double avgCount) {
        this.avgCount = avgCount;
    }

    public String getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(String totalCount) {
        this.totalCount = totalCount;
    }

    public double getAvgPing() {
        return avgPing;
    }

    public void setAvgPing(double avgPing) {
        this.avgPing = avgPing;
    }

    public double getTotalPing() {
        return totalPing;
    }

    public void setTotalPing(double totalPing) {
        this.totalPing = totalPing;
    }
}
