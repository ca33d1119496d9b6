// Stands in for the maker's user-client user record (com.calvatro.user.client.model.dto.UserInfo).
package com.calvatro.user.client.model.dto;

public class UserInfo {

    private Long userId;
    private String username;
    private String mobile;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
