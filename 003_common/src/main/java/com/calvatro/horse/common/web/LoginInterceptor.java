/*
 * Spring MVC interceptor that, before a controller method runs, resolves the current user from the
 * ut cookie through UserContainer, publishes it as a request attribute for LoginInfoResolver and
 * copies ticket, user id and name into SystemContext. Whether a missing or unauthorized user
 * blocks the request depends on the handler's LoginContext parameter, IgnoreUserAllow,
 * isFrontRequest and controlStrategy. Blocking goes through printAjaxReturn, and afterCompletion
 * removes the SystemContext entries again.
 */
package com.calvatro.horse.common.web;

import com.alibaba.fastjson.JSONObject;
import com.calvatro.architecture.caddy.SystemContext;
import com.calvatro.horse.common.util.RequestUtils;
import com.calvatro.horse.common.util.ResponseUtils;
import com.calvatro.user.client.api.UserContainer;
import com.calvatro.user.client.model.dto.UserInfo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class LoginInterceptor extends HandlerInterceptorAdapter {
    private static Logger logger = LoggerFactory.getLogger(LoginInterceptor.class);

    // request attribute holding the resolved user info
    public static final String LOGIN_ATTRIBUTE_NAME = "__" + LoginInterceptor.class.getName() + "_loginAttributeName";

    // whether requests handled by this interceptor are front (customer) requests
    private boolean isFrontRequest = true;

    // access customer authorization control mode
    // 0:none customer authorization interceptor enabled, API user login control only
    // 1:customer authorization interceptor and API user login control for back office api enabled
    // 2:customer authorization interceptor and API user login control for all apis enabled
    private int controlStrategy = 0;

    public void setFrontRequest(boolean frontRequest) {
        isFrontRequest = frontRequest;
    }

    /**
     * With the role check as written, front requests are blocked only when the strategy is 2 or
     * more and back-office requests when it is 1 or more; 0 disables the check.
     */
    public void setControlStrategy(int controlStrategy) {
        this.controlStrategy = controlStrategy;
    }

    /**
     * Returns the annotation of the first parameter carrying LoginContext, or null when none does.
     */
    private LoginContext getLoginContextInfo(HandlerMethod handlerMethod) {
        for (MethodParameter param : handlerMethod.getMethodParameters()) {
            LoginContext loginContext = param.getParameterAnnotation(LoginContext.class);
            if (loginContext != null) return loginContext;
        }
        return null;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)  {
        // Stored before the handler check, so it is set for every request and cleared in
        // afterCompletion.
        SystemContext.put("requestScheme", request.getScheme());
        if (handler.getClass().isAssignableFrom(HandlerMethod.class)) {
            boolean isWarehouseRequired = false;
            HandlerMethod handlerMethod = (HandlerMethod) handler;
            IgnoreUserAllow ignoreUserAllow = handlerMethod.getMethodAnnotation(IgnoreUserAllow.class);
            // The class-level annotation is consulted only when the method has none.
            if (ignoreUserAllow == null)
                ignoreUserAllow = handlerMethod.getBeanType().getAnnotation(IgnoreUserAllow.class);
            isWarehouseRequired = ignoreUserAllow != null && ignoreUserAllow.getWarehouseIfPossible();
            LoginContext loginContext = getLoginContextInfo(handlerMethod);
            // With no LoginContext parameter this block always returns true: either the flag is
            // off (first return), or ignoreUserAllow is null or has the flag on, and canSkipUser
            // then sees a null loginContext and allows skipping.
            if (null == loginContext) { // ignorable user
                if (ignoreUserAllow != null && !ignoreUserAllow.getWarehouseIfPossible()) {
                    logger.info("must skip user");
                    return true;
                }
                if (canSkipUser(ignoreUserAllow, loginContext, isWarehouseRequired)) {
                    return true;
                }
            }

            // read userInfo
            UserInfo userCache = null;

            // get user-ticket from front-api
            String ut = RequestUtils.getCookieValue(request, FrontGlobalConstants.USERTOKEN);
            // A blank or missing ut cookie leaves userCache null and goes straight to the guest
            // and not-logged-in handling.
            if (StringUtils.isNotBlank(ut)) {
                // The ticket is set only when UserContainer does not already report a login, so an
                // existing login is kept.
                if (!UserContainer.isLogin()) {
                    UserContainer.setUt(ut);
                }
                try {
                    if (UserContainer.isLogin()) {
                        userCache = UserContainer.getUserInfo();
                    }
                } catch (Exception e) {
                    logger.warn("read user info from request", e);
                    // The error code is BASE's code followed by FAIL's code; the request still
                    // proceeds if the LoginContext is not required.
                    return handleErrorRet(request, response, ignoreUserAllow, loginContext,
                            isWarehouseRequired, ReturnCode.FAIL.getCodeStr(), "获取用户信息失败");
                }
            }

            // guest user
            if (null == userCache && isWarehouseRequired && isFrontRequest) {
                // Guests are substituted only for front requests whose handler enabled
                // getWarehouseIfPossible.
                userCache = RequestUtils.getGuest();
            }

            // user not logged in
            if (userCache == null || userCache.getUserId() == null) {
                if (userCache != null) {
                    // A record without an id is given id 0 and still stored, so LoginInfoResolver
                    // can hand it over if the request is let through.
                    userCache.setUserId(0L);
                }
                request.setAttribute(LoginInterceptor.LOGIN_ATTRIBUTE_NAME, userCache);
                return handleNotLogin(request, response, ignoreUserAllow, loginContext, isWarehouseRequired);
            }

            // logged user, check access authorization according to its access role
            if (controlStrategy > 0) {
                // getUserRole returns OPERATOR_ROLE, whose front flag is false, for any non-null
                // user, so on front requests this mismatch always holds and on back-office
                // requests it never does.
                UserRoleEnum userRoleEnum = UserRoleEnum.getUserRole(userCache);
                if (userRoleEnum == null || userRoleEnum.getFront() != isFrontRequest) {
                    // Example: a front request with controlStrategy 1 yields block 0 and passes;
                    // with 2 it yields block 1 and goes to handleUnauthorized.
                    int block = 0;
                    if (isFrontRequest && controlStrategy >= 2) {
                        block = 1;
                    } else if (!isFrontRequest && controlStrategy >= 1) {
                        block = 2;
                    }
                    // Blocks only if handleUnauthorized returns false, which here means the
                    // LoginContext is required; a non-required one lets the user through.
                    if (block > 0 && !handleUnauthorized(request, response, ignoreUserAllow, loginContext, isWarehouseRequired)) {
                        logger.error("blocking user {} in case {} for method {}",
                                UserContainer.getUserInfo().getUsername(), block, handlerMethod.getMethod().toGenericString());
                        return false;
                    }
                }
            }

            request.setAttribute(LoginInterceptor.LOGIN_ATTRIBUTE_NAME, userCache);
            SystemContext.put(FrontGlobalConstants.USER_TICKET, ut);
            SystemContext.setUserId(userCache.getUserId());
            // The display name comes from UserContainer rather than userCache, falling back to the
            // mobile number when the username is empty.
            SystemContext.setUserName(StringUtils.isNotEmpty(UserContainer.getUserInfo().getUsername())? UserContainer.getUserInfo().getUsername():UserContainer.getUserInfo().getMobile());
        }
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        super.afterCompletion(request, response, handler, ex);
        // Clears the per-request keys, including the ticket and scheme set in preHandle; nothing
        // is done when the context map is null.
        if (SystemContext.getContextMap() != null) {
            SystemContext.getContextMap().remove(FrontGlobalConstants.USER_TICKET);
            SystemContext.getContextMap().remove(FrontGlobalConstants.PRODUCT_TYPE);
            SystemContext.getContextMap().remove(FrontGlobalConstants.WAREHOUSEIDS);
            SystemContext.getContextMap().remove("requestScheme");
            SystemContext.getContextMap().remove("userId_");
            SystemContext.getContextMap().remove("userName_");
            logger.debug("remove SystemContext from LoginInterceptor");
        }

    }

    /**
     * Refuses skipping only when a warehouse is required without an IgnoreUserAllow; otherwise a
     * missing LoginContext or one with required() false allows it.
     */
    private boolean canSkipUser(IgnoreUserAllow ignoreUserAllow, LoginContext loginContext, boolean isWarehouseRequired) {
        if (isWarehouseRequired && ignoreUserAllow == null) {
            return false;
        }
        if (loginContext == null) return true;
        return !loginContext.required();
    }

    private boolean printAjaxReturn(HttpServletRequest request, HttpServletResponse response, IgnoreUserAllow ignoreUserAllow,
                                    LoginContext loginContext, boolean isWarehouseRequired, String code, String msg) {
        // Returning true lets the request continue despite the failure; false stops the handler
        // chain.
        if (canSkipUser(ignoreUserAllow, loginContext, isWarehouseRequired)) {
            return true;
        }
        // A JSON body is written only for ajax requests or a LoginContext marked isAjax; others
        // are stopped with no body written.
        if (RequestUtils.isAjaxRequest(request) || (loginContext != null && loginContext.isAjax())) {
            JsonResult result = new JsonResult();
            result.setCode(code);
            result.setMessage(msg);
            String resultJson = JSONObject.toJSONString(result);
            ResponseUtils.writeJson(response, resultJson);
        }
        return false;
    }

    // error while reading user info
    boolean handleErrorRet(HttpServletRequest request, HttpServletResponse response, IgnoreUserAllow ignoreUserAllow,
                           LoginContext loginContext, boolean isWarehouseRequired, String code, String msg) {
        // The code is the string concatenation of BASE's code 10000 and the given code.
        return printAjaxReturn(request, response, ignoreUserAllow, loginContext, isWarehouseRequired,
                FrontModule.BASE.getCode() + code, msg);
    }

    // user not logged in
    boolean handleNotLogin(HttpServletRequest request, HttpServletResponse response, IgnoreUserAllow ignoreUserAllow,
                           LoginContext loginContext, boolean isWarehouseRequired) {
        return printAjaxReturn(request, response, ignoreUserAllow, loginContext, isWarehouseRequired,
                ReturnCode.RESULT_CODE_NOT_LOGIN.getCodeStr(), "用户未登录");
    }

    // user info miss required mobile number
    boolean handleEmptyMobile(HttpServletRequest request, HttpServletResponse response, IgnoreUserAllow ignoreUserAllow,
                              LoginContext loginContext, boolean isWarehouseRequired) {
        return printAjaxReturn(request, response, ignoreUserAllow, loginContext, isWarehouseRequired,
                ReturnCode.RESULT_CODE_EMPTY_MOBILE.getCodeStr(), "用户未绑定手机号");
    }

    // user is not authorized to this
    boolean handleUnauthorized(HttpServletRequest request, HttpServletResponse response, IgnoreUserAllow ignoreUserAllow,
                               LoginContext loginContext, boolean isWarehouseRequired) {
        return printAjaxReturn(request, response, ignoreUserAllow, loginContext, isWarehouseRequired,
                ReturnCode.RESULT_CODE_UNAUTHORIZED.getCodeStr(), "未授权访问");
    }

}
