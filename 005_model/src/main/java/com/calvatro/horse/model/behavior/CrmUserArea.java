/*
 * Carries one per-node, per-date row of order totals grouped by province, city, region and user
 * type, from the table named in the class Javadoc. Fields are read and written only through plain
 * accessors with no validation, and toString prints all thirteen in declaration order.
 */
package com.calvatro.horse.model.behavior;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * create with crm_user_area
 */
public class CrmUserArea implements Serializable {
    private Long node_id; //节点id
    /**
     * This starts at 0, which is none of the three listed codes, until it is set.
     */
    private int user_type; //用户类型 1是注册用户、2是散用户、3是集体用户
    /**
     * The three place names are free strings, and nothing here checks that they belong together.
     * Any of them may be null, in which case toString prints 'null'.
     */
    private String province_name; //省份名称
    private String city_name; //城市名称
    private String region_name; //区域名称
    /**
     * The counts and the amount are boxed, so null marks a value that was never set, and unboxing
     * it throws a NullPointerException.
     */
    private Long user_num; //下单用户数
    private Long order_num; //下单数
    private BigDecimal order_amount; //下单金额
    private Long order_mp_num; //下单主数据数
    private Date data_dt; //日期
    private Long company_id; //公司id
    /**
     * This is 0 by default, so a new row reads as not deleted.
     */
    private int is_deleted; //是否删除, 0 否; 1 是
    private Long create_time; //创建时间

    public Long getNode_id() {
        return node_id;
    }

    public void setNode_id(Long node_id) {
        this.node_id = node_id;
    }

    public int getUser_type() {
        return user_type;
    }

    public void setUser_type(int user_type) {
        this.user_type = user_type;
    }

    public String getProvince_name() {
        return province_name;
    }

    public void setProvince_name(String province_name) {
        this.province_name = province_name;
    }

    public String getCity_name() {
        return city_name;
    }

    public void setCity_name(String city_name) {
        this.city_name = city_name;
    }

    public String getRegion_name() {
        return region_name;
    }

    public void setRegion_name(String region_name) {
        this.region_name = region_name;
    }

    public Long getUser_num() {
        return user_num;
    }

    public void setUser_num(Long user_num) {
        this.user_num = user_num;
    }

    public Long getOrder_num() {
        return order_num;
    }

    public void setOrder_num(Long order_num) {
        this.order_num = order_num;
    }

    public BigDecimal getOrder_amount() {
        return order_amount;
    }

    public void setOrder_amount(BigDecimal order_amount) {
        this.order_amount = order_amount;
    }

    public Long getOrder_mp_num() {
        return order_mp_num;
    }

    public void setOrder_mp_num(Long order_mp_num) {
        this.order_mp_num = order_mp_num;
    }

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
        sb.append("CrmUserArea{");
        sb.append("node_id=").append(node_id);
        sb.append(", user_type=").append(user_type);
        sb.append(", province_name='").append(province_name).append('\'');
        sb.append(", city_name='").append(city_name).append('\'');
        sb.append(", region_name='").append(region_name).append('\'');
        sb.append(", user_num=").append(user_num);
        sb.append(", order_num=").append(order_num);
        // order_amount prints through BigDecimal.toString, which may use exponent form. data_dt
        // prints through Date.toString in the JVM default time zone.
        sb.append(", order_amount=").append(order_amount);
        sb.append(", order_mp_num=").append(order_mp_num);
        sb.append(", data_dt=").append(data_dt);
        sb.append(", company_id=").append(company_id);
        sb.append(", is_deleted=").append(is_deleted);
        sb.append(", create_time=").append(create_time);
        sb.append('}');
        return sb.toString();
    }
}
