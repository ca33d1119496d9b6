package com.calvatro.horse.spark.dr.callback

/**
 * Amounts, order time and the detail list are plain Strings, not numbers or dates, so their format
 * is unchecked here.
 */
case class UserBaseInfoBean(
    storeId: Long,
    userId: Long,            //用户id
    pastYearOrderCount:Long, //近一年购买次数
    latestOrderTime: String, //最近一次购买时间
    mobile: String,          //手机号
    orderTotalCount: Long,   //总交易单数
    orderTotalAmount: String,//总消费金额
    orderPct:String,
    mpDetailList: String,    //商品明细列表
    userName: String,        //用户名称
    userNameSearch: String,  //用户名称搜索
    diseaseLabel: String,    //疾病标签
    channelId: Long          //渠道ID
                        )
