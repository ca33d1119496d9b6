/*
 * Holds one user's trade and order figures as a mutable bean in which every field is a boxed type,
 * so null stands for a value that was never filled in. Four constructors each fill a different
 * fixed subset of fields and leave the rest null. A no-argument constructor plus a getter and
 * setter per field lets any subset be filled afterwards. The class does no validation or
 * computation, so the getters return exactly what callers passed in.
 */
package com.calvatro.horse.spark.model;

public class UserTrade {

    /**
     * Filled together only by the constructor taking (String, Double, Integer, Long); the other
     * constructors leave all four null.
     */
    private String recent_trade_time;

    private Double recent_trade_mon;

    private Integer recent_trade_mp_num;

    private Long recent_trade_store_id;

    /**
     * Set by both constructors that take is_new_customer, so it is the one field those two
     * overloads share.
     */
    private String recent_create_order_time;
    /**
     * No constructor takes these strings or the identity fields below them; they are filled only
     * through their setters, so a caller that builds through a constructor must still call the
     * setters or leave them null.
     */
    private String promotion_id_search;
    private String promotion_type_search;
    private String create_order_mp_search;
    private String pay_order_mp_search;
    private String order_payment_status;
    private String down_balance_price_status;
    private String pay_brandId_label;
    private String pay_categoryId_label;
    private Long user_id;
    private Long company_id;
    private String mobile;
    /**
     * Held as a Double rather than an Integer, so callers reading it get a floating-point box and
     * must compare with equals, not ==, like every other boxed field here.
     */
    private Double gender;



    /**
     * These getters and setters use fields declared further down; Java allows a member to be used
     * before its declaration in the class body, so moving the fields up changes nothing.
     */
    public Integer getIs_new_customer() {
        return is_new_customer;
    }

    public Long getCreate_order_num() {
        return create_order_num;
    }

    public Double getCreate_order_amount() {
        return create_order_amount;
    }

    /**
     * Setters only store the reference they are given; passing null clears a value a constructor
     * had filled.
     */
    public void setIs_new_customer(Integer is_new_customer) {
        this.is_new_customer = is_new_customer;
    }

    public void setCreate_order_num(Long create_order_num) {
        this.create_order_num = create_order_num;
    }

    public void setCreate_order_amount(Double create_order_amount) {
        this.create_order_amount = create_order_amount;
    }

    public String getRecent_create_order_time() {
        return recent_create_order_time;
    }

    public void setRecent_create_order_time(String recent_create_order_time) {
        this.recent_create_order_time = recent_create_order_time;
    }

    public Double getRecent_trade_mon() {
        return recent_trade_mon;
    }

    public void setRecent_trade_mon(Double recent_trade_mon) {
        this.recent_trade_mon = recent_trade_mon;
    }

    /**
     * These two setters sit apart from their getters further down, and total_tra_mon's pair is
     * separate as well; no constructor touches any of the three total_tra fields.
     */
    public void setTotal_tra_cou(Integer total_tra_cou) {
        this.total_tra_cou = total_tra_cou;
    }

    public void setTotal_tra_mp_num(Integer total_tra_mp_num) {
        this.total_tra_mp_num = total_tra_mp_num;
    }

    public Integer getRecent_trade_mp_num() {
        return recent_trade_mp_num;
    }

    public void setRecent_trade_mp_num(Integer recent_trade_mp_num) {
        this.recent_trade_mp_num = recent_trade_mp_num;
    }

    /**
     * Filled by the (Integer, Long, Double, String) constructor together with the two fields
     * below; the (Integer, String) constructor fills is_new_customer but leaves create_order_num
     * and create_order_amount null.
     */
    private Integer is_new_customer;

    private Long create_order_num;

    private Double create_order_amount;


    /**
     * Five windows, one_week, one_mon, thr_mon, six_mon and one_year, each with a _cou Integer, a
     * _mon Double and a _mp_num Integer; all fifteen are filled only by the twenty-argument
     * constructor, which takes them in that window order.
     */
    private Integer rec_one_week_tra_cou;

    private Double rec_one_week_tra_mon;

    private Integer rec_one_week_tra_mp_num;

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

    /**
     * The total_tra fields follow the same _cou/_mon/_mp_num shape as the windows above but are
     * reachable only through setters.
     */
    private Integer total_tra_cou;

    private Double total_tra_mon;

    private Integer total_tra_mp_num;

    /**
     * These five Integers close the twenty-argument constructor's parameter list, in this declared
     * order.
     */
    private Integer purchase_level;

    private Integer prefer_week;

    private Integer prefer_period;

    private Integer is_active;

    private Integer is_silence;
    /**
     * The refund fields, total_unit_price, rating_level and is_content_add are filled only by
     * setters.
     */
    private String refund_reason;
    private String refund_type;
    private Integer refund_order_num;
    private Double refund_order_amount;
    private Double total_unit_price;

    private String rating_level;
    private Integer is_content_add;

    public String getRefund_reason() {
        return refund_reason;
    }

    public void setRefund_reason(String refund_reason) {
        this.refund_reason = refund_reason;
    }

    public String getRefund_type() {
        return refund_type;
    }

    public void setRefund_type(String refund_type) {
        this.refund_type = refund_type;
    }

    /**
     * Each window getter returns exactly what the twenty-argument constructor or the matching
     * setter stored, with no default; a bean built by another constructor returns null here, so
     * unboxing into an int throws NullPointerException.
     */
    public Integer getRec_one_week_tra_cou() {
        return rec_one_week_tra_cou;
    }

    public void setRec_one_week_tra_cou(Integer rec_one_week_tra_cou) {
        this.rec_one_week_tra_cou = rec_one_week_tra_cou;
    }

    public Double getRec_one_week_tra_mon() {
        return rec_one_week_tra_mon;
    }

    public void setRec_one_week_tra_mon(Double rec_one_week_tra_mon) {
        this.rec_one_week_tra_mon = rec_one_week_tra_mon;
    }

    public Integer getRec_one_week_tra_mp_num() {
        return rec_one_week_tra_mp_num;
    }

    public void setRec_one_week_tra_mp_num(Integer rec_one_week_tra_mp_num) {
        this.rec_one_week_tra_mp_num = rec_one_week_tra_mp_num;
    }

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

    public Integer getPurchase_level() {
        return purchase_level;
    }

    public void setPurchase_level(Integer purchase_level) {
        this.purchase_level = purchase_level;
    }

    /**
     * is_active and is_silence are independent Integers; nothing here keeps them consistent with
     * each other.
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

    public Double getTotal_tra_mon() {
        return total_tra_mon;
    }

    public void setTotal_tra_mon(Double total_tra_mon) {
        this.total_tra_mon = total_tra_mon;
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

    /**
     * prefer_week and prefer_period carry no range check; any Integer, including null, is stored
     * as given.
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

    public Integer getTotal_tra_cou() {
        return total_tra_cou;
    }

    public Integer getTotal_tra_mp_num() {
        return total_tra_mp_num;
    }

    public String getRecent_trade_time() {
        return recent_trade_time;
    }

    public void setRecent_trade_time(String recent_trade_time) {
        this.recent_trade_time = recent_trade_time;
    }

    public Long getRecent_trade_store_id() {
        return recent_trade_store_id;
    }

    public void setRecent_trade_store_id(Long recent_trade_store_id) {
        this.recent_trade_store_id = recent_trade_store_id;
    }

    public Integer getRefund_order_num() {
        return refund_order_num;
    }

    public void setRefund_order_num(Integer refund_order_num) {
        this.refund_order_num = refund_order_num;
    }

    public Double getRefund_order_amount() {
        return refund_order_amount;
    }

    public void setRefund_order_amount(Double refund_order_amount) {
        this.refund_order_amount = refund_order_amount;
    }

    /**
     * total_unit_price is stored, not derived: it is not recomputed from total_tra_mon or
     * total_tra_cou when those change.
     */
    public Double getTotal_unit_price() {
        return total_unit_price;
    }

    public void setTotal_unit_price(Double total_unit_price) {
        this.total_unit_price = total_unit_price;
    }

    public String getRating_level() {
        return rating_level;
    }

    public void setRating_level(String rating_level) {
        this.rating_level = rating_level;
    }

    public Integer getIs_content_add() {
        return is_content_add;
    }

    public void setIs_content_add(Integer is_content_add) {
        this.is_content_add = is_content_add;
    }

    /**
     * The promotion, order and payment strings are opaque to this class; no parsing or splitting
     * happens on get or set.
     */
    public String getPromotion_id_search() {
        return promotion_id_search;
    }

    public void setPromotion_id_search(String promotion_id_search) {
        this.promotion_id_search = promotion_id_search;
    }

    public String getPromotion_type_search() {
        return promotion_type_search;
    }

    public void setPromotion_type_search(String promotion_type_search) {
        this.promotion_type_search = promotion_type_search;
    }

    public String getCreate_order_mp_search() {
        return create_order_mp_search;
    }

    public void setCreate_order_mp_search(String create_order_mp_search) {
        this.create_order_mp_search = create_order_mp_search;
    }

    public String getPay_order_mp_search() {
        return pay_order_mp_search;
    }

    public void setPay_order_mp_search(String pay_order_mp_search) {
        this.pay_order_mp_search = pay_order_mp_search;
    }

    public String getOrder_payment_status() {
        return order_payment_status;
    }

    public void setOrder_payment_status(String order_payment_status) {
        this.order_payment_status = order_payment_status;
    }

    public String getDown_balance_price_status() {
        return down_balance_price_status;
    }

    public void setDown_balance_price_status(String down_balance_price_status) {
        this.down_balance_price_status = down_balance_price_status;
    }

    public String getPay_brandId_label() {
        return pay_brandId_label;
    }

    public void setPay_brandId_label(String pay_brandId_label) {
        this.pay_brandId_label = pay_brandId_label;
    }

    public String getPay_categoryId_label() {
        return pay_categoryId_label;
    }

    public void setPay_categoryId_label(String pay_categoryId_label) {
        this.pay_categoryId_label = pay_categoryId_label;
    }

    /**
     * user_id and company_id play no identity role here: equals and hashCode are not overridden,
     * so two beans with the same ids are still different objects.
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

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public Double getGender() {
        return gender;
    }

    public void setGender(Double gender) {
        this.gender = gender;
    }

    /**
     * Every argument is stored directly, though the assignments below run in a different order
     * than the parameters; matching is by name, not position. Because many neighbouring parameters
     * share a type, swapped arguments still compile. For example, passing is_active where
     * prefer_period belongs stores it as prefer_period, so callers must follow the parameter order
     * exactly.
     */
    public UserTrade(Integer rec_one_week_tra_cou, Double rec_one_week_tra_mon, Integer rec_one_week_tra_mp_num, Integer rec_one_mon_tra_cou, Double rec_one_mon_tra_mon, Integer rec_one_mon_tra_mp_num, Integer rec_thr_mon_tra_cou,  Double rec_thr_mon_tra_mon, Integer rec_thr_mon_tra_mp_num, Integer rec_six_mon_tra_cou, Double rec_six_mon_tra_mon, Integer rec_six_mon_tra_mp_num, Integer rec_one_year_tra_cou,  Double rec_one_year_tra_mon, Integer rec_one_year_tra_mp_num, Integer purchase_level,  Integer prefer_week, Integer prefer_period, Integer is_active, Integer is_silence) {
        this.rec_one_week_tra_cou = rec_one_week_tra_cou;
        this.rec_one_week_tra_mon = rec_one_week_tra_mon;
        this.rec_one_week_tra_mp_num = rec_one_week_tra_mp_num;
        this.rec_one_mon_tra_cou = rec_one_mon_tra_cou;
        this.rec_one_mon_tra_mon = rec_one_mon_tra_mon;
        this.rec_one_mon_tra_mp_num = rec_one_mon_tra_mp_num;
        this.rec_thr_mon_tra_cou = rec_thr_mon_tra_cou;
        this.rec_thr_mon_tra_mon = rec_thr_mon_tra_mon;
        this.rec_thr_mon_tra_mp_num = rec_thr_mon_tra_mp_num;
        this.rec_six_mon_tra_cou = rec_six_mon_tra_cou;
        this.rec_six_mon_tra_mon = rec_six_mon_tra_mon;
        this.rec_six_mon_tra_mp_num = rec_six_mon_tra_mp_num;
        this.rec_one_year_tra_cou = rec_one_year_tra_cou;
        this.rec_one_year_tra_mon = rec_one_year_tra_mon;
        this.rec_one_year_tra_mp_num = rec_one_year_tra_mp_num;
        this.purchase_level = purchase_level;
        this.is_active = is_active;
        this.is_silence = is_silence;
        this.prefer_week = prefer_week;
        this.prefer_period = prefer_period;
    }

    /**
     * Fills only the recent_trade fields; its (String, Double, Integer, Long) signature keeps it
     * distinct from the (Integer, Long, Double, String) overload even though both take four
     * arguments.
     */
    public UserTrade(String recent_trade_time, Double recent_trade_mon, Integer recent_trade_mp_num, Long recent_trade_store_id) {

        this.recent_trade_time = recent_trade_time;
        this.recent_trade_mon = recent_trade_mon;
        this.recent_trade_mp_num = recent_trade_mp_num;
        this.recent_trade_store_id = recent_trade_store_id;
    }

    /**
     * A call such as new UserTrade(1, 3L, 120.5, t) fills is_new_customer=1, create_order_num=3,
     * create_order_amount=120.5 and recent_create_order_time=t; the Long parameter needs an
     * L-suffixed literal or a Long value, since an int literal does not box to Long.
     */
    public UserTrade(Integer is_new_customer,Long create_order_num,Double create_order_amount,String recent_create_order_time) {

        this.is_new_customer = is_new_customer;
        this.create_order_num = create_order_num;
        this.create_order_amount = create_order_amount;
        this.recent_create_order_time = recent_create_order_time;
    }

    /**
     * Same as the four-argument form minus the order count and amount, which stay null rather than
     * zero.
     */
    public UserTrade(Integer is_new_customer, String recent_create_order_time) {

        this.is_new_customer = is_new_customer;
        this.recent_create_order_time = recent_create_order_time;
    }

    /**
     * Leaves every field null; callers then fill what they need through the setters.
     */
    public UserTrade() {

    }
}
