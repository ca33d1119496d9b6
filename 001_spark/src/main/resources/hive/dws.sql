-- Hive tables of the dws database: text, fields split by \u0001, partitioned as SQLUtil writes them (env, and dt where
-- the job passes one). Columns in the order the job writes its DataFrame.
CREATE DATABASE IF NOT EXISTS dws;

-- BIPromotionMpSale (mp_id: the store_mp_id it writes, '-1L' on the per-order rows; dr.promotion reads it as mp_id)
CREATE TABLE IF NOT EXISTS dws.dws_promotion_mp_sale (
  promotion_id bigint, mp_id string, channel_code string, merchant_id bigint, store_id bigint,
  company_id bigint, sales_amount decimal(18,2), sales_amount_total decimal(18,2), sales_num bigint,
  purchase_total_amount decimal(18,2), pay_user_num bigint, sales_order_num bigint, new_user_num bigint,
  create_order_user_num bigint, discount_amount decimal(18,2), order_amount decimal(18,2), user_id bigint,
  order_code string, data_type string, create_order_user_id bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIPromotionUser
CREATE TABLE IF NOT EXISTS dws.dws_promotion_user (
  promotion_id bigint, user_id bigint, channel_code string, merchant_id bigint, store_id bigint, company_id bigint,
  is_new_user_order int, sales_amount decimal(18,2), sales_amount_total decimal(18,2), sales_num bigint,
  purchase_total_amount decimal(18,2), sales_order_num bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIPromotionStoreUser
CREATE TABLE IF NOT EXISTS dws.dws_promotion_store_user (
  promotion_id bigint, promotion_start_time string, promotion_end_time string, user_id bigint, channel_code string,
  merchant_id bigint, store_id bigint, company_id bigint, sales_amount decimal(18,2), data_dt string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIFlowAnalysisDaily (dim_type 1: province, 4: browser)
CREATE TABLE IF NOT EXISTS dws.dws_flow_dim_num_daily (
  channel_code string, channel_name string, terminal_source int, terminal_name string, data_dt string, dim_type string,
  dim_code string, dim_name string, dim_num bigint, company_id bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIGrowthDaily
CREATE TABLE IF NOT EXISTS dws.dws_user_growth_daily (
  company_id bigint, cumulate_growth decimal(28,2), inc_cumulate_growth decimal(28,2), used_growth decimal(28,2),
  inc_used_growth decimal(28,2), user_count bigint, cumulate_user_count bigint, used_user_count bigint, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIGrowthTypeDaily (growth_type 1: gained, 2: used)
CREATE TABLE IF NOT EXISTS dws.dws_user_growth_type_daily (
  company_id bigint, growth_type string, growth_type_name string, change_growth decimal(28,2), type_count bigint,
  data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIMemberLevelGrowthDistributionDaily (growth_range_str: JSON of user counts by balance bucket)
CREATE TABLE IF NOT EXISTS dws.dws_user_growth_distribution_daily (
  company_id bigint, member_level_name string, member_growth_range string, growth_range_str string, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- ChannelAnalysisApp (channel_code, terminal_source -1: all)
CREATE TABLE IF NOT EXISTS dws.dws_channel_analysis_app (
  active_user_count bigint, one_launch_user_count bigint, app_launch_count bigint, total_used_time bigint,
  order_num bigint, sale_amount decimal(28,2), sale_mp_num bigint, flow_source_name string, channel_code string,
  terminal_source int, company_id bigint, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- ChannelAnalysisWeb (channel_code, terminal_source, flow_source_type -1: all)
CREATE TABLE IF NOT EXISTS dws.dws_channel_analysis_web (
  pv bigint, uv bigint, two_hop_num_uv bigint, total_access_time bigint, order_num bigint, sales_amount double,
  sales_mp_num double, company_id bigint, flow_source_type string, flow_source_name string, terminal_source string,
  channel_code string, data_dt string, total_session_num bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- DwsTradeOrderReturnItemDaily (data_type names the dimension of the row; -1 and '-1': rolled up)
CREATE TABLE IF NOT EXISTS dws.dws_trade_order_return_item_daily (
  company_id bigint, merchant_id bigint, merchant_name string, store_id bigint, store_name string, channel_code string,
  channel_name string, category_id bigint, category_name string, brand_id bigint, brand_name string,
  return_status int, store_mp_id bigint, return_order_num bigint, return_product_item_num bigint, return_reason string,
  province_code string, province_name string, city_code string, city_name string, area_code string, area_name string,
  data_dt string, data_type string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIPointDaily
CREATE TABLE IF NOT EXISTS dws.dws_user_point_daily (
  company_id bigint, cumulate_amount decimal(18,2), inc_cumulate_amount decimal(18,2), balance_amount decimal(18,2),
  used_amount decimal(18,2), inc_used_amount decimal(18,2), expired_amount decimal(18,2),
  inc_expired_amount decimal(18,2), point_mp_nums bigint, point_mp_sku_nums bigint, can_sale_point_mp_nums bigint,
  point_mp_brand_nums bigint, point_mp_category_nums bigint, category_id bigint, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIPointDistributionDaily (point_period_str: JSON of user counts per balance band "min~max", -1 for no upper bound)
CREATE TABLE IF NOT EXISTS dws.dws_user_point_distribution_daily (
  company_id bigint, point_period int, point_period_str string, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIPointMemberDaily
CREATE TABLE IF NOT EXISTS dws.dws_user_point_member_daily (
  company_id bigint, member_level_name string, cumulate_amount decimal(18,2), used_amount decimal(18,2),
  balance_amount decimal(18,2), expired_amount decimal(18,2), user_count bigint, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIPointTypeDaily (point_type 1: given, 2: used)
CREATE TABLE IF NOT EXISTS dws.dws_user_point_type_daily (
  company_id bigint, type_name string, change_amount decimal(18,2), point_type string, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIPriceAnalysis: BIPriceDistributionDetail (one row per sale price; -1 and '-1': rolled up)
CREATE TABLE IF NOT EXISTS dws.dws_price_distribution_detail (
  company_id bigint, merchant_id bigint, merchant_name string, store_id bigint, store_name string, channel_code string,
  channel_name string, category_id bigint, category_name string, first_category_id bigint, first_category_name string,
  second_category_id bigint, second_category_name string, third_category_id bigint, third_category_name string,
  sale_price_with_tax decimal(18,2), mp_sku_num bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIPriceAnalysis: BIPriceDistributionTotal
CREATE TABLE IF NOT EXISTS dws.dws_price_distribution_total (
  company_id bigint, merchant_id bigint, merchant_name string, store_id bigint, store_name string, channel_code string,
  channel_name string, category_id bigint, category_name string, first_category_id bigint, first_category_name string,
  second_category_id bigint, second_category_name string, third_category_id bigint, third_category_name string,
  mp_price_band_width decimal(18,2), mp_price_line_num bigint, mp_sku_num bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIPriceAnalysis: BIPriceSaleNumDetail (dt and data_dt: the month, yyyy-MM)
CREATE TABLE IF NOT EXISTS dws.dws_price_sale_num_detail (
  company_id bigint, merchant_id bigint, merchant_name string, store_id bigint, store_name string, channel_code string,
  channel_name string, chinese_name string, code string, bar_code string, product_price_original decimal(18,2),
  sale_mp_num bigint, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIPriceAnalysis: BIPriceElasticityTotal (dt and data_dt: the month, yyyy-MM)
CREATE TABLE IF NOT EXISTS dws.dws_price_elasticity_total (
  company_id bigint, merchant_id bigint, merchant_name string, store_id bigint, store_name string, channel_code string,
  channel_name string, chinese_name string, code string, bar_code string, mp_price_elastic_factor_mean double,
  data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIEventNameFlowCount (type 1: users, 2: occurrences)
CREATE TABLE IF NOT EXISTS dws.dws_flow_funnel_daily (
  company_id bigint, channel_code string, terminal_source int, start_event bigint, event_count bigint,
  event_steps string, steps_count bigint, data_dt string, type string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIUserLevelChangeDaily; it reads its own partition of the day before
CREATE TABLE IF NOT EXISTS dws.dws_user_level_change_daily (
  company_id bigint, user_id bigint, register_dt date, member_level_id bigint, member_level_name string,
  update_dt date, before_member_level_id bigint, before_member_level_name string, before_update_dt date, is_change int
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIUserStatusDaily; the column names of the new-user counts are those BIUserFidelityInfoAnalysisMonth reads
CREATE TABLE IF NOT EXISTS dws.dws_user_status_daily (
  company_id bigint, channel_code string, channel_name string, terminal_source int, active_user_num bigint,
  silence_user_num bigint, lose_user_num bigint, rouse_user_num bigint, redeem_user_num bigint,
  silence_regist_user_num bigint, lose_regist_user_num bigint, rouse_regist_user_num bigint,
  redeem_regist_user_num bigint, sleep_user_num bigint, new_add_user_num bigint, total_user_num bigint,
  data_dt string, new_user_num bigint, new_sleep_user_num bigint, new_user_to_active_user_num bigint,
  new_active_user_num bigint, lose_active_user_num bigint, new_increase_silence_user_num bigint,
  silenceto_active_user_num bigint, new_increase_sleep_user_num bigint, new_increase_lose_user_num bigint,
  register_no_order_num bigint, new_active_to_silence_user_num bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BILineageTableHdfs: each output table of a job source with the tables its SQL reads
CREATE TABLE IF NOT EXISTS dws.dws_lineage_table (
  child_table_name string, parent_table_name string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIBrandStockInc: stock of a brand per company, merchant, warehouse and first category
CREATE TABLE IF NOT EXISTS dws.dws_brand_stock_inc (
  company_id bigint, merchant_id bigint, warehouse_id bigint, first_category_id bigint, first_category_name string,
  brand_id bigint, brand_name string, purchase_price_with_tax decimal(18,2), stock_num decimal(12,4), stock_age double,
  data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIPurchaseMatchAnalysisDaily: a product's share of the day's purchases and sales (store -1 rows)
CREATE TABLE IF NOT EXISTS dws.dws_purchase_match_analysis_daily (
  merchant_id bigint, merchant_name string, first_category_id bigint, first_category_name string,
  second_category_id bigint, second_category_name string, third_category_id bigint, third_category_name string,
  category_id bigint, category_name string, merchant_product_id bigint, merchant_product_name string, code string,
  bar_code string, purchase_stock_num decimal(12,4), sale_mp_num bigint, purchase_percent double,
  sale_percent double, purchase_sale_diff double, begin_stock_num decimal(12,4), stock_num decimal(12,4),
  data_dt string, company_id bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIStoreDaily: views, visitors, cart, favourite and share events of a store and channel
CREATE TABLE IF NOT EXISTS dws.dws_store_daily (
  company_id bigint, channel_code string, channel_name string, store_id bigint, store_name string, pv bigint,
  uv bigint, add_cart_num bigint, remove_cart_num bigint, favorite_sku_num bigint, share_sku_num bigint, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
