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
    private String id;
    private Long user_id;
    private String guid;
    private Long company_id;
    private String mobile;
    private String email;
    private String qq;
    private String weibo;
    private String weixin;
    private Integer age;
    private Integer age_level;
    private Integer gender;
    private String province;
    private String province_keyword;
    private String city;
    private String area_name_search;
    private Integer pay_type;
    private String purchase_level;
    private Integer terminal_source;
    private Integer user_level;
    private Integer user_type;
    private String user_identity;
    private Integer user_life_cycle;
    private String user_profession;
    private Integer is_active;
    private Integer is_silence;
    private String brand_label;
    private String brandId_label;
    private List<LabelWeight> brand_label_weight;
    private String category_label;
    private String categoryId_label;
    private List<LabelWeight> category_label_weight;
    private String other_label;
    private String recent_trade_time;
    private Double rec_one_week_tra_mon;
    private Long rec_one_week_tra_mon_round;
    private Integer rec_one_mon_tra_cou;
    private Double rec_one_mon_tra_mon;
    private Long rec_one_mon_tra_mon_round;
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
    private Integer total_tra_cou;
    private Double total_tra_mon;
    private Long total_tra_mon_round;
    private Double total_avg_mon;
    private String down_balance_price_status;
    private List<DownBalancePriceDTO> down_balance_price_status_list;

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

    public String getPurchase_level() { return purchase_level; }

    public void setPurchase_level(String purchase_level) { this.purchase_level = purchase_level; }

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
}
