-- Hive tables of the ads database: text, fields split by \u0001, partitioned as SQLUtil writes them (env, and dt where
-- the job passes one). Columns in the order the job writes its DataFrame.
CREATE DATABASE IF NOT EXISTS ads;

-- UserProfileWriter (read by dr.callback)
CREATE TABLE IF NOT EXISTS ads.ads_temp_user_profile_export (
  user_profile_id string, user_id bigint, insight_face_id string, company_id bigint, mobile string, weixin string,
  qq string, weibo string, email string, guid string, gender double, age int, age_level int, user_level int,
  user_type int, city string, province string, province_keyword string, area_name_search string,
  user_profession string, user_identity string, user_life_cycle int, is_active int, is_silence int, pay_type int,
  all_pay_type string, terminal_source int, all_terminal_source string, purchase_level int,
  recent_trade_time string, recent_trade_mon double, recent_trade_mp_num int, recent_trade_store_id bigint,
  rec_one_week_tra_cou int, rec_one_week_tra_mon double, rec_one_week_tra_mon_round bigint,
  rec_one_week_avg_mon double, rec_one_week_tra_mp_num int, rec_one_mon_tra_cou int, rec_one_mon_tra_mon double,
  rec_one_mon_tra_mon_round bigint, rec_one_mon_avg_mon double, rec_one_mon_tra_mp_num int,
  rec_thr_mon_tra_cou int, rec_thr_mon_tra_mon double, rec_thr_mon_tra_mon_round bigint,
  rec_thr_mon_avg_mon double, rec_thr_mon_tra_mp_num int, rec_six_mon_tra_cou int, rec_six_mon_tra_mon double,
  rec_six_mon_tra_mon_round bigint, rec_six_mon_avg_mon double, rec_six_mon_tra_mp_num int, rec_one_year_tra_cou int,
  rec_one_year_tra_mon double, rec_one_year_tra_mon_round bigint, rec_one_year_avg_mon double,
  rec_one_year_tra_mp_num int, total_tra_cou int, total_tra_mon double, total_tra_mon_round bigint,
  total_avg_mon double, total_tra_mp_num int, prefer_week int, prefer_period int, category_label string,
  category_label_weight string, brand_label string, brand_label_weight string, other_label string,
  other_label_weight string, refund_order_num int, refund_order_amount double, refund_reason string,
  refund_type string, is_new_customer int, create_order_num int, create_order_amount double,
  recent_create_order_time string, total_unit_price double, rating_level string, is_content_add int,
  promotion_id_search string, promotion_type_search string, create_order_mp_search string,
  pay_order_mp_search string, order_payment_status string, down_balance_price_status string,
  categoryId_label string, brandId_label string, pay_categoryId_label string, pay_brandId_label string,
  channel string, user_topic1 string, user_topic2 string, user_topic3 string, user_topic4 string,
  user_topic5 string, user_topic6 string, user_topic7 string, user_topic8 string, user_topic9 string,
  user_topic10 string, user_topic11 string, user_topic12 string, user_topic13 string, user_topic14 string,
  user_topic15 string, user_topic16 string, user_topic17 string, user_topic18 string, user_topic19 string,
  user_topic20 string, medical_desease string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- read by BIWarehouseStockBatchRecordInc: the batches of each stock journal record
CREATE TABLE IF NOT EXISTS ads.im_warehouse_stock_batch_journal_record_inc (
  id bigint, im_warehouse_stock_journal_record_id bigint, target_stock_num decimal(12,4), batch_id bigint,
  batch_code string, produce_time string, due_date string, manufacturer string, produce_batch string,
  batch_create_time string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- CrawlerDataAnalyze
CREATE TABLE IF NOT EXISTS ads.ads_crawler_data_analyze (
  oppon_site_id int, company_id bigint, store_id bigint, store_name string, category_name string, category_id bigint,
  product_id bigint, product_name string, merchant_id bigint, merchant_name string, price_min_value double,
  price_max_value double, price_volatility_value double, current_price double, sale_min_value double,
  sale_max_value double, sale_volatility_value double, comment_num double
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BISerachKeyWords (-1 and null names: rolled up over that dimension)
CREATE TABLE IF NOT EXISTS ads.ads_search_keyword_daily (
  company_id bigint, terminal_source int, terminal_source_name string, channel_code string, channel_name string,
  merchant_id bigint, merchant_name string, store_id bigint, store_name string, keyword string, keyword_pv bigint,
  keyword_uv bigint, search_to_detail_pv bigint, search_to_detail_uv bigint, search_to_cart_pv bigint,
  search_to_cart_uv bigint, create_order_num bigint, create_order_user_num bigint, pay_order_num bigint,
  pay_user_num bigint, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIGrowthAndMemberLevelDistirbutionDaily
CREATE TABLE IF NOT EXISTS ads.ads_growth_member_level_distribution_daily (
  company_id bigint, growth_range_str string, member_level_id bigint, member_level_name string,
  balance_growth decimal(28,2), user_count bigint, avg_growth decimal(28,4), register_level_up_avg_days double,
  level_up_from_last_level_avg_days double, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIPageAnalysisDaily (channel_code '-1': all channels; page_stay_time in minutes per visitor)
CREATE TABLE IF NOT EXISTS ads.ads_page_analysis_daily (
  company_id bigint, channel_code string, channel_name string, page_link string, page_id bigint, page_name string,
  page_type int, page_pv bigint, page_uv bigint, page_click_pv bigint, page_click_uv bigint, page_stay_time double,
  data_dt string, merchant_id bigint, merchant_name string, store_id bigint, store_name string, terminal_source int,
  terminal_source_name string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIPageModuleAnalysisDaily (box_x, box_y: the grid cell of the clicks)
CREATE TABLE IF NOT EXISTS ads.ads_page_module_analysis_daily (
  company_id bigint, channel_code string, channel_name string, page_id bigint, page_type int, box_x int, box_y int,
  module_pv bigint, module_uv bigint, module_click_pv bigint, module_click_uv bigint, data_dt string,
  merchant_id bigint, merchant_name string, store_id bigint, store_name string, terminal_source int,
  terminal_source_name string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIUserBehaviorRetention
CREATE TABLE IF NOT EXISTS ads.ads_user_behavior_retention (
  terminal_source int, province_code string, city_code string, area_code string, channel_code string,
  company_id bigint, logindate string, first_day string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIUserRetention and BIUserRetentionInc (BIUserRetentionInc reads its partition of the day before). BIUserBehaviorRetention
-- writes other columns (terminal_source, event_name, province_code, city_code, area_code, channel_code, company_id,
-- num, dt) into its own dt partitions of this table.
CREATE TABLE IF NOT EXISTS ads.ads_user_behavior_ev_statis (
  terminal_source int, province_code string, city_code string, area_code string, channel_code string,
  company_id bigint, start_date string, start_event int, end_date string, end_event int, return_visit_num bigint,
  regis_user_num bigint, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BiUserOrderRetentionInc (period_type 1 week, 2 month, 3 season, 4 year); it reads its own earlier partitions
CREATE TABLE IF NOT EXISTS ads.ads_user_order_retention_inc (
  company_id bigint, user_id bigint, new_order_date string, period_type int, new_order_start_date string,
  new_order_end_date string, start_date string, end_date string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BiUserOrderRetentionStatis
CREATE TABLE IF NOT EXISTS ads.ads_user_order_retention_statis (
  period_type int, start_date string, end_date string, new_order_start_date string, new_order_end_date string,
  new_order_user_num bigint, order_user_num bigint, company_id bigint, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BiUserVisitRetentionInc (period_type as above); it reads its own earlier partitions
CREATE TABLE IF NOT EXISTS ads.ads_user_visit_retention_inc (
  company_id bigint, user_id bigint, register_time string, period_type int, new_visit_start_date string,
  new_visit_end_date string, start_date string, end_date string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BiUserVisitRetentionStatis
CREATE TABLE IF NOT EXISTS ads.ads_user_visit_retention_statis (
  period_type int, start_date string, end_date string, new_visit_start_date string, new_visit_end_date string,
  new_visit_user_num bigint, visit_user_num bigint, company_id bigint, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BITotalDaily (terminal_source, channel_code, merchant_id, store_id -1: rolled up); read by BIIndicatorWarningTrackDaily
CREATE TABLE IF NOT EXISTS ads.ads_total_daily (
  pv bigint, uv bigint, two_hop_num_uv bigint, two_hop_num_pv bigint, search_uv bigint, search_order_uv bigint,
  sale_user_num bigint, sale_order_uv bigint, repeat_user_num bigint, direct_access_uv bigint, detail_uv bigint,
  order_user_num bigint, category_uv bigint, category_order_uv bigint, cart_uv bigint, order_num bigint,
  order_amount decimal(28,2), sale_order_num bigint, sale_amount decimal(28,2), sale_mp_num bigint,
  return_order_num bigint, return_order_amount decimal(28,2), cancel_order_num bigint,
  cancel_order_amount decimal(28,2), new_sale_user_sale_num bigint, new_sale_user_sale_amount decimal(28,2),
  order_item_num bigint, order_repeat_num bigint, order_repeat_amount decimal(28,2), new_sale_user_num bigint,
  purchase_total_amount decimal(28,2), order_item_repeat_amount decimal(28,2), order_item_repeat_mp_num bigint,
  order_item_repeat_num bigint, no_sale_sku_num bigint, terminal_source int, channel_code string, merchant_id bigint,
  merchant_name string, store_id bigint, store_name string, company_id bigint, org_flag int, data_dt string,
  sale_sku_num bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIIndicatorWarningTrackDaily (merchant_id, store_id -1: company level)
CREATE TABLE IF NOT EXISTS ads.ads_indicator_warning_track_daily (
  company_id bigint, merchant_id bigint, merchant_name string, store_id bigint, store_name string,
  setting_role string, effective_role string, indicator_code string, red_num bigint, alert_num bigint,
  indicator_value decimal(18,2), redline_value decimal(18,2), alertline_value decimal(18,2), data_type string,
  warning_mailbox string, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIOrderDaily (dr.order); read by BITotalDaily
CREATE TABLE IF NOT EXISTS ads.ads_order_daily (
  company_id bigint, merchant_id bigint, merchant_name string, store_id bigint, store_name string, channel_code string,
  channel_name string, terminal_source int, order_num bigint, order_amount decimal(18,2), sale_order_num bigint,
  sale_amount decimal(18,2), sale_mp_num bigint, return_order_num bigint, return_order_amount decimal(18,2),
  cancel_order_num bigint, cancel_order_amount decimal(18,2), new_sale_user_sale_num bigint,
  new_sale_user_sale_amount decimal(18,2), order_item_num bigint, order_repeat_num bigint,
  order_repeat_amount decimal(18,2), order_item_repeat_num bigint, order_item_repeat_amount decimal(18,2),
  order_item_repeat_mp_num bigint, data_dt string, purchase_total_amount decimal(18,2), staff_nums int,
  business_area decimal(18,2), rent decimal(18,2)
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- OrderTrackDaily (dr.order); read by BIIndicatorWarningTrackDaily
CREATE TABLE IF NOT EXISTS ads.ads_order_track_daily (
  company_id bigint, merchant_id bigint, merchant_name string, store_id bigint, store_name string, order_num bigint,
  sale_order_num bigint, overtime_order_num bigint, total_order_time bigint, shop_cancel_order_num bigint,
  pack_goods_time bigint, pack_goods_order_num bigint, overtime_pack_goods_order_num bigint,
  pack_goods_suspend_order_num bigint, delivery_time bigint, delivery_order_num bigint,
  overtime_delivery_order_num bigint, return_num bigint, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIOrderAreaMapDaily (address_type 0: receiving address, 1: where the order was made)
CREATE TABLE IF NOT EXISTS ads.ads_order_area_daily (
  company_id bigint, channel_code string, channel_name string, terminal_source int, sale_order_num bigint,
  sale_order_amount decimal(18,2), sale_user_num bigint, province_code string, province_name string, city_code string,
  city_name string, region_code string, region_name string, address_type string, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIOrderReturnDaily (merchant_id, store_id -1 and channel_code '-1': rolled up)
CREATE TABLE IF NOT EXISTS ads.ads_order_return_daily (
  company_id bigint, merchant_id bigint, merchant_name string, store_id bigint, store_name string, channel_code string,
  channel_name string, return_order_num bigint, return_order_amount decimal(18,2), return_complete_order_num bigint,
  return_complete_order_amount decimal(18,2), return_mp_num bigint, return_cancel_order_num bigint,
  return_wait_audit_order_num bigint, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIOrderReturnRankDaily (data_type: return_reason, area, merchant, store, category, brand; top ten per roll-up)
CREATE TABLE IF NOT EXISTS ads.ads_order_return_rank_daily (
  company_id bigint, merchant_id bigint, merchant_name string, store_id bigint, store_name string, channel_code string,
  channel_name string, data_type string, key string, value bigint, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIPointMPTradeAnalysis
CREATE TABLE IF NOT EXISTS ads.ads_point_mp_trade_daily (
  company_id bigint, store_mp_id bigint, mp_name string, brand_id bigint, brand_name string, category_id bigint,
  category_name string, first_category_id bigint, first_category_name string, second_category_id bigint,
  second_category_name string, third_category_id bigint, third_category_name string, sales_num bigint,
  sales_point decimal(18,2), origin_point bigint, origin_amount decimal(18,2), sales_amount decimal(18,2),
  exchange_total_num bigint, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIMerchantProductDaily (dr.mp). Its readers (dr.promotion, dr.mp, salesprediction) call the column it writes as
-- sales_num sale_mp_num. BICategoryDaily reads order_mp_num, which no job writes (null).
CREATE TABLE IF NOT EXISTS ads.ads_merchant_product_daily (
  id bigint, product_id bigint, chinese_name string, english_name string, bar_code string, code string,
  type_of_product int, category_id bigint, category_name string, category_code string, full_id_path string,
  full_name_path string, first_category_id string, first_category_name string, brand_id bigint, brand_name string,
  brand_alias string, brand_code string, merchant_id bigint, merchant_code string, merchant_name string,
  company_id bigint, outer_source string, terminal_source int, inner_source int, guide_source int, pv bigint,
  uv bigint, sales_amount decimal(18,2), sale_amount decimal(18,2), sale_mp_num bigint, sales_order_num bigint,
  conversions_rates double, data_dt string, sale_user_num bigint, user_repeat_purchase_order_num bigint,
  add_cart_num bigint, remove_cart_num bigint, favorite_sku_num bigint, share_sku_num bigint, is_visited int,
  channel_code string, channel_name string, store_id bigint, store_name string, purchase_total_amount decimal(18,2),
  rating_user_count bigint, positive_count bigint, second_category_id string, second_category_name string,
  third_category_id string, third_category_name string, mmp_id bigint, order_sales_num bigint,
  order_sales_order_num bigint, no_promotion_sale_count bigint, product_price_original decimal(18,2), return_num bigint,
  return_order_num bigint, no_promotion_sale_amount decimal(18,2), order_user_num bigint, discount_amount decimal(18,2),
  return_order_amount decimal(18,2), prom_sale_user_num bigint, rating_count bigint, point_mp_sales_num bigint,
  parent_id bigint, order_mp_num bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIPromotionMpAffectCalcDaily (org_flag 1 channel, 2 merchant, 3 store; calc_date_type 0 before, 1 during, 2 after
-- the promotion); read by BIPromotionDaily and BIOrgPromotionDaily
CREATE TABLE IF NOT EXISTS ads.ads_promotion_mp_affect_calc_daily (
  promotion_id bigint, merchant_id bigint, store_id bigint, channel_code string, company_id bigint, pv bigint,
  uv bigint, sales_order_num bigint, sales_amount decimal(18,2), purchase_total_amount decimal(18,2),
  other_sales_amount decimal(18,2), new_user_num bigint, order_user_num bigint, org_flag string, data_type string,
  calc_dt string, calc_date_type string, sales_num bigint, create_order_user_num bigint, discount_amount decimal(18,2),
  promotion_pay_order_amount decimal(18,2)
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIPromotionUserAffectCalcDaily; read by BIPromotionDaily and BIOrgPromotionDaily
CREATE TABLE IF NOT EXISTS ads.ads_promotion_user_affect_calc_daily (
  promotion_id bigint, merchant_id bigint, store_id bigint, channel_code string, company_id bigint, pv bigint,
  uv bigint, sales_order_num bigint, sales_amount decimal(18,2), purchase_total_amount decimal(18,2),
  other_sales_amount decimal(18,2), new_user_num bigint, order_user_num bigint, org_flag string, data_type string,
  calc_dt string, calc_date_type string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIPromotionUserMerchantAffectCalcDaily; read by BIPromotionDaily and BIOrgPromotionDaily
CREATE TABLE IF NOT EXISTS ads.ads_promotion_user_merchant_affect_calc_daily (
  promotion_id bigint, merchant_id bigint, store_id bigint, channel_code string, company_id bigint, pv bigint,
  uv bigint, sales_order_num bigint, sales_amount decimal(18,2), purchase_total_amount decimal(18,2),
  other_sales_amount decimal(18,2), new_user_num bigint, order_user_num bigint, org_flag string, data_type string,
  calc_dt string, calc_date_type string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIPromotionTotalDaily (prom_type null: all promotions of the company); columns named as BIPromotionDaily reads them
CREATE TABLE IF NOT EXISTS ads.ads_promotion_total_daily (
  promotion_create_user_num bigint, promotion_create_order_num bigint, promotion_create_order_amount decimal(18,2),
  prom_sale_user_num bigint, prom_sale_order_num bigint, promotion_pay_order_amount decimal(18,2),
  promotion_cancel_user_num bigint, promotion_cancel_order_num bigint, promotion_cancel_order_amount decimal(18,2),
  prom_new_sale_user_num bigint, promotion_create_mp_num bigint, promotion_create_mp_amount decimal(18,2),
  prom_mp_sale_num bigint, prom_mp_sale_amount decimal(18,2), discount_amount decimal(18,2), prom_mp_pv bigint,
  uv bigint, channel_code string, merchant_id bigint, store_id bigint, company_id bigint, data_dt string,
  prom_type int, promotion_type_user_new_num bigint, promotion_new_user_order_amount decimal(18,2),
  promotion_mp_sku_num bigint, promotion_num bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIPromotionDaily (statistic_type 1: a promotion's or all promotions' rows, 2: per promotion type)
CREATE TABLE IF NOT EXISTS ads.ads_promotion_daily (
  promotion_id bigint, channel_code string, merchant_id bigint, store_id bigint, company_id bigint,
  prom_store_pv bigint, prom_store_uv bigint, prom_store_sale_order_num bigint, prom_store_sale_amount decimal(18,2),
  purchase_total_amount decimal(18,2), prom_store_no_prom_sale_amount decimal(18,2), prom_new_sale_user_num bigint,
  prom_sale_user_num bigint, prom_mp_sale_num bigint, prom_mp_sale_sku_num bigint, prom_mp_sale_amount decimal(18,2),
  prom_mp_discount_amount decimal(18,2), prom_mp_pv bigint, prom_mp_uv bigint, prom_sale_amount decimal(18,2),
  prom_order_user_num bigint, prom_order_num bigint, prom_order_amount decimal(18,2), prom_order_mp_num bigint,
  prom_order_mp_amount decimal(18,2), prom_cancel_user_num bigint, prom_cancel_order_num bigint,
  prom_cancel_order_amount decimal(18,2), org_flag string, data_type string, calc_dt string, calc_date_type string,
  prom_type int, prom_type_new_sale_user_num bigint, prom_new_sale_user_sale_amount decimal(18,2),
  prom_mp_sku_num bigint, prom_num bigint, statistic_type int, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIOrgPromotionDaily
CREATE TABLE IF NOT EXISTS ads.ads_org_promotion_daily (
  promotion_id bigint, merchant_id bigint, store_id bigint, channel_code string, company_id bigint, pv bigint,
  uv bigint, sales_order_num bigint, sales_amount decimal(18,2), purchase_total_amount decimal(18,2),
  other_sales_amount decimal(18,2), new_user_num bigint, order_user_num bigint, org_flag string, data_type string,
  calc_dt string, calc_date_type string, data_dt string, sales_num bigint, create_order_user_num bigint,
  discount_amount decimal(18,2), promotion_pay_order_amount decimal(18,2)
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIOrgPromotionProductDaily (promotion_id -1: the product's sales whatever the promotion)
CREATE TABLE IF NOT EXISTS ads.ads_org_promotion_product_daily (
  promotion_id bigint, store_mp_id bigint, sale_amount decimal(18,2), sale_num bigint, sale_user_num bigint,
  discount_amount decimal(18,2), pv bigint, uv bigint, create_sales_order_num bigint, share_num bigint,
  share_user_num bigint, spell_group_count bigint, spell_group_user_num bigint, bargain_count bigint,
  bargain_user_num bigint, channel_code string, merchant_id bigint, store_id bigint, company_id bigint,
  data_dt string, success_spell_group_count bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- indicator settings (IndicatorUtil): value of code per company, topic and channel (-1 all channels); read by
-- BICategoryLevel (topic tag, channel all, code common_price_level)
CREATE TABLE IF NOT EXISTS ads.indicator_definition (
  company_id bigint, topic string, channel_code string, name string, code string, explains string,
  expression string, symbol string, value string, version string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- the older product tables read by BIMerchantProductBak
CREATE TABLE IF NOT EXISTS ads.merchant_product (
  id bigint, merchant_id bigint, product_id bigint, chinese_name string, english_name string,
  first_shelf_time string, create_time string, company_id bigint, code string, type_of_product int, parent_id bigint,
  sale_price_with_tax decimal(18,2), channel_code string, store_id bigint, can_sale int, ref_id bigint,
  is_deleted int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ads.product (
  id bigint, company_id bigint, english_name string, code string, category_id bigint, brand_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ads.category (
  id bigint, parent_id bigint, code string, name string, company_id bigint, is_deleted int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ads.brand (
  id bigint, company_id bigint, name string, alias string, code string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ads.merchant_product_price (
  product_id bigint, merchant_id bigint, store_id bigint, channel_code string, company_id bigint, is_available int,
  purchase_price_with_tax decimal(18,2), purchase_price_without_tax decimal(18,2)
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ads.merchant_product_rating (
  mp_id bigint, channel_code string, company_id bigint, rating_user_count bigint, positive_count bigint,
  moderate_count bigint, negative_count bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ads.merchant_prod_att_name (
  id bigint, merchant_product_id bigint, att_name_id bigint, company_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ads.merchant_prod_att_value (
  merchant_prod_att_name_id bigint, att_value_id bigint, company_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ads.attribute_name (
  id bigint, name string, company_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ads.attribute_value (
  id bigint, value string, company_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIUserDaily. The RFM part of BIUserFidelityInfoAnalysisMonth and BIUserBaseInfoAnalysisMonth read pay_order_num and
-- pay_order_amount, which BIUserDaily does not write: they follow its columns.
CREATE TABLE IF NOT EXISTS ads.ads_user_daily (
  company_id bigint, user_id bigint, nick_name string, head_pic_url string, merchant_id bigint, merchant_name string,
  store_id bigint, store_name string, channel_code string, channel_name string, terminal_source int, order_num bigint,
  order_amount decimal(18, 2), sale_order_num bigint, sale_amount decimal(18, 2), sale_mp_num bigint,
  purchase_total_amount decimal(18, 2), pv bigint, uv bigint, last_pay_time string, org_flag int, data_dt string,
  username string, sex int, age int, return_order_num bigint, return_order_amount decimal(18, 2), return_reason string,
  return_type int,
  pay_order_num bigint, pay_order_amount decimal(18, 2)
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIUserDistinctDaily
CREATE TABLE IF NOT EXISTS ads.ads_user_distinct_daily (
  company_id bigint, merchant_id bigint, merchant_name string, store_id bigint, store_name string, channel_code string,
  channel_name string, terminal_source int, order_user_num bigint, sale_user_num bigint, repeat_user_num bigint,
  pv bigint, uv bigint, cart_uv bigint, direct_access_uv bigint, category_uv bigint, search_uv bigint, detail_pv bigint,
  detail_uv bigint, search_order_uv bigint, category_order_uv bigint, two_hop_num_pv bigint, two_hop_num_uv bigint,
  sale_order_uv bigint, org_flag int, data_dt string, new_sale_user_num bigint, new_sale_user_sale_amount decimal(18, 2)
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- UserEntryCount; read by UserBehaviorCount
CREATE TABLE IF NOT EXISTS ads.ads_user_entry_count (
  user_id bigint, entity_type string, entity string, count bigint, company_id bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- UserLevelTradeDaily
CREATE TABLE IF NOT EXISTS ads.ads_user_level_trade_daily (
  membership_level_code bigint, membership_level_name string, channel_code string, order_user_num bigint,
  order_num bigint, order_amount decimal(28, 2), sale_user_num bigint, sale_order_num bigint, sale_amount decimal(28, 2),
  new_sale_user_num bigint, new_sale_user_sale_amount decimal(28, 2), repeat_user_num bigint, company_id bigint,
  data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- UserRepeatTradePeriod (SQLUtil's dated folder of the env partition)
CREATE TABLE IF NOT EXISTS ads.ads_user_repeat_trade_period (
  company_id bigint, time_range int, repeat_period int, member_level_id bigint, member_level_name string,
  sale_user_num bigint, sale_order_num bigint, sale_amount decimal(18, 2)
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIUserBaseInfoAnalysisMonth (dt is the month, yyyy-MM)
CREATE TABLE IF NOT EXISTS ads.ads_user_base_info_analysis_month (
  company_id bigint, keyword string, value string, flag string, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIUserBehaviorAnalysisMonth (dt is the month)
CREATE TABLE IF NOT EXISTS ads.ads_user_behavior_analysis_month (
  company_id bigint, merchant_id bigint, store_id bigint, channel_code string, keyword string, num bigint, flag string,
  data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIUserConsumeAnalysisMonth (dt is the month)
CREATE TABLE IF NOT EXISTS ads.ads_user_consume_analysis_month (
  company_id bigint, merchant_id bigint, store_id bigint, channel_code string, keyword string, num bigint, flag string,
  data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIUserFidelityInfoAnalysisMonth (dt is the month)
CREATE TABLE IF NOT EXISTS ads.ads_user_fidelity_info_analysis_month (
  company_id bigint, keyword string, num bigint, flag string, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIUserFidelityInfoAnalysisMonth: the month's latest day of dws.dws_user_status_daily (dt is the month)
CREATE TABLE IF NOT EXISTS ads.ads_user_status_month (
  channel_code string, channel_name string, terminal_source int, active_user_num bigint, silence_user_num bigint,
  lose_user_num bigint, rouse_user_num bigint, redeem_user_num bigint, silence_regist_user_num bigint,
  lose_regist_user_num bigint, rouse_regist_user_num bigint, redeem_regist_user_num bigint, sleep_user_num bigint,
  new_add_user_num bigint, total_user_num bigint, new_user_num bigint, new_sleep_user_num bigint,
  new_user_to_active_user_num bigint, new_active_user_num bigint, lose_active_user_num bigint,
  new_increase_silence_user_num bigint, silenceto_active_user_num bigint, new_increase_sleep_user_num bigint,
  new_increase_lose_user_num bigint, register_no_order_num bigint, data_dt string, company_id bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- UserBehaviorCount, UserBehaviorCountFull: brand and category behaviour counts of users and guids
CREATE TABLE IF NOT EXISTS ads.ads_user_behavior_count (
  guid string, `date` string, behavior_type string, tag_type string, tag string, count bigint, company_id bigint,
  user_id bigint, mobile string, tag_id bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- UserBehaviorCount, UserBehaviorCountFull: product behaviour counts per channel (guid is the user id for orders)
CREATE TABLE IF NOT EXISTS ads.ads_user_behavior_channel_count (
  guid string, company_id bigint, channel_code string, mp_id string, date_dt string, behavior_type string, count bigint,
  brand_id bigint, category_id string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- UserBehaviorCount, UserBehaviorCountFull (BIUserProfileRFMDailyCalc): buyers by recency window and order count
CREATE TABLE IF NOT EXISTS ads.ads_rfm_daily (
  company_id bigint, data_dt string, start_day_num int, end_day_num int, tra_count bigint, tra_customer_num bigint,
  tra_customer_rate decimal(18, 2), tra_customer_amount decimal(18, 2), tra_customer_per_price decimal(18, 2)
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIBrandDaily, BIBrandDailyInsertOrUpdate: one row per brand of a merchant, store, channel and terminal
CREATE TABLE IF NOT EXISTS ads.ads_brand_daily (
  company_id bigint, merchant_id bigint, merchant_name string, store_id bigint, store_name string, channel_code string,
  channel_name string, terminal_source int, brand_id bigint, brand_code string, brand_name string,
  sales_amount decimal(18,2), sale_amount decimal(18,2), sale_mp_num bigint, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BICategoryDaily: traffic and ordered products of each category of a merchant, store and channel
CREATE TABLE IF NOT EXISTS ads.ads_category_daily (
  company_id bigint, channel_code string, merchant_id bigint, store_id bigint, category_id bigint, category_name string,
  pv bigint, uv bigint, order_sku_num bigint, first_category_id string, first_category_name string,
  second_category_id string, second_category_name string, third_category_id string, third_category_name string,
  data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- PurchaseSellStockManagementSale: products on sale, first shelved and unsold for 90 days, per store category
CREATE TABLE IF NOT EXISTS ads.ads_purchase_sell_stock_management_sale (
  company_id bigint, merchant_id bigint, merchant_name string, store_id bigint, store_name string,
  channel_code string, channel_name string, category_id bigint, put_on_sale_sku_num bigint, put_on_sale_spu_num bigint,
  first_shelf_sku_num bigint, first_shelf_spu_num bigint, no_sale_sku_num bigint, no_sale_spu_num bigint,
  data_dt string, category_name string, second_category_id string, second_category_name string,
  third_category_id string, third_category_name string, first_category_id string, first_category_name string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- crm.report: CrmTaskReportCalc's daily node, order, user, area, product and return-reason figures
CREATE TABLE IF NOT EXISTS ads.ads_crm_task_node_analysis (
  task_id bigint, node_id bigint, order_amount decimal(18,2), order_num bigint, pay_order_num bigint,
  order_mp_num bigint, participate_user_num bigint, new_user_num bigint, old_user_num bigint, coupon_send_num bigint,
  coupon_use_num bigint, coupon_receive_num bigint, level_up_num bigint, company_id bigint, data_dt string,
  pay_order_amount decimal(18,2), pay_order_mp_num bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ads.ads_crm_analysis_node_order (
  node_id bigint, order_code string, company_id bigint, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ads.ads_crm_node_user_analysis (
  node_id bigint, user_id bigint, nick_name string, mobile string, user_type string, membership_level_code string,
  sex int, is_new_user string, order_num bigint, order_amount decimal(18,2), order_mp_num bigint, sale_order_num bigint,
  sale_amount decimal(18,2), sale_mp_num bigint, add_cart_num bigint, favorite_sku_num bigint, return_order_num bigint,
  return_order_amount decimal(18,2), return_order_mp_num bigint, data_dt string, company_id bigint,
  unpay_order_num bigint, unpay_order_amount decimal(18,2), unpay_order_mp_num bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ads.ads_crm_node_user_area_analysis (
  node_id bigint, user_type string, province_name string, city_name string, area_name string, user_num bigint,
  order_num bigint, order_amount decimal(18,2), order_mp_num bigint, data_dt string, company_id bigint,
  create_order_num bigint, create_order_amount decimal(18,2), create_order_mp_num bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ads.ads_crm_node_mp_analysis (
  node_id bigint, mp_id bigint, code string, chinese_name string, sale_price_with_tax decimal(18,2),
  create_order_mp_num bigint, pay_order_mp_num bigint, add_cart_num bigint, favorite_sku_num bigint,
  return_order_mp_num bigint, data_dt string, company_id bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ads.ads_crm_node_return_reason_analysis (
  node_id bigint, return_reason_code string, return_reason_name string, return_order_num bigint,
  return_order_amount decimal(18,2), return_order_mp_num bigint, company_id bigint, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIMerchantProductWarehouseStockDaily: a product's stock of a warehouse and store, carried from the day before
CREATE TABLE IF NOT EXISTS ads.ads_merchant_product_warehouse_stock_daily (
  company_id bigint, merchant_id bigint, warehouse_id bigint, merchant_name string, merchant_product_id bigint,
  merchant_product_name string, code string, bar_code string, category_id bigint, category_name string,
  first_category_id bigint, first_category_name string, second_category_id bigint, second_category_name string,
  third_category_id bigint, third_category_name string, brand_id bigint, brand_name string, parent_id bigint,
  purchase_price_with_tax decimal(18,2), purchase_price_without_tax decimal(18,2), change_stock_num decimal(12,4),
  change_stock_amount_with_tax decimal(18,2), change_stock_amount_without_tax decimal(18,2),
  change_out_stock_num decimal(12,4), change_out_stock_amount_with_tax decimal(18,2),
  change_out_stock_amount_without_tax decimal(18,2), change_in_stock_num decimal(12,4),
  change_in_stock_amount_with_tax decimal(18,2), change_in_stock_amount_without_tax decimal(18,2),
  purchase_stock_num decimal(12,4), purchase_stock_amount_with_tax decimal(18,2),
  purchase_stock_amount_without_tax decimal(18,2), freeze_stock_num decimal(12,4),
  freeze_stock_amount_with_tax decimal(18,2), freeze_stock_amount_without_tax decimal(18,2),
  begin_stock_num decimal(12,4), begin_stock_amount_with_tax decimal(18,2), begin_stock_amount_without_tax decimal(18,2),
  stock_num decimal(12,4), stock_amount_with_tax decimal(18,2), stock_amount_without_tax decimal(18,2),
  turnover_age double, stock_age double, stock_age_avg double, store_id bigint, store_name string, store_code string,
  channel_code string, last_change_in_stock_dt string, last_change_in_stock_num decimal(12,4)
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIMerchantProductStockDaily: a product's stock of a store over its warehouses, with the day's paid sales; read by
-- BIProMerchantCategoryStockDaily and the dr.opms jobs (store_id -1)
CREATE TABLE IF NOT EXISTS ads.ads_merchant_product_stock_daily (
  merchant_id bigint, merchant_product_id bigint, company_id bigint, first_category_id bigint,
  first_category_name string, brand_id bigint, brand_name string, parent_id bigint, change_in_stock_num decimal(12,4),
  change_in_stock_amount_with_tax decimal(18,2), change_in_stock_amount_without_tax decimal(18,2),
  change_out_stock_num decimal(12,4), change_out_stock_amount_with_tax decimal(18,2),
  change_out_stock_amount_without_tax decimal(18,2), stock_num decimal(12,4), stock_amount_with_tax decimal(18,2),
  stock_amount_without_tax decimal(18,2), freeze_stock_num decimal(12,4), freeze_stock_amount_with_tax decimal(18,2),
  freeze_stock_amount_without_tax decimal(18,2), stock_age double, latest_sale_date string, sale_mp_num bigint,
  sale_amount_with_tax decimal(18,2), sale_amount_without_tax decimal(18,2), return_num bigint,
  return_amount_with_tax decimal(18,2), return_amount_without_tax decimal(18,2), actual_delivery_num bigint,
  actual_delivery_amount_with_tax decimal(18,2), actual_delivery_amount_without_tax decimal(18,2),
  merchant_name string, merchant_product_name string, code string, bar_code string, category_id bigint,
  category_name string, second_category_id bigint, second_category_name string, third_category_id bigint,
  third_category_name string, purchase_stock_num decimal(12,4), begin_stock_num decimal(12,4),
  begin_stock_amount_with_tax decimal(18,2), begin_stock_amount_without_tax decimal(18,2), stock_age_avg double,
  data_dt string, store_id bigint, store_name string, store_code string, channel_code string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIMpStockRankingInc: the top products by stock, purchase total, stock age and turnover, and by their rise
CREATE TABLE IF NOT EXISTS ads.ads_mp_stock_ranking_inc (
  company_id bigint, merchant_id bigint, warehouse_id bigint, first_category_id bigint, first_category_name string,
  merchant_product_id bigint, merchant_product_name string, merchant_product_type string, time_type string,
  data_type string, ranking_type string, data decimal(18,2), data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIProMerchantCategoryStockDaily: stock and sales of a company, merchant and first category (-1: all)
CREATE TABLE IF NOT EXISTS ads.ads_pro_merchant_category_stock_daily (
  merchant_id bigint, first_category_id bigint, company_id bigint, merchant_code string, merchant_name string,
  first_category_name string, change_in_stock_num decimal(12,4), change_in_stock_amount_with_tax decimal(18,2),
  change_in_stock_amount_without_tax decimal(18,2), change_out_stock_num decimal(12,4),
  change_out_stock_amount_with_tax decimal(18,2), change_out_stock_amount_without_tax decimal(18,2),
  stock_num decimal(12,4), stock_amount_with_tax decimal(18,2), stock_amount_without_tax decimal(18,2),
  freeze_stock_num decimal(12,4), freeze_stock_amount_with_tax decimal(18,2),
  freeze_stock_amount_without_tax decimal(18,2), stock_age double, stock_sku_num bigint, stock_spu_num bigint,
  no_stock_sku_num bigint, brand_num bigint, no_sale_sku_num bigint, sale_sku_num bigint, sale_mp_num bigint,
  sale_amount_with_tax decimal(18,2), sale_amount_without_tax decimal(18,2), return_num bigint,
  return_amount_with_tax decimal(18,2), return_amount_without_tax decimal(18,2), actual_delivery_num bigint,
  actual_delivery_amount_with_tax decimal(18,2), actual_delivery_amount_without_tax decimal(18,2), data_dt string,
  begin_stock_num decimal(12,4), begin_stock_amount_with_tax decimal(18,2),
  begin_stock_amount_without_tax decimal(18,2), no_sale_mp_stock_num decimal(12,4),
  no_sale_mp_stock_amount_with_tax decimal(18,2), no_sale_mp_stock_amount_without_tax decimal(18,2)
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIPurchaseAmountAnalysisDaily (the day's purchases of ads_merchant_product_stock_daily) and
-- BIPurchaseAmountAnalysisMonth (the month's 'POI' journal rows, dt the month): category breadth, width and depth
CREATE TABLE IF NOT EXISTS ads.ads_purchase_amount_analysis_daily (
  merchant_id bigint, merchant_name string, first_category_breadth bigint, first_category_breadth_percent double,
  second_category_breadth bigint, second_category_breadth_percent double, third_category_breadth bigint,
  third_category_breadth_percent double, purchase_width bigint, purchase_width_percent double,
  purchase_depth decimal(18,2), data_dt string, company_id bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ads.ads_purchase_amount_analysis_month (
  merchant_id bigint, merchant_name string, first_category_breadth bigint, first_category_breadth_percent double,
  second_category_breadth bigint, second_category_breadth_percent double, third_category_breadth bigint,
  third_category_breadth_percent double, purchase_width bigint, purchase_width_percent double,
  purchase_depth decimal(18,2), data_dt string, company_id bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIPurchaseMatchAnalysisMonth: a product's share of its merchant's purchases and sales in the month (dt the month)
CREATE TABLE IF NOT EXISTS ads.ads_purchase_match_analysis_month (
  merchant_id bigint, merchant_name string, first_category_id bigint, first_category_name string,
  second_category_id bigint, second_category_name string, third_category_id bigint, third_category_name string,
  category_id bigint, category_name string, merchant_product_id bigint, merchant_product_name string, code string,
  bar_code string, purchase_stock_num decimal(12,4), sale_mp_num bigint, purchase_percent double,
  sale_percent double, purchase_sale_diff double, begin_stock_num decimal(12,4), stock_num decimal(12,4),
  data_dt string, company_id bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIShopGoodsAnalysisDaily: the stores that carry each product code of a merchant and channel
CREATE TABLE IF NOT EXISTS ads.ads_shop_goods_analysis_daily (
  merchant_id bigint, merchant_name string, channel_code string, channel_name string, category_id bigint,
  category_name string, mp_name string, code string, bar_code string, store_count bigint, all_store_count bigint,
  shop_good_rate double, data_dt string, company_id bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIShopGoodsAnalysisMonth: the same per code (level 2), channel and merchant (level 1, channel '-1'), dt the month
CREATE TABLE IF NOT EXISTS ads.ads_shop_goods_analysis_month (
  merchant_id bigint, merchant_name string, channel_code string, channel_name string, category_id bigint,
  category_name string, mp_name string, code string, bar_code string, store_count bigint, all_store_count bigint,
  shop_good_rate double, data_dt string, company_id bigint, level int
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- GuideUserDaily: a shopping guide's bound users, paid orders (per store and channel), returns and commission
CREATE TABLE IF NOT EXISTS ads.ads_guideuser_daily (
  guide_user_id bigint, username string, nickname string, head_pic_url string, user_num bigint, user_num_inc bigint,
  sale_user_num bigint, sale_order_num bigint, sale_amount decimal(18,2), sale_mp_num bigint, return_order_num bigint,
  return_order_amount decimal(18,2), brokerage decimal(18,2), merchant_id bigint, merchant_name string,
  company_id bigint, data_dt string, online_order_num bigint, offline_order_num bigint,
  online_order_amount decimal(18,2), offline_order_amount decimal(18,2), return_deal_time bigint,
  order_user_num bigint, store_id bigint, channel_code string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- crm.UserPreferDataCalc: the day's preferences of each company
CREATE TABLE IF NOT EXISTS ads.ads_user_prefer_count (
  company_id bigint, ref_name string, ref_value decimal(18,2), ref_type string, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- sales prediction: the promotions PromotionFeatureProcess reads, BIMerchantProductTrainingDaily's features of each
-- product and day, SalesPrediction's forecasts (sale_num as bigint, BISalePredictEvaluationDaily reads it as a long)
-- and BISalePredictEvaluationDaily's evaluations
CREATE TABLE IF NOT EXISTS ads.promotion (
  id bigint, company_id bigint, start_time string, end_time string, is_available int, is_deleted int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
CREATE TABLE IF NOT EXISTS ads.promotion_sku (
  company_id bigint, mp_id bigint, promotion_id bigint, is_available int, is_deleted int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
CREATE TABLE IF NOT EXISTS ads.promotion_rule (
  company_id bigint, promotion_id bigint, condition_type int, condition_value bigint, content_type int,
  content_value int, is_available int, is_deleted int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
CREATE TABLE IF NOT EXISTS ads.ads_merchant_product_training_daily (
  mp_id bigint, price string, sales_num bigint, is_promotion int, is_regular_product bigint, positive_count string,
  comments string, color string, size string, price_elastic string, is_new_product int, brand_id bigint,
  brand_name string, category_id bigint, category_name string, store_id bigint, store_name string, merchant_id bigint,
  merchant_name string, company_id bigint, data_dt string, promotion_level string, festival string, weekday string,
  month string, season string, weather string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
CREATE TABLE IF NOT EXISTS ads.ads_sale_num_predict_result (
  company_id bigint, mp_id bigint, sale_num bigint, predict_sale_num bigint, predict_dt string, arithmetic string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
CREATE TABLE IF NOT EXISTS ads.ads_sale_num_predict_result_evaluation_daily (
  company_id bigint, mp_id bigint, merchant_id bigint, merchant_name string, store_id bigint, store_name string,
  channel_code string, channel_name string, category_id bigint, category_name string, brand_id bigint,
  brand_name string, code string, bar_code string, predict_sales_num bigint, arithmetic string,
  predict_finish_time string, predict_dt string, data_dt string, actual_sales_num bigint, label int, mse double,
  rmse double, mae double, r_squared double, explained_variance double
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
CREATE TABLE IF NOT EXISTS ads.ads_total_predict_result_evaluation_daily (
  company_id bigint, mse double, rmse double, mae double, r_squared double, explained_variance double
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- recommendation: ActionTrainingRecommendation's user-item scores of each task, algorithm and company (mp_id and score as
-- decimal, TrainRecommendation reads it as one), PredictRecommendation's recommendations (the env's last run and each
-- task and algorithm) and BISimilarityMatrixCalc's preferences and similarities, BIABTestAnalysis' A/B results
CREATE TABLE IF NOT EXISTS ads.ads_recommend_user_item_training_daily (
  company_id bigint, guid string, mp_id string, score decimal(18,4)
) PARTITIONED BY (env string, task_arithmetic_company string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
CREATE TABLE IF NOT EXISTS ads.ads_recommend_last_result (
  guid string, items string, scene_code string, channel_code string, terminal_source string, arithmetic string,
  company_id bigint, data_dt string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
CREATE TABLE IF NOT EXISTS ads.ads_recommend_result (
  guid string, items string, scene_code string, channel_code string, terminal_source string, arithmetic string,
  company_id bigint, data_dt string
) PARTITIONED BY (env string, task_arithmetic string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
CREATE TABLE IF NOT EXISTS ads.ads_recommend_user_prefer_result (
  guid string, items string, company_id bigint, data_dt string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
CREATE TABLE IF NOT EXISTS ads.ads_recommend_product_similarity_result (
  mp_id string, items string, company_id bigint, data_dt string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
CREATE TABLE IF NOT EXISTS ads.ads_recommend_user_similarity_result (
  guid string, users string, company_id bigint, data_dt string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
CREATE TABLE IF NOT EXISTS ads.ads_recommend_algorithm_result (
  task_code string, data_dt string, key string, name string, algorithm_result double, no_algorithm_result double,
  company_id bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
