/*
 * Writes Spark RDDs to Elasticsearch through the elasticsearch-spark connector, taking maps, JSON
 * strings or typed beans. Each writer targets the index/type from SparkESRequest.getESIndexType
 * and sets es.mapping.id to "id". That makes each record's id field the document id, so writing
 * the same id again targets the same document. writeUserRdd and main are small drivers that build
 * in-memory data and pass it to writeBean.
 */
package com.calvatro.horse.spark.es

import java.util.ArrayList

import com.calvatro.horse.api.model.LabelWeight
import com.calvatro.horse.api.model.original.UserProfilePO
import com.calvatro.horse.api.model.request.SparkESRequest
import org.apache.spark.SparkContext
import com.calvatro.horse.spark.common.SparkSessionBuilder
import com.calvatro.horse.spark.model.UserProfile.UserTrade
import org.apache.spark.rdd.RDD
import org.elasticsearch.spark._
import org.elasticsearch.spark.rdd.EsSpark

import scala.reflect.ClassTag

object SparkES {

  def writeMap(sparkESRequest: SparkESRequest , rdd:RDD[Map[String, Any]])= {
    // The saveToEs method on the RDD is the implicit one brought in by the
    // org.elasticsearch.spark._ import.
    rdd.saveToEs(sparkESRequest.getESIndexType, Map("es.mapping.id" -> "id"))
  }

  def writeJson(sparkESRequest: SparkESRequest , rdd:RDD[String]) = {
    // Each string is sent as an already-formed JSON document, so it must contain its own id field
    // for the id mapping to apply.
    rdd.saveJsonToEs(sparkESRequest.getESIndexType, Map("es.mapping.id" -> "id"))
  }

  /**
   * The ClassTag is needed by EsSpark.saveToEs for the element type. Bean fields are written as
   * document fields, so the id set on UserProfilePO in main becomes the document id.
   */
  def writeBean[T: ClassTag](sparkESRequest: SparkESRequest , rdd:RDD[T]) = {

    EsSpark.saveToEs(rdd, sparkESRequest.getESIndexType, Map("es.mapping.id" -> "id"))
  }

  def writeUserRdd(sc:SparkContext,seq:Seq[UserTrade]): Unit ={
    // The index "spark" and type "docs" are fixed here, whatever the caller passes.
    val sparkESRequest = new SparkESRequest("spark" , "docs")
    writeBean(sparkESRequest , sc.parallelize(seq))
  }

  def main(args: Array[String]) {

    val userProfilePO = new UserProfilePO
    userProfilePO.setAge(4)
    userProfilePO.setUser_id(444l)
    //自定义id，不然会自动生成id
    userProfilePO.setId("444")
    val category_lable_weight = new ArrayList[LabelWeight]()
    val lable_weight1 = new LabelWeight
    lable_weight1.setLabel("手机")
    lable_weight1.setWeight(0.6)
    val lable_weight2 = new LabelWeight
    lable_weight2.setLabel("电脑")
    lable_weight2.setWeight(0.7)
    category_lable_weight.add(lable_weight1)
    category_lable_weight.add(lable_weight2)
    userProfilePO.setCategory_label_weight(category_lable_weight)

    // Only the first profile gets category label weights; this one is written with just age, user
    // id and id.
    val userProfilePO2 = new UserProfilePO
    userProfilePO2.setAge(5)
    userProfilePO2.setUser_id(555l)
    userProfilePO2.setId("555")

    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val sparkESRequest = new SparkESRequest("user_profile" , "user")
    SparkES.writeBean(sparkESRequest , spark.sparkContext.parallelize(Seq(userProfilePO,userProfilePO2)))

  }

}
