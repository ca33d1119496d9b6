/*
 * Carries one per-node, per-date row of activity counts and amounts for a single user, from the
 * table named in the class Javadoc, along with that user's profile details. Like the other
 * behavior records, it is a mutable bean with a getter and setter per field and no checks, so the
 * getter returns whatever the setter received. Counters and amounts are boxed and start null. The
 * type, sex, new-user and deleted flags and the creation time are primitives that start at 0.
 * toString prints all twenty-one fields in declaration order, including nickname and mobile.
 */
package com.calvatro.horse.model.behavior;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * create with crm_node_user
 */
public class CrmNodeUser implements Serializable {
    /**
     * This is a plain Long, so the summary value is stored like any other id; only the value
     * itself marks a summary row.
     */
    private Long node_id; //节点id,如果是汇总，则-1
    private Long user_id; //用户id
    private String nickname; //昵称
    private String mobile; //手机
    /**
     * The default of 0 is none of the three listed codes, so an object whose type was never set
     * reads as an unlisted type. The setter also accepts any other int.
     */
    private int user_type; //用户类型 1是注册用户、2是散用户、3是集体用户
    private String user_level_code; //等级编码
    private int sex; //性别 参照根码取值项
    /**
     * This is an int flag rather than a boolean. It starts at 0, so a row that was never set reads
     * as not new.
     */
    private int is_new_user; //是否是当天新建
    private Long create_order_num; //下单数
    /**
     * Money is held as BigDecimal so amounts keep their exact decimal scale. Equal values with
     * different scales, such as 1.0 and 1.00, print differently in toString.
     */
    private BigDecimal create_order_amount; //下单金额
    private Long create_order_mp_num; //下单主数据数
    private Long pay_order_num; //支付订单数
    private BigDecimal pay_order_amount; //支付金额
    private Long pay_order_mp_num; //支付主数据数
    private Long add_cart_num; //加购数
    private Long favorite_sku_num; //主数据收藏数
    private Long return_order_num; //退货订单数
    private Date data_dt; //日期
    private Long company_id; //公司id
    private int is_deleted; //是否删除, 0 否; 1 是
    /**
     * This is a primitive long, unlike the boxed Long in CrmNodeMp and CrmUserArea, so an unset
     * value reads 0 and never null. The accessors use long, so passing a null Long to
     * setCreate_time fails on unboxing.
     */
    private long create_time; //创建时间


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

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public int getUser_type() {
        return user_type;
    }

    public void setUser_type(int user_type) {
        this.user_type = user_type;
    }

    public String getUser_level_code() {
        return user_level_code;
    }

    public void setUser_level_code(String user_level_code) {
        this.user_level_code = user_level_code;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getIs_new_user() {
        return is_new_user;
    }

    public void setIs_new_user(int is_new_user) {
        this.is_new_user = is_new_user;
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

    public Long getReturn_order_num() {
        return return_order_num;
    }

    public void setReturn_order_num(Long return_order_num) {
        this.return_order_num = return_order_num;
    }

    /**
     * The same Date instance goes in and comes out with no copy made, so mutating it elsewhere
     * changes this record.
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

    public long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CrmNodeUser{");
        sb.append("node_id=").append(node_id);
        sb.append(", user_id=").append(user_id);
        // nickname, mobile and user_level_code are quoted, and a null one prints as 'null'.
        sb.append(", nickname='").append(nickname).append('\'');
        sb.append(", mobile='").append(mobile).append('\'');
        sb.append(", user_type=").append(user_type);
        sb.append(", user_level_code='").append(user_level_code).append('\'');
        sb.append(", sex=").append(sex);
        sb.append(", is_new_user=").append(is_new_user);
        sb.append(", create_order_num=").append(create_order_num);
        sb.append(", create_order_amount=").append(create_order_amount);
        sb.append(", create_order_mp_num=").append(create_order_mp_num);
        sb.append(", pay_order_num=").append(pay_order_num);
        sb.append(", pay_order_amount=").append(pay_order_amount);
        sb.append(", pay_order_mp_num=").append(pay_order_mp_num);
        sb.append(", add_cart_num=").append(add_cart_num);
        sb.append(", favorite_sku_num=").append(favorite_sku_num);
        sb.append(", return_order_num=").append(return_order_num);
        sb.append(", data_dt=").append(data_dt);
        sb.append(", company_id=").append(company_id);
        sb.append(", is_deleted=").append(is_deleted);
        sb.append(", create_time=").append(create_time);
        sb.append('}');
        return sb.toString();
    }
}
