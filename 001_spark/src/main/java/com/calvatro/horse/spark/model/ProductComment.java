/*
 * Serializable pair of a comment count and a comment level, both strings, so the count needs
 * parsing before any arithmetic.
 */
package com.calvatro.horse.spark.model;

import java.io.Serializable;

public class ProductComment implements Serializable {
    private  String count;
    private  String comment_level;

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getComment_level() {
        return comment_level;
    }

    public void setComment_level(String comment_level) {
        this.comment_level = comment_level;
    }

    /**
     * Prints both values in single quotes, with a null field showing as 'null'.
     */
    @Override
    public String toString() {
        return "ProductComment{" +
                "count='" + count + '\'' +
                ", comment_level='" + comment_level + '\'' +
                '}';
    }
}
