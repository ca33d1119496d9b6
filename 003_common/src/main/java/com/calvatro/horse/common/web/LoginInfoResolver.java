/*
 * Supplies controller parameters annotated with LoginContext with the UserInfo that
 * LoginInterceptor stored as a request attribute, so handlers receive the user without reading
 * cookies themselves. The value is null when the interceptor stored null or let the request
 * through before storing anything.
 */
package com.calvatro.horse.common.web;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calvatro.user.client.model.dto.UserInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * 用户登录信息获取
 */
public class LoginInfoResolver implements HandlerMethodArgumentResolver {

	private static Logger logger = LoggerFactory.getLogger(LoginInfoResolver.class);

	@Override
	public boolean supportsParameter(MethodParameter p) {
		return p.getParameterAnnotation(LoginContext.class) != null;
	}

	@Override
	public Object resolveArgument(MethodParameter p,
                                  ModelAndViewContainer mavContainer, NativeWebRequest webRequest,
                                  WebDataBinderFactory binderFactory) throws Exception {
		// Only request scope is read; the cast also accepts null.
		UserInfo uc = (UserInfo) webRequest.getAttribute(LoginInterceptor.LOGIN_ATTRIBUTE_NAME, RequestAttributes.SCOPE_REQUEST);
        // Serialization runs only at debug level, and UserCacheJsonFilter drops the functionCodes
        // and functionPahts properties from the logged JSON.
        if (logger.isDebugEnabled()) {
            logger.debug("resolved UserCache is {} at {}",
                    JSONObject.toJSONString(uc, new UserCacheJsonFilter(), new SerializerFeature[0]),
                    p.getMethod().toString());
        }
		return uc;
	}
	
}
