/*
 * Builds fixed-width feature strings for sales-prediction categories by passing a width and a
 * matched index to KFeatureUtil.genArrayWithIndex. Each method accepts only a small set of index
 * values and maps everything else, including zero and negatives, to index 0 at the same width, so
 * the width depends only on which method is called.
 */
package com.calvatro.horse.spark.salesprediction.common

import com.calvatro.horse.spark.ml.features.KFeatureUtil

object BusinessFeatureProcess {

  /**
   * Colour uses width 7; an index of 8 falls through to the default and becomes
   * genArrayWithIndex(7, 0).
   */
  def getColorFeatureArray(index : Int ) : String = {

    index match{
      case 1 => KFeatureUtil.genArrayWithIndex(7,1)
      case 2 => KFeatureUtil.genArrayWithIndex(7,2)
      case 3 => KFeatureUtil.genArrayWithIndex(7,3)
      case 4 => KFeatureUtil.genArrayWithIndex(7,4)
      case 5 => KFeatureUtil.genArrayWithIndex(7,5)
      case 6 => KFeatureUtil.genArrayWithIndex(7,6)
      case 7 => KFeatureUtil.genArrayWithIndex(7,7)
      case _ => KFeatureUtil.genArrayWithIndex(7,0)
    }
  }
  /**
   * Size uses width 3; indices 1 to 3 pass through unchanged.
   */
  def getSizeFeatureArray(index : Int ) : String = {
    index match{
      case 1 => KFeatureUtil.genArrayWithIndex(3,1)
      case 2 => KFeatureUtil.genArrayWithIndex(3,2)
      case 3 => KFeatureUtil.genArrayWithIndex(3,3)
      case _ => KFeatureUtil.genArrayWithIndex(3,0)
    }
  }

  /**
   * The width here is 8, but only indices 1 to 5 and the fallback 0 are ever produced.
   */
  def getPromotionLevelFeatureArray(index : Int ) : String = {
    index match{
      case 1 => KFeatureUtil.genArrayWithIndex(8,1)
      case 2 => KFeatureUtil.genArrayWithIndex(8,2)
      case 3 => KFeatureUtil.genArrayWithIndex(8,3)
      case 4 => KFeatureUtil.genArrayWithIndex(8,4)
      case 5 => KFeatureUtil.genArrayWithIndex(8,5)
      case _ => KFeatureUtil.genArrayWithIndex(8,0)
    }
  }

  /**
   * Price shares width 3 and its index range with size and price elasticity.
   */
  def getPriceFeatureArray(index : Int ) : String = {
    index match{
      case 1 => KFeatureUtil.genArrayWithIndex(3,1)
      case 2 => KFeatureUtil.genArrayWithIndex(3,2)
      case 3 => KFeatureUtil.genArrayWithIndex(3,3)
      case _ => KFeatureUtil.genArrayWithIndex(3,0)
    }
  }

  /**
   * Comments level uses width 4; indices 1 to 4 pass through and any other value becomes 0.
   */
  def getCommentsLevelArray(index : Int ) : String = {
    index match{
      case 1 => KFeatureUtil.genArrayWithIndex(4,1)
      case 2 => KFeatureUtil.genArrayWithIndex(4,2)
      case 3 => KFeatureUtil.genArrayWithIndex(4,3)
      case 4 => KFeatureUtil.genArrayWithIndex(4,4)
      case _ => KFeatureUtil.genArrayWithIndex(4,0)
    }
  }

  def getPriceElasticFeatureArray(index : Int ) : String = {
    index match{
      case 1 => KFeatureUtil.genArrayWithIndex(3,1)
      case 2 => KFeatureUtil.genArrayWithIndex(3,2)
      case 3 => KFeatureUtil.genArrayWithIndex(3,3)
      case _ => KFeatureUtil.genArrayWithIndex(3,0)
    }
  }

}
