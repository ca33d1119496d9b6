/*
 * Builds the daily user-behaviour wide table in the DWD layer from raw behaviour events joined to
 * user, product, store and merchant dimensions. For each day in the request's date range, the SQL
 * template gets that day's environment, date and time-of-day boundaries filled in and is run. Its
 * rows are then grouped per visitor, sorted by time and walked in order to fill in session, flow
 * source, channel, search keyword and funnel attribution columns. The user ID is then copied
 * backward onto earlier anonymous rows, and the day's result is written into the partition for env
 * and dt.
 */
package com.calvatro.horse.spark.dw.userbeh

import java.text.SimpleDateFormat
import java.util

import com.calvatro.horse.spark.common.{DataBaseNameConstants, SparkSessionBuilder, _}
import com.calvatro.horse.spark.common.Dict._
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.model.BehaviorJoinItem
import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema
import org.apache.spark.sql.{Dataset, Row}
import org.joda.time.{DateTime, Period}

import scala.collection.mutable.ListBuffer
import scala.collection.JavaConverters._

object BIUserBehavior extends DataSetCalcTrait[BehaviorJoinItem]{

  /**
   * Target table for every day's output; it is passed to SQLUtil together with env and dt.
   */
  val tableName = DataBaseNameConstants.DWD + "." + TableNameContants.DWD_USER_BEHAVIOR_INC

  /**
   * Placeholders #env#, #dt# and the five time flags are replaced per day in calcAndSave.
   * merchant_id is taken from the product, then the merchant row, then the store's merchant.
   * Constant columns such as guide_source 99, session_id 1 and the empty channel_name are only
   * slots, overwritten by position during the per-visitor pass. time_flag compares the create_time
   * string with the boundaries. For example, 12:30 on dt is at or after the 11:00 noon flag and
   * before the 14:00 afternoon flag, so it gets 2; anything from 18:00 on gets 4.
   */
  val bi_user_behavior_calc_sql=
    """select a.id,a.ak as app_key,a.gu as guid,a.ln as if_new_customer,
      |cast(a.st as int) terminal_source,
      |a.os,a.ss as screen_size,a.ip,a.br as browser,a.lan as language,
      |a.fv as flash_version,a.ifj as if_support_java,a.ifc as if_support_cookie,
      |a.brs as browser_size,a.cp as cur_page,a.pp as pre_page,a.pn as page_name,
      |a.pl as product_line,a.chn as channel,a.sv as sdk_version,a.ev as event_name,
      |a.et as event_type,mp.category_name,a.prn as product_name,a.pri as mp_id,
      |mp.brand_name,mp.brand_id,a.prp as product_price,mp.category_id,
      |a.nt as network_type,a.no as network_operator,a.tp as target_page,a.otp as order_total_price,
      |a.kw as keyword,a.ov as os_version,a.sp as ship_price,a.pc as product_count,
      |a.lot as longitude,a.pm as payment_method,a.mac as mac_addr_or_cell_id,a.oid as order_code,
      |a.dn as device_name,a.lat as latitude,a.prs as products,a.pvi as mp_vid,a.av as app_version,
      |a.prm as product_num,a.si as merchant_store_id,a.sn as merchant_store_name,a.par as params
      |,a.tz create_time,a.company_id,a.user_id,
      |b.name as username,b.mobile,
      |b.email,b.membership_level_type,b.membership_level_code,a.user_id as membership_entity_id,
      |b.entity_type as membership_entity_type,b.membership_level_name,b.member_type,b.member_type_name,
      |b.nick_name,a.fs flow_source, 'inner_sys' outer_source, NVL(mp.merchant_id, NVL(merchant.org_id,store.merchant_id)) as merchant_id, a.if_in_merchant,
      |NVL(merchant.org_name,'其他商家') as merchant_name, NVL(a.user_id,a.gu) as uid,99 guide_source,99 add_cart_source,99 submit_order_source,
      |case
      |when tz>='#early_morning_time_flag#' and tz<'#morning_time_flag#' then 0
      |when tz>='#morning_time_flag#' and tz<'#noon_time_flag#' then 1
      |when tz>='#noon_time_flag#' and tz<'#afternoon_time_flag#' then 2
      |when tz>='#afternoon_time_flag#' and tz<'#evening_time_flag#' then 3
      |else 4
      |end time_flag,
      |NVL(store.org_id,mp.store_id) as store_id,a.province_code,a.province_name,
      |a.city_code,a.city_name,a.area_code,a.area_name,store.org_name as store_name,a.channel_code,'' channel_name,'' flow_source_name,1 flow_type,
      |"" as guide_from_keyword, 1 as session_id,
      |a.page_id,a.x,a.y,a.module_type,a.module_id,a.module_content_id,a.page_code,a.task_code,a.is_ab_test
      |from ods.ods_bi_user_behavior_source_inc a
      |left join dim.dim_user b on a.user_id = b.id and a.company_id = b.company_id and b.env='#env#'
      |left join dim.dim_mp mp on a.pri=mp.id and a.store_id = mp.store_id and mp.env = '#env#'
      |left join dim.dim_merchant store on store.env= '#env#' and store.org_type = 2 and a.company_id=store.company_id and coalesce(a.store_id,mp.store_id) = store.org_id
      |left join dim.dim_merchant merchant on merchant.env= '#env#' and merchant.org_type = 1 and a.company_id=merchant.company_id and NVL(mp.merchant_id, NVL(store.merchant_id,a.merchant_id)) = merchant.org_id
      |where a.env='#env#' and a.dt='#dt#' and a.cp is not null
      |""".stripMargin

  /**
   * Feeds moduleCodeMap, which lets a "cms" module be reclassified by its template code.
   */
  val crm_module_sql =
    """
      |select id,template_code,company_id from ods.ods_cms_cms_module where env = '#env#'
      |""".stripMargin

  val RECOMMEND = "recommend"

  /**
   * Template code that marks a cms module as a goods-recommend module; it is compared without
   * regard to case.
   */
  val DOODS_RECOMMEND = "goods-recommend"

  /**
   * Runs once per day in the range, and each day is written separately. The dimension lookups
   * built before the loop are shared by every day.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // Channel lookup for the environment, read once and used in the closure to map each company's
    // channel code and name.
    val sysChannelMap = SysChannelUtil.readChannel(dataSetRequest.env)
    // Collected to the driver as a map from "moduleId_companyId" to template_code, then captured
    // by the per-visitor closure. The id and company_id are read as Any and stringified so both
    // sides of the key have the same text form.
    val moduleCodeMap = spark.sql(crm_module_sql.replaceAll("#env#", dataSetRequest.env)).rdd.map(row => {
      val moduleId = row.getAs[Any]("id").toString
      val templateCode = row.getAs[String]("template_code")
      val company_id = row.getAs[Any]("company_id").toString
      val key = moduleId + "_" + company_id
      (key, templateCode)
    }).collectAsMap()

    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)) foreach { day => {
      val dt = DateUtil.getDateDayString(day)
      // Only env is read from this per-day request below.
      val newDataSetRequest = new DataSetRequest
      newDataSetRequest.setEnv(dataSetRequest.env)
      newDataSetRequest.setStartDate(dt)
      newDataSetRequest.setEndDate(dt)
      // Boundaries are built as "dt HH:mm:ss" strings, so they compare as text with create_time in
      // the SQL.
      val early_morning_time_flag = dt + " " + "00:00:00"
      val morning_time_flag = dt + " " + "06:00:00"
      val noon_time_flag = dt + " " + "11:00:00"
      val afternoon_time_flag = dt + " " + "14:00:00"
      val evening_time_flag = dt + " " + "18:00:00"

      // replaceAll is applied to every occurrence, so each placeholder can appear several times in
      // the template.
      val bi_user_behavior_calc_sql_new = bi_user_behavior_calc_sql.replaceAll("#env#", newDataSetRequest.env).replaceAll("#dt#", dt)
        .replaceAll("#early_morning_time_flag#", early_morning_time_flag).replaceAll("#morning_time_flag#", morning_time_flag).replaceAll("#noon_time_flag#", noon_time_flag)
        .replaceAll("#afternoon_time_flag#", afternoon_time_flag).replaceAll("#evening_time_flag#", evening_time_flag)
      println("BIUserBehavior sql is : " + bi_user_behavior_calc_sql_new)

      val userBehaviorDataSet = spark.sql(bi_user_behavior_calc_sql_new)

      // Indices are taken once from the query schema because each event is rewritten as a
      // positional list and rebuilt against this same schema.
      val wideSchema = userBehaviorDataSet.schema
      val userIdFieldIndex = wideSchema.fieldIndex("user_id")
      val uidWideFieldIndex = wideSchema.fieldIndex("uid")
      val flowSourceFieldIndex = wideSchema.fieldIndex("flow_source")
      val flowTypeFieldIndex = wideSchema.fieldIndex("flow_type")
      val flowSourceNameFieldIndex = wideSchema.fieldIndex("flow_source_name")
      val sessionIdFieldIndex = wideSchema.fieldIndex("session_id")
      val submitOrderSourceFieldIndex = wideSchema.fieldIndex("submit_order_source")
      val addCartSourceFieldIndex = wideSchema.fieldIndex("add_cart_source")
      val guideSourceFieldIndex = wideSchema.fieldIndex("guide_source")
      val channelCodeFieldIndex = wideSchema.fieldIndex("channel_code")
      val channelNameFieldIndex = wideSchema.fieldIndex("channel_name")
      val cpFiledIndex = wideSchema.fieldIndex("cur_page")
      val evFiledIndex = wideSchema.fieldIndex("event_name")
      val ppFileIndex = wideSchema.fieldIndex("pre_page")
      val keywordFiledIndex = wideSchema.fieldIndex("keyword")
      val guideFromKeywordFiledIndex = wideSchema.fieldIndex("guide_from_keyword")
      val mpIdFiledIndex = wideSchema.fieldIndex("mp_id")
      val moduleTypeFiledIndex = wideSchema.fieldIndex("module_type")
      val pageCodeFieldIndex = wideSchema.fieldIndex("page_code")
      val taskCodeFiledIndex = wideSchema.fieldIndex("task_code")
      val isAbTestFieldIndex = wideSchema.fieldIndex("is_ab_test")
      val moduleIdFiledIndex = wideSchema.fieldIndex("module_id")

      // Events are grouped by guid (uid, i.e. NVL(user_id, guid), when there is none), so a visitor's
      // anonymous and logged-in events share one group, and all state below is per group.
      val userbavCalcRdd = userBehaviorDataSet.rdd.map(line => {
        val key = line.getAs[Long]("company_id") + "_" + Option(line.getAs[String]("guid")).getOrElse(line.getAs[String]("uid"))
        (key, line)
      }).groupByKey.flatMap(a => {

        // create_time is sorted as a string, which matches time order for the "yyyy-MM-dd
        // HH:mm:ss" form the session gap parser expects.
        val list = a._2.toList.sortBy(_.getAs[String]("create_time"))
        // Holds the rewritten events in time order for the backward user-ID pass.
        var processSourceList = ListBuffer[util.ArrayList[Any]]()
        // -99 means "not set" for these trackers, unlike the SQL default of 99 that stays on rows
        // never tagged.
        var submitOrderSource = -99 //提交订单来源：详情页立即购买或购物车提交
        var addCartSource = -99 //加购物车来源：详情页或搜索页
        var guideSource = -99 //引导来源：搜索、分类、推荐模块、首页
        var searchSource = -99
        var searchToDetailSource = -99
        var searchToDetailToSubmit = -99
        var keyWord: Option[String] = Some("")
        // Starts at 1 and only grows, so session numbers rise within a visitor's day.
        var sessionId = 1
        var flowSource = flow_source_direct
        var flowType = flow_type_direct
        var flowSourceName = "direct"
        var preCreateTime = ""
        var moduleType = ""
        var taskCode = ""
        var isAbTest = 0
        var tempTerminalSource = -99
        var tempChannelCode = "-99"
        var moduleId = ""

        list.foreach(elem => {
          // A mutable copy of the row, because Row is read-only and columns are replaced by index.
          val newJavaList = new util.ArrayList[Any](elem.toSeq.asJava)
          val companyId = elem.getAs[Long]("company_id")
          val createTime = elem.getAs[AnyRef]("create_time").toString
          val ev = elem.getAs[Int]("event_name")
          val cp = newJavaList.get(cpFiledIndex).asInstanceOf[String]
          val pp = newJavaList.get(ppFileIndex).asInstanceOf[String]

          val tempModuleId = elem.getAs[String]("module_id")
          val tempModuleType = elem.getAs[String]("module_type")
          var firstRecommend = false
          if (tempModuleType != null && tempModuleType != "") {
            moduleType = tempModuleType
            //cms 的商品推荐模块归为 recommend
            if (moduleType.equalsIgnoreCase("cms") && DOODS_RECOMMEND.equalsIgnoreCase(moduleCodeMap.getOrElse((if (tempModuleId != null && tempModuleId != "") tempModuleId else moduleId) + "_" + companyId, ""))) {
              moduleType = RECOMMEND
            }
            // Marks that the recommend module came from this event, not from one carried over from
            // an earlier event.
            if (moduleType == RECOMMEND) {
              firstRecommend = true
            }
          }
          val tempTaskCode = elem.getAs[String]("task_code")
          if (tempTaskCode != null && tempTaskCode != "") {
            taskCode = tempTaskCode
          }
          val tempIsAbTest = elem.getAs[Integer]("is_ab_test")
          if (tempIsAbTest != null) {
            isAbTest = tempIsAbTest
          }

          val pageCode = elem.getAs[String]("page_code")

          if (tempModuleId != null && tempModuleId != "") {
            moduleId = tempModuleId
          }

          // The gap is only computed when both this and the previous create_time are non-empty;
          // the first event keeps 0.
          val timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
          var diffMinute = 0
          if (preCreateTime != "") {
            if (createTime != "") {
              diffMinute = DateUtil.getDateDiffMinute(timeFormat.parse(preCreateTime), timeFormat.parse(createTime))
            }
          }
          preCreateTime = createTime

          //直接访问或与上一事件间隔超过30分钟时开启新会话
          if (pp == null && ev < 900 && ev != 13 || diffMinute > 30) {
            flowSource = flow_source_direct
            flowType = flow_type_direct
            flowSourceName = "direct"
            sessionId += 1
          }

          //有来源页时按来源URL计算流量来源
          if (pp != null && ev < 900 && ev != 13) {
            // The result holds the source code, the type and the name at indexes 0 to 2. A direct
            // result leaves the current source and session unchanged. When both blocks run for one
            // event, sessionId rises by two.
            val flowSourceArr = URLUtil.calcURLSource(pp, cp)
            val newFlowSource = flowSourceArr(0).toInt
            if (newFlowSource != flow_source_direct) {
              flowSource = newFlowSource
              flowType = flowSourceArr(1).toInt
              flowSourceName = flowSourceArr(2)
              sessionId += 1
            }
          }

          //把流量来源信息记录到当前事件
          newJavaList.set(flowSourceFieldIndex, flowSource)
          newJavaList.set(flowTypeFieldIndex, flowType)
          newJavaList.set(flowSourceNameFieldIndex, flowSourceName)
          newJavaList.set(sessionIdFieldIndex, sessionId)

          // Non-numeric product IDs become null; for example "123" is kept but "abc" is written as
          // null. A null value also ends up null through the catch.
          var mpId = newJavaList.get(mpIdFiledIndex).asInstanceOf[String]
          try {
            mpId.toLong
          } catch {
            case e: Exception => {
              mpId = null
            }
          }
          newJavaList.set(mpIdFiledIndex, mpId)

          //搜索来源统计
          if (ev == search_event_name && newJavaList.get(keywordFiledIndex) != null) {
            keyWord = Option(newJavaList.get(keywordFiledIndex).toString)

            newJavaList.set(guideFromKeywordFiledIndex, keyWord.getOrElse(""))
            searchSource = 1
            searchToDetailSource = -99
            searchToDetailToSubmit = -99
          }
          // guideSource becomes search only at the end of a search event's pass, so this chain
          // applies from the following event on. Detail pages reached from a pre_page with
          // "search" or "Search" after position 0 get the keyword. Add-cart or submit after that
          // gets it too, and payment tags the keyword and ends the chain.
          if (guideSource == guide_source_search) {
            if (ev == detail_page_event_name) {
              if (pp != null && (pp.indexOf("search") > 0 || pp.indexOf("Search") > 0)) {
                newJavaList.set(guideFromKeywordFiledIndex, keyWord.getOrElse(""))
                searchToDetailSource = 1
              }
            }
            if (searchToDetailSource == 1) {
              if (ev == add_cart_event_name || ev == submit_order_event_name) {
                newJavaList.set(guideFromKeywordFiledIndex, keyWord.getOrElse(""))
                searchToDetailToSubmit = 1
              }
            }
            if (searchToDetailToSubmit == 1) {
              if (ev == pay_order_event_name) {
                newJavaList.set(guideFromKeywordFiledIndex, keyWord.getOrElse(""))
                searchToDetailSource = -99
                searchToDetailToSubmit = -99
                searchSource = -99
              }
            }
          }

          var channelCode = elem.get(channelCodeFieldIndex).asInstanceOf[String]
          // An unmapped code becomes "-1", and a missing name becomes "".
          channelCode = SysChannelUtil.getChannelCode(sysChannelMap, companyId, channelCode)
          if (channelCode == null) {
            channelCode = "-1"
          }
          var channelName = SysChannelUtil.getChannelName(sysChannelMap, companyId, channelCode)
          if (channelName == null) {
            channelName = ""
          }

          newJavaList.set(channelCodeFieldIndex, channelCode)
          newJavaList.set(channelNameFieldIndex, channelName)

          //提交订单来源
          if (submitOrderSource == -99) {
            if (ev == buy_now_event_name) {
              submitOrderSource = submit_order_by_detail
            } else if (cp != null && (cp.indexOf("car") > 0 || cp.indexOf("Car") > 0)) {
              submitOrderSource = submit_order_by_cart
            }
          } else if (ev == submit_order_event_name) {
            newJavaList.set(submitOrderSourceFieldIndex, submitOrderSource)
            submitOrderSource = -99
          }

          //加购物车来源
          if (addCartSource == -99) {
            if (ev == detail_page_event_name) {
              addCartSource = add_cart_source_detail
            } else if (ev == search_event_name) {
              addCartSource = add_cart_source_search
            }
          } else if (ev == add_cart_event_name) {
            newJavaList.set(addCartSourceFieldIndex, addCartSource)
            addCartSource = -99
          }

          val terminalSource = elem.getAs[Int]("terminal_source")
          // The first event sets the reference terminal and channel. Any later event whose
          // terminal source or channel code differs clears the carried task code and becomes the
          // new reference.
          if (tempTerminalSource == -99 || tempChannelCode == "-99") {
            tempTerminalSource = elem.getAs[Int]("terminal_source")
            tempChannelCode = channelCode
          }
          if (tempChannelCode == null) {
            tempChannelCode = "-99"
          }

          if (tempTerminalSource != terminalSource || tempChannelCode != channelCode) {
            taskCode = ""
            tempTerminalSource = elem.getAs[Int]("terminal_source")
            tempChannelCode = channelCode
          }

          // Funnel events are only tagged once a search, category or home event has set
          // guideSource. Rows that are not tagged keep the SQL default of 99 in their guide
          // columns.
          if (guideSource != -99 && (ev == pay_order_event_name || ev == submit_order_event_name || ev == add_cart_event_name || ev == detail_page_event_name)) {
            if (ev == pay_order_event_name || ev == submit_order_event_name || ev == add_cart_event_name || ev == detail_page_event_name) {
              newJavaList.set(moduleTypeFiledIndex, moduleType)
              newJavaList.set(moduleIdFiledIndex, moduleId)
              // Viewing a detail page, or adding to cart on page "cart", while the recommend
              // module is active switches the guide source to the recommend module.
              if (ev == detail_page_event_name && moduleType == RECOMMEND) {
                guideSource = guide_source_recommend_module
              } else if (ev == add_cart_event_name && moduleType == RECOMMEND && pageCode == "cart") {
                guideSource = guide_source_recommend_module
              }
              // A recommend type carried over from an earlier event applies to this one funnel
              // event only and is then cleared.
              if (!firstRecommend && moduleType == RECOMMEND) {
                moduleType = ""
              }
              newJavaList.set(guideSourceFieldIndex, guideSource)
              newJavaList.set(taskCodeFiledIndex, taskCode)
              newJavaList.set(pageCodeFieldIndex, pageCode)
              newJavaList.set(isAbTestFieldIndex, isAbTest)
            }
          } else {
            if (ev == search_event_name) {
              guideSource = guide_source_search
              if (moduleType == RECOMMEND) {
                moduleType = ""
              }
            } else if (cp != null && (cp.indexOf("cate") > 0 || cp.indexOf("Cate") > 0)) {
              guideSource = guide_source_category
              if (moduleType == RECOMMEND) {
                moduleType = ""
              }
            } else if (ev == home_page_event_name) {
              guideSource = guide_source_home_page
              if (moduleType == RECOMMEND) {
                moduleType = ""
              }
            }
            if (ev == recommended_module_exposure) {
              // taskCode has already taken this row's non-empty task_code. So the two differ only
              // when this exposure has no task code of its own, which clears the carried one.
              if (tempTaskCode != taskCode) {
                taskCode = ""
              }

            }
          }
          //把当前事件加入处理结果
          processSourceList += (newJavaList)
        })

        var processUserIdRddList = ListBuffer[Row]()

        //倒序回填最近出现的用户ID
        var latestUserId: Long = -99
        // Walks the events from newest to oldest and keeps the nearest later user_id. For example,
        // with events (null, 42, null), the first two get 42 and the last keeps null. uid is set
        // to the same value as text. Output rows come out newest first.
        for (i <- (0 until processSourceList.size).reverse) {
          val elem = processSourceList(i)
          val newJavaList = new util.ArrayList[Any](elem)
          val userId = elem.get(userIdFieldIndex)
          if (userId != null) {
            latestUserId = userId.asInstanceOf[Long]
          }
          if (latestUserId != -99) {
            newJavaList.set(userIdFieldIndex, latestUserId)
            newJavaList.set(uidWideFieldIndex, latestUserId.toString)
          }
          val row = new GenericRowWithSchema(newJavaList.asScala.toArray, wideSchema)
          processUserIdRddList += row
        }

        processUserIdRddList

      })

      // One write per day, using the rebuilt rows with the original query schema.
      SQLUtil.doInsertNewDirectoryDFAtomic(tableName, spark.createDataFrame(userbavCalcRdd, wideSchema), dataSetRequest.env, dt, spark)
    }
    }
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[BehaviorJoinItem] = {
    ???
  }

  /**
   * Builds the request from the command-line arguments, logs env and the date range, and runs the
   * whole calculation.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    println(s"env: ${dataSetRequest.env}, startDate: ${dataSetRequest.startDate}, endDate: ${dataSetRequest.endDate}")
    calcAndSave(dataSetRequest)
  }

}
