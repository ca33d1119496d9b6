/*
 * Holds one user's record as a flat set of nullable values: identifiers, contact details, integer
 * codes, and field groups named rec_one_mon_, rec_thr_mon_, rec_six_mon_, rec_one_year_ and
 * total_tra_, each with a _cou, _mon and _mp_num value. Nothing is computed or checked here. Each
 * value goes in through a setter and comes back unchanged from the matching getter, so callers own
 * any consistency between fields. Every field is a String or boxed number, so an unset value reads
 * back as null rather than zero.
 */
package com.calvatro.horse.api.model.original;

import java.io.Serializable;

/**
 * Implements Serializable with only String and boxed numeric fields, all of which are themselves
 * serializable, so an instance can be written with Java serialization as it stands. Adding a field
 * of a non-serializable type would make writing an instance throw NotSerializableException.
 */
public class UserIdUserInfoPO implements Serializable {

    /**
     * String identifier kept apart from the numeric user_id below; nothing here relates the two,
     * so either may be set without the other.
     */
    private String id;
    /**
     * Boxed Long, so a record without it reads back null, and unboxing that into a primitive long
     * throws NullPointerException.
     */
    private Long user_id;
    private String guid;
    private String guid_relation;
    private String mobile;
    private String email;
    private String insight_face_id;
    /**
     * Integer codes with no range check, so any value, including null or a negative number, is
     * stored as given.
     */
    private Integer user_level;
    private Integer user_type;
    private String city;
    private Integer age;
    private Long company_id;
    /**
     * Kept as a String rather than a date type, so no parsing or format check happens here, and
     * ordering it compares text unless a caller converts it first.
     */
    private String recent_trade_time;
    /**
     * Double amounts are binary floating point; summing 0.1 and 0.2 gives 0.30000000000000004, so
     * callers that need exact figures must round or convert.
     */
    private Double recent_trade_mon;
    private Integer recent_trade_mp_num;
    /**
     * First of four window groups sharing one layout: an Integer _cou, a Double _mon and an
     * Integer _mp_num. No code here keeps the groups consistent with each other or with the
     * total_tra_ group.
     */
    private Integer rec_one_mon_tra_cou;
    private Double rec_one_mon_tra_mon;
    private Integer rec_one_mon_tra_mp_num;
    private Integer rec_thr_mon_tra_cou;
    private Double rec_thr_mon_tra_mon;
    private Integer rec_thr_mon_tra_mp_num;
    private Integer rec_six_mon_tra_cou;
    private Double rec_six_mon_tra_mon;
    private Integer rec_six_mon_tra_mp_num;
    private Integer rec_one_year_tra_cou;
    private Double rec_one_year_tra_mon;
    private Integer rec_one_year_tra_mp_num;
    private String purchase_level;
    /**
     * Held as Integer rather than boolean, so besides 0 and 1 it may be null or any other number;
     * is_silence below is stored separately, and nothing stops both from being set at once.
     */
    private Integer is_active;
    private Integer is_silence;
    /**
     * Uses the same three-part layout as the window groups, under the total_tra_ prefix.
     */
    private Integer total_tra_cou;
    private Double total_tra_mon;
    private Integer total_tra_mp_num;
    /**
     * The only camelCase field in the class; it differs from the area_name_search key in
     * UserProfileMapping, so code that pairs the two by name alone will not match them.
     */
    private String areaNameSearch;
    private Integer sex;
    private Integer prefer_week;
    private Integer prefer_period;
    private String channel;
    private String topic_name;
    /**
     * The spelling medical_desease also appears in the getter and setter names, and the bean
     * property name comes from those methods, so renaming only the field leaves the property name
     * as it was.
     */
    private String medical_desease;

    public String getId() {
        return id;
    }

    /**
     * Setters store the argument without any check, null included. String and boxed numbers are
     * immutable, so the caller cannot change the stored value afterwards.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * A JavaBean introspector lowercases only the first letter, so getUser_id yields the property
     * name user_id, and the underscore carries into any bean-based mapping.
     */
    public Long getUser_id() {
        return user_id;
    }

    public void setUser_id(Long user_id) {
        this.user_id = user_id;
    }

    public Long getCompany_id() {
        return company_id;
    }

    public void setCompany_id(Long company_id) {
        this.company_id = company_id;
    }

    public String getRecent_trade_time() {
        return recent_trade_time;
    }

    public void setRecent_trade_time(String recent_trade_time) {
        this.recent_trade_time = recent_trade_time;
    }

    /**
     * Returns null when the field was never set, so a caller adding window counts must check for
     * null before unboxing.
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

    public String getPurchase_level() {
        return purchase_level;
    }

    public void setPurchase_level(String purchase_level) {
        this.purchase_level = purchase_level;
    }

    /**
     * A test such as getIs_active() == 1 unboxes the result and throws NullPointerException if
     * is_active was never set.
     */
    public Integer getIs_active() {
        return is_active;
    }

    public void setIs_active(Integer is_active) {
        this.is_active = is_active;
    }

    public Integer getIs_silence() {
        return is_silence;
    }

    public void setIs_silence(Integer is_silence) {
        this.is_silence = is_silence;
    }

    public String getGuid_relation() {
        return guid_relation;
    }

    public void setGuid_relation(String guid_relation) {
        this.guid_relation = guid_relation;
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

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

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

    public String getAreaNameSearch() {
        return areaNameSearch;
    }

    public void setAreaNameSearch(String areaNameSearch) {
        this.areaNameSearch = areaNameSearch;
    }

    public Integer getSex() {
        return sex;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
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
     * These accessors follow a different order from the field declarations; the order has no
     * effect on behaviour or on toString.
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

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getTopic_name() {
        return topic_name;
    }

    public void setTopic_name(String topic_name) {
        this.topic_name = topic_name;
    }

    public String getMedical_desease() {
        return medical_desease;
    }

    public void setMedical_desease(String medical_desease) {
        this.medical_desease = medical_desease;
    }

    /**
     * Joins every field in declaration order. String fields are wrapped in single quotes and
     * numbers are not, so an unset id prints as id='null' while an unset age prints as age=null.
     */
    @Override
    public String toString() {
        // Builds a new String on each call, so the output always reflects the current field
        // values; mobile and email are included as stored.
        return "UserIdUserInfoPO{" +
                "id='" + id + '\'' +
                ", user_id=" + user_id +
                ", guid='" + guid + '\'' +
                ", guid_relation='" + guid_relation + '\'' +
                ", mobile='" + mobile + '\'' +
                ", email='" + email + '\'' +
                ", insight_face_id='" + insight_face_id + '\'' +
                ", user_level=" + user_level +
                ", user_type=" + user_type +
                ", city='" + city + '\'' +
                ", age=" + age +
                ", company_id=" + company_id +
                ", recent_trade_time='" + recent_trade_time + '\'' +
                ", recent_trade_mon=" + recent_trade_mon +
                ", recent_trade_mp_num=" + recent_trade_mp_num +
                ", rec_one_mon_tra_cou=" + rec_one_mon_tra_cou +
                ", rec_one_mon_tra_mon=" + rec_one_mon_tra_mon +
                ", rec_one_mon_tra_mp_num=" + rec_one_mon_tra_mp_num +
                ", rec_thr_mon_tra_cou=" + rec_thr_mon_tra_cou +
                ", rec_thr_mon_tra_mon=" + rec_thr_mon_tra_mon +
                ", rec_thr_mon_tra_mp_num=" + rec_thr_mon_tra_mp_num +
                ", rec_six_mon_tra_cou=" + rec_six_mon_tra_cou +
                ", rec_six_mon_tra_mon=" + rec_six_mon_tra_mon +
                ", rec_six_mon_tra_mp_num=" + rec_six_mon_tra_mp_num +
                ", rec_one_year_tra_cou=" + rec_one_year_tra_cou +
                ", rec_one_year_tra_mon=" + rec_one_year_tra_mon +
                ", rec_one_year_tra_mp_num=" + rec_one_year_tra_mp_num +
                ", purchase_level='" + purchase_level + '\'' +
                ", is_active=" + is_active +
                ", is_silence=" + is_silence +
                ", total_tra_cou=" + total_tra_cou +
                ", total_tra_mon=" + total_tra_mon +
                ", total_tra_mp_num=" + total_tra_mp_num +
                ", areaNameSearch='" + areaNameSearch + '\'' +
                ", sex=" + sex +
                ", prefer_week=" + prefer_week +
                ", prefer_period=" + prefer_period +
                ", channel='" + channel + '\'' +
                ", topic_name='" + topic_name + '\'' +
                ", medical_desease='" + medical_desease + '\'' +
                '}';
    }
}
