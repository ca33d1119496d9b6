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
