/*
 * Fetches user contact records from the ds.u_user_inc partition for the request's start date and
 * returns them as a Dataset of User.
 */
package com.calvatro.horse.spark.ds.user

import com.calvatro.horse.spark.common.SparkSessionBuilder
import com.calvatro.horse.spark.ds.{DataSetLoaderTrait, DataSetRequest}
import com.calvatro.horse.spark.model.User
import org.apache.spark.sql.{Dataset, Encoders}

object UserDS extends DataSetLoaderTrait[User]{

  val userDFSql =
    "select id,username,mobile,telephone,email,address from ds.u_user"

  val userIncSql =
    "select id,username,mobile,telephone,email,address from ds.u_user_inc where dt='"

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[User] = {
    val UserEncoder = Encoders.product[User]
    val spark = SparkSessionBuilder.build
    // The date goes between the quote ending userIncSql and the appended closing quote, which
    // yields where dt='date'.
    val usersDF = spark.sql(userIncSql+dataSetRequest.startDate+"'").as(UserEncoder)
    usersDF
  }

}
