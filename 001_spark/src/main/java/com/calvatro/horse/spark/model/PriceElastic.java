/*
 * Serializable holder for a category name with its price elasticity and elastic coefficient. Each
 * value is kept as a string, so converting them to numbers is up to callers.
 */
package com.calvatro.horse.spark.model;

import java.io.Serializable;

public class PriceElastic implements Serializable{
    private String category_name;
    private String price_elastic;
    private String elastic_coefficient;

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public String getPrice_elastic() {
        return price_elastic;
    }

    public void setPrice_elastic(String price_elastic) {
        this.price_elastic = price_elastic;
    }

    public String getElastic_coefficient() {
        return elastic_coefficient;
    }

    public void setElastic_coefficient(String elastic_coefficient) {
        this.elastic_coefficient = elastic_coefficient;
    }

    /**
     * Quotes every value, so a missing field prints as 'null' rather than being left out.
     */
    @Override
    public String toString() {
        return "PriceElastic{" +
                "category_name='" + category_name + '\'' +
                ", price_elastic='" + price_elastic + '\'' +
                ", elastic_coefficient='" + elastic_coefficient + '\'' +
                '}';
    }
}
