package com.calvatro.horse.common.util;

import com.calvatro.user.client.model.dto.UserInfo;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class RequestUtils {

    /**
     * The value of the first cookie of that name, or null.
     */
    public static String getCookieValue(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(name)) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Whether the request was sent by XMLHttpRequest (header X-Requested-With).
     */
    public static boolean isAjaxRequest(HttpServletRequest request) {
        return "XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"));
    }

    /**
     * A user without id, for front requests that may go on without a login.
     */
    public static UserInfo getGuest() {
        return new UserInfo();
    }
}
