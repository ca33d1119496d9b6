/*
 * Builds one-hot feature vectors for categorical attributes as text: businessFeatureArray picks a
 * width by category name and calls genArrayWithIndex, which formats a Double array with
 * java.util.Arrays.toString.
 */
package com.calvatro.horse.spark.ml.features

import java.util

object KFeatureUtil {

  // One-hot array of the given size, with 1 at the 1-based index
  def genArrayWithIndex(size : Int, index : Int):  String = {
    val array = new Array[Double](size)
    // An index outside 1 to size matches no slot, so every entry stays zero; for example,
    // genArrayWithIndex(3,5) gives "[0.0, 0.0, 0.0]".
    for(i <- 1 to size){
      if(i == index){
        array(i-1) = 1
      }
    }
    util.Arrays.toString(array)
  }

  def businessFeatureArray(typeStr:String, index : Int):String = {
    // Widths are 7 for color, 3 for size and 8 for level. An index with no case returns null, and
    // any other typeStr throws a MatchError.
    typeStr match {
      case "color" => {
        index match {
          case 1 => genArrayWithIndex(7,1)
          case 2 => genArrayWithIndex(7,2)
          case 3 => genArrayWithIndex(7,3)
          case 4 => genArrayWithIndex(7,4)
          case 5 => genArrayWithIndex(7,5)
          case 6 => genArrayWithIndex(7,6)
          case 7 => genArrayWithIndex(7,7)
          case 8 => genArrayWithIndex(7,8)
          case _ => null
        }
      }
      case "size" => {
        index match {
          case 1 => genArrayWithIndex(3,1)
          case 2 => genArrayWithIndex(3,2)
          case 3 => genArrayWithIndex(3,3)
          case _ => null
        }
      }
      case "level" => {
        index match {
          case 1 => genArrayWithIndex(8,1)
          case 2 => genArrayWithIndex(8,2)
          case 3 => genArrayWithIndex(8,3)
          case 4 => genArrayWithIndex(8,4)
          case _ => null
        }
      }
    }
  }

  def main(args: Array[String]): Unit = {
    val array = genArrayWithIndex(8,1)
    println(array.mkString(" "))
  }

}
