/*
 * Serializable flat record of one user profile: identifiers, contact data, demographics, purchase
 * counts, amounts and product-kind counts over rolling windows, preference labels and a maxGuid
 * value. Fields are snake_case and the accessors keep that form, as in getUser_id, so bean-style
 * mapping sees properties named exactly like the fields, such as user_id and rec_one_mon_tra_cou.
 * Every field is a wrapper type or a String, so a value never set stays null instead of defaulting
 * to zero. The class holds no logic: each getter and setter only reads or writes its own field.
 */
package com.calvatro.horse.api.model.original;

import java.io.Serializable;

public class GuidUserInfoPO implements Serializable {
    /**
     * 源表guid
     */
    private String id;
    /**
     * 用户id
     */
    private Long user_id;
    /**
     * Kept apart from id and user_id_relation; all three are Strings, while user_id is a Long.
     */
    private String guid;
    /**
     * 匿名id
     */
    private String user_id_relation;
    /**
     * 手机号码
     */
    private String mobile;
    /**
     * 邮箱
     */
    private String email;
    /**
     * 洞鉴ID
     */
    private String insight_face_id;
    /**
     * 用户级别
     */
    private Integer user_level;
    /**
     * 用户类型
     */
    private Integer user_type;
    /**
     * 城市
     */
    private String city;
    /**
     * 年龄
     */
    private Integer age;
    /**
     * 企业id
     */
    private Long company_id;
    /**
     * 最近购买时间
     */
    private String recent_trade_time;
    /**
     * 最近购买金额
     */
    private Double recent_trade_mon;
    /**
     * 最近购买商品种类
     */
    private Integer recent_trade_mp_num;
    /**
     * 最近一个月购买次数
     */
    private Integer rec_one_mon_tra_cou;
    /**
     * 最近一个月购买金额
     */
    private Double rec_one_mon_tra_mon;
    /**
     * 最近一个月购买商品种类
     */
    private Integer rec_one_mon_tra_mp_num;
    /**
     * 最近三个月购买次数
     */
    private Integer rec_thr_mon_tra_cou;
    /**
     * 最近三个月购买金额
     */
    private Double rec_thr_mon_tra_mon;
    /**
     * 最近三个月购买商品种类
     */
    private Integer rec_thr_mon_tra_mp_num;
    /**
     * 最近六个月购买次数
     */
    private Integer rec_six_mon_tra_cou;
    /**
     * 最近六个月购买金额
     */
    private Double rec_six_mon_tra_mon;
    /**
     * 最近六个月购买商品种类
     */
    private Integer rec_six_mon_tra_mp_num;
    /**
     * 最近一年购买次数
     */
    private Integer rec_one_year_tra_cou;
    /**
     * 最近一年购买金额
     */
    private Double rec_one_year_tra_mon;
    /**
     * 最近一年购买商品种类
     */
    private Integer rec_one_year_tra_mp_num;
    /**
     * 购买等级
     */
    private String purchase_level;
    /**
     * 是否活跃
     */
    private Integer is_active;
    /**
     * 是否沉默
     */
    private Integer is_silence;
    /**
     * 总购买次数
     */
    private Integer total_tra_cou;
    /**
     * 总购买金额
     */
    private Double total_tra_mon;
    /**
     * 总购买商品种类
     */
    private Integer total_tra_mp_num;
    /**
     * 最佳购买星期
     */
    private Integer prefer_week;
    /**
     * 最佳购买时间段
     */
    private Integer prefer_period;
    /**
     * 偏好分类标签
     */
    private String category_label;
    /**
     * 偏好品牌标签
     */
    private String brand_label;
    /**
     * 性别
     */
    private Double gender;
    /**
     * 年龄层级label
     */
    private Integer age_level;
    /**
     * 用户生命周期label
     */
    private Integer user_life_cycle;
    /**
     * 支付方式label
     */
    private Integer pay_type;
    /**
     * 终端来源label
     */
    private Integer terminal_source;

    /**
     * The only camelCase field here, so its bean property is maxGuid rather than a snake_case
     * name.
     */
    private String maxGuid;

    /**
     * Accessors are declared in a different order from the fields, starting with the total
     * purchase pair; the order has no effect on behavior.
     */
    public Integer getTotal_tra_cou() {
        return total_tra_cou;
    }

    public void setTotal_tra_cou(Integer total_tra_cou) {
        this.total_tra_cou = total_tra_cou;
    }

    public Double getTotal_tra_mon() {
        return total_tra_mon;
    }

    public void setTotal_tra_mon(Double total_tra_mon) {
        this.total_tra_mon = total_tra_mon;
    }

    public String getId() {
        return id;
    }


    /**
     * No validation is done, so a null or blank id is stored as given.
     */
    public void setId(String id) {
        this.id = id;
    }

    public Long getUser_id() {
        return user_id;
    }

    public void setUser_id(Long user_id) {
        this.user_id = user_id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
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

    /**
     * company_id is a Long here, while RecommenPO keeps its company_id as a String, so code that
     * copies between the two must convert.
     */
    public Long getCompany_id() {
        return company_id;
    }

    public void setCompany_id(Long company_id) {
        this.company_id = company_id;
    }

    /**
     * Returns a String, while user_id is a Long; nothing here converts between or links the two
     * values.
     */
    public String getUser_id_relation() {
        return user_id_relation;
    }

    public void setUser_id_relation(String user_id_relation) {
        this.user_id_relation = user_id_relation;
    }

    public String getInsight_face_id() {
        return insight_face_id;
    }

    public void setInsight_face_id(String insight_face_id) {
        this.insight_face_id = insight_face_id;
    }

    public Integer getUser_level() {
        return user_level;
    }

    public void setUser_level(Integer user_level) {
        this.user_level = user_level;
    }

    public Integer getUser_type() {
        return user_type;
    }

    public void setUser_type(Integer user_type) {
        this.user_type = user_type;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * age and age_level are separate fields; setting one never updates the other.
     */
    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    /**
     * The time is stored as a String, not a Date; any parsing, for instance with DateUtil.getDate,
     * is left to the caller.
     */
    public String getRecent_trade_time() {
        return recent_trade_time;
    }

    public void setRecent_trade_time(String recent_trade_time) {
        this.recent_trade_time = recent_trade_time;
    }

    /**
     * The one-month, three-month, six-month and one-year counters are separate fields. Nothing
     * here checks that a longer window holds at least as much as a shorter one, or that
     * total_tra_cou is the largest.
     */
    public Integer getRec_one_mon_tra_cou() {
        return rec_one_mon_tra_cou;
    }

    public void setRec_one_mon_tra_cou(Integer rec_one_mon_tra_cou) {
        this.rec_one_mon_tra_cou = rec_one_mon_tra_cou;
    }

    public Double getRec_one_mon_tra_mon() {
        return rec_one_mon_tra_mon;
    }

    public void setRec_one_mon_tra_mon(Double rec_one_mon_tra_mon) {
        this.rec_one_mon_tra_mon = rec_one_mon_tra_mon;
    }

    public Integer getRec_thr_mon_tra_cou() {
        return rec_thr_mon_tra_cou;
    }

    public void setRec_thr_mon_tra_cou(Integer rec_thr_mon_tra_cou) {
        this.rec_thr_mon_tra_cou = rec_thr_mon_tra_cou;
    }

    public Double getRec_thr_mon_tra_mon() {
        return rec_thr_mon_tra_mon;
    }

    public void setRec_thr_mon_tra_mon(Double rec_thr_mon_tra_mon) {
        this.rec_thr_mon_tra_mon = rec_thr_mon_tra_mon;
    }

    public Integer getRec_six_mon_tra_cou() {
        return rec_six_mon_tra_cou;
    }

    public void setRec_six_mon_tra_cou(Integer rec_six_mon_tra_cou) {
        this.rec_six_mon_tra_cou = rec_six_mon_tra_cou;
    }

    public Double getRec_six_mon_tra_mon() {
        return rec_six_mon_tra_mon;
    }

    public void setRec_six_mon_tra_mon(Double rec_six_mon_tra_mon) {
        this.rec_six_mon_tra_mon = rec_six_mon_tra_mon;
    }

    public Integer getRec_one_year_tra_cou() {
        return rec_one_year_tra_cou;
    }

    public void setRec_one_year_tra_cou(Integer rec_one_year_tra_cou) {
        this.rec_one_year_tra_cou = rec_one_year_tra_cou;
    }

    public Double getRec_one_year_tra_mon() {
        return rec_one_year_tra_mon;
    }

    public void setRec_one_year_tra_mon(Double rec_one_year_tra_mon) {
        this.rec_one_year_tra_mon = rec_one_year_tra_mon;
    }

    /**
     * Unlike user_level and age_level, the purchase level is held as a String.
     */
    public String getPurchase_level() {
        return purchase_level;
    }

    public void setPurchase_level(String purchase_level) {
        this.purchase_level = purchase_level;
    }

    /**
     * Returns an Integer rather than a Boolean, so the flag may be null or any number; this class
     * does not limit it to 0 or 1.
     */
    public Integer getIs_active() {
        return is_active;
    }

    public void setIs_active(Integer is_active) {
        this.is_active = is_active;
    }

    /**
     * Like is_active, an unchecked Integer; nothing here keeps the two flags consistent with each
     * other.
     */
    public Integer getIs_silence() {
        return is_silence;
    }

    public void setIs_silence(Integer is_silence) {
        this.is_silence = is_silence;
    }

    /**
     * Amount fields such as this are Double, so money values come back as binary floating point,
     * while count and kind fields are Integer.
     */
    public Double getRecent_trade_mon() {
        return recent_trade_mon;
    }

    public void setRecent_trade_mon(Double recent_trade_mon) {
        this.recent_trade_mon = recent_trade_mon;
    }

    public Integer getRecent_trade_mp_num() {
        return recent_trade_mp_num;
    }

    public void setRecent_trade_mp_num(Integer recent_trade_mp_num) {
        this.recent_trade_mp_num = recent_trade_mp_num;
    }

    public Integer getRec_one_mon_tra_mp_num() {
        return rec_one_mon_tra_mp_num;
    }

    public void setRec_one_mon_tra_mp_num(Integer rec_one_mon_tra_mp_num) {
        this.rec_one_mon_tra_mp_num = rec_one_mon_tra_mp_num;
    }

    public Integer getRec_thr_mon_tra_mp_num() {
        return rec_thr_mon_tra_mp_num;
    }

    public void setRec_thr_mon_tra_mp_num(Integer rec_thr_mon_tra_mp_num) {
        this.rec_thr_mon_tra_mp_num = rec_thr_mon_tra_mp_num;
    }

    public Integer getRec_six_mon_tra_mp_num() {
        return rec_six_mon_tra_mp_num;
    }

    public void setRec_six_mon_tra_mp_num(Integer rec_six_mon_tra_mp_num) {
        this.rec_six_mon_tra_mp_num = rec_six_mon_tra_mp_num;
    }

    public Integer getRec_one_year_tra_mp_num() {
        return rec_one_year_tra_mp_num;
    }

    public void setRec_one_year_tra_mp_num(Integer rec_one_year_tra_mp_num) {
        this.rec_one_year_tra_mp_num = rec_one_year_tra_mp_num;
    }

    public Integer getTotal_tra_mp_num() {
        return total_tra_mp_num;
    }

    public void setTotal_tra_mp_num(Integer total_tra_mp_num) {
        this.total_tra_mp_num = total_tra_mp_num;
    }

    /**
     * Stored as a plain Integer with no range check, so whatever weekday numbering the source uses
     * passes through unchanged.
     */
    public Integer getPrefer_week() {
        return prefer_week;
    }

    public void setPrefer_week(Integer prefer_week) {
        this.prefer_week = prefer_week;
    }

    public Integer getPrefer_period() {
        return prefer_period;
    }

    public void setPrefer_period(Integer prefer_period) {
        this.prefer_period = prefer_period;
    }

    public String getCategory_label() {
        return category_label;
    }

    public void setCategory_label(String category_label) {
        this.category_label = category_label;
    }

    public String getBrand_label() {
        return brand_label;
    }

    public void setBrand_label(String brand_label) {
        this.brand_label = brand_label;
    }

    /**
     * Returns a Double, unlike the Integer label fields such as age_level, so the value may carry
     * a fraction; it is null when never set.
     */
    public Double getGender() {
        return gender;
    }

    public void setGender(Double gender) {
        this.gender = gender;
    }

    public Integer getAge_level() {
        return age_level;
    }

    public void setAge_level(Integer age_level) {
        this.age_level = age_level;
    }

    public Integer getUser_life_cycle() {
        return user_life_cycle;
    }

    public void setUser_life_cycle(Integer user_life_cycle) {
        this.user_life_cycle = user_life_cycle;
    }

    public Integer getPay_type() {
        return pay_type;
    }

    public void setPay_type(Integer pay_type) {
        this.pay_type = pay_type;
    }

    /**
     * Integer here, while RecommenPO holds terminal_source as a String.
     */
    public Integer getTerminal_source() {
        return terminal_source;
    }

    public void setTerminal_source(Integer terminal_source) {
        this.terminal_source = terminal_source;
    }

    public String getMaxGuid() {
        return maxGuid;
    }

    public void setMaxGuid(String maxGuid) {
        this.maxGuid = maxGuid;
    }
}
