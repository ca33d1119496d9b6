/*
 * Computes each user's payment-method and terminal-source preferences from Hive order and
 * behaviour tables with Spark. For a single preferred value, per-user counts keyed by
 * env_company_user are written to an HBase table, read back partition by partition, and the column
 * with the highest count becomes the preference carried in a UserBaseInfo. The "all" variants skip
 * HBase and join each user's distinct values into one space-separated string. Every calc method
 * returns an RDD of (row key, UserBaseInfo). storeHBaseMidTab must run before
 * getByRowKeyFromMidTab for the same column prefix, because the read only finds what the write
 * stored.
 */
package com.calvatro.horse.spark.crm

import com.calvatro.horse.api.model.request.UserProfileEnumMapping
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.hbase.{HBaseRDDStore, HBaseReadRequest, HBaseWriteRequest}
import com.calvatro.horse.spark.model.UserBaseInfo
import com.calvatro.horse.store.hbasestore.HBaseRecord
import org.apache.hadoop.hbase.CellUtil
import org.apache.hadoop.hbase.client.Result
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Row, SparkSession}

import scala.collection.mutable.ArrayBuffer

//用户行为偏好计算集合,终端偏好和支付方式偏好
object UserPreferCountCalc extends Serializable {

  /**
   * HBase table and family that storeHBaseMidTab writes to and getByRowKeyFromMidTab reads from,
   * under family f.
   */
  val gu_user_info_table = "gu_user_info"
  val gu_user_info_family = "f"
  val hbase_result_table = "user_profile" //hbase结果表

  val result_table_family = "f"
  //支付方式偏好sql
  val pay_type_sql =
    """
      |select a.env,a.company_id,a.user_id as guid,a.payment_channel,a.user_id,a.mobile
      |from dwd.dwd_trade_order_record_inc a
      |where a.env='#env#' and a.company_id is not null and a.dt>='#startDt#' and a.dt<='#endDt#'
    """.stripMargin

  /**
   * Has no #startDt#/#endDt# tokens, so the date substitutions done on it change nothing and
   * orders from every date are read.
   */
  val all_pay_type_sql =
    """
      |select a.env,a.company_id,a.user_id as guid,a.payment_channel,a.user_id,a.mobile
      |from dwd.dwd_trade_order_record_inc a
      |where a.env='#env#' and a.company_id is not null
    """.stripMargin

  /**
   * Already grouped in SQL, so each row carries a count per (user identity, terminal_source), and
   * calcTerminalSource needs no reduceByKey.
   */
  val terminal_source_sql =
    """
      |select a.env,a.company_id,a.guid,a.terminal_source,
      |count(a.terminal_source) count,a.user_id,a.mobile
      |from dwd.dwd_user_behavior_inc a
      |where a.guid is not null and a.guid!='' and a.env='#env#' and a.dt>='#startDt#' and a.dt<='#endDt#'
      |group by company_id,guid,terminal_source,env,user_id,mobile
    """.stripMargin

  val all_terminal_source_sql =
    """
      |select a.env,a.company_id,a.guid,a.terminal_source,
      |count(a.terminal_source) count,a.user_id,a.mobile
      |from dwd.dwd_user_behavior_inc a
      |where a.guid is not null and a.guid!='' and a.env='#env#'
      |group by company_id,guid,terminal_source,env,user_id,mobile
    """.stripMargin

  //计算用户支付方式偏好
  def calcUserPayType(dataSetRequest: DataSetRequest, spark: SparkSession): RDD[Tuple2[String, UserBaseInfo]] = {
    // replaceAll treats its pattern as a regex and its replacement specially, so a request value
    // containing $ or \ would not be inserted literally.
    val calcPayTypeSQL = pay_type_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#startDt#", dataSetRequest.startDate).replaceAll("#endDt#", dataSetRequest.endDate)
    println("查询用户支付方式sql: " + calcPayTypeSQL)
    val calcPayTypeRDD: RDD[Row] = spark.sql(calcPayTypeSQL).rdd
    //行转列,一个用户多条支付方式转换为一条记录   rowkey  family:alipay_count,次数
    //covertDataRDD (rowkey, (collect, 次数))
    val covertDataRDD: RDD[Tuple2[String, Tuple2[String, Long]]] = calcPayTypeRDD.map(r => {
      val env = r(r.fieldIndex("env"))
      val companyId = r(r.fieldIndex("company_id"))
      val gu = r(r.fieldIndex("guid"))
      val userId = r.getAs[Long]("user_id")
      val mobile = r.getAs[String]("mobile")
      // The row key uses mobile when it is non-empty, otherwise user_id. Since the SQL aliases
      // user_id as guid, the default key and the user_id key are the same text here.
      var rowKey = env + "_" + companyId + "_" + gu
      if (mobile == null || mobile.isEmpty) {
        if (userId != null) {
          rowKey = env + "_" + companyId + "_" + userId
        }
      } else {
        rowKey = env + "_" + companyId + "_" + mobile
      }
      val ab = ArrayBuffer[Tuple2[String, Integer]]()
      // The channel is read as Any and parsed through toString, so numeric and string columns both
      // work. A null channel throws, and so does any non-numeric text.
      val payType = r.getAs[Any]("payment_channel").toString.toInt
      val v = generatePayTymeEnum(payType)
      // Each order row adds exactly one (rowKey_payKey, 1) pair, and reduceByKey then sums the
      // pairs into per-user counts per pay key.
      ab += Tuple2(rowKey + "_" + v, 1)
      ab.toArray
    }).flatMap(x => x).reduceByKey(_ + _).map(m => {
      val key = m._1
      // The split is on the last underscore because the row key itself may contain underscores,
      // while the pay key is an Integer. For example, "prod_7_m1_K" splits into row key
      // "prod_7_m1" and suffix "K".
      val rowKey = key.substring(0, m._1.lastIndexOf("_"))
      val colSuffix = key.substring(key.lastIndexOf("_") + 1, key.length())
      val value = m._2.toLong
      (rowKey, (colSuffix, value))
    })
    //保存数据到hbase中间表
    storeHBaseMidTab(spark, covertDataRDD, "pay_type", dataSetRequest.env)
    // This holds one entry per (row key, pay key) pair. A user with three pay types appears three
    // times, is looked up three times, and yields three output pairs.
    val rowKeyRDD: RDD[String] = covertDataRDD.map(m => {
      m._1
    })
    val rowKeyAndMaxValRDD: RDD[Tuple2[String, Integer]] = getByRowKeyFromMidTab(spark, rowKeyRDD, "pay_type", dataSetRequest.env)
    // The winning pay key goes in the sixth constructor argument. The other arguments are null,
    // and the first is 0d.
    val calcUserPayTypeRDD: RDD[Tuple2[String, UserBaseInfo]] = rowKeyAndMaxValRDD.map(m => {
      (m._1, new UserBaseInfo(0d, null, null, null, null, m._2, null))
    })
    return calcUserPayTypeRDD
  }

  def calcUserAllPayType(dataSetRequest: DataSetRequest, spark: SparkSession): RDD[Tuple2[String, UserBaseInfo]] = {
    val calcPayTypeSQL = all_pay_type_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#startDt#", dataSetRequest.startDate).replaceAll("#endDt#", dataSetRequest.endDate)
    println("查询用户支付方式sql: " + calcPayTypeSQL)
    val calcPayTypeRDD: RDD[Row] = spark.sql(calcPayTypeSQL).rdd

    val covertDataRDD: RDD[(String, UserBaseInfo)] = calcPayTypeRDD.map(r => {
      val env = r.getAs[String]("env")
      val companyId = r.getAs[Long]("company_id")
      val userId = r.getAs[Long]("user_id")
      val mobile = r.getAs[String]("mobile")
      var rowKey = env + "_" + companyId + "_" + userId
      if (mobile != null && !mobile.isEmpty) {
        rowKey = env + "_" + companyId + "_" + mobile
      }
      val payType = r.getAs[Any]("payment_channel").toString.toInt
      val v = generatePayTymeEnum(payType)
      (rowKey, Set(v))
    }).reduceByKey(_ ++ _).map(row => {
      val info = new UserBaseInfo()
      info.setAll_pay_type(row._2.mkString(" "))
      (row._1, info)
    })
    return covertDataRDD
  }

  private def generatePayTymeEnum(payType: Int): Integer = {
    payType match {
      // Any channel code not listed falls to USER_PAY_OTHER, so the mapping never fails for an
      // unknown code.
      case 1 | 4 | 11 | 12 | 18 | 1203 => UserProfileEnumMapping.USER_PAY_ALIPAY.key // 支付宝
      case 8 | 9 | 10 | 13 | 19 | 21 | 22 | 41 | 1202 => UserProfileEnumMapping.USER_PAY_WECHAT.key // 微信
      case 5 | 6 | 51 | 56 | 57 => UserProfileEnumMapping.USER_PAY_UNIONPAY.key // 银联
      case _ => UserProfileEnumMapping.USER_PAY_OTHER.key // 其他
    }
  }

  //终端来源偏好计算
  def calcTerminalSource(dataSetRequest: DataSetRequest, spark: SparkSession): RDD[Tuple2[String, UserBaseInfo]] = {
    val calcSQL = terminal_source_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#startDt#", dataSetRequest.startDate).replaceAll("#endDt#", dataSetRequest.endDate)
    val dataCountRDD = spark.sql(calcSQL).rdd.map(r => {
      val env = r.getAs[String]("env")
      val companyId = r.getAs[Long]("company_id")
      val gu = r.getAs[String]("guid")
      val userId = r.getAs[Long]("user_id")
      val mobile = r.getAs[String]("mobile")
      // When mobile is empty, guid is kept unless user_id is positive. Because getAs[Long] reads a
      // null as 0, a missing user_id also keeps guid.
      var rowKey = env + "_" + companyId + "_" + gu
      if (mobile == null || mobile.isEmpty) {
        if (userId != null && userId > 0) {
          rowKey = env + "_" + companyId + "_" + userId
        }
      } else {
        rowKey = env + "_" + companyId + "_" + mobile
      }
      val terminalSource = r.getAs[Any]("terminal_source").toString
      val count = r.getAs[Long]("count")
      (rowKey, (terminalSource, count))
    })
    //保存数据到hbase中间表
    storeHBaseMidTab(spark, dataCountRDD, "terminal_source", dataSetRequest.env)
    val rowKeyRDD: RDD[String] = dataCountRDD.map(m => {
      m._1
    })
    val rowKeyAndMaxValRDD: RDD[Tuple2[String, Integer]] = getByRowKeyFromMidTab(spark, rowKeyRDD, "terminal_source", dataSetRequest.env)
    val calcTerminalSourceRDD: RDD[Tuple2[String, UserBaseInfo]] = rowKeyAndMaxValRDD.map(m => {
      (m._1, new UserBaseInfo(0d, null, null, null, null, null, m._2))
    })
    calcTerminalSourceRDD
  }

  def calcAllTerminalSource(dataSetRequest: DataSetRequest, spark: SparkSession): RDD[Tuple2[String, UserBaseInfo]] = {
    val calcSQL = all_terminal_source_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#startDt#", dataSetRequest.startDate).replaceAll("#endDt#", dataSetRequest.endDate)
    val calcTerminalSourceRDD = spark.sql(calcSQL).rdd.map(r => {
      val env = r.getAs[String]("env")
      val companyId = r.getAs[Long]("company_id")
      val userId = r.getAs[Long]("user_id")
      val mobile = r.getAs[String]("mobile")
      val gu = r.getAs[String]("guid")
      var rowKey = env + "_" + companyId + "_" + gu
      if (mobile == null || mobile.isEmpty) {
        if (userId > 0) {
          rowKey = env + "_" + companyId + "_" + userId
        }
      } else {
        rowKey = env + "_" + companyId + "_" + mobile
      }
      val terminalSource = r.getAs[Any]("terminal_source").toString
      (rowKey, Set(terminalSource))
    }).reduceByKey(_ ++ _).map(row => {
      val info = new UserBaseInfo()
      info.setAll_terminal_source(row._2.mkString(" "))
      (row._1, info)
    })
    calcTerminalSourceRDD
  }

  /**
   * The column is built as prefix_suffix. For example, ("prod_7_m1", ("K", 5)) with prefix
   * pay_type becomes the record string "prod_7_m1=pay_type_K:5" in family f, which is passed to
   * HBaseRDDStore.writeInc.
   */
  def storeHBaseMidTab(spark: SparkSession, rdd: RDD[Tuple2[String, Tuple2[String, Long]]], colPrefix: String, env: String): Unit = {
    //保存数据到hbase中间表
    val dataCountMapRDD = rdd.map(r => {
      val rowKey = r._1
      val colSuffix = r._2._1
      val value = colPrefix + "_" + colSuffix + ":" + r._2._2
      val str = rowKey + "=" + value
      HBaseRecord.fromString(gu_user_info_family, str)
    })
    val hBaseWriteRequest = new HBaseWriteRequest(env, null, gu_user_info_table)
    hBaseWriteRequest.setSparkSession(spark)
    HBaseRDDStore.writeInc(hBaseWriteRequest, dataCountMapRDD)
  }

  //从hbase里读取用户标签值
  def getByRowKeyFromMidTab(spark: SparkSession, rdd: RDD[String], colName: String, env: String): RDD[Tuple2[String, Integer]] = {
    // The quorum is read from the driver's Hadoop configuration and broadcast, so that executors
    // can pass it to HBaseRDDStore.getByColPrefix.
    val zkBroadcast: Broadcast[String] = spark.sparkContext.broadcast(spark.sparkContext.hadoopConfiguration.get("hbase.zookeeper.quorum"))

    // The whole partition's keys are buffered so that each partition makes one batched lookup.
    // Memory therefore grows with partition size, and an empty partition sends an empty array.
    def getHBaseDataByPartition(ite: Iterator[String]): Iterator[Result] = {
      val hBaseReadRequest = new HBaseReadRequest(env, null, gu_user_info_table)
      val ab = new ArrayBuffer[String]()
      while (ite.hasNext) {
        ab += ite.next()
      }
      val rowKeyArray = ab.toArray
      val getDataFromHBaseResult: Array[Result] = HBaseRDDStore.getByColPrefix(zkBroadcast.value, hBaseReadRequest, rowKeyArray, gu_user_info_family, colName)
      return getDataFromHBaseResult.iterator
    }

    //从hbase里读取用户标签值
    val resultFromHBaseRDD = rdd.mapPartitions(ite => getHBaseDataByPartition(ite))
    // Row keys with no stored columns are dropped here, which guarantees that maxBy below never
    // sees an empty buffer.
    val rowKeyAndMaxValRDD = resultFromHBaseRDD.filter(!_.isEmpty).map(r => {
      val ab = new ArrayBuffer[Tuple3[String, String, Long]]()
      for (cell <- r.rawCells) {
        val rowKey = Bytes.toString(CellUtil.cloneRow(cell))
        // Both known prefixes are stripped so that only the suffix remains. Integer.valueOf below
        // then needs that suffix to be decimal digits, which for terminal_source means the stored
        // source values must be numeric.
        val column = Bytes.toString(CellUtil.cloneQualifier(cell)).replace("terminal_source_", "").replaceAll("pay_type_", "")
        // Cell values are decoded as 8-byte longs, which matches the counts written by
        // storeHBaseMidTab.
        val value = Bytes.toLong(CellUtil.cloneValue(cell))
        ab += Tuple3(rowKey, column, value)
      }
      // Picks the column with the largest count. On a tie, maxBy keeps the first cell in HBase's
      // column order. For example, pay_type_A=3 and pay_type_B=5 yield (rowKey, B).
      val currentColMax = ab.maxBy(_._3)
      (currentColMax._1, Integer.valueOf(currentColMax._2))
    })
    rowKeyAndMaxValRDD
  }
}
