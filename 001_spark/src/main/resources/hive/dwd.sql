-- Hive tables of the dwd database: text, fields split by \u0001, partitioned as SQLUtil writes them (env, and dt where
-- the job passes one). Columns in the order the job writes its DataFrame.
CREATE DATABASE IF NOT EXISTS dwd;

-- BIOrderInc (read by dr.callback)
CREATE TABLE IF NOT EXISTS dwd.dwd_trade_order_inc (
  order_code string, parent_order_code string, is_leaf int, user_id bigint, merchant_id bigint,
  order_amount decimal(18, 2), product_amount decimal(18, 2), tax_amount decimal(18, 2), order_status int,
  order_payment_type int, order_payment_status int, order_payment_confirm_date string, order_delivery_fee decimal(18,
  2), order_paid_by_coupon decimal(18, 2), order_promotion_discount decimal(18, 2), order_give_points bigint,
  order_cance_operate_type int, order_delivery_method_id bigint, order_source int, order_channel int,
  order_promotion_status int, order_logistics_time string, order_delete_status int, create_time string,
  company_id bigint, order_before_amount decimal(18, 2), order_before_delivery_fee decimal(18, 2),
  out_order_code string, source_code string, order_type int, username string, mobile string, email string,
  is_create_order int, is_pay_order int, is_logistics_order int, is_outer_order int, is_owner_order int,
  is_new_user_order int, terminal_source int, outer_source string, inner_source int, guide_source int,
  product_item_num bigint, order_item_num bigint, payment_time string, store_id bigint, channel_code string,
  channel_name string, province_code string, province_name string, city_code string, city_name string,
  area_code string, area_name string, create_order_province_code string, create_order_province_name string,
  create_order_city_code string, create_order_city_name string, create_order_area_code string,
  create_order_area_name string, merchant_name string, store_name string, guide_user_id bigint,
  is_promotion_order int, promotion_id string, third_user_id string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIOrderItemInc (read by dr.callback)
CREATE TABLE IF NOT EXISTS dwd.dwd_trade_order_item_inc (
  order_code string, user_id bigint, merchant_id bigint, product_id bigint, mp_id bigint,
  product_item_amount decimal(18, 2), product_item_currency string, product_item_currency_rate decimal(18, 4),
  product_item_num bigint, product_cname string, product_pic_path string, product_sale_type int,
  product_price_original decimal(18, 2), product_price_market decimal(18, 2), product_price_sale decimal(18, 2),
  product_tax_amount decimal(18, 2), buy_type int, pm_give_points bigint, product_gross_weight decimal(18, 4),
  create_time string, update_time string, company_id bigint, parent_order_code string,
  product_item_before_amount decimal(18, 2), code string, third_merchant_product_code string, unit string,
  product_price_before_final decimal(18, 2), comment_status int, brand_id bigint, brand_name string,
  category_id bigint, category_name string, whole_category_name string, series_parent_id bigint,
  relation_mp_id bigint, type int, bar_code string, username string, mobile string, email string,
  is_create_order int, is_pay_order int, order_channel int, is_new_user_order int, terminal_source int,
  outer_source string, inner_source int, guide_source int, is_user_first_product int, store_id bigint,
  channel_code string, channel_name string, merchant_name string, store_name string,
  purchase_total_amount decimal(18, 2), id bigint, guide_user_id bigint, is_no_promotion_sale int,
  store_mp_id bigint, is_promotion_order int, promotion_id string, order_source int,
  amount_share_promotion decimal(18, 2), third_user_id string, service_shop_id bigint, sku_id string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIContent (read by dr.content's BIContentProfile)
CREATE TABLE IF NOT EXISTS dwd.dwd_content_profile (
  company_id bigint, factlabelcodes_search string, content_id bigint, content_topic1 string, content_topic2 string,
  content_topic3 string, content_topic4 string, content_topic5 string, content_topic6 string, content_topic7 string,
  content_topic8 string, content_topic9 string, content_topic10 string, content_topic11 string,
  content_topic12 string, content_topic13 string, content_topic14 string, content_topic15 string,
  content_topic16 string, content_topic17 string, content_topic18 string, content_topic19 string,
  content_topic20 string, content_level string, content_disease string, paper_disease string, paper_dept string,
  refute_rumour string, answer_topic1 string, answer_topic2 string, answer_topic3 string, answer_topic4 string,
  answer_topic5 string, answer_topic6 string, answer_topic7 string, answer_topic8 string, answer_topic9 string,
  answer_topic10 string, answer_topic11 string, answer_topic12 string, answer_topic13 string, answer_topic14 string,
  answer_topic15 string, answer_topic16 string, answer_topic17 string, answer_topic18 string, answer_topic19 string,
  answer_topic20 string, answer_disease string, content_title string, content_type string, paper_code string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
