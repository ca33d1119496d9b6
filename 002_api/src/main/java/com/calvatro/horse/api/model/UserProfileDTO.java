/*
 * Carries one user profile as a mutable bean with a plain getter and setter per field and no
 * checks. Every field is a boxed number, String or Date, so a field never set reads back as null.
 * It holds fewer fields than UserProfilePO, in camelCase, and some differ in name or type. Here
 * they are gu and phone, with no guid or mobile, purchaseLevel is a String rather than an Integer,
 * and recentTradeTime is a Date rather than a String.
 */
package com.calvatro.horse.api.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One user profile as a search returns it.
 */
public class UserProfileDTO implements Serializable {
    /**
     * A String id kept beside the numeric userId; the two are independent fields and nothing here
     * ties one to the other.
     */
    private String id;
    private Long userId;
    /**
     * Named gu as it stands; UserProfilePO has no field of this name, only guid.
     */
    private String gu;
    /**
     * companyId is a Long, like userId.
     */
    private Long companyId;
    /**
     * age and ageLevel are separate Integers; nothing here keeps the level in step with the age.
     */
    private Integer age;
    private Integer ageLevel;
    /**
     * gender is an Integer code rather than text; this class gives no meaning to the numbers.
     */
    private Integer gender;
    /**
     * The contact fields from phone to weixin are plain Strings with no format check: each setter
     * stores whatever it is given, null included.
     */
    private String phone;
    private String email;
    private String qq;
    private String weibo;
    private String weixin;
    /**
     * province and city are separate Strings; unlike UserProfilePO there is no province_keyword
     * field here.
     */
    private String province;
    private String city;
    private String areaNameSearch;
    private Integer payType;
    /**
     * purchaseLevel is a String, while payType, terminalSource, userLevel and userType beside it
     * are Integers.
     */
    private String purchaseLevel;
    private Integer terminalSource;
    private Integer userLevel;
    private Integer userType;
    private String userIdentity;
    /**
     * userLifeCycle is an Integer, while userIdentity and userProfession around it are Strings.
     */
    private Integer userLifeCycle;
    private String userProfession;
    /**
     * isActive and isSilence are Integer, not Boolean, so callers compare numbers and must allow
     * for null.
     */
    private Integer isActive;
    private Integer isSilence;
    /**
     * The three label fields are single Strings; the weighted label lists of UserProfilePO have no
     * counterpart in this class.
     */
    private String brandLabel;
    private String categoryLabel;
    private String otherLabel;
    /**
     * recentTradeTime is a java.util.Date, which is mutable, and the getter and setter pass the
     * same object through, so a change a caller makes to it shows in this profile too.
     */
    private Date recentTradeTime;
    /**
     * Each period (OneMon, ThrMon, SixMon, OneYear) and the total has the same three fields: an
     * Integer TraCou, a Double TraMon and a Double AvgMon.
     */
    private Integer recOneMonTraCou;
    private Double recOneMonTraMon;
    /**
     * AvgMon is stored, not derived: nothing here computes it from TraCou and TraMon, so the three
     * can disagree when set apart.
     */
    private Double recOneMonAvgMon;
    private Integer recThrMonTraCou;
    private Double recThrMonTraMon;
    private Double recThrMonAvgMon;
    private Integer recSixMonTraCou;
    private Double recSixMonTraMon;
    private Double recSixMonAvgMon;
    private Integer recOneYearTraCou;
    private Double recOneYearTraMon;
    private Double recOneYearAvgMon;
    /**
     * The total group follows the same three-field pattern, with no _round Long companion as
     * UserProfilePO has.
     */
    private Integer totalTraCou;
    private Double totalTraMon;
    private Double totalAvgMon;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public Long getUserId() { return userId; }

    public void setUserId(Long userId) { this.userId = userId; }

    public String getGu() { return gu; }

    public void setGu(String gu) { this.gu = gu; }

    public Long getCompanyId() { return companyId; }

    public void setCompanyId(Long companyId) { this.companyId = companyId; }

    public Integer getAge() { return age; }

    public void setAge(Integer age) { this.age = age; }

    public Integer getAgeLevel() { return ageLevel; }

    public void setAgeLevel(Integer ageLevel) { this.ageLevel = ageLevel; }

    public Integer getGender() { return gender; }

    public void setGender(Integer gender) { this.gender = gender; }

    public String getPhone() { return phone; }

    public void setPhone(String phone) { this.phone = phone; }

    public String getEmail() { return email; }

    public void setEmail(String email) { this.email = email; }

    public String getQq() { return qq; }

    public void setQq(String qq) { this.qq = qq; }

    public String getWeibo() { return weibo; }

    public void setWeibo(String weibo) { this.weibo = weibo; }

    public String getWeixin() { return weixin; }

    public void setWeixin(String weixin) { this.weixin = weixin; }

    public String getProvince() { return province; }

    public void setProvince(String province) { this.province = province; }

    public String getCity() { return city; }

    public void setCity(String city) { this.city = city; }

    public String getAreaNameSearch() { return areaNameSearch; }

    public void setAreaNameSearch(String areaNameSearch) { this.areaNameSearch = areaNameSearch; }

    public Integer getPayType() { return payType; }

    public void setPayType(Integer payType) { this.payType = payType; }

    public String getPurchaseLevel() { return purchaseLevel; }

    public void setPurchaseLevel(String purchaseLevel) { this.purchaseLevel = purchaseLevel; }

    public Integer getTerminalSource() { return terminalSource; }

    public void setTerminalSource(Integer terminalSource) { this.terminalSource = terminalSource; }

    public Integer getUserLevel() { return userLevel; }

    public void setUserLevel(Integer userLevel) { this.userLevel = userLevel; }

    public Integer getUserType() { return userType; }

    public void setUserType(Integer userType) { this.userType = userType; }

    public String getUserIdentity() { return userIdentity; }

    public void setUserIdentity(String userIdentity) { this.userIdentity = userIdentity; }

    public Integer getUserLifeCycle() { return userLifeCycle; }

    public void setUserLifeCycle(Integer userLifeCycle) { this.userLifeCycle = userLifeCycle; }

    public String getUserProfession() { return userProfession; }

    public void setUserProfession(String userProfession) { this.userProfession = userProfession; }

    public Integer getIsActive() { return isActive; }

    public void setIsActive(Integer isActive) { this.isActive = isActive; }

    public Integer getIsSilence() { return isSilence; }

    public void setIsSilence(Integer isSilence) { this.isSilence = isSilence; }

    public String getBrandLabel() { return brandLabel; }

    public void setBrandLabel(String brandLabel) { this.brandLabel = brandLabel; }

    public String getCategoryLabel() { return categoryLabel; }

    public void setCategoryLabel(String categoryLabel) { this.categoryLabel = categoryLabel; }

    public String getOtherLabel() { return otherLabel; }

    public void setOtherLabel(String otherLabel) { this.otherLabel = otherLabel; }

    public Date getRecentTradeTime() { return recentTradeTime; }

    public void setRecentTradeTime(Date recentTradeTime) { this.recentTradeTime = recentTradeTime; }

    public Integer getRecOneMonTraCou() { return recOneMonTraCou; }

    public void setRecOneMonTraCou(Integer recOneMonTraCou) { this.recOneMonTraCou = recOneMonTraCou; }

    public Double getRecOneMonTraMon() { return recOneMonTraMon; }

    public void setRecOneMonTraMon(Double recOneMonTraMon) { this.recOneMonTraMon = recOneMonTraMon; }

    public Double getRecOneMonAvgMon() { return recOneMonAvgMon; }

    public void setRecOneMonAvgMon(Double recOneMonAvgMon) { this.recOneMonAvgMon = recOneMonAvgMon; }

    public Integer getRecThrMonTraCou() { return recThrMonTraCou; }

    public void setRecThrMonTraCou(Integer recThrMonTraCou) { this.recThrMonTraCou = recThrMonTraCou; }

    public Double getRecThrMonTraMon() { return recThrMonTraMon; }

    public void setRecThrMonTraMon(Double recThrMonTraMon) { this.recThrMonTraMon = recThrMonTraMon; }

    public Double getRecThrMonAvgMon() { return recThrMonAvgMon; }

    public void setRecThrMonAvgMon(Double recThrMonAvgMon) { this.recThrMonAvgMon = recThrMonAvgMon; }

    public Integer getRecSixMonTraCou() { return recSixMonTraCou; }

    public void setRecSixMonTraCou(Integer recSixMonTraCou) { this.recSixMonTraCou = recSixMonTraCou; }

    public Double getRecSixMonTraMon() { return recSixMonTraMon; }

    public void setRecSixMonTraMon(Double recSixMonTraMon) { this.recSixMonTraMon = recSixMonTraMon; }

    public Double getRecSixMonAvgMon() { return recSixMonAvgMon; }

    public void setRecSixMonAvgMon(Double recSixMonAvgMon) { this.recSixMonAvgMon = recSixMonAvgMon; }

    public Integer getRecOneYearTraCou() { return recOneYearTraCou; }

    public void setRecOneYearTraCou(Integer recOneYearTraCou) { this.recOneYearTraCou = recOneYearTraCou; }

    public Double getRecOneYearTraMon() { return recOneYearTraMon; }

    public void setRecOneYearTraMon(Double recOneYearTraMon) { this.recOneYearTraMon = recOneYearTraMon; }

    public Double getRecOneYearAvgMon() { return recOneYearAvgMon; }

    public void setRecOneYearAvgMon(Double recOneYearAvgMon) { this.recOneYearAvgMon = recOneYearAvgMon; }

    public Integer getTotalTraCou() { return totalTraCou; }

    public void setTotalTraCou(Integer totalTraCou) { this.totalTraCou = totalTraCou; }

    public Double getTotalTraMon() { return totalTraMon; }

    public void setTotalTraMon(Double totalTraMon) { this.totalTraMon = totalTraMon; }

    public Double getTotalAvgMon() { return totalAvgMon; }

    public void setTotalAvgMon(Double totalAvgMon) { this.totalAvgMon = totalAvgMon; }
}
