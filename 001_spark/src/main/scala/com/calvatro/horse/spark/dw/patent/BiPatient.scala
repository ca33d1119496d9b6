/*
 * Declares an application entry point whose main method ignores its arguments and returns
 * immediately.
 */
package com.calvatro.horse.spark.dw.patent

object BiPatient {
  def main(args: Array[String]): Unit = {

  }
}
