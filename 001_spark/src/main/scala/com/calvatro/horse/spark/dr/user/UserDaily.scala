/*
 * Builds a per-day user report: for each day in the request's range it reads one env's behaviour
 * events and order rows, rolls them up at platform, parent-merchant and merchant level, each
 * across all channels and per terminal_source, and writes the joined result to the USER_DAILY
 * table. The behaviour side yields uv, pv and two-hop counts. The order side yields ordering
 * users, paying users, new and old payers, paid order count and paid amount, also split by
 * is_leaf. Each rollup groups RDD rows by a string key, sorts a group by user so each user's rows
 * sit together, and walks it once with running counters and flags. Both sides become DataFrames
 * with fixed schemas and are registered as temp views, then full-joined on the level columns;
 * calcAndSave drives all of it and main only turns the arguments into a request.
 */
package com.calvatro.horse.spark.dr.user

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.types._
import org.apache.spark.sql.{Dataset, Row}
import org.joda.time.{DateTime, Period}

/**
 * Daily job object; calcAndSave holds the whole computation and main is its command-line entry
 * point.
 */
object UserDaily extends DataSetCalcTrait[Object] {

  /**
   * Target table, the DR database name joined to USER_DAILY with a dot; passed as the first
   * argument to SQLUtil's insert at the end of each day.
   */
  val table = DataBaseNameConstants.DR + "." + TableNameContants.USER_DAILY

  /**
   * Yields one row per company, parent merchant, merchant, terminal_source and visitor, where the
   * visitor id is user_id or guid when user_id is null, and pv is that visitor's event count.
   * Names are the first element of collect_set, so a merchant with several names in a day gets one
   * of them. Rows lacking merchant_id or parent_merchant_id are dropped here. The #env# and #dt#
   * markers are filled in calcAndSave.
   */
  val uvSql =
    """select a.company_id,a.parent_merchant_id,collect_set(a.parent_merchant_name)[0] as parent_merchant_name,a.merchant_id,collect_set(a.merchant_name)[0] as merchant_name,a.terminal_source,NVL(a.user_id,a.guid) as identification_id,count(a.id) as pv
      |from dw.bi_user_behavior_inc a
      |where a.env='#env#' and a.dt='#dt#' and a.merchant_id is not null and a.parent_merchant_id is not null
      |group by a.company_id,a.parent_merchant_id,a.merchant_id,a.terminal_source,NVL(a.user_id,a.guid)""".stripMargin

  /**
   * Raw order rows for one env and day, not aggregated; the rollups count users and orders from
   * them. Null merchant ids are not filtered out here, unlike uvSql, so such rows fall into groups
   * keyed with the text null.
   */
  val orderUserSql =
    """select company_id,parent_merchant_id,parent_merchant_name,merchant_id,merchant_name,terminal_source,user_id,is_create_order,is_pay_order,is_leaf,is_new_user_order,is_pay_order,order_amount
      |from dw.bi_order_inc
      |where env='#env#' and dt='#dt#'""".stripMargin

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = {
    ???
  }

  /**
   * Runs the whole pipeline once for each day DateUtil.dateRange yields between startDate and
   * endDate, one day apart. Both dates go through DateTime.parse, which throws on a string it
   * can't parse. Each day is computed and written on its own, so an exception on one day ends the
   * loop after earlier days have already been handed to SQLUtil.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))
      .foreach(day => {
        // This day string fills the SQL filters, the data_dt column and the dt argument given to
        // SQLUtil.
        val dt = DateUtil.getDateDayString(day);
        val spark = SparkSessionBuilder.build()
        val newDataSetRequest = new DataSetRequest()
        newDataSetRequest.setEnv(dataSetRequest.env)
        newDataSetRequest.setStartDate(dt)
        newDataSetRequest.setEndDate(dt)

        // Fills every occurrence of both markers with the request env and the current day.
        val uvSqlCalc = uvSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)

        // spark.sql is lazy and uvDF is not cached, so each of the six UV rollups below re-reads
        // the query when its RDD is evaluated.
        val uvDF = spark.sql(uvSqlCalc)

        val orderUserSqlCalc = orderUserSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)

        // Same for the order rows, read again by each of the six order rollups.
        val orderUserDF = spark.sql(orderUserSqlCalc)

        import spark.implicits._

        //平台维度全渠道
        val platformAllChannelUV = uvDF.rdd.map(line => (line.getAs[Any]("company_id"), line)).groupByKey().map(a => {

          // Key is company_id alone, so a group holds every merchant and channel row of one
          // company and a visitor may appear in many rows. Sorting by identification_id brings a
          // visitor's rows together, which the change test below depends on; unsorted, a visitor
          // would be counted again each time its id reappeared.
          val list = a._2.toList.sortBy(line => (line.getAs[String]("identification_id")))
          var currentIdentificationId: Any = null
          // groupByKey never produces an empty group, so head always exists; company_id is read
          // from it because every row of the group shares it.
          val head = list.head
          val companyId = head.getAs[Any]("company_id")

          // uvNum counts distinct visitors, pvNum sums pv over all rows, twoHopNum counts visitors
          // whose total pv reaches 2, and currentPv is the running pv of the visitor being walked.
          var uvNum: Long = 0
          var pvNum: Long = 0
          var twoHopNum: Long = 0
          var currentPv: Long = 0

          list.foreach(elem => {
            // pv comes from count() in uvSql, a bigint, hence the Long cast.
            val pv = elem(elem.fieldIndex("pv")).asInstanceOf[Long]
            pvNum += pv
            var identificationId = elem(elem.fieldIndex("identification_id"))
            // A visitor is counted once, the first time its id appears. The two-hop test uses
            // the visitor's pv summed over all of its rows.
            if (currentIdentificationId != identificationId) {
              currentIdentificationId = identificationId
              uvNum += 1
              currentPv = 0
            }
            // Fires at most once per visitor, on the row where its running total first reaches 2.
            // Example: rows with pv 1 and 1 give 0+1 below 2, then 1+1 = 2, so it counts on the
            // second row; rows with pv 3 and 1 count on the first row and never again because
            // currentPv is already 3.
            if (currentPv < 2 && currentPv + pv >= 2) {
              twoHopNum += 1
            }
            currentPv += pv
          })
          // Field order must match uvSchema: null parent and merchant columns mark the platform
          // level, 0 as a Byte marks all channels to fit the ByteType column, and user_num_type 1
          // is the platform level.
          Row(companyId, null, null, null, null, 0.toByte, uvNum, 1, pvNum, twoHopNum)
        })

        //平台维度分渠道
        val platformChannelUV = uvDF.rdd.map(line => (line.getAs[Any]("company_id") + "_" + line.getAs[Any]("terminal_source") ) -> line).groupByKey().map(a => {

          // Same walk as the platform rollup, but the key adds terminal_source, so counts are per
          // channel within a company and a visitor seen on two channels counts once in each.
          val list = a._2.toList.sortBy(line => (line.getAs[String]("identification_id")))
          var currentIdentificationId: Any = null
          val head = list.head
          val companyId = head.getAs[Any]("company_id")
          // terminal_source is part of the key, so the head row's value holds for the whole group.
          val terminalSource = head.getAs[Any]("terminal_source")

          var uvNum: Long = 0
          var pvNum: Long = 0
          var twoHopNum: Long = 0
          var currentPv: Long = 0

          list.foreach(elem => {
            val pv = elem(elem.fieldIndex("pv")).asInstanceOf[Long]
            pvNum += pv
            var identificationId = elem(elem.fieldIndex("identification_id"))
            if (currentIdentificationId != identificationId) {
              currentIdentificationId = identificationId
              uvNum += 1
              currentPv = 0
            }
            if (currentPv < 2 && currentPv + pv >= 2) {
              twoHopNum += 1
            }
            currentPv += pv
          })
          // The group's real terminal_source replaces the 0 used for all channels; it must be a
          // Byte value to fit uvSchema.
          Row(companyId, null, null, null, null, terminalSource, uvNum, 1, pvNum, twoHopNum)
        })

        //大商户维度全渠道
        val parentAllChannelUV = uvDF.rdd.map(line => (line.getAs[Any]("company_id") + "_" + line.getAs[Any]("parent_merchant_id")) -> line).groupByKey().map(a => {

          // Key is company plus parent_merchant_id, so one visitor's rows from several merchants
          // under the same parent are merged into one uv.
          val list = a._2.toList.sortBy(line => (line.getAs[String]("identification_id")))
          var currentIdentificationId: Any = null
          val head = list.head
          val companyId = head.getAs[Any]("company_id")
          val parentMerchantId = head.getAs[Any]("parent_merchant_id")
          // Only the head row's name is kept; other rows of the group can carry a different name,
          // picked per merchant by uvSql.
          val parentMerchantName = head.getAs[Any]("parent_merchant_name")

          var uvNum: Long = 0
          var pvNum: Long = 0
          var twoHopNum: Long = 0
          var currentPv: Long = 0

          list.foreach(elem => {
            val pv = elem(elem.fieldIndex("pv")).asInstanceOf[Long]
            pvNum += pv
            var identificationId = elem(elem.fieldIndex("identification_id"))
            if (currentIdentificationId != identificationId) {
              currentIdentificationId = identificationId
              uvNum += 1
              currentPv = 0
            }
            if (currentPv < 2 && currentPv + pv >= 2) {
              twoHopNum += 1
            }
            currentPv += pv
          })
          // user_num_type 2 marks the parent-merchant level; merchant columns stay null and 0
          // marks all channels.
          Row(companyId, parentMerchantId, parentMerchantName, null, null, 0.toByte, uvNum, 2, pvNum, twoHopNum)
        })

        //大商户维度分渠道
        val parentChannelUV = uvDF.rdd.map(line => (line.getAs[Any]("company_id") + "_" + line.getAs[Any]("parent_merchant_id") + "_" + line.getAs[Any]("terminal_source")) -> line).groupByKey().map(a => {

          // Parent merchant per channel: key is company, parent_merchant_id and terminal_source,
          // counted with the same sort-and-walk.
          val list = a._2.toList.sortBy(line => (line.getAs[String]("identification_id")))
          var currentIdentificationId: Any = null
          val head = list.head
          val companyId = head.getAs[Any]("company_id")
          val parentMerchantId = head.getAs[Any]("parent_merchant_id")
          val parentMerchantName = head.getAs[Any]("parent_merchant_name")
          val terminalSource = head.getAs[Any]("terminal_source")

          var uvNum: Long = 0
          var pvNum: Long = 0
          var twoHopNum: Long = 0
          var currentPv: Long = 0

          list.foreach(elem => {
            val pv = elem(elem.fieldIndex("pv")).asInstanceOf[Long]
            pvNum += pv
            var identificationId = elem(elem.fieldIndex("identification_id"))
            if (currentIdentificationId != identificationId) {
              currentIdentificationId = identificationId
              uvNum += 1
              currentPv = 0
            }
            if (currentPv < 2 && currentPv + pv >= 2) {
              twoHopNum += 1
            }
            currentPv += pv
          })
          // Level 2 row carrying the group's own channel value.
          Row(companyId, parentMerchantId, parentMerchantName, null, null, terminalSource, uvNum, 2, pvNum, twoHopNum)
        })

        //店铺维度全渠道
        val merchantAllChannelUV = uvDF.rdd.map(line => (line.getAs[Any]("company_id") + "_" + line.getAs[Any]("parent_merchant_id") + "_" + line.getAs[Any]("merchant_id")) -> line).groupByKey().map(a => {

          // Merchant level across channels: a visitor seen on two terminal sources of one merchant
          // has two rows here. Example: pv 1 on one channel and pv 2 on another give uv 1, pv 3,
          // and a two-hop count on the second row, since 1 is below 2 and 1+2 reaches it.
          val list = a._2.toList.sortBy(line => (line.getAs[String]("identification_id")))
          var currentIdentificationId: Any = null
          val head = list.head
          val companyId = head.getAs[Any]("company_id")
          val parentMerchantId = head.getAs[Any]("parent_merchant_id")
          val parentMerchantName = head.getAs[Any]("parent_merchant_name")
          val merchantId = head.getAs[Any]("merchant_id")
          val merchantName = head.getAs[Any]("merchant_name")

          var uvNum: Long = 0
          var pvNum: Long = 0
          var twoHopNum: Long = 0
          var currentPv: Long = 0

          list.foreach(elem => {
            val pv = elem(elem.fieldIndex("pv")).asInstanceOf[Long]
            pvNum += pv
            var identificationId = elem(elem.fieldIndex("identification_id"))
            if (currentIdentificationId != identificationId) {
              currentIdentificationId = identificationId
              uvNum += 1
              currentPv = 0
            }
            if (currentPv < 2 && currentPv + pv >= 2) {
              twoHopNum += 1
            }
            currentPv += pv
          })
          // user_num_type 3 is the merchant level; both ids and both names come from the head row
          // and 0 marks all channels.
          Row(companyId, parentMerchantId, parentMerchantName, merchantId, merchantName, 0.toByte, uvNum, 3, pvNum, twoHopNum)
        })

        //店铺维度分渠道
        val merchantChannelUV = uvDF.rdd.map(line => (line.getAs[Any]("company_id") + "_" + line.getAs[Any]("parent_merchant_id") + "_" + line.getAs[Any]("merchant_id") + "_" + line.getAs[Any]("terminal_source")) -> line).groupByKey().map(a => {

          // No sort here: the key spans every uvSql group-by column except the visitor id, so each
          // row of a group is already a distinct visitor and needs no change tracking.
          val list = a._2.toList
          val head = list.head
          val companyId = head.getAs[Any]("company_id")
          val parentMerchantId = head.getAs[Any]("parent_merchant_id")
          val parentMerchantName = head.getAs[Any]("parent_merchant_name")
          val merchantId = head.getAs[Any]("merchant_id")
          val merchantName = head.getAs[Any]("merchant_name")
          val terminalSource = head.getAs[Any]("terminal_source")

          var uvNum: Long = 0
          var pvNum: Long = 0
          var twoHopNum: Long = 0

          list.foreach(elem => {
            val pv = elem(elem.fieldIndex("pv")).asInstanceOf[Long]
            // One row per visitor, so each row adds one uv and a visitor is two-hop when its own
            // pv is 2 or more, the same outcome the running-total test gives at the other levels.
            uvNum += 1
            pvNum += pv
            if (pv >= 2) {
              twoHopNum += 1
            }
          })
          // Finest UV level: user_num_type 3 with the group's real terminal_source.
          Row(companyId, parentMerchantId, parentMerchantName, merchantId, merchantName, terminalSource, uvNum, 3, pvNum, twoHopNum)
        })

        //平台维度全渠道
        val platformAllChannelOrderUser = orderUserDF.rdd.map(line => (line.getAs[Any]("company_id") + "_" + line.getAs[Any]("is_leaf")) -> line).groupByKey().map(a => {

          // Key is company_id plus is_leaf, so this and every other order rollup yield a separate
          // row per is_leaf value. Sorting by user_id keeps a user's rows together, so the
          // per-user flags below are cleared only when a new user starts.
          val list = a._2.toList.sortBy(line => (line.getAs[Long]("user_id")))
          val head = list.head
          val companyId = head.getAs[Any]("company_id")
          val isLeaf = head.getAs[Any]("is_leaf")
          // The four flags let each user add at most once to each user counter: a flag is set on
          // the user's first matching row and cleared when user_id changes.
          var currentUserId: Any = null
          var currentIsCreateOrderFlag: Int = 0
          var currentIsPayOrderFlag: Int = 0
          var currentIsNewOrderFlag: Int = 0
          var currentIsOldOrderFlag: Int = 0
          var orderUserNum: Long = 0; //下单用户数
          var payUserNum: Long = 0; //支付用户数
          var newUserCount: Long = 0; //支付新客数
          var oldUserCount: Long = 0; //支付老客数
          // Counts paid rows, not users, so a user with two paid rows adds 2.
          var payOrderNum: Long = 0;
          // Summed as an exact Scala BigDecimal and written into a DECIMAL(18,2) column.
          var payOrderAmount = BigDecimal(0)

          list.foreach(elem => {
            val userId = elem(elem.fieldIndex("user_id"))
            if (currentUserId != userId) {
              currentUserId = userId
              currentIsCreateOrderFlag = 0
              currentIsPayOrderFlag = 0
              currentIsNewOrderFlag = 0
              currentIsOldOrderFlag = 0
            }
            // == on Any compares boxed numbers by value, so a flag of any integral type matches 1;
            // a null flag matches neither 1 nor 0 and the row is left out of these counts.
            if (elem(elem.fieldIndex("is_pay_order")) == 1) {
              payOrderNum += 1
              // A paid row with a null amount still counts in payOrderNum but adds nothing to the
              // sum; non-null amounts must be SQL decimals, since they are cast to
              // java.math.BigDecimal.
              if (elem(elem.fieldIndex("order_amount")) != null) {
                payOrderAmount = payOrderAmount + BigDecimal(elem(elem.fieldIndex("order_amount")).asInstanceOf[java.math.BigDecimal])
              }
            }

            if (elem(elem.fieldIndex("is_create_order")) == 1 && currentIsCreateOrderFlag == 0) {
              currentIsCreateOrderFlag = 1
              orderUserNum += 1
            }
            if (elem(elem.fieldIndex("is_pay_order")) == 1 && currentIsPayOrderFlag == 0) {
              currentIsPayOrderFlag = 1
              payUserNum += 1
            }
            // New and old payers are tested separately, so one user with a new-user paid row and
            // an old-user paid row adds 1 to each. Example: rows (create 1, pay 0), (create 1, pay
            // 1, new 1, amount 10), (pay 1, new 0, amount 5) for one user give orderUserNum 1,
            // payUserNum 1, newUserCount 1, oldUserCount 1, payOrderNum 2 and payOrderAmount 15.
            if (elem(elem.fieldIndex("is_new_user_order")) == 1 && elem(elem.fieldIndex("is_pay_order")) == 1 && currentIsNewOrderFlag == 0) {
              currentIsNewOrderFlag = 1
              newUserCount += 1
            }
            if (elem(elem.fieldIndex("is_new_user_order")) == 0 && elem(elem.fieldIndex("is_pay_order")) == 1 && currentIsOldOrderFlag == 0) {
              currentIsOldOrderFlag = 1
              oldUserCount += 1
            }
          })
          // Field order must match orderNumSchema: 0 as an Int marks all channels (IntegerType
          // here, unlike ByteType on the UV side), is_leaf comes before user_num_type, and
          // user_num_type 1 is the platform level.
          Row(companyId,
            null,
            null,
            null,
            null,
            0,
            orderUserNum,
            payUserNum,
            isLeaf,
            1,
            newUserCount,
            oldUserCount,
            payOrderNum,
            payOrderAmount)
        })

        //平台维度分渠道
        val platformChannelOrderUser = orderUserDF.rdd.map(line => (line.getAs[Any]("company_id") + "_" + line.getAs[Any]("is_leaf") + "_" + line.getAs[Any]("terminal_source")) -> line).groupByKey().map(a => {

          // Same per-user walk, keyed by company, is_leaf and terminal_source, giving platform
          // counts per channel.
          val list = a._2.toList.sortBy(line => (line.getAs[Long]("user_id")))
          val head = list.head
          val companyId = head.getAs[Any]("company_id")
          val isLeaf = head.getAs[Any]("is_leaf")
          val terminalSource = head.getAs[Any]("terminal_source")
          var currentUserId: Any = null
          var currentIsCreateOrderFlag: Int = 0
          var currentIsPayOrderFlag: Int = 0
          var currentIsNewOrderFlag: Int = 0
          var currentIsOldOrderFlag: Int = 0
          var orderUserNum: Long = 0; //下单用户数
          var payUserNum: Long = 0; //支付用户数
          var newUserCount: Long = 0; //支付新客数
          var oldUserCount: Long = 0; //支付老客数
          var payOrderNum: Long = 0;
          var payOrderAmount = BigDecimal(0)

          list.foreach(elem => {
            val userId = elem(elem.fieldIndex("user_id"))
            if (currentUserId != userId) {
              currentUserId = userId
              currentIsCreateOrderFlag = 0
              currentIsPayOrderFlag = 0
              currentIsNewOrderFlag = 0
              currentIsOldOrderFlag = 0
            }
            if (elem(elem.fieldIndex("is_pay_order")) == 1) {
              payOrderNum += 1
              if (elem(elem.fieldIndex("order_amount")) != null) {
                payOrderAmount = payOrderAmount + BigDecimal(elem(elem.fieldIndex("order_amount")).asInstanceOf[java.math.BigDecimal])
              }
            }

            if (elem(elem.fieldIndex("is_create_order")) == 1 && currentIsCreateOrderFlag == 0) {
              currentIsCreateOrderFlag = 1
              orderUserNum += 1
            }
            if (elem(elem.fieldIndex("is_pay_order")) == 1 && currentIsPayOrderFlag == 0) {
              currentIsPayOrderFlag = 1
              payUserNum += 1
            }
            if (elem(elem.fieldIndex("is_new_user_order")) == 1 && elem(elem.fieldIndex("is_pay_order")) == 1 && currentIsNewOrderFlag == 0) {
              currentIsNewOrderFlag = 1
              newUserCount += 1
            }
            if (elem(elem.fieldIndex("is_new_user_order")) == 0 && elem(elem.fieldIndex("is_pay_order")) == 1 && currentIsOldOrderFlag == 0) {
              currentIsOldOrderFlag = 1
              oldUserCount += 1
            }
          })
          // Platform level row with the group's real terminal_source, which must be an Int to fit
          // orderNumSchema.
          Row(companyId,
            null,
            null,
            null,
            null,
            terminalSource,
            orderUserNum,
            payUserNum,
            isLeaf,
            1,
            newUserCount,
            oldUserCount,
            payOrderNum,
            payOrderAmount)
        })

        //大商户维度全渠道
        val parentAllChannelOrderUser = orderUserDF.rdd.map(line => (line.getAs[Any]("company_id") + "_" + line.getAs[Any]("is_leaf") + "_" + line.getAs[Any]("parent_merchant_id")) -> line).groupByKey().map(a => {

          // Keyed by company, is_leaf and parent_merchant_id; order rows with a null parent id
          // form their own group and yield a level 2 row with a null parent.
          val list = a._2.toList.sortBy(line => (line.getAs[Long]("user_id")))
          val head = list.head
          val companyId = head.getAs[Any]("company_id")
          val isLeaf = head.getAs[Any]("is_leaf")
          val parentMerchantId = head.getAs[Any]("parent_merchant_id")
          val parentMerchantName = head.getAs[Any]("parent_merchant_name")
          var currentUserId: Any = null
          var currentIsCreateOrderFlag: Int = 0
          var currentIsPayOrderFlag: Int = 0
          var currentIsNewOrderFlag: Int = 0
          var currentIsOldOrderFlag: Int = 0
          var orderUserNum: Long = 0; //下单用户数
          var payUserNum: Long = 0; //支付用户数
          var newUserCount: Long = 0; //支付新客数
          var oldUserCount: Long = 0; //支付老客数
          var payOrderNum: Long = 0;
          var payOrderAmount = BigDecimal(0)

          list.foreach(elem => {
            val userId = elem(elem.fieldIndex("user_id"))
            if (currentUserId != userId) {
              currentUserId = userId
              currentIsCreateOrderFlag = 0
              currentIsPayOrderFlag = 0
              currentIsNewOrderFlag = 0
              currentIsOldOrderFlag = 0
            }
            if (elem(elem.fieldIndex("is_pay_order")) == 1) {
              payOrderNum += 1
              if (elem(elem.fieldIndex("order_amount")) != null) {
                payOrderAmount = payOrderAmount + BigDecimal(elem(elem.fieldIndex("order_amount")).asInstanceOf[java.math.BigDecimal])
              }
            }

            if (elem(elem.fieldIndex("is_create_order")) == 1 && currentIsCreateOrderFlag == 0) {
              currentIsCreateOrderFlag = 1
              orderUserNum += 1
            }
            if (elem(elem.fieldIndex("is_pay_order")) == 1 && currentIsPayOrderFlag == 0) {
              currentIsPayOrderFlag = 1
              payUserNum += 1
            }
            if (elem(elem.fieldIndex("is_new_user_order")) == 1 && elem(elem.fieldIndex("is_pay_order")) == 1 && currentIsNewOrderFlag == 0) {
              currentIsNewOrderFlag = 1
              newUserCount += 1
            }
            if (elem(elem.fieldIndex("is_new_user_order")) == 0 && elem(elem.fieldIndex("is_pay_order")) == 1 && currentIsOldOrderFlag == 0) {
              currentIsOldOrderFlag = 1
              oldUserCount += 1
            }
          })
          // user_num_type 2 with the parent id and name from the head row; merchant columns stay
          // null.
          Row(companyId,
            parentMerchantId,
            parentMerchantName,
            null,
            null,
            0,
            orderUserNum,
            payUserNum,
            isLeaf,
            2,
            newUserCount,
            oldUserCount,
            payOrderNum,
            payOrderAmount)
        })

        //大商户维度分渠道
        val parentChannelOrderUser = orderUserDF.rdd.map(line => (line.getAs[Any]("company_id") + "_" + line.getAs[Any]("is_leaf") + "_" + line.getAs[Any]("parent_merchant_id") + "_" + line.getAs[Any]("terminal_source")) -> line).groupByKey().map(a => {

          // Parent merchant per channel: key adds terminal_source to the parent-level key.
          val list = a._2.toList.sortBy(line => (line.getAs[Long]("user_id")))
          val head = list.head
          val companyId = head.getAs[Any]("company_id")
          val isLeaf = head.getAs[Any]("is_leaf")
          val parentMerchantId = head.getAs[Any]("parent_merchant_id")
          val parentMerchantName = head.getAs[Any]("parent_merchant_name")
          val terminalSource = head.getAs[Any]("terminal_source")
          var currentUserId: Any = null
          var currentIsCreateOrderFlag: Int = 0
          var currentIsPayOrderFlag: Int = 0
          var currentIsNewOrderFlag: Int = 0
          var currentIsOldOrderFlag: Int = 0
          var orderUserNum: Long = 0; //下单用户数
          var payUserNum: Long = 0; //支付用户数
          var newUserCount: Long = 0; //支付新客数
          var oldUserCount: Long = 0; //支付老客数
          var payOrderNum: Long = 0;
          var payOrderAmount = BigDecimal(0)

          list.foreach(elem => {
            val userId = elem(elem.fieldIndex("user_id"))
            if (currentUserId != userId) {
              currentUserId = userId
              currentIsCreateOrderFlag = 0
              currentIsPayOrderFlag = 0
              currentIsNewOrderFlag = 0
              currentIsOldOrderFlag = 0
            }
            if (elem(elem.fieldIndex("is_pay_order")) == 1) {
              payOrderNum += 1
              if (elem(elem.fieldIndex("order_amount")) != null) {
                payOrderAmount = payOrderAmount + BigDecimal(elem(elem.fieldIndex("order_amount")).asInstanceOf[java.math.BigDecimal])
              }
            }

            if (elem(elem.fieldIndex("is_create_order")) == 1 && currentIsCreateOrderFlag == 0) {
              currentIsCreateOrderFlag = 1
              orderUserNum += 1
            }
            if (elem(elem.fieldIndex("is_pay_order")) == 1 && currentIsPayOrderFlag == 0) {
              currentIsPayOrderFlag = 1
              payUserNum += 1
            }
            if (elem(elem.fieldIndex("is_new_user_order")) == 1 && elem(elem.fieldIndex("is_pay_order")) == 1 && currentIsNewOrderFlag == 0) {
              currentIsNewOrderFlag = 1
              newUserCount += 1
            }
            if (elem(elem.fieldIndex("is_new_user_order")) == 0 && elem(elem.fieldIndex("is_pay_order")) == 1 && currentIsOldOrderFlag == 0) {
              currentIsOldOrderFlag = 1
              oldUserCount += 1
            }
          })
          // Level 2 row carrying the group's channel value.
          Row(companyId,
            parentMerchantId,
            parentMerchantName,
            null,
            null,
            terminalSource,
            orderUserNum,
            payUserNum,
            isLeaf,
            2,
            newUserCount,
            oldUserCount,
            payOrderNum,
            payOrderAmount)
        })

        //店铺维度全渠道
        val merchantAllChannelOrderUser = orderUserDF.rdd.map(line => (line.getAs[Any]("company_id") + "_" + line.getAs[Any]("is_leaf") + "_" + line.getAs[Any]("parent_merchant_id") + "_" + line.getAs[Any]("merchant_id")) -> line).groupByKey().map(a => {

          // Merchant level across channels: a user who ordered through several channels of one
          // merchant still adds at most once to each user counter.
          val list = a._2.toList.sortBy(line => (line.getAs[Long]("user_id")))
          val head = list.head
          val companyId = head.getAs[Any]("company_id")
          val isLeaf = head.getAs[Any]("is_leaf")
          val parentMerchantId = head.getAs[Any]("parent_merchant_id")
          val parentMerchantName = head.getAs[Any]("parent_merchant_name")
          val merchantId = head.getAs[Any]("merchant_id")
          val merchantName = head.getAs[Any]("merchant_name")
          var currentUserId: Any = null
          var currentIsCreateOrderFlag: Int = 0
          var currentIsPayOrderFlag: Int = 0
          var currentIsNewOrderFlag: Int = 0
          var currentIsOldOrderFlag: Int = 0
          var orderUserNum: Long = 0; //下单用户数
          var payUserNum: Long = 0; //支付用户数
          var newUserCount: Long = 0; //支付新客数
          var oldUserCount: Long = 0; //支付老客数
          var payOrderNum: Long = 0;
          var payOrderAmount = BigDecimal(0)

          list.foreach(elem => {
            val userId = elem(elem.fieldIndex("user_id"))
            if (currentUserId != userId) {
              currentUserId = userId
              currentIsCreateOrderFlag = 0
              currentIsPayOrderFlag = 0
              currentIsNewOrderFlag = 0
              currentIsOldOrderFlag = 0
            }
            if (elem(elem.fieldIndex("is_pay_order")) == 1) {
              payOrderNum += 1
              if (elem(elem.fieldIndex("order_amount")) != null) {
                payOrderAmount = payOrderAmount + BigDecimal(elem(elem.fieldIndex("order_amount")).asInstanceOf[java.math.BigDecimal])
              }
            }

            if (elem(elem.fieldIndex("is_create_order")) == 1 && currentIsCreateOrderFlag == 0) {
              currentIsCreateOrderFlag = 1
              orderUserNum += 1
            }
            if (elem(elem.fieldIndex("is_pay_order")) == 1 && currentIsPayOrderFlag == 0) {
              currentIsPayOrderFlag = 1
              payUserNum += 1
            }
            if (elem(elem.fieldIndex("is_new_user_order")) == 1 && elem(elem.fieldIndex("is_pay_order")) == 1 && currentIsNewOrderFlag == 0) {
              currentIsNewOrderFlag = 1
              newUserCount += 1
            }
            if (elem(elem.fieldIndex("is_new_user_order")) == 0 && elem(elem.fieldIndex("is_pay_order")) == 1 && currentIsOldOrderFlag == 0) {
              currentIsOldOrderFlag = 1
              oldUserCount += 1
            }
          })
          // user_num_type 3 with both ids and names from the head row and 0 for all channels.
          Row(companyId,
            parentMerchantId,
            parentMerchantName,
            merchantId,
            merchantName,
            0,
            orderUserNum,
            payUserNum,
            isLeaf,
            3,
            newUserCount,
            oldUserCount,
            payOrderNum,
            payOrderAmount)
        })

        //店铺维度分渠道
        val merchantChannelOrderUser = orderUserDF.rdd.map(line => (line.getAs[Any]("company_id") + "_" + line.getAs[Any]("is_leaf") + "_" + line.getAs[Any]("parent_merchant_id") + "_" + line.getAs[Any]("merchant_id") + "_" + line.getAs[Any]("terminal_source")) -> line).groupByKey().map(a => {

          // Finest order level; unlike the finest UV level, order rows are not one per user, so
          // the sort and flags are still needed here.
          val list = a._2.toList.sortBy(line => (line.getAs[Long]("user_id")))
          val head = list.head
          val companyId = head.getAs[Any]("company_id")
          val isLeaf = head.getAs[Any]("is_leaf")
          val parentMerchantId = head.getAs[Any]("parent_merchant_id")
          val parentMerchantName = head.getAs[Any]("parent_merchant_name")
          val merchantId = head.getAs[Any]("merchant_id")
          val merchantName = head.getAs[Any]("merchant_name")
          val terminalSource = head.getAs[Any]("terminal_source")
          var currentUserId: Any = null
          var currentIsCreateOrderFlag: Int = 0
          var currentIsPayOrderFlag: Int = 0
          var currentIsNewOrderFlag: Int = 0
          var currentIsOldOrderFlag: Int = 0
          var orderUserNum: Long = 0; //下单用户数
          var payUserNum: Long = 0; //支付用户数
          var newUserCount: Long = 0; //支付新客数
          var oldUserCount: Long = 0; //支付老客数
          var payOrderNum: Long = 0;
          var payOrderAmount = BigDecimal(0)

          list.foreach(elem => {
            val userId = elem(elem.fieldIndex("user_id"))
            if (currentUserId != userId) {
              currentUserId = userId
              currentIsCreateOrderFlag = 0
              currentIsPayOrderFlag = 0
              currentIsNewOrderFlag = 0
              currentIsOldOrderFlag = 0
            }
            if (elem(elem.fieldIndex("is_pay_order")) == 1) {
              payOrderNum += 1
              if (elem(elem.fieldIndex("order_amount")) != null) {
                payOrderAmount = payOrderAmount + BigDecimal(elem(elem.fieldIndex("order_amount")).asInstanceOf[java.math.BigDecimal])
              }
            }

            if (elem(elem.fieldIndex("is_create_order")) == 1 && currentIsCreateOrderFlag == 0) {
              currentIsCreateOrderFlag = 1
              orderUserNum += 1
            }
            if (elem(elem.fieldIndex("is_pay_order")) == 1 && currentIsPayOrderFlag == 0) {
              currentIsPayOrderFlag = 1
              payUserNum += 1
            }
            if (elem(elem.fieldIndex("is_new_user_order")) == 1 && elem(elem.fieldIndex("is_pay_order")) == 1 && currentIsNewOrderFlag == 0) {
              currentIsNewOrderFlag = 1
              newUserCount += 1
            }
            if (elem(elem.fieldIndex("is_new_user_order")) == 0 && elem(elem.fieldIndex("is_pay_order")) == 1 && currentIsOldOrderFlag == 0) {
              currentIsOldOrderFlag = 1
              oldUserCount += 1
            }
          })
          // Last order row shape: user_num_type 3 with the group's real terminal_source.
          Row(companyId,
            parentMerchantId,
            parentMerchantName,
            merchantId,
            merchantName,
            terminalSource,
            orderUserNum,
            payUserNum,
            isLeaf,
            3,
            newUserCount,
            oldUserCount,
            payOrderNum,
            payOrderAmount)
        })

        // Concatenates the six UV rollups as an RDD union without a shuffle; levels are told apart
        // by user_num_type, by which id columns are null and by terminal_source 0.
        val uvRdd = (platformAllChannelUV.++(platformChannelUV).++(parentAllChannelUV).++(parentChannelUV).++(merchantAllChannelUV).++(merchantChannelUV))

        // Same union for the six order rollups.
        val orderNumRdd = (platformAllChannelOrderUser.++(platformChannelOrderUser).++(parentAllChannelOrderUser).++(parentChannelOrderUser).++(merchantAllChannelOrderUser).++(merchantChannelOrderUser))

        // Fields must line up by position and type with the Rows built above; createDataFrame
        // applies the schema to each Row as it stands.
        val uvSchema = StructType(Array(
          StructField("company_id", LongType, true),
          StructField("parent_merchant_id", LongType, true),
          StructField("parent_merchant_name", StringType, true),
          StructField("merchant_id", LongType, true),
          StructField("merchant_name", StringType, true),
          StructField("terminal_source", ByteType, true),
          StructField("uv", LongType, true),
          StructField("user_num_type", IntegerType, true),
          StructField("pv", LongType, true),
          StructField("two_hop_num", LongType, true)
        ))

        // terminal_source and is_leaf are IntegerType here, so their values must be Ints;
        // pay_order_amount is DECIMAL(18,2).
        val orderNumSchema = StructType(Array(
          StructField("company_id", LongType, true),
          StructField("parent_merchant_id", LongType, true),
          StructField("parent_merchant_name", StringType, true),
          StructField("merchant_id", LongType, true),
          StructField("merchant_name", StringType, true),
          StructField("terminal_source", IntegerType, true),
          StructField("order_user_num", LongType, true),
          StructField("pay_user_num", LongType, true),
          StructField("is_leaf", IntegerType, true),
          StructField("user_num_type", IntegerType, true),
          StructField("new_user_count", LongType, true),
          StructField("old_user_count", LongType, true),
          StructField("pay_order_num", LongType, true),
          StructField("pay_order_amount", DecimalType(18, 2), true)
        ))

        // A Row value whose type differs from its field fails only when the rows are evaluated,
        // which first happens during the insert.
        val uvDS = spark.createDataFrame(uvRdd, uvSchema)

        val orderNumDS = spark.createDataFrame(orderNumRdd, orderNumSchema)

        // The millisecond suffix gives each day's views new names, so a view registered by an
        // earlier iteration in the same session is not picked up.
        val uvTempview = "bi_uv_tempview" + System.currentTimeMillis()

        val orderNumTempview = "bi_order_num_tempview" + System.currentTimeMillis()

        uvDS.createOrReplaceTempView(uvTempview)
        orderNumDS.createOrReplaceTempView(orderNumTempview)

        // The full join keeps level rows present on only one side. parent_merchant_id and
        // merchant_id use the null-safe <=> because platform and parent rows hold nulls there, and
        // plain = would never match them. The order side has one row per is_leaf for the same
        // level key, so a UV row matching two is_leaf values appears twice with the same uv, pv
        // and two_hop_num.
        val resultSql =
          // NVL takes each dimension column from the order side and falls back to the UV side;
          // is_leaf and the order metrics come only from the order side, so UV-only rows get nulls
          // there, and uv, pv and two_hop_num only from the UV side.
          s"""select NVL(a.company_id,b.company_id) as company_id, NVL(a.parent_merchant_id,b.parent_merchant_id) as parent_merchant_id, NVL(a.parent_merchant_name,b.parent_merchant_name) as parent_merchant_name, NVL(a.merchant_id,b.merchant_id) as merchant_id, NVL(a.merchant_name,b.merchant_name) as merchant_name, NVL(a.terminal_source,b.terminal_source) as terminal_source, b.uv, a.order_user_num, a.pay_user_num, a.is_leaf, NVL(a.user_num_type,b.user_num_type) as user_num_type, b.pv, b.two_hop_num, a.new_user_count, a.old_user_count, a.pay_order_num, a.pay_order_amount, '#dt#' as data_dt from ${orderNumTempview} a """ +
            s"""full join ${uvTempview} b """ +
            s"""on a.company_id=b.company_id and a.parent_merchant_id<=>b.parent_merchant_id and a.merchant_id<=>b.merchant_id and a.terminal_source=b.terminal_source and a.user_num_type=b.user_num_type"""

        // Fills the dt marker to set data_dt, then passes table, SQL, env, dt and session to
        // SQLUtil's atomic insert helper.
        SQLUtil.doInsertNewDirectorySQLAtomic(table, resultSql.replaceAll("#dt#",dt), dataSetRequest.env, dt, spark)

      })
  }

  /**
   * Command-line entry: EnvUtil.convert builds the request whose env, startDate and endDate
   * calcAndSave reads.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)

    calcAndSave(dataSetRequest)
  }
}
