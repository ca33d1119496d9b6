/*
 * Pairs a category name with an is_regular_product flag kept as a string, so any text may be
 * stored there. Being Serializable, instances can pass through Java serialization, and toString
 * prints both fields quoted.
 */
package com.calvatro.horse.spark.model;

import java.io.Serializable;

public class RegularProduct implements Serializable {
    private String category_name;
    private String is_regular_product;

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public String getIs_regular_product() {
        return is_regular_product;
    }

    public void setIs_regular_product(String is_regular_product) {
        this.is_regular_product = is_regular_product;
    }

    @Override
    public String toString() {
        return "RegularProduct{" +
                "category_name='" + category_name + '\'' +
                ", is_regular_product='" + is_regular_product + '\'' +
                '}';
    }
}
