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
