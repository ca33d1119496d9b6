package com.calvatro.horse.common.web;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the controller parameter that receives the logged-in user (see LoginInfoResolver).
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface LoginContext {

    /** Whether the handler needs a logged-in user. */
    boolean required() default true;

    /** Whether a refusal is written as a JSON reply even when the request is not an Ajax one. */
    boolean isAjax() default false;
}
