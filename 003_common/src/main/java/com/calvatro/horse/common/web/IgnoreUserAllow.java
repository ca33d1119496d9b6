/*
 * Runtime marker for handler methods or controller classes, read by LoginInterceptor with the
 * method's annotation taking precedence; setting getWarehouseIfPossible makes the interceptor fall
 * back to a guest user on front requests that have no logged-in user.
 */
package com.calvatro.horse.common.web;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface IgnoreUserAllow {

    /**
     * getWarehouseIfPossible - 在不可以跳过用户时，是否尝试获取仓库信息
     * getWarehouseIfPossible默认为false - 在跳过用户时自动跳过获取仓库信息；
     * 在不跳过用户时不获取Warehouse
     * getWarehouseIfPossible为true - 在跳过用户时自动跳过获取仓库信息；
     * 在不跳过用户时会尝试获取Warehouse (不强求)
     */
    boolean getWarehouseIfPossible() default false;

}
