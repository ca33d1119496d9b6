/*
 * Carries one promotion's name, range and level as three unvalidated strings, with accessors that
 * keep the snake_case field names and a toString that prints all three.
 */
package com.calvatro.horse.spark.model;

/**
 * 促销水平
 *
 **/
public class PromotionLevel {
    /**
     * 活动名称
     */
    private String promotion_name;

    /**
     * 活动范围
     */
    private String promotion_range;

    /**
     * 促销水平
     */
    private String promotion_level;

    public String getPromotion_name() {
        return promotion_name;
    }

    public void setPromotion_name(String promotion_name) {
        this.promotion_name = promotion_name;
    }

    public String getPromotion_range() {
        return promotion_range;
    }

    public void setPromotion_range(String promotion_range) {
        this.promotion_range = promotion_range;
    }

    public String getPromotion_level() {
        return promotion_level;
    }

    public void setPromotion_level(String promotion_level) {
        this.promotion_level = promotion_level;
    }

    @Override
    public String toString() {
        // Each value is wrapped in single quotes, so a level of A prints as promotion_level='A',
        // while an unset field prints as promotion_level='null', exactly like the text null.
        return "PromotionLevel{" +
                "promotion_name='" + promotion_name + '\'' +
                ", promotion_range='" + promotion_range + '\'' +
                ", promotion_level='" + promotion_level + '\'' +
                '}';
    }
}
