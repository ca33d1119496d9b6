-- Hive tables of the dr database (the older schema): text, fields split by \u0001, partitioned by env and dt as
-- SQLUtil writes them. Columns in the order the job writes them; load with bin/spark-sql -f.
CREATE DATABASE IF NOT EXISTS dr;

-- UserDaily (TableNameContants.USER_DAILY). BIMemberDaily reads per-member columns from this table that UserDaily does
-- not write: they follow UserDaily's columns, null in the rows UserDaily writes.
CREATE TABLE IF NOT EXISTS dr.bi_user_daily (
  company_id bigint, parent_merchant_id bigint, parent_merchant_name string, merchant_id bigint, merchant_name string,
  terminal_source int, uv bigint, order_user_num bigint, pay_user_num bigint, is_leaf int, user_num_type int, pv bigint,
  two_hop_num bigint, new_user_count bigint, old_user_count bigint, pay_order_num bigint,
  pay_order_amount decimal(18, 2), data_dt string,
  user_id bigint, username string, mobile string, member_type int, member_type_name string, level_code bigint,
  level_name string, new_user_order_count bigint, new_user_order_amount decimal(18, 2), old_user_order_count bigint,
  old_user_order_amount decimal(18, 2), order_count bigint, order_total decimal(18, 2), order_max decimal(18, 2),
  return_order_count bigint, return_order_total decimal(18, 2), order_product_count bigint, outer_source string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIMemberDaily
CREATE TABLE IF NOT EXISTS dr.bi_member_daily (
  member_id bigint, member_name string, mobile string, terminal_source int, member_type int, member_type_name string,
  member_level_code bigint, member_level_name string, new_member_order_count bigint,
  new_member_order_amount decimal(18, 2), old_member_order_count bigint, old_member_order_amount decimal(18, 2),
  order_count bigint, order_total decimal(18, 2), order_max decimal(18, 2), return_order_count bigint,
  return_order_total decimal(18, 2), company_id bigint, order_product_count bigint, outer_source string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BICustomerPurchaseDaily
CREATE TABLE IF NOT EXISTS dr.bi_customer_purchase_daily (
  member_id bigint, mobile string, member_type int, member_type_name string, order_count bigint,
  order_total decimal(18, 2), order_max decimal(18, 2), return_order_count bigint, return_order_total decimal(18, 2),
  company_id bigint, order_product_count bigint, outer_source string, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BINewOldMemberOrdersDaily
CREATE TABLE IF NOT EXISTS dr.bi_new_old_member_orders_daily (
  order_member_num bigint, order_amount decimal(28, 2), order_num bigint, new_member_order_amount decimal(28, 2),
  old_member_order_amount decimal(28, 2), new_member_order_num bigint, old_member_order_num bigint, company_id bigint,
  outer_source string, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIMemberAddCartDaily
CREATE TABLE IF NOT EXISTS dr.bi_member_add_cart_daily (
  member_id bigint, member_name string, nick_name string, mobile string, member_type int, member_type_name string,
  membership_level_type int, membership_level_name string, product_code bigint, product_name string,
  product_num string, product_price string, company_id bigint, outer_source string, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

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

-- BIMpCommentDaily (TableNameContants.BI_MP_COMMENT_DAILY)
CREATE TABLE IF NOT EXISTS dr.bi_mp_comment_daily (
  merchant_id bigint, company_id bigint, mp_id bigint, terminal_source int, outer_source string, inner_source int,
  guide_source int, rate_flag int, rate_num bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIMerchantProductIncDaily (TableNameContants.BI_MP_INC_DAILY): new products per merchant, brand and category
CREATE TABLE IF NOT EXISTS dr.bi_merchant_product_inc_daily (
  merchant_id bigint, merchant_code string, merchant_name string, company_id bigint, category_id bigint,
  category_name string, category_code string, full_id_path string, full_name_path string, first_category_id string,
  first_category_name string, brand_id bigint, brand_name string, brand_alias string, brand_code string,
  new_mp_num bigint, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- read by BIMerchantChannelDaily under this name: the per-merchant user counts of a day
CREATE TABLE IF NOT EXISTS dr.user_daily (
  company_id bigint, parent_merchant_id bigint, parent_merchant_name string, merchant_id bigint, merchant_name string,
  terminal_source int, uv bigint, order_user_num bigint, pay_user_num bigint, is_leaf int, user_num_type int, pv bigint,
  two_hop_num bigint, new_user_count bigint, old_user_count bigint, pay_order_num bigint,
  pay_order_amount decimal(18, 2)
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIMerchantChannelDaily (TableNameContants.BI_MERCHANT_CHANNEL_DAILY)
CREATE TABLE IF NOT EXISTS dr.bi_merchant_channel_daily (
  pay_order_num bigint, pay_order_amount decimal(18, 2), pay_user_num bigint, order_user_num bigint,
  new_user_count bigint, old_user_count bigint, terminal_source int, merchant_id bigint, merchant_name string,
  parent_merchant_id bigint, parent_merchant_name string, pv bigint, uv bigint, two_hop_num bigint, user_num_type int,
  company_id bigint, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- read by BIMerchantCategoryDaily and BIMerchantCategoryDailyOld: a product's day of the older schema; no job here
-- writes it
CREATE TABLE IF NOT EXISTS dr.bi_merchant_product_daily (
  id bigint, company_id bigint, merchant_id bigint, merchant_code string, merchant_name string,
  parent_merchant_id bigint, parent_merchant_code string, parent_merchant_name string, merchant_flag int,
  first_category_id bigint, first_category_name string, type_of_product int, sales_num bigint,
  sales_amount decimal(18,2), sales_amount_total decimal(18,2), sales_order_num bigint, pv bigint, is_visited int,
  add_cart_num bigint, user_repeat_purchase_order_num bigint, remove_cart_num bigint, favorite_sku_num bigint,
  share_sku_num bigint, is_test_merchant int
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIMerchantCategoryDaily and BIMerchantCategoryDailyOld (TableNameContants.BI_MERCHANT_CATEGORY_DAILY): merchant_flag 1
-- a shop, 0 a merchant with its shops, 2 the company; first_category_id 0 all categories
CREATE TABLE IF NOT EXISTS dr.bi_merchant_category_daily (
  merchant_id bigint, merchant_code string, merchant_name string, parent_merchant_id bigint,
  parent_merchant_code string, parent_merchant_name string, first_category_id bigint, first_category_name string,
  sales_amount decimal(18,2), sales_amount_total decimal(18,2), sales_num bigint, company_id bigint, data_dt string,
  sales_user_num bigint, pv bigint, uv bigint, put_on_sale_sku_num bigint, view_sku_num bigint, add_cart_num bigint,
  user_repeat_purchase_order_num bigint, order_num bigint, first_put_on_sale_sku_num bigint,
  put_on_sale_spu_num bigint, remove_cart_num bigint, favorite_sku_num bigint, share_sku_num bigint,
  unsalable_product_num bigint, merchant_flag int, terminal_source int
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- read by BIProMerchantProductDaily: a product's day (mp_id); no job here writes it
CREATE TABLE IF NOT EXISTS dr.merchant_product_daily (
  company_id bigint, mp_id bigint, sales_num bigint, sales_amount decimal(18,2), pv bigint, add_cart_num bigint,
  repeat_purchase_order_num bigint, remove_cart_num bigint, favorite_sku_num bigint, share_sku_num bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIProMerchantProductDaily (TableNameContants.BI_PRO_MERCHANT_PRODUCT_DAILY): products on sale per shop, merchant
-- (its own and its shops') and company (merchant_flag 2), per first category and all of them (0)
CREATE TABLE IF NOT EXISTS dr.bi_pro_merchant_product_daily (
  sales_num bigint, sales_amount decimal(18,2), sales_user_num bigint, pv bigint, uv bigint,
  put_on_sale_sku_num bigint, view_sku_num bigint, add_cart_num bigint, repeat_purchase_order_num bigint,
  order_num bigint, first_put_on_sale_sku_num bigint, put_on_sale_spu_num bigint, remove_cart_num bigint,
  favorite_sku_num bigint, share_sku_num bigint, unsalable_product_num bigint, merchant_id bigint,
  merchant_name string, parent_merchant_id bigint, parent_merchant_name string, company_id int, merchant_flag tinyint,
  first_category_id bigint, terminal_source int, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIMerchantCriteriaDaily (TableNameContants.BI_MERCHANT_CRITERIA_DAILY): orders and traffic per platform (merchant_flag
-- 2), shop (1) and merchant (0), in total (0) and per member type and terminal
CREATE TABLE IF NOT EXISTS dr.bi_merchant_criteria_daily (
  company_id bigint, merchant_id bigint, merchant_name string, merchant_flag int, parent_merchant_id bigint,
  terminal_source int, member_type int, outer_source string, is_leaf int, create_order_num bigint,
  create_order_amount decimal(18,2), pay_order_num bigint, pay_order_amount decimal(18,2), logistics_order_num bigint,
  logistics_order_amount decimal(18,2), new_user_count bigint, pay_user_num bigint, pay_order_mp_num bigint,
  new_order_amount decimal(18,2), pv bigint, uv bigint, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIMerchantDaily (TableNameContants.BI_MERCHANT_DAILY): a day of the platform (merchant_flag 2), shops (1) and merchants
-- (0), in total (terminal_source 0) and per terminal: orders, traffic, registrations and the users' states
CREATE TABLE IF NOT EXISTS dr.bi_merchant_daily (
  company_id bigint, merchant_id bigint, merchant_name string, merchant_flag int, parent_merchant_id bigint,
  terminal_source int, is_leaf int, create_order_num bigint, create_order_amount decimal(18,2), pay_order_num bigint,
  pay_order_amount decimal(18,2), pay_order_mp_num bigint, pay_user_num bigint, uv bigint, new_user_count bigint,
  refund_order_num bigint, refund_order_amount decimal(18,2), cancel_order_num bigint,
  cancel_order_amount decimal(18,2), new_user_pay_order_num bigint, new_user_pay_order_amount decimal(18,2),
  data_dt string, user_repeat_purchase_num bigint, active_user_num bigint, new_register_num bigint, pv bigint,
  detail_uv bigint, cart_uv bigint, direct_access_uv bigint, category_uv bigint, search_uv bigint,
  search_order_uv bigint, category_order_uv bigint, two_hop_num_pv bigint, two_hop_num_uv bigint,
  repeat_user_num bigint, potential_user_num bigint, create_user_num bigint, order_item_num bigint,
  total_register_num bigint, silence_user_num bigint, lose_user_num bigint, silence_regist_user_num bigint,
  lose_regist_user_num bigint, user_repeat_purchase_amount decimal(18,2), user_repeat_purchase_mp_num bigint,
  user_repeat_purchase_user_num bigint, order_repeat_num bigint, order_repeat_amount decimal(18,2),
  rouse_user_num bigint, redeem_user_num bigint, rouse_regist_user_num bigint, redeem_regist_user_num bigint,
  sleep_user_num bigint, pay_order_uv bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
