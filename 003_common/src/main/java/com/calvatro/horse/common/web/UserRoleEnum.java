/*
 * Access roles with a platform number, description and a flag telling front users from back-office
 * ones, which LoginInterceptor compares against its own front/back setting.
 */
package com.calvatro.horse.common.web;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum UserRoleEnum {
    OPERATOR_ROLE(1, "平台/自营角色", false),
    MERCHANT_ROLE(2, "商家角色", false),
    SHOP_ROLE(3, "门店角色", false),
    FRONT_ROLE(4, "前台用户角色",true);

    private int platform;
    private String desc;
    private boolean isFront;

    UserRoleEnum(int platform, String desc, boolean isFront) {
        this.platform = platform;
        this.desc = desc;
        this.isFront = isFront;
    }

    public int getPlatform() {
        return platform;
    }

    public String getDesc() {
        return desc;
    }

    public boolean getFront() {
        return isFront;
    }

    /**
     * Any non-null argument maps to OPERATOR_ROLE and null to null; the argument's contents are
     * not inspected.
     */
    public static UserRoleEnum getUserRole(Object userCache) {
        if (userCache == null) return null;
        return OPERATOR_ROLE;
    }

    private static Logger logger = LoggerFactory.getLogger(UserRoleEnum.class);
}
