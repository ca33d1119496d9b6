/*
 * Groups integer codes for terminal source, traffic source and type, page events, and guide,
 * add-to-cart and order-submission sources as vals on one object. Codes repeat across groups, for
 * example 1 and 99, so a value only has meaning alongside its field.
 */
package com.calvatro.horse.spark.common

object Dict {
  val terminal_source_pc = 1
  val terminal_source_h5 = 2
  val terminal_source_android = 8
  /**
   * Terminal codes are not in declaration order: ios is 4 while android is 8.
   */
  val terminal_source_ios = 4
  val terminal_source_tv = 5
  val terminal_source_applet = 9
  val terminal_source_other = 99
  val flow_source_direct = 1
  val flow_source_baidu = 2
  val flow_source_weixin = 3
  val flow_source_weibo = 4
  val flow_source_zhifubao = 5
  val flow_source_bing = 6
  val flow_source_sogou = 7
  val flow_source_google = 8
  val flow_source_other = 99
  val flow_type_direct = 1
  val flow_type_search = 2
  val flow_type_ad = 3
  val flow_type_share = 4
  val flow_type_other = 99
  val order_inner_source_point = 101
  /**
   * Event codes are sparse, so 3, 5 and other gaps have no name here.
   */
  val home_page_event_name = 0
  val search_event_name = 1
  val detail_page_event_name = 2
  val add_cart_event_name = 4
  val submit_order_event_name = 6
  val pay_order_event_name = 7
  val buy_now_event_name = 15
  val recommended_module_exposure = 17
  val guide_source_search = 1 //引导来源：搜索
  val guide_source_category = 2 //引导来源：分类
  val guide_source_home_page = 3 //引导来源：首页
  val guide_source_recommend_module = 4 //引导来源：推荐模块
  val add_cart_source_detail = 1 //加购物车来源：详情页
  val add_cart_source_search = 2 //加购物车来源：搜索
  val submit_order_by_detail = 1 //订单提交方式:详情页直接下单
  val submit_order_by_cart = 2 //订单提交方式:购物车下单

}
