/*
 * Immutable case-class records for a recommendation model run: its environment settings, and
 * string-keyed Float scores.
 */
package com.calvatro.horse.spark.model

/**
 * is_available is a boxed java.lang.Integer, so unlike the Double and Long fields it can hold
 * null.
 */
case class ModelEnv(task: String,
               channel:String,
                    model: String,
                    train_set_value: Double,
                    test_set_value: Double,
                    company_id: Long,
                    exDt: String,
                    scene: String,
                    terminal: String,
                    is_available: Integer,
                    start_dt: String,
                    end_dt: String
                   )


case class MpCase(mp_id: String, score: Float)

/**
 * Same shape as MpCase, keyed by guid.
 */
case class UserCase(guid: String, score: Float)
