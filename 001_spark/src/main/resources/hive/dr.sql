-- Hive tables of the dr database (the older schema): text, fields split by \u0001, partitioned by env and dt as
-- SQLUtil writes them. Columns in the order the job writes them; load with bin/spark-sql -f.
CREATE DATABASE IF NOT EXISTS dr;

-- BIUserSearchDaily (TableNameContants.BI_USER_SEARCH_DAILY)
CREATE TABLE IF NOT EXISTS dr.bi_user_search_daily (
  user_id bigint, company_id bigint, terminal_source int, outer_source string, keyword string, search_count bigint,
  jump_count bigint, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIGlobalFlowDaily (TableNameContants.BI_GLOBAL_FLOW_DAILY); read by BIGlobaIncDaily
CREATE TABLE IF NOT EXISTS dr.bi_global_flow_daily (
  company_id bigint, terminal_source int, flow_source int, pv bigint, uv bigint, order_num bigint, sales_num bigint,
  order_amount decimal(28,2), data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIGlobalMemberDaily (TableNameContants.BI_GLOBAL_MEMBER_DAILY); read by BIGlobaTotalDaily
CREATE TABLE IF NOT EXISTS dr.bi_global_member_daily (
  company_id bigint, member_type int, terminal_source int, outer_source string, order_num bigint,
  pay_order_num bigint, logistics_order_num bigint, outer_order_num bigint, inner_order_num bigint,
  new_user_order_num bigint, old_user_order_num bigint, order_amount decimal(28,2), order_pay_amount decimal(28,2),
  register_num int, data_dt string, new_member_num bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIGlobaIncDaily (TableNameContants.BI_GLOBAL_INC_DAILY)
CREATE TABLE IF NOT EXISTS dr.bi_global_inc_daily (
  company_id bigint, terminal_source int, user_count bigint, pv bigint, uv bigint, order_num bigint,
  order_amount decimal(28,2), data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIGlobaTotalDaily (TableNameContants.BI_GLOBAL_TOTAL_DAILY); it reads its partition of the day before
CREATE TABLE IF NOT EXISTS dr.bi_global_total_daily (
  company_id bigint, member_count bigint, total_merchant_product_count bigint, putaway_merchant_product_count bigint,
  merchant_count bigint, order_count bigint, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIOrderCriteriaDaily (dr.order; TableNameContants.BI_ORDER_CRITERIA_DAILY); read by BIGlobalMemberDaily
CREATE TABLE IF NOT EXISTS dr.bi_order_criteria_daily (
  is_create_order int, is_pay_order int, is_logistics_order int, is_outer_order int, is_owner_order int,
  is_new_user_order int, terminal_source int, outer_source string, inner_source int, guide_source int, member_type int,
  company_id bigint, order_num bigint, order_amount decimal(28,2)
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
