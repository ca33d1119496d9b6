// Stands in for the maker's user-client login holder (com.calvatro.user.client.api.UserContainer):
// the user of the current thread, found from its user ticket (ut). Here the tickets are settings:
// user.ut.<ut> holds the user as JSON, e.g. {"userId":1,"username":"a","mobile":"13800000000"}.
package com.calvatro.user.client.api;

import com.alibaba.fastjson.JSON;
import com.calvatro.mq.common.properties.OmqConfigUtil;
import com.calvatro.user.client.model.dto.UserInfo;

public final class UserContainer {

    private static final ThreadLocal<UserInfo> USER = new ThreadLocal<>();

    private UserContainer() {
    }

    /** Logs the current thread in as the ticket's user, or out when the ticket is unknown. */
    public static void setUt(String ut) {
        String user = OmqConfigUtil.getProperty("user.ut." + ut, null);
        USER.set(user == null ? null : JSON.parseObject(user, UserInfo.class));
    }

    public static boolean isLogin() {
        return USER.get() != null;
    }

    public static UserInfo getUserInfo() {
        return USER.get();
    }
}
