/*
 * Carries one node and product pair plus five count measures, each a nullable Long. The
 * constructor fixes only the pair; callers fill the counts through the setters, and any count left
 * unset stays null rather than 0.
 */
package com.calvatro.horse.spark.dr.model;

import java.io.Serializable;

/**
 * Measures of one product of a CRM task node; the snake_case getters name the columns.
 */
public class CrmNodeMpAnalysisModel implements Serializable {
    /**
     * node_id and mp_id come only from the constructor or their setters; together they identify
     * the row.
     */
    private Long node_id;
    private Long mp_id;
    /**
     * Counts are boxed Long so that a measure no source reported can stay null in its column.
     */
    private Long add_cart_num;
    private Long favorite_sku_num;
    private Long create_order_mp_num;
    private Long pay_order_mp_num;
    private Long return_order_mp_num;

    /**
     * There is no no-argument constructor, so an instance is always built with its pair first and
     * gets its measures afterwards.
     */
    public CrmNodeMpAnalysisModel(Long node_id, Long mp_id) {
        this.node_id = node_id;
        this.mp_id = mp_id;
    }

    public Long getNode_id() {
        return node_id;
    }

    public void setNode_id(Long node_id) {
        this.node_id = node_id;
    }

    public Long getMp_id() {
        return mp_id;
    }

    public void setMp_id(Long mp_id) {
        this.mp_id = mp_id;
    }

    public Long getAdd_cart_num() {
        return add_cart_num;
    }

    public void setAdd_cart_num(Long add_cart_num) {
        this.add_cart_num = add_cart_num;
    }

    public Long getFavorite_sku_num() {
        return favorite_sku_num;
    }

    public void setFavorite_sku_num(Long favorite_sku_num) {
        this.favorite_sku_num = favorite_sku_num;
    }

    public Long getCreate_order_mp_num() {
        return create_order_mp_num;
    }

    public void setCreate_order_mp_num(Long create_order_mp_num) {
        this.create_order_mp_num = create_order_mp_num;
    }

    public Long getPay_order_mp_num() {
        return pay_order_mp_num;
    }

    public void setPay_order_mp_num(Long pay_order_mp_num) {
        this.pay_order_mp_num = pay_order_mp_num;
    }

    public Long getReturn_order_mp_num() {
        return return_order_mp_num;
    }

    public void setReturn_order_mp_num(Long return_order_mp_num) {
        this.return_order_mp_num = return_order_mp_num;
    }
}
