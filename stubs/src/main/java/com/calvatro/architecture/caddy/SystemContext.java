// Stands in for the maker's request-context class (com.calvatro.architecture.caddy.SystemContext):
// a per-thread map of request values, with the members this project calls.
package com.calvatro.architecture.caddy;

import java.util.HashMap;
import java.util.Map;

/**
 * Values of the request handled by the current thread. The user id and name are kept under the
 * keys "userId_" and "userName_", the company id is read from "companyId_".
 */
public final class SystemContext {

    private static final String USER_ID = "userId_";
    private static final String USER_NAME = "userName_";
    private static final String COMPANY_ID = "companyId_";

    private static final ThreadLocal<Map<String, Object>> CONTEXT = ThreadLocal.withInitial(HashMap::new);

    private SystemContext() {
    }

    public static void put(String key, Object value) {
        CONTEXT.get().put(key, value);
    }

    public static Map<String, Object> getContextMap() {
        return CONTEXT.get();
    }

    public static void setUserId(Long userId) {
        put(USER_ID, userId);
    }

    public static void setUserName(String userName) {
        put(USER_NAME, userName);
    }

    /**
     * The company id put under "companyId_" (a number or its text), or null when none was put.
     */
    public static Long getCompanyId() {
        Object companyId = CONTEXT.get().get(COMPANY_ID);
        return companyId == null ? null : Long.valueOf(companyId.toString());
    }
}
