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

-- CrawlerDataAnalyze
CREATE TABLE IF NOT EXISTS ads.ads_crawler_data_analyze (
  oppon_site_id int, company_id bigint, store_id bigint, store_name string, category_name string, category_id bigint,
  product_id bigint, product_name string, merchant_id bigint, merchant_name string, price_min_value double,
  price_max_value double, price_volatility_value double, current_price double, sale_min_value double,
  sale_max_value double, sale_volatility_value double, comment_num double
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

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
