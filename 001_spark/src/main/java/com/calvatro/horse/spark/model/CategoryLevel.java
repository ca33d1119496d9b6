/*
 * Carries a category name with its price and level, all held as strings, so any numeric parsing is
 * left to callers.
 */
package com.calvatro.horse.spark.model;

public class CategoryLevel {
    private String category_name;
    private String category_price;
    private String category_level;

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public String getCategory_price() {
        return category_price;
    }

    public void setCategory_price(String category_price) {
        this.category_price = category_price;
    }

    public String getCategory_level() {
        return category_level;
    }

    public void setCategory_level(String category_level) {
        this.category_level = category_level;
    }

    /**
     * Wraps each value in single quotes, so a null field prints as 'null' rather than being
     * omitted.
     */
    @Override
    public String toString() {
        return "CategoryLevel{" +
                "category_name='" + category_name + '\'' +
                ", category_price='" + category_price + '\'' +
                ", category_level='" + category_level + '\'' +
                '}';
    }
}
