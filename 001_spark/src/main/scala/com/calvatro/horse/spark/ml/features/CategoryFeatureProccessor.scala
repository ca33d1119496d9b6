/*
 * Declares an empty object that has no members.
 */
package com.calvatro.horse.spark.ml.features

object CategoryFeatureProccessor {

}
