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
