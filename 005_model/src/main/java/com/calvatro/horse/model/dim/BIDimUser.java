/*
 * Serializable bean for one user row: each field is private with a getter and setter, and the only
 * logic is in the three int-typed getters (sex, entity_type, member_type), which turn an unset
 * Integer into 0. The field and accessor names keep their snake_case form, so a mapper that binds
 * by property name sees names such as nick_name and u_employee_id.
 */
package com.calvatro.horse.model.dim;

import java.io.Serializable;

/**
 * 会员列表用到的用户维度信息
 **/
public class BIDimUser implements Serializable {

    /**
     * Fixed serialization version; changing it makes previously serialized BIDimUser objects fail
     * to deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = -8953411263530305776L;
    /**会员ID**/
    private Long id;
    /**手机号**/
    private String  mobile;
    /**会员邮箱**/
    private String  email;
    /**昵称**/
    private String  nick_name;
    /**会员性别**/
    private Integer sex;
    /**会员头像**/
    private String  head_pic_url;
    /**会员实体类型**/
    private Integer  entity_type;
    /**特殊会员类型**/
    private Integer   member_type;
    /**会员等级**/
    private String membership_level_code;
    /**绑定员工id**/
    private Long   u_employee_id;
    /**绑定时间**/
    private String u_employee_bind_time;


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNick_name() {
        return nick_name;
    }

    public void setNick_name(String nick_name) {
        this.nick_name = nick_name;
    }

    /**
     * While sex is still unset this returns 0, the default of an int field, instead of unboxing
     * the null Integer.
     */
    public int getSex() {
        return sex == null ? 0 : sex;
    }

    /**
     * The int argument is autoboxed into the Integer field, so after any call the field can no
     * longer be null and the null branch of getSex only applies to an object whose sex was never
     * set.
     */
    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getHead_pic_url() {
        return head_pic_url;
    }

    public void setHead_pic_url(String head_pic_url) {
        this.head_pic_url = head_pic_url;
    }

    /**
     * Same rule as getSex: a null entity_type makes this getter return 0, the default of an
     * int field.
     */
    public int getEntity_type() {
        return entity_type == null ? 0 : entity_type;
    }

    public void setEntity_type(int entity_type) {
        // Like setSex, this autoboxes, so once called the getter's 0 fallback no longer applies.
        this.entity_type = entity_type;
    }

    /**
     * Same rule: a null member_type makes this getter return 0, the default of an int field.
     */
    public int getMember_type() {
        return member_type == null ? 0 : member_type;
    }

    public void setMember_type(int member_type) {
        this.member_type = member_type;
    }

    public String getMembership_level_code() {
        return membership_level_code;
    }

    public void setMembership_level_code(String membership_level_code) {
        this.membership_level_code = membership_level_code;
    }

    /**
     * Unlike the three int getters, this returns the Long as stored, so an unset value comes back
     * as null rather than 0.
     */
    public Long getU_employee_id() {
        return u_employee_id;
    }

    public void setU_employee_id(Long u_employee_id) {
        this.u_employee_id = u_employee_id;
    }

    public String getU_employee_bind_time() {
        return u_employee_bind_time;
    }

    public void setU_employee_bind_time(String u_employee_bind_time) {
        this.u_employee_bind_time = u_employee_bind_time;
    }

    @Override
    public String toString() {
        // Reads the fields directly, not through the getters, so a fresh object prints "sex=null"
        // even though getSex() returns 0; string fields are wrapped in single quotes, so a null
        // mobile shows as mobile='null'.
        return "BIDimUser{" +
                "id=" + id +
                ", mobile='" + mobile + '\'' +
                ", email='" + email + '\'' +
                ", nick_name='" + nick_name + '\'' +
                ", sex=" + sex +
                ", head_pic_url='" + head_pic_url + '\'' +
                ", entity_type=" + entity_type +
                ", member_type=" + member_type +
                ", membership_level_code='" + membership_level_code + '\'' +
                ", u_employee_id=" + u_employee_id +
                ", u_employee_bind_time='" + u_employee_bind_time + '\'' +
                '}';
    }
}
