-- Hive tables of the dw database (the older schema): text, fields split by \u0001, partitioned by env and dt.
CREATE DATABASE IF NOT EXISTS dw;

-- read by BIGlobalFlowDaily (paid order lines)
CREATE TABLE IF NOT EXISTS dw.bi_order_item_inc (
  order_code string, company_id bigint, terminal_source int, is_pay_order int, product_item_num bigint,
  product_item_amount decimal(18,2), mp_id bigint, user_id bigint, merchant_id bigint, merchant_name string,
  parent_merchant_id bigint, parent_merchant_name string, merchant_flag int, is_user_first_product int,
  is_test_merchant int
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- read by BIUserInc: merchants of the older schema (is_test_merchant 1 marks a test merchant); the dr.mp and
-- dr.merchant jobs read a shop's (merchant_flag 1) parent and the parent's own parent (parent_id)
CREATE TABLE IF NOT EXISTS dw.bi_merchant (
  id bigint, is_test_merchant int, parent_id bigint, parent_merchant_name string, parent_merchant_code string,
  merchant_flag int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIUserInc (dw.user; TableNameContants.BI_USER_INC). terminal_source from platform_id: 1→3, 2→4, 3→1, 4→2, 5→5, else 99
CREATE TABLE IF NOT EXISTS dw.bi_user_inc (
  id bigint, username string, mobile string, telephone string, email string, address string, company_id string,
  terminal_source int, create_time string, entity_type int, membership_level_type int, membership_level_code string,
  merchant_id bigint, level_code string, level_name string, member_type int, member_type_name string,
  nick_name string, is_deleted int, identity_type_code int, merchant_name string, merchant_flag int,
  parent_merchant_id bigint, parent_merchant_name string, is_test_merchant int
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIMerchantProductInc (dw.mp; TableNameContants.BI_MP_INC)
CREATE TABLE IF NOT EXISTS dw.bi_merchant_product_inc (
  id bigint, merchant_id bigint, merchant_code string, merchant_name string, product_id bigint, chinese_name string,
  english_name string, product_chinese_name string, product_english_name string, ean_no string, product_code string,
  first_shelf_time string, create_time string, company_id bigint, code string, management_state int, bar_code string,
  category_id bigint, category_name string, category_code string, full_id_path string, full_name_path string,
  first_category_id string, first_category_name string, brand_id bigint, brand_name string, brand_alias string,
  brand_code string, type_of_product int, pic_url string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- read by UserDaily, BIMemberAddCartDaily and BIGlobalFlowDaily (event_name 4: add to cart)
CREATE TABLE IF NOT EXISTS dw.bi_user_behavior_inc (
  id bigint, guid string, event_name int, mp_id bigint, product_name string, product_num string, product_price string,
  company_id bigint, user_id bigint, username string, nick_name string, mobile string, member_type int,
  member_type_name string, membership_level_type int, level_name string, parent_merchant_id bigint,
  parent_merchant_name string, merchant_id bigint, merchant_name string, terminal_source tinyint, outer_source string,
  keyword string, pre_page string, cur_page string, create_time string, merchant_flag int, is_test_merchant int,
  uid string, guide_source int
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- read by UserDaily, BIOrderCriteriaDaily and the other dr jobs of this schema; no job here writes it
CREATE TABLE IF NOT EXISTS dw.bi_order_inc (
  company_id bigint, parent_merchant_id bigint, parent_merchant_name string, merchant_id bigint, merchant_name string,
  terminal_source int, user_id bigint, is_create_order int, is_pay_order int, is_leaf int, is_new_user_order int,
  order_amount decimal(18, 2), order_code string, is_logistics_order int, is_outer_order int, is_owner_order int,
  outer_source string, inner_source int, guide_source int, member_type int, merchant_flag int,
  product_item_num bigint, order_status int, order_cance_operate_type int, order_item_num bigint, is_test_merchant int
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- read by the dr.mp merchant/category jobs: products of the older schema (merchant_flag 1 a shop of a parent merchant,
-- 0 a merchant; management_state 1 on sale); no job here writes it
CREATE TABLE IF NOT EXISTS dw.bi_merchant_product (
  id bigint, company_id int, merchant_id bigint, merchant_code string, merchant_name string, parent_merchant_id bigint,
  parent_merchant_code string, parent_merchant_name string, merchant_flag tinyint, first_category_id bigint,
  first_category_name string, type_of_product int, management_state int, first_shelf_time string,
  is_test_merchant int, is_unsalable_flag int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- read by BIMerchantDaily: the day's returns; no job here writes it
CREATE TABLE IF NOT EXISTS dw.bi_order_return_inc (
  company_id bigint, merchant_id bigint, merchant_name string, parent_merchant_id bigint, parent_merchant_name string,
  merchant_flag int, actual_return_amount decimal(18,2), is_test_merchant int
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- read by BIMerchantDaily: every registered user (create_time), as BIUserInc writes them day by day; no job writes it
CREATE TABLE IF NOT EXISTS dw.bi_user (
  id bigint, company_id bigint, terminal_source int, create_time string, merchant_id bigint, merchant_name string,
  parent_merchant_id bigint, parent_merchant_name string, merchant_flag int, is_test_merchant int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
