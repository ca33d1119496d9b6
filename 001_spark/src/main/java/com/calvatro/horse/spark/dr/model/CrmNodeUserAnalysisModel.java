/*
 * Holds one node and user pair with the user's type, new-user flag and company, plus cart,
 * favourite and order measures. Orders fall into created, paid, unpaid and returned groups, and
 * each group has the same three measures: an order count, a BigDecimal amount and a product count.
 * The constructor sets only the five identifying fields. Every measure starts null and is set
 * afterwards through its setter, so an unset measure surfaces as null rather than zero.
 */
package com.calvatro.horse.spark.dr.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Measures of one user reached by a CRM task node; the snake_case getters name the columns.
 */
public class CrmNodeUserAnalysisModel implements Serializable {
    private Long node_id;
    private Long user_id;
    /**
     * user_type and is_new_user are free text; the class puts no limit on their values.
     */
    private String user_type;
    private String is_new_user;
    /**
     * company_id is held on each row, unlike CrmNodeMpAnalysisModel, which carries no company.
     */
    private Long company_id;
    /**
     * Cart and favourite counts sit outside the order groups and have no amount beside them.
     */
    private Long add_cart_num;
    private Long favorite_sku_num;
    private Long create_order_num;
    /**
     * Amounts are BigDecimal so money sums keep exact decimal digits; for example 0.10 plus 0.20
     * stays 0.30, where double arithmetic would not.
     */
    private BigDecimal create_order_amount;
    private Long create_order_mp_num;
    /**
     * Paid measures are set independently of the created ones; the class does not check that paid
     * and unpaid add up to created.
     */
    private Long pay_order_num;
    private BigDecimal pay_order_amount;
    private Long pay_order_mp_num;
    private Long unpay_order_num;
    private BigDecimal unpay_order_amount;
    private Long unpay_order_mp_num;
    /**
     * Return measures repeat the count, amount and product-count triple used by the order groups.
     */
    private Long return_order_num;
    private BigDecimal return_order_amount;
    private Long return_order_mp_num;

    /**
     * Takes only the identity fields; the fourteen measures stay null until their setters run.
     */
    public CrmNodeUserAnalysisModel(Long node_id, Long user_id, String user_type, String is_new_user, Long company_id) {
        this.node_id = node_id;
        this.user_id = user_id;
        this.user_type = user_type;
        this.is_new_user = is_new_user;
        this.company_id = company_id;
    }

    public Long getNode_id() {
        return node_id;
    }

    public void setNode_id(Long node_id) {
        this.node_id = node_id;
    }

    public Long getUser_id() {
        return user_id;
    }

    public void setUser_id(Long user_id) {
        this.user_id = user_id;
    }

    public String getUser_type() {
        return user_type;
    }

    public void setUser_type(String user_type) {
        this.user_type = user_type;
    }

    public String getIs_new_user() {
        return is_new_user;
    }

    public void setIs_new_user(String is_new_user) {
        this.is_new_user = is_new_user;
    }

    public Long getCompany_id() {
        return company_id;
    }

    public void setCompany_id(Long company_id) {
        this.company_id = company_id;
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

    public Long getCreate_order_num() {
        return create_order_num;
    }

    public void setCreate_order_num(Long create_order_num) {
        this.create_order_num = create_order_num;
    }

    public BigDecimal getCreate_order_amount() {
        return create_order_amount;
    }

    public void setCreate_order_amount(BigDecimal create_order_amount) {
        this.create_order_amount = create_order_amount;
    }

    public Long getCreate_order_mp_num() {
        return create_order_mp_num;
    }

    public void setCreate_order_mp_num(Long create_order_mp_num) {
        this.create_order_mp_num = create_order_mp_num;
    }

    public Long getPay_order_num() {
        return pay_order_num;
    }

    public void setPay_order_num(Long pay_order_num) {
        this.pay_order_num = pay_order_num;
    }

    public BigDecimal getPay_order_amount() {
        return pay_order_amount;
    }

    public void setPay_order_amount(BigDecimal pay_order_amount) {
        this.pay_order_amount = pay_order_amount;
    }

    public Long getPay_order_mp_num() {
        return pay_order_mp_num;
    }

    public void setPay_order_mp_num(Long pay_order_mp_num) {
        this.pay_order_mp_num = pay_order_mp_num;
    }

    public Long getUnpay_order_num() {
        return unpay_order_num;
    }

    public void setUnpay_order_num(Long unpay_order_num) {
        this.unpay_order_num = unpay_order_num;
    }

    public BigDecimal getUnpay_order_amount() {
        return unpay_order_amount;
    }

    public void setUnpay_order_amount(BigDecimal unpay_order_amount) {
        this.unpay_order_amount = unpay_order_amount;
    }

    public Long getUnpay_order_mp_num() {
        return unpay_order_mp_num;
    }

    public void setUnpay_order_mp_num(Long unpay_order_mp_num) {
        this.unpay_order_mp_num = unpay_order_mp_num;
    }

    public Long getReturn_order_num() {
        return return_order_num;
    }

    public void setReturn_order_num(Long return_order_num) {
        this.return_order_num = return_order_num;
    }

    public BigDecimal getReturn_order_amount() {
        return return_order_amount;
    }

    public void setReturn_order_amount(BigDecimal return_order_amount) {
        this.return_order_amount = return_order_amount;
    }

    public Long getReturn_order_mp_num() {
        return return_order_mp_num;
    }

    public void setReturn_order_mp_num(Long return_order_mp_num) {
        this.return_order_mp_num = return_order_mp_num;
    }
}
