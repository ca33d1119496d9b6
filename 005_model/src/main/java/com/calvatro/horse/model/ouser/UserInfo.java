/*
 * A mutable record holding a user's ids, names and mobile number, with one getter and setter per
 * field. No field has a starting value, so each is null until its setter runs.
 */
package com.calvatro.horse.model.ouser;

import java.io.Serializable;

/**
 * A member (user) of a company.
 */
public class UserInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private Long companyId;
    private String username;
    private String nickname;
    /**
     * Kept as a String, so any leading zero or plus sign survives; the setter checks no format.
     */
    private String mobile;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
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
}
