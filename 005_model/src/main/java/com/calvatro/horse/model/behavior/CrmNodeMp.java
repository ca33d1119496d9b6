/*
 * Carries one per-node, per-date row of product-level counts and price for a company, from the
 * table named in the class Javadoc. Each field has a matching getter and setter with no validation
 * or conversion. toString lists all fourteen fields in declaration order. As a Serializable class,
 * it holds only serializable field types: Long, String, BigDecimal, Date and int.
 */
package com.calvatro.horse.model.behavior;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * create with crm_node_mp
 */
public class CrmNodeMp implements Serializable {
    private Long node_id; //节点id
    private Long mp_id; //主数据id
    private String mp_code; //主数据编码
    private String mp_name; //主数据名称
    private BigDecimal mp_price; //主数据的销售价
    private Long create_order_mp_num; //下单主数据数
    private Long pay_order_mp_num; //支付主数据数
    private Long add_cart_num; //加购数
    private Long favorite_sku_num; //主数据收藏数
    private Long return_order_mp_num; //退货主数据数
    private Date data_dt; //日期
    private Long company_id; //公司id
    /**
     * This is a primitive int, so a new object starts at 0 and reads as not deleted until it is
     * set otherwise. The setter rejects no value.
     */
    private int is_deleted; //是否删除, 0 否; 1 是
    /**
     * This field is boxed here, so it stays null until set. The same field in CrmNodeUser is a
     * primitive long that starts at 0.
     */
    private Long create_time; //创建时间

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

    public String getMp_code() {
        return mp_code;
    }

    public void setMp_code(String mp_code) {
        this.mp_code = mp_code;
    }

    public String getMp_name() {
        return mp_name;
    }

    public void setMp_name(String mp_name) {
        this.mp_name = mp_name;
    }

    public BigDecimal getMp_price() {
        return mp_price;
    }

    public void setMp_price(BigDecimal mp_price) {
        this.mp_price = mp_price;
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

    public Long getReturn_order_mp_num() {
        return return_order_mp_num;
    }

    public void setReturn_order_mp_num(Long return_order_mp_num) {
        this.return_order_mp_num = return_order_mp_num;
    }

    /**
     * The Date passed in and the Date handed out are the same instance, with no copy made, so
     * changing it through either reference changes this record.
     */
    public Date getData_dt() {
        return data_dt;
    }

    public void setData_dt(Date data_dt) {
        this.data_dt = data_dt;
    }

    public Long getCompany_id() {
        return company_id;
    }

    public void setCompany_id(Long company_id) {
        this.company_id = company_id;
    }

    public int getIs_deleted() {
        return is_deleted;
    }

    public void setIs_deleted(int is_deleted) {
        this.is_deleted = is_deleted;
    }

    public Long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(Long create_time) {
        this.create_time = create_time;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CrmNodeMp{");
        sb.append("node_id=").append(node_id);
        sb.append(", mp_id=").append(mp_id);
        sb.append(", mp_code='").append(mp_code).append('\'');
        sb.append(", mp_name='").append(mp_name).append('\'');
        // BigDecimal is appended through its toString, which can use exponent form: a price held
        // as 1E+3 prints as 1E+3, not 1000. data_dt below prints through Date.toString in the JVM
        // default time zone.
        sb.append(", mp_price=").append(mp_price);
        sb.append(", create_order_mp_num=").append(create_order_mp_num);
        sb.append(", pay_order_mp_num=").append(pay_order_mp_num);
        sb.append(", add_cart_num=").append(add_cart_num);
        sb.append(", favorite_sku_num=").append(favorite_sku_num);
        sb.append(", return_order_mp_num=").append(return_order_mp_num);
        sb.append(", data_dt=").append(data_dt);
        sb.append(", company_id=").append(company_id);
        sb.append(", is_deleted=").append(is_deleted);
        sb.append(", create_time=").append(create_time);
        sb.append('}');
        return sb.toString();
    }
}
