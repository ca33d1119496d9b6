/*
 * Holds one user profile under snake_case field names, with boxed numbers, Strings and lists, so
 * every unset field reads null. The fields from id through down_balance_price_status_list each
 * have a getter and a setter. Those from insight_face_id to the end have getters only, so only
 * code that writes the fields themselves can fill them. Several values come in more than one form:
 * labels as plain strings, Id strings and LabelWeight lists, and amounts as a Double with a Long
 * _round field. The trade figures repeat per period, from one week to the total.
 */
package com.calvatro.horse.api.model.original;

import com.calvatro.horse.api.model.DownBalancePriceDTO;
import com.calvatro.horse.api.model.LabelWeight;
import java.io.Serializable;
import java.util.List;

/**
 * One user profile as stored in HBase and indexed in Elasticsearch (the document _source); the
 * snake_case names are the HBase columns and the index fields.
 */
public class UserProfilePO implements Serializable {
    /**
     * A String id kept beside the numeric user_id; nothing in this class derives one from the
     * other.
     */
    private String id;
    private Long user_id;
    /**
     * guid and mobile are the names used here; UserProfileDTO carries gu and phone instead, and
     * this class has neither of those.
     */
    private String guid;
    /**
     * company_id is a Long, like user_id.
     */
    private Long company_id;
    private String mobile;
    private String email;
    private String qq;
    private String weibo;
    private String weixin;
    /**
     * age and age_level are separate Integers; nothing here keeps the level in step with the age.
     */
    private Integer age;
    private Integer age_level;
    private Integer gender;
    /**
     * province appears twice, as province and province_keyword, both Strings set on their own; a
     * setter on one leaves the other unchanged.
     */
    private String province;
    private String province_keyword;
    private String city;
    /**
     * area_name_search is a single String.
     */
    private String area_name_search;
    /**
     * pay_type and terminal_source are single Integers, while all_pay_type and all_terminal_source
     * further down are Strings with getters only.
     */
    private Integer pay_type;
    /**
     * purchase_level is an Integer here, while UserProfileDTO types purchaseLevel as a String.
     */
    private Integer purchase_level;
    private Integer terminal_source;
    private Integer user_level;
    private Integer user_type;
    private String user_identity;
    private Integer user_life_cycle;
    private String user_profession;
    /**
     * is_active and is_silence are Integer flags, not Boolean, so callers compare numbers and must
     * allow for null.
     */
    private Integer is_active;
    private Integer is_silence;
    /**
     * Brand labels come in three forms, each set on its own: brand_label and brandId_label as
     * Strings and brand_label_weight as a list of LabelWeight. Nothing here keeps the three in
     * step.
     */
    private String brand_label;
    private String brandId_label;
    private List<LabelWeight> brand_label_weight;
    /**
     * Category labels repeat the brand pattern: two Strings and a LabelWeight list, each with a
     * getter and a setter.
     */
    private String category_label;
    private String categoryId_label;
    private List<LabelWeight> category_label_weight;
    /**
     * other_label has no Id form; its weight list, other_label_weight, comes further down and has
     * a getter only.
     */
    private String other_label;
    /**
     * recent_trade_time is a String, not a Date, so its format is whatever was stored, and the
     * getter returns it unparsed.
     */
    private String recent_trade_time;
    /**
     * The one-week group starts with a Double amount and its Long _round companion, which have
     * setters. The week's tra_cou, avg_mon and tra_mp_num sit with the getter-only fields below.
     */
    private Double rec_one_week_tra_mon;
    /**
     * Each _round Long is a field of its own: no code here computes it from the Double beside it,
     * so the two agree only if whoever fills them keeps them so.
     */
    private Long rec_one_week_tra_mon_round;
    /**
     * From one month on, each period has four fields in the same order: Integer tra_cou, Double
     * tra_mon, Long tra_mon_round and Double avg_mon.
     */
    private Integer rec_one_mon_tra_cou;
    private Double rec_one_mon_tra_mon;
    private Long rec_one_mon_tra_mon_round;
    /**
     * avg_mon is stored as well, not worked out from tra_cou and tra_mon, so it can disagree with
     * them.
     */
    private Double rec_one_mon_avg_mon;
    private Integer rec_thr_mon_tra_cou;
    private Double rec_thr_mon_tra_mon;
    private Long rec_thr_mon_tra_mon_round;
    private Double rec_thr_mon_avg_mon;
    private Integer rec_six_mon_tra_cou;
    private Double rec_six_mon_tra_mon;
    private Long rec_six_mon_tra_mon_round;
    private Double rec_six_mon_avg_mon;
    private Integer rec_one_year_tra_cou;
    private Double rec_one_year_tra_mon;
    private Long rec_one_year_tra_mon_round;
    private Double rec_one_year_avg_mon;
    /**
     * The total group ends the pattern with total_tra_cou, total_tra_mon, its _round Long and
     * total_avg_mon.
     */
    private Integer total_tra_cou;
    private Double total_tra_mon;
    private Long total_tra_mon_round;
    private Double total_avg_mon;
    /**
     * down_balance_price_status exists both as one String and as a list of DownBalancePriceDTO,
     * each with its own setter; setting one leaves the other as it was.
     */
    private String down_balance_price_status;
    private List<DownBalancePriceDTO> down_balance_price_status_list;
    /**
     * From here to the end no field has a setter, and the class declares no constructor, so Java
     * callers can read these values but cannot set them through this class.
     */
    private String insight_face_id;
    /**
     * all_pay_type and all_terminal_source are Strings, unlike the Integer pay_type and
     * terminal_source above.
     */
    private String all_pay_type;
    private String all_terminal_source;
    /**
     * The recent_trade group pairs a Double amount with an Integer mp_num and a Long store id.
     */
    private Double recent_trade_mon;
    private Integer recent_trade_mp_num;
    private Long recent_trade_store_id;
    /**
     * The week's count and average sit here, apart from its amount and _round fields above.
     */
    private Integer rec_one_week_tra_cou;
    private Double rec_one_week_avg_mon;
    /**
     * There is one Integer tra_mp_num field for each period, from the week through the total.
     */
    private Integer rec_one_week_tra_mp_num;
    private Integer rec_one_mon_tra_mp_num;
    private Integer rec_thr_mon_tra_mp_num;
    private Integer rec_six_mon_tra_mp_num;
    private Integer rec_one_year_tra_mp_num;
    private Integer total_tra_mp_num;
    /**
     * prefer_week and prefer_period are Integers.
     */
    private Integer prefer_week;
    private Integer prefer_period;
    /**
     * The third weight list, getter-only, unlike the brand and category lists.
     */
    private List<LabelWeight> other_label_weight;
    /**
     * Refund figures: an Integer count and a Double amount, with reason and type as Strings.
     */
    private Integer refund_order_num;
    private Double refund_order_amount;
    private String refund_reason;
    private String refund_type;
    /**
     * is_new_customer is an Integer flag, like is_active.
     */
    private Integer is_new_customer;
    /**
     * create_order_num and create_order_amount follow the refund pair as an Integer and a Double;
     * recent_create_order_time is a String, like recent_trade_time.
     */
    private Integer create_order_num;
    private Double create_order_amount;
    private String recent_create_order_time;
    /**
     * total_unit_price is a Double held on its own; nothing here computes it from the total
     * fields.
     */
    private Double total_unit_price;
    /**
     * rating_level is a String, while user_level above is an Integer.
     */
    private String rating_level;
    private Integer is_content_add;
    /**
     * Each _search field is one String; this class does not fix whether it holds one value or
     * several joined.
     */
    private String promotion_id_search;
    private String promotion_type_search;
    private String create_order_mp_search;
    private String pay_order_mp_search;
    /**
     * order_payment_status and channel are single Strings.
     */
    private String order_payment_status;
    /**
     * pay_categoryId_label and pay_brandId_label are Strings, like categoryId_label and
     * brandId_label, but come with no weight lists.
     */
    private String pay_categoryId_label;
    private String pay_brandId_label;
    private String channel;
    /**
     * user_topic1 to user_topic20 are twenty numbered String fields, each with its own getter;
     * there is no list or index to reach them by number.
     */
    private String user_topic1;
    private String user_topic2;
    private String user_topic3;
    private String user_topic4;
    private String user_topic5;
    private String user_topic6;
    private String user_topic7;
    private String user_topic8;
    private String user_topic9;
    private String user_topic10;
    private String user_topic11;
    private String user_topic12;
    private String user_topic13;
    private String user_topic14;
    private String user_topic15;
    private String user_topic16;
    private String user_topic17;
    private String user_topic18;
    private String user_topic19;
    private String user_topic20;
    /**
     * medical_desease is a String and the last of the getter-only fields.
     */
    private String medical_desease;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public Long getUser_id() { return user_id; }

    public void setUser_id(Long user_id) { this.user_id = user_id; }

    public String getGuid() { return guid; }

    public void setGuid(String guid) { this.guid = guid; }

    public Long getCompany_id() { return company_id; }

    public void setCompany_id(Long company_id) { this.company_id = company_id; }

    public String getMobile() { return mobile; }

    public void setMobile(String mobile) { this.mobile = mobile; }

    public String getEmail() { return email; }

    public void setEmail(String email) { this.email = email; }

    public String getQq() { return qq; }

    public void setQq(String qq) { this.qq = qq; }

    public String getWeibo() { return weibo; }

    public void setWeibo(String weibo) { this.weibo = weibo; }

    public String getWeixin() { return weixin; }

    public void setWeixin(String weixin) { this.weixin = weixin; }

    public Integer getAge() { return age; }

    public void setAge(Integer age) { this.age = age; }

    public Integer getAge_level() { return age_level; }

    public void setAge_level(Integer age_level) { this.age_level = age_level; }

    public Integer getGender() { return gender; }

    public void setGender(Integer gender) { this.gender = gender; }

    public String getProvince() { return province; }

    public void setProvince(String province) { this.province = province; }

    public String getProvince_keyword() { return province_keyword; }

    public void setProvince_keyword(String province_keyword) { this.province_keyword = province_keyword; }

    public String getCity() { return city; }

    public void setCity(String city) { this.city = city; }

    public String getArea_name_search() { return area_name_search; }

    public void setArea_name_search(String area_name_search) { this.area_name_search = area_name_search; }

    public Integer getPay_type() { return pay_type; }

    public void setPay_type(Integer pay_type) { this.pay_type = pay_type; }

    public Integer getPurchase_level() { return purchase_level; }

    public void setPurchase_level(Integer purchase_level) { this.purchase_level = purchase_level; }

    public Integer getTerminal_source() { return terminal_source; }

    public void setTerminal_source(Integer terminal_source) { this.terminal_source = terminal_source; }

    public Integer getUser_level() { return user_level; }

    public void setUser_level(Integer user_level) { this.user_level = user_level; }

    public Integer getUser_type() { return user_type; }

    public void setUser_type(Integer user_type) { this.user_type = user_type; }

    public String getUser_identity() { return user_identity; }

    public void setUser_identity(String user_identity) { this.user_identity = user_identity; }

    public Integer getUser_life_cycle() { return user_life_cycle; }

    public void setUser_life_cycle(Integer user_life_cycle) { this.user_life_cycle = user_life_cycle; }

    public String getUser_profession() { return user_profession; }

    public void setUser_profession(String user_profession) { this.user_profession = user_profession; }

    public Integer getIs_active() { return is_active; }

    public void setIs_active(Integer is_active) { this.is_active = is_active; }

    public Integer getIs_silence() { return is_silence; }

    public void setIs_silence(Integer is_silence) { this.is_silence = is_silence; }

    public String getBrand_label() { return brand_label; }

    public void setBrand_label(String brand_label) { this.brand_label = brand_label; }

    public String getBrandId_label() { return brandId_label; }

    public void setBrandId_label(String brandId_label) { this.brandId_label = brandId_label; }

    public List<LabelWeight> getBrand_label_weight() { return brand_label_weight; }

    public void setBrand_label_weight(List<LabelWeight> brand_label_weight) { this.brand_label_weight = brand_label_weight; }

    public String getCategory_label() { return category_label; }

    public void setCategory_label(String category_label) { this.category_label = category_label; }

    public String getCategoryId_label() { return categoryId_label; }

    public void setCategoryId_label(String categoryId_label) { this.categoryId_label = categoryId_label; }

    public List<LabelWeight> getCategory_label_weight() { return category_label_weight; }

    public void setCategory_label_weight(List<LabelWeight> category_label_weight) { this.category_label_weight = category_label_weight; }

    public String getOther_label() { return other_label; }

    public void setOther_label(String other_label) { this.other_label = other_label; }

    /**
     * Returns the stored string as it is, with no parsing to a date.
     */
    public String getRecent_trade_time() { return recent_trade_time; }

    public void setRecent_trade_time(String recent_trade_time) { this.recent_trade_time = recent_trade_time; }

    public Double getRec_one_week_tra_mon() { return rec_one_week_tra_mon; }

    public void setRec_one_week_tra_mon(Double rec_one_week_tra_mon) { this.rec_one_week_tra_mon = rec_one_week_tra_mon; }

    public Long getRec_one_week_tra_mon_round() { return rec_one_week_tra_mon_round; }

    public void setRec_one_week_tra_mon_round(Long rec_one_week_tra_mon_round) { this.rec_one_week_tra_mon_round = rec_one_week_tra_mon_round; }

    public Integer getRec_one_mon_tra_cou() { return rec_one_mon_tra_cou; }

    public void setRec_one_mon_tra_cou(Integer rec_one_mon_tra_cou) { this.rec_one_mon_tra_cou = rec_one_mon_tra_cou; }

    public Double getRec_one_mon_tra_mon() { return rec_one_mon_tra_mon; }

    public void setRec_one_mon_tra_mon(Double rec_one_mon_tra_mon) { this.rec_one_mon_tra_mon = rec_one_mon_tra_mon; }

    public Long getRec_one_mon_tra_mon_round() { return rec_one_mon_tra_mon_round; }

    public void setRec_one_mon_tra_mon_round(Long rec_one_mon_tra_mon_round) { this.rec_one_mon_tra_mon_round = rec_one_mon_tra_mon_round; }

    public Double getRec_one_mon_avg_mon() { return rec_one_mon_avg_mon; }

    public void setRec_one_mon_avg_mon(Double rec_one_mon_avg_mon) { this.rec_one_mon_avg_mon = rec_one_mon_avg_mon; }

    public Integer getRec_thr_mon_tra_cou() { return rec_thr_mon_tra_cou; }

    public void setRec_thr_mon_tra_cou(Integer rec_thr_mon_tra_cou) { this.rec_thr_mon_tra_cou = rec_thr_mon_tra_cou; }

    public Double getRec_thr_mon_tra_mon() { return rec_thr_mon_tra_mon; }

    public void setRec_thr_mon_tra_mon(Double rec_thr_mon_tra_mon) { this.rec_thr_mon_tra_mon = rec_thr_mon_tra_mon; }

    public Long getRec_thr_mon_tra_mon_round() { return rec_thr_mon_tra_mon_round; }

    public void setRec_thr_mon_tra_mon_round(Long rec_thr_mon_tra_mon_round) { this.rec_thr_mon_tra_mon_round = rec_thr_mon_tra_mon_round; }

    public Double getRec_thr_mon_avg_mon() { return rec_thr_mon_avg_mon; }

    public void setRec_thr_mon_avg_mon(Double rec_thr_mon_avg_mon) { this.rec_thr_mon_avg_mon = rec_thr_mon_avg_mon; }

    public Integer getRec_six_mon_tra_cou() { return rec_six_mon_tra_cou; }

    public void setRec_six_mon_tra_cou(Integer rec_six_mon_tra_cou) { this.rec_six_mon_tra_cou = rec_six_mon_tra_cou; }

    public Double getRec_six_mon_tra_mon() { return rec_six_mon_tra_mon; }

    public void setRec_six_mon_tra_mon(Double rec_six_mon_tra_mon) { this.rec_six_mon_tra_mon = rec_six_mon_tra_mon; }

    public Long getRec_six_mon_tra_mon_round() { return rec_six_mon_tra_mon_round; }

    public void setRec_six_mon_tra_mon_round(Long rec_six_mon_tra_mon_round) { this.rec_six_mon_tra_mon_round = rec_six_mon_tra_mon_round; }

    public Double getRec_six_mon_avg_mon() { return rec_six_mon_avg_mon; }

    public void setRec_six_mon_avg_mon(Double rec_six_mon_avg_mon) { this.rec_six_mon_avg_mon = rec_six_mon_avg_mon; }

    public Integer getRec_one_year_tra_cou() { return rec_one_year_tra_cou; }

    public void setRec_one_year_tra_cou(Integer rec_one_year_tra_cou) { this.rec_one_year_tra_cou = rec_one_year_tra_cou; }

    public Double getRec_one_year_tra_mon() { return rec_one_year_tra_mon; }

    public void setRec_one_year_tra_mon(Double rec_one_year_tra_mon) { this.rec_one_year_tra_mon = rec_one_year_tra_mon; }

    public Long getRec_one_year_tra_mon_round() { return rec_one_year_tra_mon_round; }

    public void setRec_one_year_tra_mon_round(Long rec_one_year_tra_mon_round) { this.rec_one_year_tra_mon_round = rec_one_year_tra_mon_round; }

    public Double getRec_one_year_avg_mon() { return rec_one_year_avg_mon; }

    public void setRec_one_year_avg_mon(Double rec_one_year_avg_mon) { this.rec_one_year_avg_mon = rec_one_year_avg_mon; }

    public Integer getTotal_tra_cou() { return total_tra_cou; }

    public void setTotal_tra_cou(Integer total_tra_cou) { this.total_tra_cou = total_tra_cou; }

    public Double getTotal_tra_mon() { return total_tra_mon; }

    public void setTotal_tra_mon(Double total_tra_mon) { this.total_tra_mon = total_tra_mon; }

    public Long getTotal_tra_mon_round() { return total_tra_mon_round; }

    public void setTotal_tra_mon_round(Long total_tra_mon_round) { this.total_tra_mon_round = total_tra_mon_round; }

    public Double getTotal_avg_mon() { return total_avg_mon; }

    public void setTotal_avg_mon(Double total_avg_mon) { this.total_avg_mon = total_avg_mon; }

    public String getDown_balance_price_status() { return down_balance_price_status; }

    public void setDown_balance_price_status(String down_balance_price_status) { this.down_balance_price_status = down_balance_price_status; }

    public List<DownBalancePriceDTO> getDown_balance_price_status_list() { return down_balance_price_status_list; }

    public void setDown_balance_price_status_list(List<DownBalancePriceDTO> down_balance_price_status_list) { this.down_balance_price_status_list = down_balance_price_status_list; }

    public String getInsight_face_id() { return insight_face_id; }

    public String getAll_pay_type() { return all_pay_type; }

    public String getAll_terminal_source() { return all_terminal_source; }

    public Double getRecent_trade_mon() { return recent_trade_mon; }

    public Integer getRecent_trade_mp_num() { return recent_trade_mp_num; }

    public Long getRecent_trade_store_id() { return recent_trade_store_id; }

    public Integer getRec_one_week_tra_cou() { return rec_one_week_tra_cou; }

    public Double getRec_one_week_avg_mon() { return rec_one_week_avg_mon; }

    public Integer getRec_one_week_tra_mp_num() { return rec_one_week_tra_mp_num; }

    public Integer getRec_one_mon_tra_mp_num() { return rec_one_mon_tra_mp_num; }

    public Integer getRec_thr_mon_tra_mp_num() { return rec_thr_mon_tra_mp_num; }

    public Integer getRec_six_mon_tra_mp_num() { return rec_six_mon_tra_mp_num; }

    public Integer getRec_one_year_tra_mp_num() { return rec_one_year_tra_mp_num; }

    public Integer getTotal_tra_mp_num() { return total_tra_mp_num; }

    public Integer getPrefer_week() { return prefer_week; }

    public Integer getPrefer_period() { return prefer_period; }

    public List<LabelWeight> getOther_label_weight() { return other_label_weight; }

    public Integer getRefund_order_num() { return refund_order_num; }

    public Double getRefund_order_amount() { return refund_order_amount; }

    public String getRefund_reason() { return refund_reason; }

    public String getRefund_type() { return refund_type; }

    public Integer getIs_new_customer() { return is_new_customer; }

    public Integer getCreate_order_num() { return create_order_num; }

    public Double getCreate_order_amount() { return create_order_amount; }

    public String getRecent_create_order_time() { return recent_create_order_time; }

    public Double getTotal_unit_price() { return total_unit_price; }

    public String getRating_level() { return rating_level; }

    public Integer getIs_content_add() { return is_content_add; }

    public String getPromotion_id_search() { return promotion_id_search; }

    public String getPromotion_type_search() { return promotion_type_search; }

    public String getCreate_order_mp_search() { return create_order_mp_search; }

    public String getPay_order_mp_search() { return pay_order_mp_search; }

    public String getOrder_payment_status() { return order_payment_status; }

    public String getPay_categoryId_label() { return pay_categoryId_label; }

    public String getPay_brandId_label() { return pay_brandId_label; }

    public String getChannel() { return channel; }

    /**
     * Each topic getter returns only its own field, so code that needs all twenty has to call them
     * one by one.
     */
    public String getUser_topic1() { return user_topic1; }

    public String getUser_topic2() { return user_topic2; }

    public String getUser_topic3() { return user_topic3; }

    public String getUser_topic4() { return user_topic4; }

    public String getUser_topic5() { return user_topic5; }

    public String getUser_topic6() { return user_topic6; }

    public String getUser_topic7() { return user_topic7; }

    public String getUser_topic8() { return user_topic8; }

    public String getUser_topic9() { return user_topic9; }

    public String getUser_topic10() { return user_topic10; }

    public String getUser_topic11() { return user_topic11; }

    public String getUser_topic12() { return user_topic12; }

    public String getUser_topic13() { return user_topic13; }

    public String getUser_topic14() { return user_topic14; }

    public String getUser_topic15() { return user_topic15; }

    public String getUser_topic16() { return user_topic16; }

    public String getUser_topic17() { return user_topic17; }

    public String getUser_topic18() { return user_topic18; }

    public String getUser_topic19() { return user_topic19; }

    public String getUser_topic20() { return user_topic20; }

    public String getMedical_desease() { return medical_desease; }
}
