/*
 * Loads one day of raw user behaviour events from the Hive table rds.user_behavior_source_inc as a
 * typed Dataset of BehaviorItem. behaviorSql renames the short source columns to BehaviorItem's
 * field names. loadDS closes its open dt filter with the request's start date and maps the rows
 * through a product encoder.
 */
package com.calvatro.horse.spark.ds.userbeh

import com.calvatro.horse.spark.common.SparkSessionBuilder
import com.calvatro.horse.spark.ds.{DataSetLoaderTrait, DataSetRequest}
import com.calvatro.horse.spark.model.BehaviorItem
import org.apache.spark.sql.{Dataset, Encoders}

object UserBehaviorDS extends DataSetLoaderTrait[BehaviorItem]{

  /**
   * The text ends inside an open quote after dt=, so it is only a valid query once a date and a
   * closing quote are appended. The aliases must match BehaviorItem's fields, or the as conversion
   * cannot resolve the columns.
   */
  val behaviorSql =
    """select id,ak as app_key,gu as guid,ln as if_new_customer,st as source_type,os,ss as screen_size,ip,
      | br as browser,lan as language,fv as flash_version,ifj as if_support_java,ifc as if_support_cookie,
      | brs as browser_size,cp as cur_page,pp as pre_page,pn as page_name,pl as product_line,chn as channel,
      | sv as sdk_version,ev as event_name,pt as category_name,prn as product_name,pri as mp_id,bn as brand_name,
      | bni as brand_id,prp as product_price,pti as category_id,nt as network_type,no as network_operator,
      | tp as target_page,otp as order_total_price,kw as keyword,ov as os_version,sp as ship_price,pc as product_count,
      | lot as longitude,pm as payment_method,mac as mac_addr_or_cell_id,oid as order_code,dn as device_name,
      | lat as latitude,prs as products,pvi as mp_vid,av as app_version,prm as product_num,si as storeId,
      | sn as storeName,par as params,tz,company_id,user_id
      | from rds.user_behavior_source_inc where dt='""".stripMargin

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[BehaviorItem] = {
    val behaviorEncoder = Encoders.product[BehaviorItem]
    val spark = SparkSessionBuilder.build()
    // Only startDate is read, so a call covers exactly one dt partition: a startDate of d produces
    // where dt='d'.
    spark.sql(behaviorSql + dataSetRequest.startDate + "'").as(behaviorEncoder)
  }



}
