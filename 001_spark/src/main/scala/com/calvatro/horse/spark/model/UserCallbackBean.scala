/*
 * Declares the singleton object UserCallbackBean, which holds no fields or methods.
 */
package com.calvatro.horse.spark.model

object UserCallbackBean {

}
