/*
 * Builds one order-history record per user from a warehouse table and turns it into daily
 * user-status counts for each company at four grains: channel plus terminal, channel across all
 * terminals, terminal across all channels, and the whole company. getUserOrderRecordRdd produces
 * the keyed records. Those records feed both calcUserOrderResultRdd and
 * calcSevenDayCreateOrderUserRdd. A user's status comes from comparing order-time strings with
 * cutoff day strings, worked out per company and channel from the indicator definition map. Each
 * status is a 0/1 flag on a UserStatusModel, and the counts are the sums of those flags by key.
 */
package com.calvatro.horse.spark.dr.user

import com.calvatro.horse.spark.common.{DateUtil, IndicatorUtil}
import com.calvatro.horse.spark.dr.model.UserStatusModel
import com.calvatro.horse.spark.dr.user.BIUserStatusDaily.UserLastOrder
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SparkSession
import org.joda.time.DateTime

import scala.collection.mutable

/**
  * 计算:用户存量数据
  */
object BIUserStatusPartRecord {

  /**
   * Query template; getUserOrderRecordRdd replaces the #env# and #dt# tokens. Each first/last time
   * column is nulled unless its has_ flag equals 1, so a null downstream means no such order.
   * register_time is cut to its date and cast to string, and rows without it are dropped. With
   * dt<= every partition up to the run day is read, so one user can appear in several rows that
   * have to be merged.
   */
  val user_order_record_sql =
    """
      |select company_id,user_id,channel_code,channel_name,terminal_source,
      |if(has_create_order==1,first_create_order_time,null) as first_create_order_time,
      |if(has_pay_order==1,first_pay_order_time,null) as first_pay_order_time,
      |if(has_logistics_order==1,first_logistics_order_time,null) as first_logistics_order_time,
      |if(has_create_order==1,last_create_order_time,null) as last_create_order_time,
      |if(has_pay_order==1,last_pay_order_time,null) as last_pay_order_time,
      |if(has_logistics_order==1,last_logistics_order_time,null) as last_logistics_order_time,
      |cast(to_date(register_time) as string) as register_time
      |from dwd.dwd_user_user_order_record_inc where env='#env#' and dt<='#dt#' and register_time is not null
    """.stripMargin

  /**
   * Runs the query for one environment and run day. It then collapses the rows to one
   * UserLastOrder per company, user, channel and terminal, keeping the latest create, pay and
   * logistics times and the earliest first pay time.
   */
  def getUserOrderRecordRdd(spark: SparkSession, env: String, dt: String): RDD[(String, UserLastOrder)] = {
    // replaceAll reads its first argument as a regex and its second as a replacement pattern, so a
    // dt or env value containing $ or a backslash is interpreted rather than inserted as written.
    val userOrderRecordRdd = spark.sql(user_order_record_sql.replaceAll("#dt#", dt).replaceAll("#env#", env)).rdd
      .map(line => {
        // The grain parts are read by column name, so the column order in the query can change
        // freely.
        val companyId = line.getAs[Long]("company_id")
        val userId = line.getAs[Long]("user_id")
        val channelCode = line.getAs[String]("channel_code")
        val channelName = line.getAs[String]("channel_name")
        // Read as Integer so a null terminal_source stays null; it then appears as the text null
        // inside the key.
        val terminalSource = line.getAs[Integer]("terminal_source")
        val lastCreateOrderTime = line.getAs[String]("last_create_order_time")
        val lastPayOrderTime = line.getAs[String]("last_pay_order_time")
        // Read from the same column as lastPayOrderTime, so every single row starts with its
        // second-last pay time equal to its last pay time; only the merge below can move it to an
        // earlier value.
        val lastSecondPayOrderTime = line.getAs[String]("last_pay_order_time")
        val firstPayOrderTime = line.getAs[String]("first_pay_order_time")
        val lastLogisticsOrderTime = line.getAs[String]("last_logistics_order_time")
        val registerTime = line.getAs[String]("register_time")
        // The merge grain is the four parts joined by underscores; calcSevenDayCreateOrderUserRdd
        // builds the same format again.
        val key = s"${companyId}_${userId}_${channelCode}_${terminalSource}"
        (key, new BIUserStatusDaily.UserLastOrder(companyId, userId, channelCode, channelName, terminalSource, lastCreateOrderTime, lastPayOrderTime, firstPayOrderTime, lastSecondPayOrderTime, lastLogisticsOrderTime, registerTime))
      })
      .reduceByKey((a, b) => {
        // Spark merges pairs in any order, so the identity fields, channelName and registerTime
        // copied from a can come from any of the rows for the key.
        var lastCreateOrderTime = a.lastCreateOrderTime
        var lastPayOrderTime = a.lastPayOrderTime
        var lastSecondPayOrderTime = a.lastSecondPayOrderTime
        var firstPayOrderTime = a.firstPayOrderTime
        var lastLogisticsOrderTime = a.lastLogisticsOrderTime
        // A null on a is always replaced by b's value, and a non-null a is replaced only by a
        // later b. The comparison is lexicographic on strings, which orders correctly only when
        // both sides use one date-time format.
        if (lastCreateOrderTime == null || (b.lastCreateOrderTime != null && lastCreateOrderTime < b.lastCreateOrderTime)) {
          lastCreateOrderTime = b.lastCreateOrderTime
        }
        if (lastPayOrderTime == null || (b.lastPayOrderTime != null && lastPayOrderTime < b.lastPayOrderTime)) {
          lastPayOrderTime = b.lastPayOrderTime
        }
        // The same pattern with the comparison reversed, keeping the earliest first pay time.
        if (firstPayOrderTime == null || (b.firstPayOrderTime != null && firstPayOrderTime > b.firstPayOrderTime)) {
          firstPayOrderTime = b.firstPayOrderTime
        }
        // This runs after lastPayOrderTime has been merged, so b is compared with the merged last
        // pay. Nothing happens when either value is null, so a null second-last on a stays null
        // even if b has one.
        if (lastPayOrderTime != null && lastSecondPayOrderTime != null) {
          // The negated test is true when b's last pay lies strictly after a's second-last and
          // strictly before the merged last pay; that case goes to the else branch and takes b's
          // second-last.
          if (!(b.lastPayOrderTime != null && lastPayOrderTime > b.lastPayOrderTime && lastSecondPayOrderTime < b.lastPayOrderTime)) {
            // Outside that case the second-last moves only while it still equals the merged last
            // pay. With day numbers, a at last 5 and second 5 merged with b at last 3 and second 3
            // gives last 5 and second 3. Merged with b at last 7 and second 7, it gives last 7 and
            // leaves second at 5.
            if (lastSecondPayOrderTime == lastPayOrderTime)
              lastSecondPayOrderTime = b.lastSecondPayOrderTime
          } else {
            // Example: a at last 5 and second 3 merged with b at last 4 and second 4 keeps last 5
            // and sets second to 4.
            lastSecondPayOrderTime = b.lastSecondPayOrderTime
          }
        }
        // The latest logistics time, with the same null handling as the create time.
        if (lastLogisticsOrderTime == null || (b.lastLogisticsOrderTime != null && lastLogisticsOrderTime < b.lastLogisticsOrderTime)) {
          lastLogisticsOrderTime = b.lastLogisticsOrderTime
        }
        // A fresh record is built rather than a mutated one, with the same argument order as the
        // per-row construction above.
        new BIUserStatusDaily.UserLastOrder(a.companyId, a.userId, a.channelCode, a.channelName, a.terminalSource, lastCreateOrderTime, lastPayOrderTime, firstPayOrderTime, lastSecondPayOrderTime, lastLogisticsOrderTime, a.registerTime)
      })
    userOrderRecordRdd
  }

  /**
    * 计算当日指标(公司_渠道_终端)
    */
  def calcUserOrderResultRdd(userOrderRecordRdd: RDD[(String, UserLastOrder)], indicatorDefinitionMap: mutable.Map[String, IndicatorUtil.IndicatorDefinition], day: DateTime, dt: String): RDD[(String, UserStatusModel)] = {

    /**
      * (公司_渠道_终端) 实现 公司 渠道 终端的匹配
      */
    val companyChannelTerminalRdd = userOrderRecordRdd.map(line => {
      // Input keys are already unique per company, user, channel and terminal, so this grain needs
      // no merge before the flags are set.
      val order = line._2
      // The user is dropped from the key, so the final reduce sums the per-user models into one
      // per company, channel and terminal.
      val key: String = s"${order.companyId}_${order.channelCode}_${order.terminalSource}"

      // Each branch below sets one counter to 1, so a record adds at most one to each counter.
      val platformUserModel = new UserStatusModel(order.companyId, order.channelCode, order.channelName, order.terminalSource)

      // Each window length comes from IndicatorUtil.getNewValue for this company and channel, with
      // the trailing constant passed next to the indicator name. getDaysBefore turns it into a
      // cutoff day string counted back from the run day. The lookups run per record inside the
      // closure, so the map travels with the task.
      val activeUserStartTime = DateUtil.getDaysBefore(new java.util.Date(day.getMillis), IndicatorUtil.getNewValue(indicatorDefinitionMap, order.companyId, "user", order.channelCode, "active_user", 90))
      val silenceUserStartTime = DateUtil.getDaysBefore(new java.util.Date(day.getMillis), IndicatorUtil.getNewValue(indicatorDefinitionMap, order.companyId, "user", order.channelCode, "silence_user", 180))
      val sleepUserStartTime = DateUtil.getDaysBefore(new java.util.Date(day.getMillis), IndicatorUtil.getNewValue(indicatorDefinitionMap, order.companyId, "user", order.channelCode, "sleep_user", 365))
      val loseUserStartTime = DateUtil.getDaysBefore(new java.util.Date(day.getMillis), IndicatorUtil.getNewValue(indicatorDefinitionMap, order.companyId, "user", order.channelCode, "lose_user", 365))

      /**
        * 注册未下单用户数
        */
      if (order.registerTime != null && order.firstPayOrderTime == null) {
        // registerTime cannot be null after the query's filter, so in practice this counts users
        // with no paid order at all.
        platformUserModel.setRegisterNoOrderNum(1L)
      }

      /**
        * 新客户数
        */
      if (order.firstPayOrderTime != null && order.firstPayOrderTime == order.lastPayOrderTime && order.firstPayOrderTime > activeUserStartTime) {
        // Exactly one pay day, strictly after the active cutoff. With the cutoff at day 10, first
        // and last pay both on day 40 count here, while first pay on day 5 and last pay on day 40
        // count as active on the next test instead.
        platformUserModel.setNewUserNum(1L)
      }

      /**
        * 活跃客户数
        */
      if (order.lastPayOrderTime != null && order.lastPayOrderTime > activeUserStartTime && order.lastPayOrderTime != order.firstPayOrderTime) {
        // The last pay is after the active cutoff but differs from the first pay, so this test and
        // the new-customer test never both fire for one record.
        platformUserModel.setActiveUserNum(1L)
      }

      /**
        * 沉默用户数
        */
      if (order.registerTime != null && order.lastPayOrderTime != null && order.lastPayOrderTime <= activeUserStartTime && order.lastPayOrderTime > silenceUserStartTime) {
        // The last pay falls in the band after the silence cutoff and up to and including the
        // active cutoff. The band shares its edge with the next one, so silence and new-sleep
        // never both fire.
        platformUserModel.setSilenceUserNum(1L)
      }

      /**
        * 新增休眠用户数
        */
      if (order.registerTime != null && order.lastPayOrderTime != null && order.lastPayOrderTime <= silenceUserStartTime && order.lastPayOrderTime > sleepUserStartTime) {
        // The next band down: the last pay is after the sleep cutoff and no later than the silence
        // cutoff.
        platformUserModel.setNewSleepUserNum(1L)
      }

      /**
        * 流失用户数
        */
      if (order.registerTime != null && order.lastPayOrderTime != null && order.registerTime <= loseUserStartTime && order.lastPayOrderTime < loseUserStartTime) {
        // Unlike the bands above, this test also requires registration on or before the lose
        // cutoff, and it needs the last pay strictly before that cutoff.
        platformUserModel.setLoseUserNum(1L)
      }

      /**
        * 新客转活跃客
        */
      if (order.registerTime != null && order.firstPayOrderTime != null && order.firstPayOrderTime > activeUserStartTime) {
        if (order.lastPayOrderTime != order.firstPayOrderTime) {
          if (order.lastPayOrderTime == dt) {
            if (order.lastSecondPayOrderTime != null) {
              if (order.lastSecondPayOrderTime != order.lastPayOrderTime) {
                if (order.lastSecondPayOrderTime == order.firstPayOrderTime) {
                  // This path counts only when the second-last pay is a different day from today's
                  // pay and equals the first pay, meaning today is the second pay day. First 40,
                  // second 40 and last dt counts; first 40, second 60 and last dt does not.
                  platformUserModel.setNewUserToActiveUserNum(1L)
                }
              } else {
                // The second-last equals the last pay, which is today, so no distinct earlier
                // second pay was merged in and the user counts.
                platformUserModel.setNewUserToActiveUserNum(1L)
              }
            } else {
              // A missing second-last pay also counts, as long as the first pay is after the
              // active cutoff and differs from today's last pay.
              platformUserModel.setNewUserToActiveUserNum(1L)
            }
          }
        }
      }

      /**
        * 新增活跃客户数
        */
      if (order.lastPayOrderTime != null) {
        if (order.lastPayOrderTime == dt) {
          if (order.lastSecondPayOrderTime != null) {
            if (order.lastSecondPayOrderTime != order.firstPayOrderTime) {
              if (order.lastSecondPayOrderTime == order.lastPayOrderTime || order.lastSecondPayOrderTime < activeUserStartTime) {
                // Today's pay counts as newly active when the second-last is missing, equals the
                // first pay, equals today, or lies before the active cutoff. With the cutoff at
                // 10, first 20, second-last 50 and last dt, the user is not counted.
                platformUserModel.setNewActiveUserNum(1L)
              }
            } else {
              platformUserModel.setNewActiveUserNum(1L)
            }
          } else {
            platformUserModel.setNewActiveUserNum(1L)
          }
        }
      }

      /**
        * 新增回流沉默客户数   同时等于新增流失活跃客户数---新增流失活跃客户数
        */
      if (order.lastPayOrderTime != null) {
        if (order.lastPayOrderTime == activeUserStartTime) {
          if (order.firstPayOrderTime < activeUserStartTime) {
            // The last pay falls exactly on the active cutoff day and the first pay is earlier, so
            // a user whose only pay is on that day is left out. Both counters always move
            // together.
            platformUserModel.setNewLoseActiveNum(1L)
            platformUserModel.setNewIncreaseSilenceUserNum(1L)
          }
        }
      }
      /**
        * `新增活跃转沉默客户数`
        */
      if (order.lastPayOrderTime != null) {
        if (order.lastPayOrderTime == activeUserStartTime) {
          if (order.firstPayOrderTime < activeUserStartTime) {
            // The condition is identical to the block above. Of the four grains, only this block
            // sets newActiveToSilenceUserNum; the three rollup grains never set it here.
            platformUserModel.setNewActiveToSilenceUserNum(1L)
          }
        }
      }
      /**
        * 新增沉默转活跃客户数
        */
      if (order.lastPayOrderTime != null && order.lastSecondPayOrderTime != null) {
        if (order.lastPayOrderTime == dt) {
          if (order.firstPayOrderTime < activeUserStartTime) {
            if (order.lastSecondPayOrderTime < activeUserStartTime) {
              // Paid today, with both the first pay and the second-last pay before the active
              // cutoff.
              platformUserModel.setNewSilenceToActiveUserNum(1L)
            }
          }
        }
      }
      /**
        * 净增休眠数
        */
      if (order.lastPayOrderTime != null) {
        if (order.lastPayOrderTime == silenceUserStartTime) {
          // The last pay equals the silence cutoff exactly. This uses string equality, so a last
          // pay string in another format than the cutoff never matches.
          platformUserModel.setNewIncreaseSleepUserNum(1L)
        }
      }

      /**
        * 唤醒用户数
        */
      if (order.registerTime != null && order.lastPayOrderTime != null && order.registerTime <= silenceUserStartTime) {
        if (order.lastPayOrderTime == dt) {
          // Registered on or before the silence cutoff and paid today; the test does not look at
          // when the previous pay was.
          platformUserModel.setRouseUserNum(1L)
        }
      }

      /**
        * 净增流失用户数
        */
      if (order.lastPayOrderTime != null) {
        if (order.lastPayOrderTime == loseUserStartTime) {
          if (order.registerTime != null && order.registerTime < loseUserStartTime) {
            // The last pay is exactly on the lose cutoff and registration is strictly before it.
            platformUserModel.setNewIncreaseLoseUserNum(1L)
          }
        }
      }

      /**
        * 赎回用户数
        */
      if (order.registerTime != null && order.lastPayOrderTime != null && order.registerTime < loseUserStartTime) {
        if (order.lastPayOrderTime == dt) {
          // Registered strictly before the lose cutoff and paid today. The wake-up test above uses
          // <= against the silence cutoff, while this one uses < against the lose cutoff.
          platformUserModel.setRedeemUserNum(1L)
        }
      }
      (key, platformUserModel)
    })

    /**
      * 实现 公司 渠道 终端（全终端）的匹配
      */
    val companyChannelRdd = userOrderRecordRdd.map(row => {
      // One record is picked per company, user and channel across terminals. a is kept when its
      // last pay is non-null and not earlier than b's, otherwise b. Terminals with last pays on
      // days 30, null and 45 leave the day-45 record. The whole record is kept, so its first pay
      // and second-last pay come from that one terminal and are not merged.
      var key: String = s"${row._2.companyId}_${row._2.userId}_${row._2.channelCode}"
      (key, row._2)
    }).reduceByKey((a, b) => {
      if (a.lastPayOrderTime != null && (b.lastPayOrderTime == null || !(a.lastPayOrderTime < b.lastPayOrderTime))) {
        a
      } else {
        b
      }
    })
      .map(line => {
        val order = line._2
        // -1 in the key and the model stands for all terminals.
        var key: String = s"${order.companyId}_${order.channelCode}_-1"
        val platformUserModel = new UserStatusModel(order.companyId, order.channelCode, order.channelName, -1)
        // The thresholds are still looked up by the real channel code.
        val activeUserStartTime = DateUtil.getDaysBefore(new java.util.Date(day.getMillis), IndicatorUtil.getNewValue(indicatorDefinitionMap, order.companyId, "user", order.channelCode, "active_user", 90))
        val silenceUserStartTime = DateUtil.getDaysBefore(new java.util.Date(day.getMillis), IndicatorUtil.getNewValue(indicatorDefinitionMap, order.companyId, "user", order.channelCode, "silence_user", 180))
        val sleepUserStartTime = DateUtil.getDaysBefore(new java.util.Date(day.getMillis), IndicatorUtil.getNewValue(indicatorDefinitionMap, order.companyId, "user", order.channelCode, "sleep_user", 365))
        val loseUserStartTime = DateUtil.getDaysBefore(new java.util.Date(day.getMillis), IndicatorUtil.getNewValue(indicatorDefinitionMap, order.companyId, "user", order.channelCode, "lose_user", 365))

        /**
          * 注册未下单用户数
          */
        if (order.registerTime != null && order.firstPayOrderTime == null) {
          // From here on the flag tests repeat the per-terminal block, minus
          // newActiveToSilenceUserNum, applied to the record chosen for this channel.
          platformUserModel.setRegisterNoOrderNum(1L)
        }
        /**
          * 新客户数
          */
        if (order.firstPayOrderTime != null && order.firstPayOrderTime == order.lastPayOrderTime && order.firstPayOrderTime > activeUserStartTime) {
          platformUserModel.setNewUserNum(1L)
        }
        /**
          * 活跃客户数
          */
        if (order.lastPayOrderTime != null && order.lastPayOrderTime > activeUserStartTime && order.lastPayOrderTime != order.firstPayOrderTime) {
          platformUserModel.setActiveUserNum(1L)
        }
        /**
          * 沉默用户数
          */
        if (order.registerTime != null && order.lastPayOrderTime != null && order.lastPayOrderTime <= activeUserStartTime && order.lastPayOrderTime > silenceUserStartTime) {
          platformUserModel.setSilenceUserNum(1L)
        }
        /**
          * 新增休眠用户数
          */
        if (order.registerTime != null && order.lastPayOrderTime != null && order.lastPayOrderTime <= silenceUserStartTime && order.lastPayOrderTime > sleepUserStartTime) {
          platformUserModel.setNewSleepUserNum(1L)
        }
        /**
          * 流失用户数
          */
        if (order.registerTime != null && order.lastPayOrderTime != null && order.registerTime <= loseUserStartTime && order.lastPayOrderTime < loseUserStartTime) {
          platformUserModel.setLoseUserNum(1L)
        }

        /**
          * 新客转活跃客
          */
        if (order.registerTime != null && order.firstPayOrderTime != null && order.firstPayOrderTime > activeUserStartTime) {
          if (order.lastPayOrderTime != order.firstPayOrderTime) {
            if (order.lastPayOrderTime == dt) {
              if (order.lastSecondPayOrderTime != null) {
                if (order.lastSecondPayOrderTime != order.lastPayOrderTime) {
                  if (order.lastSecondPayOrderTime == order.firstPayOrderTime) {
                    platformUserModel.setNewUserToActiveUserNum(1L)
                  }
                } else {
                  platformUserModel.setNewUserToActiveUserNum(1L)
                }
              } else {
                platformUserModel.setNewUserToActiveUserNum(1L)
              }
            }
          }
        }

        /**
          * 新增活跃客户数
          */
        if (order.lastPayOrderTime != null) {
          if (order.lastPayOrderTime == dt) {
            if (order.lastSecondPayOrderTime != null) {
              if (order.lastSecondPayOrderTime != order.firstPayOrderTime) {
                if (order.lastSecondPayOrderTime == order.lastPayOrderTime || order.lastSecondPayOrderTime < activeUserStartTime) {
                  platformUserModel.setNewActiveUserNum(1L)
                }
              } else {
                platformUserModel.setNewActiveUserNum(1L)
              }
            } else {
              platformUserModel.setNewActiveUserNum(1L)
            }
          }
        }

        /**
          * 新增回流沉默客户数   同时等于新增流失活跃客户数---新增流失活跃客户数
          */
        if (order.lastPayOrderTime != null) {
          if (order.lastPayOrderTime == activeUserStartTime) {
            if (order.firstPayOrderTime < activeUserStartTime) {
              // As in the per-terminal block, the record counts only when its last pay sits
              // exactly on the active cutoff day.
              platformUserModel.setNewLoseActiveNum(1L)
              platformUserModel.setNewIncreaseSilenceUserNum(1L)
            }
          }
        }
        /**
          * 新增沉默转活跃客户数
          */
        if (order.lastPayOrderTime != null && order.lastSecondPayOrderTime != null) {
          if (order.lastPayOrderTime == dt) {
            if (order.firstPayOrderTime < activeUserStartTime) {
              if (order.lastSecondPayOrderTime < activeUserStartTime) {
                platformUserModel.setNewSilenceToActiveUserNum(1L)
              }
            }
          }
        }
        /**
          * 净增休眠数
          */
        if (order.lastPayOrderTime != null) {
          if (order.lastPayOrderTime == silenceUserStartTime) {
            platformUserModel.setNewIncreaseSleepUserNum(1L)
          }
        }
        /**
          * 唤醒用户数
          */
        if (order.registerTime != null && order.lastPayOrderTime != null && order.registerTime <= silenceUserStartTime) {
          if (order.lastPayOrderTime == dt) {
            platformUserModel.setRouseUserNum(1L)
          }
        }
        /**
          * 净增流失用户数
          */
        if (order.lastPayOrderTime != null) {
          if (order.lastPayOrderTime == loseUserStartTime) {
            if (order.registerTime != null && order.registerTime < loseUserStartTime) {
              platformUserModel.setNewIncreaseLoseUserNum(1L)
            }
          }
        }
        /**
          * 赎回用户数
          */
        if (order.registerTime != null && order.lastPayOrderTime != null && order.registerTime < loseUserStartTime) {
          if (order.lastPayOrderTime == dt) {
            // Redeem is decided from the single chosen record, so a user counts once per channel
            // however many terminals paid today.
            platformUserModel.setRedeemUserNum(1L)
          }
        }
        (key, platformUserModel)
      })

    /**
      * 实现 公司 终端 （全渠道）的匹配
      */
    val companyTerminalRdd = userOrderRecordRdd.map(row => {
      // The same pick, this time across channels per company, user and terminal.
      var key: String = s"${row._2.companyId}_${row._2.userId}_${row._2.terminalSource}"
      (key, row._2)
    }).reduceByKey((a, b) => {
      if (a.lastPayOrderTime != null && (b.lastPayOrderTime == null || !(a.lastPayOrderTime < b.lastPayOrderTime))) {
        a
      } else {
        b
      }
    })
      .map(line => {
        val order = line._2
        // -1 stands for all channels, and the model's channel name is null.
        var key: String = s"${order.companyId}_-1_${order.terminalSource}"
        val platformUserModel = new UserStatusModel(order.companyId, "-1", null, order.terminalSource)
        // The thresholds are looked up with channel -1, not with any real channel code.
        val activeUserStartTime = DateUtil.getDaysBefore(new java.util.Date(day.getMillis), IndicatorUtil.getNewValue(indicatorDefinitionMap, order.companyId, "user", "-1", "active_user", 90))
        val silenceUserStartTime = DateUtil.getDaysBefore(new java.util.Date(day.getMillis), IndicatorUtil.getNewValue(indicatorDefinitionMap, order.companyId, "user", "-1", "silence_user", 180))
        val sleepUserStartTime = DateUtil.getDaysBefore(new java.util.Date(day.getMillis), IndicatorUtil.getNewValue(indicatorDefinitionMap, order.companyId, "user", "-1", "sleep_user", 365))
        val loseUserStartTime = DateUtil.getDaysBefore(new java.util.Date(day.getMillis), IndicatorUtil.getNewValue(indicatorDefinitionMap, order.companyId, "user", "-1", "lose_user", 365))

        /**
          * 注册未下单用户数
          */
        if (order.registerTime != null && order.firstPayOrderTime == null) {
          // The flag tests repeat the per-terminal block on the record chosen for this terminal.
          platformUserModel.setRegisterNoOrderNum(1L)
        }
        /**
          * 新客户数
          */
        if (order.firstPayOrderTime != null && order.firstPayOrderTime == order.lastPayOrderTime && order.firstPayOrderTime > activeUserStartTime) {
          platformUserModel.setNewUserNum(1L)
        }
        /**
          * 活跃客户数
          */
        if (order.lastPayOrderTime != null && order.lastPayOrderTime > activeUserStartTime && order.lastPayOrderTime != order.firstPayOrderTime) {
          platformUserModel.setActiveUserNum(1L)
        }
        /**
          * 沉默用户数
          */
        if (order.registerTime != null && order.lastPayOrderTime != null && order.lastPayOrderTime <= activeUserStartTime && order.lastPayOrderTime > silenceUserStartTime) {
          platformUserModel.setSilenceUserNum(1L)
        }
        /**
          * 新增休眠用户数
          */
        if (order.registerTime != null && order.lastPayOrderTime != null && order.lastPayOrderTime <= silenceUserStartTime && order.lastPayOrderTime > sleepUserStartTime) {
          platformUserModel.setNewSleepUserNum(1L)
        }
        /**
          * 流失用户数
          */
        if (order.registerTime != null && order.lastPayOrderTime != null && order.registerTime <= loseUserStartTime && order.lastPayOrderTime < loseUserStartTime) {
          platformUserModel.setLoseUserNum(1L)
        }

        /**
          * 新客转活跃客
          */
        if (order.registerTime != null && order.firstPayOrderTime != null && order.firstPayOrderTime > activeUserStartTime) {
          if (order.lastPayOrderTime != order.firstPayOrderTime) {
            if (order.lastPayOrderTime == dt) {
              if (order.lastSecondPayOrderTime != null) {
                if (order.lastSecondPayOrderTime != order.lastPayOrderTime) {
                  if (order.lastSecondPayOrderTime == order.firstPayOrderTime) {
                    platformUserModel.setNewUserToActiveUserNum(1L)
                  }
                } else {
                  platformUserModel.setNewUserToActiveUserNum(1L)
                }
              } else {
                platformUserModel.setNewUserToActiveUserNum(1L)
              }
            }
          }
        }

        /**
          * 新增活跃客户数
          */
        if (order.lastPayOrderTime != null) {
          if (order.lastPayOrderTime == dt) {
            if (order.lastSecondPayOrderTime != null) {
              if (order.lastSecondPayOrderTime != order.firstPayOrderTime) {
                if (order.lastSecondPayOrderTime == order.lastPayOrderTime || order.lastSecondPayOrderTime < activeUserStartTime) {
                  platformUserModel.setNewActiveUserNum(1L)
                }
              } else {
                platformUserModel.setNewActiveUserNum(1L)
              }
            } else {
              platformUserModel.setNewActiveUserNum(1L)
            }
          }
        }

        /**
          * 新增回流沉默客户数   同时等于新增流失活跃客户数---新增流失活跃客户数
          */
        if (order.lastPayOrderTime != null) {
          if (order.lastPayOrderTime == activeUserStartTime) {
            if (order.firstPayOrderTime < activeUserStartTime) {
              platformUserModel.setNewLoseActiveNum(1L)
              platformUserModel.setNewIncreaseSilenceUserNum(1L)
            }
          }
        }
        /**
          * 新增沉默转活跃客户数
          */
        if (order.lastPayOrderTime != null && order.lastSecondPayOrderTime != null) {
          if (order.lastPayOrderTime == dt) {
            if (order.firstPayOrderTime < activeUserStartTime) {
              if (order.lastSecondPayOrderTime < activeUserStartTime) {
                platformUserModel.setNewSilenceToActiveUserNum(1L)
              }
            }
          }
        }
        /**
          * 净增休眠数
          */
        if (order.lastPayOrderTime != null) {
          if (order.lastPayOrderTime == silenceUserStartTime) {
            platformUserModel.setNewIncreaseSleepUserNum(1L)
          }
        }
        /**
          * 唤醒用户数
          */
        if (order.registerTime != null && order.lastPayOrderTime != null && order.registerTime <= silenceUserStartTime) {
          if (order.lastPayOrderTime == dt) {
            // A user counts once per terminal here, however many channels paid today.
            platformUserModel.setRouseUserNum(1L)
          }
        }
        /**
          * 净增流失用户数
          */
        if (order.lastPayOrderTime != null) {
          if (order.lastPayOrderTime == loseUserStartTime) {
            if (order.registerTime != null && order.registerTime < loseUserStartTime) {
              platformUserModel.setNewIncreaseLoseUserNum(1L)
            }
          }
        }
        /**
          * 赎回用户数
          */
        if (order.registerTime != null && order.lastPayOrderTime != null && order.registerTime < loseUserStartTime) {
          if (order.lastPayOrderTime == dt) {
            platformUserModel.setRedeemUserNum(1L)
          }
        }
        (key, platformUserModel)
      })

    /**
      * 实现 公司 (全渠道) (全终端)的匹配
      */
    val companyRdd = userOrderRecordRdd.map(row => {
      // One record per company and user across all channels and terminals, using the same
      // latest-last-pay pick.
      var key: String = s"${row._2.companyId}_${row._2.userId}"
      (key, row._2)
    })
      .reduceByKey((a, b) => {
        if (a.lastPayOrderTime != null && (b.lastPayOrderTime == null || !(a.lastPayOrderTime < b.lastPayOrderTime))) {
          a
        } else {
          b
        }
      })
      .map(line => {
        val order = line._2
        // The key is the company followed by -1 for both channel and terminal.
        var key: String = s"${order.companyId}_-1_-1"
        val platformUserModel = new UserStatusModel(order.companyId, "-1", null, -1)
        // Channel -1 is used for the lookups, as in the all-channel grain.
        val activeUserStartTime = DateUtil.getDaysBefore(new java.util.Date(day.getMillis), IndicatorUtil.getNewValue(indicatorDefinitionMap, order.companyId, "user", "-1", "active_user", 90))
        val silenceUserStartTime = DateUtil.getDaysBefore(new java.util.Date(day.getMillis), IndicatorUtil.getNewValue(indicatorDefinitionMap, order.companyId, "user", "-1", "silence_user", 180))
        val sleepUserStartTime = DateUtil.getDaysBefore(new java.util.Date(day.getMillis), IndicatorUtil.getNewValue(indicatorDefinitionMap, order.companyId, "user", "-1", "sleep_user", 365))
        val loseUserStartTime = DateUtil.getDaysBefore(new java.util.Date(day.getMillis), IndicatorUtil.getNewValue(indicatorDefinitionMap, order.companyId, "user", "-1", "lose_user", 365))

        /**
          * 注册未下单用户数
          */
        if (order.registerTime != null && order.firstPayOrderTime == null) {
          // The flag tests repeat the per-terminal block on the single record chosen per user.
          platformUserModel.setRegisterNoOrderNum(1L)
        }
        /**
          * 新客户数
          */
        if (order.firstPayOrderTime != null && order.firstPayOrderTime == order.lastPayOrderTime && order.firstPayOrderTime > activeUserStartTime) {
          platformUserModel.setNewUserNum(1L)
        }
        /**
          * 活跃客户数
          */
        if (order.lastPayOrderTime != null && order.lastPayOrderTime > activeUserStartTime && order.lastPayOrderTime != order.firstPayOrderTime) {
          platformUserModel.setActiveUserNum(1L)
        }
        /**
          * 沉默用户数
          */
        if (order.registerTime != null && order.lastPayOrderTime != null && order.lastPayOrderTime <= activeUserStartTime && order.lastPayOrderTime > silenceUserStartTime) {
          platformUserModel.setSilenceUserNum(1L)
        }
        /**
          * 新增休眠用户数
          */
        if (order.registerTime != null && order.lastPayOrderTime != null && order.lastPayOrderTime <= silenceUserStartTime && order.lastPayOrderTime > sleepUserStartTime) {
          platformUserModel.setNewSleepUserNum(1L)
        }
        /**
          * 流失用户数
          */
        if (order.registerTime != null && order.lastPayOrderTime != null && order.registerTime <= loseUserStartTime && order.lastPayOrderTime < loseUserStartTime) {
          platformUserModel.setLoseUserNum(1L)
        }

        /**
          * 新客转活跃客
          */
        if (order.registerTime != null && order.firstPayOrderTime != null && order.firstPayOrderTime > activeUserStartTime) {
          if (order.lastPayOrderTime != order.firstPayOrderTime) {
            if (order.lastPayOrderTime == dt) {
              if (order.lastSecondPayOrderTime != null) {
                if (order.lastSecondPayOrderTime != order.lastPayOrderTime) {
                  if (order.lastSecondPayOrderTime == order.firstPayOrderTime) {
                    platformUserModel.setNewUserToActiveUserNum(1L)
                  }
                } else {
                  platformUserModel.setNewUserToActiveUserNum(1L)
                }
              } else {
                platformUserModel.setNewUserToActiveUserNum(1L)
              }
            }
          }
        }

        /**
          * 新增活跃客户数
          */
        if (order.lastPayOrderTime != null) {
          if (order.lastPayOrderTime == dt) {
            if (order.lastSecondPayOrderTime != null) {
              if (order.lastSecondPayOrderTime != order.firstPayOrderTime) {
                if (order.lastSecondPayOrderTime == order.lastPayOrderTime || order.lastSecondPayOrderTime < activeUserStartTime) {
                  platformUserModel.setNewActiveUserNum(1L)
                }
              } else {
                platformUserModel.setNewActiveUserNum(1L)
              }
            } else {
              platformUserModel.setNewActiveUserNum(1L)
            }
          }
        }

        /**
          * 新增回流沉默客户数   同时等于新增流失活跃客户数---新增流失活跃客户数
          */
        if (order.lastPayOrderTime != null) {
          if (order.lastPayOrderTime == activeUserStartTime) {
            if (order.firstPayOrderTime < activeUserStartTime) {
              platformUserModel.setNewLoseActiveNum(1L)
              platformUserModel.setNewIncreaseSilenceUserNum(1L)
            }
          }
        }
        /**
          * 新增沉默转活跃客户数
          */
        if (order.lastPayOrderTime != null && order.lastSecondPayOrderTime != null) {
          if (order.lastPayOrderTime == dt) {
            if (order.firstPayOrderTime < activeUserStartTime) {
              if (order.lastSecondPayOrderTime < activeUserStartTime) {
                platformUserModel.setNewSilenceToActiveUserNum(1L)
              }
            }
          }
        }
        /**
          * 净增休眠数
          */
        if (order.lastPayOrderTime != null) {
          if (order.lastPayOrderTime == silenceUserStartTime) {
            platformUserModel.setNewIncreaseSleepUserNum(1L)
          }
        }
        /**
          * 唤醒用户数
          */
        if (order.registerTime != null && order.lastPayOrderTime != null && order.registerTime <= silenceUserStartTime) {
          if (order.lastPayOrderTime == dt) {
            platformUserModel.setRouseUserNum(1L)
          }
        }
        /**
          * 净增流失用户数
          */
        if (order.lastPayOrderTime != null) {
          if (order.lastPayOrderTime == loseUserStartTime) {
            if (order.registerTime != null && order.registerTime < loseUserStartTime) {
              platformUserModel.setNewIncreaseLoseUserNum(1L)
            }
          }
        }
        /**
          * 赎回用户数
          */
        if (order.registerTime != null && order.lastPayOrderTime != null && order.registerTime < loseUserStartTime) {
          if (order.lastPayOrderTime == dt) {
            // At this grain every counter counts each user at most once per company.
            platformUserModel.setRedeemUserNum(1L)
          }
        }
        (key, platformUserModel)
      })

    // The four grains differ in their keys only through the -1 placeholders, so the sum merges
    // models of the same grain. A real channel code of -1 or a terminal source of -1 would share a
    // key with a rollup row.
    companyChannelTerminalRdd.union(companyChannelRdd).union(companyTerminalRdd).union(companyRdd)
      .reduceByKey((a, b) => {
        // Identity comes from a. This constructor call passes fourteen counters, and the two not
        // among them are summed by the setters below, so a new counter needs handling in one of
        // the two places.
        val model = new UserStatusModel(a.getCompanyId, a.getChannelCode, a.getChannelName, a.getTerminalSource,
          a.getNewUserNum + b.getNewUserNum,
          a.getActiveUserNum + b.getActiveUserNum,
          a.getSilenceUserNum + b.getSilenceUserNum,
          a.getNewSleepUserNum + b.getNewSleepUserNum,
          a.getLoseUserNum + b.getLoseUserNum,
          a.getRouseUserNum + b.getRouseUserNum,
          a.getRedeemUserNum + b.getRedeemUserNum,
          a.getNewUserToActiveUserNum + b.getNewUserToActiveUserNum,
          a.getNewActiveUserNum + b.getNewActiveUserNum,
          a.getNewLoseActiveNum + b.getNewLoseActiveNum,
          a.getNewIncreaseSilenceUserNum + b.getNewIncreaseSilenceUserNum,
          a.getNewSilenceToActiveUserNum + b.getNewSilenceToActiveUserNum,
          a.getNewIncreaseSleepUserNum + b.getNewIncreaseSleepUserNum,
          a.getNewIncreaseLoseUserNum + b.getNewIncreaseLoseUserNum)
        model.setRegisterNoOrderNum(a.getRegisterNoOrderNum + b.getRegisterNoOrderNum)
        model.setNewActiveToSilenceUserNum(a.getNewActiveToSilenceUserNum + b.getNewActiveToSilenceUserNum)
        model

      }).map(line => {
      // The key is rebuilt from the model in the same company_channel_terminal format used by the
      // map stages, so the keys are unchanged.
      val key: String = s"${line._2.getCompanyId.longValue()}_${line._2.getChannelCode}_${line._2.getTerminalSource}"
      (key, line._2)
    })
  }


  /**
    * 计算七日注册的下单用户信息
    */
  def calcSevenDayCreateOrderUserRdd(userOrderRecordRdd: RDD[(String, UserLastOrder)], indicatorDefinitionMap: mutable.Map[String, IndicatorUtil.IndicatorDefinition], day: DateTime): RDD[(String, UserLastOrder)] = {
    // A record is kept only when its registration day equals the cutoff from
    // IndicatorUtil.getValue with the fixed b2b channel argument. Only users registered exactly on
    // that cutoff day pass, not every day of a range.
    val result = userOrderRecordRdd.filter(line => {
      // The lookup runs per record, so each company gets its own configured day count.
      val sevenDayRegisterStartTime = DateUtil.getDaysBefore(new java.util.Date(day.getMillis), IndicatorUtil.getValue(indicatorDefinitionMap, line._2.companyId, "user", "b2b", "register_seven_days", 7))
      line._2.registerTime == sevenDayRegisterStartTime
    }).map(line => {
      // The key has the same format as the input key, so results can be joined back to
      // getUserOrderRecordRdd output.
      val key: String = s"${line._2.companyId}_${line._2.userId}_${line._2.channelCode}_${line._2.terminalSource}"
      (key, new BIUserStatusDaily.UserLastOrder(line._2.companyId, line._2.userId, line._2.channelCode, line._2.channelName, line._2.terminalSource, line._2.lastCreateOrderTime, line._2.lastPayOrderTime, null, null, line._2.lastLogisticsOrderTime, line._2.registerTime))
    })

    // Returns the filtered, rebuilt records without merging, since the input already has one per
    // key.
    result
  }

}
