/*
 * Holds one user's base tags: gender, age level, profession, identity, life cycle, a single pay
 * type and terminal source, plus string forms of all pay types and all terminal sources. Fields
 * are boxed, so any of them may be null. The numeric codes are stored as given, with no range
 * checks.
 */
package com.calvatro.horse.spark.model;

import java.io.Serializable;

/**
 * 用户基础标签：性别、年龄、职业、用户身份、用户生命周期、付款方式、终端来源
 *
 **/
public class UserBaseInfo implements Serializable {

    // 性别
    private Double gender;

    // 年龄
    private Integer age_level;

    // 职业
    private String user_profession;

    // 用户身份
    private String user_identity;

    // 用户生命周期
    private Integer user_life_cycle;

    // 付款方式
    private Integer pay_type;

    // 全部付款方式
    private String all_pay_type;

    // 终端来源
    private Integer terminal_source;

    // 全部终端来源
    private String all_terminal_source;

    /**
     * Leaves every field null, to be filled through the setters.
     */
    public UserBaseInfo() {
    }

    /**
     * Sets seven of the nine fields; all_pay_type and all_terminal_source stay null until their
     * setters are called. Parameters follow the field order, but pay_type and terminal_source are
     * both Integer, as are age_level and user_life_cycle, so swapped arguments still compile.
     */
    public UserBaseInfo(Double gender, Integer age_level, String user_profession, String user_identity, Integer user_life_cycle, Integer pay_type, Integer terminal_source) {
        this.gender = gender;
        this.age_level = age_level;
        this.user_profession = user_profession;
        this.user_identity = user_identity;
        this.user_life_cycle = user_life_cycle;
        this.pay_type = pay_type;
        this.terminal_source = terminal_source;
    }

    /**
     * Gender is a Double rather than an Integer like the other coded fields, so a value of 1
     * prints as 1.0 in toString.
     */
    public void setGender(Double gender) {
        this.gender = gender;
    }

    public void setAge_level(Integer age_level) {
        this.age_level = age_level;
    }

    public void setUser_profession(String user_profession) {
        this.user_profession = user_profession;
    }

    public void setUser_identity(String user_identity) {
        this.user_identity = user_identity;
    }

    public void setUser_life_cycle(Integer user_life_cycle) {
        this.user_life_cycle = user_life_cycle;
    }

    public void setPay_type(Integer pay_type) {
        this.pay_type = pay_type;
    }

    public void setTerminal_source(Integer terminal_source) {
        this.terminal_source = terminal_source;
    }

    public Double getGender() {
        return gender;
    }

    public Integer getAge_level() {
        return age_level;
    }

    public String getUser_profession() {
        return user_profession;
    }

    public String getUser_identity() {
        return user_identity;
    }

    public Integer getUser_life_cycle() {
        return user_life_cycle;
    }

    public Integer getPay_type() {
        return pay_type;
    }

    public Integer getTerminal_source() {
        return terminal_source;
    }

    public String getAll_pay_type() {
        return all_pay_type;
    }

    public void setAll_pay_type(String all_pay_type) {
        this.all_pay_type = all_pay_type;
    }

    public String getAll_terminal_source() {
        return all_terminal_source;
    }

    public void setAll_terminal_source(String all_terminal_source) {
        this.all_terminal_source = all_terminal_source;
    }

    @Override
    public String toString() {
        // Prints all nine fields. Strings are quoted and numbers are not, so an unset profession
        // shows as user_profession='null' while an unset age shows as age_level=null.
        return "UserBaseInfo{" +
                "gender=" + gender +
                ", age_level=" + age_level +
                ", user_profession='" + user_profession + '\'' +
                ", user_identity='" + user_identity + '\'' +
                ", user_life_cycle=" + user_life_cycle +
                ", pay_type=" + pay_type +
                ", all_pay_type='" + all_pay_type + '\'' +
                ", terminal_source=" + terminal_source +
                ", all_terminal_source='" + all_terminal_source + '\'' +
                '}';
    }
}
